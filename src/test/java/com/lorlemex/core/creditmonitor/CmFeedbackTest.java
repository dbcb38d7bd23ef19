/*
 * Exercises the credit feedback form against the stub form service. An empty submission is
 * rejected with a toast and posts nothing. A submission with a rating and a comment posts its
 * answers and closes the form. responses reads back what the stub store recorded for the form.
 */
package com.lorlemex.core.creditmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.core.util.MintConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.StubServer;

/**
 * The credit feedback form, opened as the credit report's feedback button opens it, posts to the
 * form service.
 */
@RunWith(RobolectricTestRunner.class)
public class CmFeedbackTest {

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
        // Returns a deep copy so that assertions read a snapshot; it returns an empty array while
        // nothing has been posted, so the size is 0 before the first post.
        return servers.getStore().with(root -> root.has("formResponses") && root.getAsJsonObject("formResponses").has("FORM_ID_PLACEHOLDER")
                ? root.getAsJsonObject("formResponses").getAsJsonArray("FORM_ID_PLACEHOLDER").deepCopy() : new JsonArray());
    }

    @Test
    public void oneAnswerIsEnoughToPostTheForm() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        // The intent names the activity by its constant class name, the same way the report's
        // feedback button does.
        Activity form = AppHost.launch(CmFeedbackActivity.class, new Intent().setClassName(overview, MintConstants.ACTIVITY_CM_FEEDBACK));

        form.findViewById(R.id.done_button).performClick();
        AppHost.settle();
        assertEquals(form.getString(R.string.mint_cm_feedback_error), ShadowToast.getTextOfLatestToast());
        // The rejected tap must not have posted anything.
        assertEquals(0, responses().size());

        ((Spinner) form.findViewById(R.id.rate_cm_spinner)).setSelection(2);
        ((EditText) form.findViewById(R.id.comments)).setText("Helpful tips");
        form.findViewById(R.id.done_button).performClick();
        AppHost.settle();
        JsonObject posted = responses().get(0).getAsJsonObject();
        assertEquals("Good", posted.get("entry.1695110179").getAsString());
        // The untouched second spinner is still posted, carrying its prompt text rather than being
        // left out.
        assertEquals(form.getString(R.string.mint_cm_feedback_please_select_one), posted.get("entry.2054816567").getAsString());
        assertEquals("Helpful tips", posted.get("entry.1992288933").getAsString());
        assertEquals(form.getString(R.string.mint_cm_feedback_submit_success), ShadowToast.getTextOfLatestToast());
        // A successful post also finishes the form.
        assertTrue(form.isFinishing());
    }
}
