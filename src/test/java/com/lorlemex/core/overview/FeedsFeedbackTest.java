/*
 * Walks the feed overview's feedback card into the feedback form and checks what the form posts to
 * the form service. responses reads the answers stored under FORM_ID and gives an empty array when
 * nothing was posted. The test enables the feed overview for every data set and raises the
 * overview seen count so that returning from the settings shows the card. It then checks that an
 * empty form is refused and that a filled form is posted, confirmed with a toast and closed.
 */
package com.lorlemex.core.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.StubServer;

/**
 * The feed overview's feedback card opens the feeds feedback form, which posts to the form service.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsFeedbackTest {

    private StubServer servers;

    @Before
    public void startServers() throws Exception {
        servers = AppHost.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    private JsonArray responses() {
        // The formResponses object and its FORM_ID array may both be missing before the first
        // post, so each is checked. The copy keeps later posts from changing an array the test
        // already holds.
        return servers.getStore().with(root -> root.has("formResponses") && root.getAsJsonObject("formResponses").has("FORM_ID")
                ? root.getAsJsonObject("formResponses").getAsJsonArray("FORM_ID").deepCopy() : new JsonArray());
    }

    @Test
    public void theFeedbackCardPostsTheChosenAnswerAndComment() throws Exception {
        // Enables feed_as_overview on every data set, not just one user's, before signing in.
        servers.getStore().with(root -> {
            for (JsonElement set : root.getAsJsonArray("dataSets")) {
                JsonObject features = new JsonObject();
                features.addProperty("feed_as_overview", true);
                set.getAsJsonObject().add("features", features);
            }
            return null;
        });
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        // The card waits until the overview has been seen more than three times: back from the settings is the fourth.
        MintSharedPreferences.setOverviewSeenCount(3);
        // Leaving through the settings and coming back brings up a new overview activity. That
        // visit is the one that shows the card.
        shadowOf(overview).clickMenuItem(R.id.menu_settings);
        Activity settings = AppHost.follow(overview);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        overview = AppHost.follow(settings);
        // The card is looked up by its fragment tag, which is the fragment's class name.
        View card = ((FragmentActivity) overview).getSupportFragmentManager().findFragmentByTag(MinFeedbackCardFragment.class.getName()).getView();
        assertTrue(card.isShown());
        card.findViewById(R.id.list_row_action).performClick();
        Activity form = AppHost.follow(overview);
        assertTrue(form instanceof FeedsFeedbackActivity);

        // With no answer chosen, done only shows the error toast, and the store still holds no
        // response.
        form.findViewById(R.id.feeds_done_button).performClick();
        AppHost.settle();
        assertEquals(form.getString(R.string.mint_feeds_feedback_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, responses().size());

        ((Spinner) form.findViewById(R.id.like_feeds_spinner)).setSelection(1);
        // Idling the main looper delivers the spinner's selection, which is what makes the
        // comments field shown.
        shadowOf(Looper.getMainLooper()).idle();
        EditText comments = (EditText) form.findViewById(R.id.feeds_comments);
        assertTrue(comments.isShown());
        comments.setText("Easy to read");
        form.findViewById(R.id.feeds_done_button).performClick();
        AppHost.settle();
        JsonObject posted = responses().get(0).getAsJsonObject();
        // The post carries the user id 1001, Yes for spinner position 1, and the comment, each
        // under its form entry key.
        assertEquals("1001", posted.get("entry.2113368484").getAsString());
        assertEquals("Yes", posted.get("entry.405925967").getAsString());
        assertEquals("Easy to read", posted.get("entry.583730852").getAsString());
        // A successful post shows the success toast and finishes the form.
        assertEquals(form.getString(R.string.mint_cm_feedback_submit_success), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        // After the post, the stored feedback card shown count is expected to be 6.
        assertEquals(6, (int) MintSharedPreferences.getFeedbackCardShownCount());
    }
}
