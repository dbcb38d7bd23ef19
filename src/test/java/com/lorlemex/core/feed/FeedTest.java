/*
 * Drives the feed screens end to end under Robolectric. Each test starts the servers, signs a user
 * in through AppHost, and taps through to the alert list, the advice list, the feed overview or
 * the welcome mats. It then checks both the texts on screen and the server store rows that the app
 * changed. row reads a store table through the store's with callback, and contextMenu drives the
 * long-press menu that rows and cards share. start also resets a static flag of
 * MinWelcomeMatFragment, because a static field outlives a single test in the same process.
 */
package com.lorlemex.core.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.core.txn.TxnListActivity;
import com.lorlemex.data.mm.dao.AlertDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** Alerts, advice, the overview feed cards and welcome mats, from the sign-in on. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Started fresh in start and stopped in stop. Every store edit, sign-in and row lookup in a
     * test goes through this instance.
     */
    private StubServer servers;

    @Before
    public void start() throws Exception {
        // Runs before every test, so each test starts from the store's seeded state rather than
        // from what an earlier test deleted or marked viewed.
        servers = AppHost.startServers();
        // As in a new process: no large welcome mat drawn yet.
        ReflectionHelpers.setStaticField(MinWelcomeMatFragment.class, "largeMatDrawn", false);
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** A store row of the table with the key, or null when there is none. */
    private JsonObject row(String table, String key, long id) {
        // Scans the table's array in order and compares the key as a long, returning the first
        // match. The match is deep-copied so that later writes by the app cannot change what the
        // test already read. By Gson's rules, a missing table or a row without the key throws here
        // instead of returning null.
        return servers.getStore().with(root -> {
            for (JsonElement element : root.getAsJsonArray(table)) {
                if (element.getAsJsonObject().get(key).getAsLong() == id) {
                    return element.getAsJsonObject().deepCopy();
                }
            }
            // The delete checks rely on this null to prove that a row is gone from the store.
            return null;
        });
    }

    private static List<String> texts(Activity activity) {
        // Starts from the decor view, so every view in the activity's window is searched, not just
        // its content view.
        return AppHost.shownTexts(activity.getWindow().getDecorView());
    }

    /** Long-presses the view (a list row, a card's menu) and picks the context menu entry with the text. */
    private static void contextMenu(View view, String entry) throws Exception {
        // Relies on the long press opening an AlertDialog, which getLatestAlertDialog then
        // returns. Entries are matched by the adapter item's toString, so the entry text must
        // equal the menu label exactly.
        view.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(entry)) {
                // A null view is passed because only the position and id matter to the list's item
                // click. AppHost.settle runs before returning, so the caller's assertions see the
                // outcome of the chosen action.
                items.performItemClick(null, i, i);
                AppHost.settle();
                return;
            }
        }
        // An unknown label fails the test here instead of passing silently with nothing deleted.
        throw new AssertionError("No menu entry " + entry);
    }

    @Test
    public void alertListMarksAlertsViewedAndDismissesOneOrAll() throws Exception {
        // The demo user's alert list puts the deposit above the purchase. The budget alert reports
        // spending over its budget: $24.00 spent of $20.00.
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        overview.findViewById(R.id.overviewRowAlerts).performClick();
        Activity alerts = AppHost.follow(overview);
        assertTrue(alerts instanceof AlertListPhoneActivity);
        List<String> shown = texts(alerts);
        assertTrue(shown.toString(), shown.indexOf("Large deposit") < shown.indexOf("Large purchase"));
        assertTrue(shown.contains("You have spent $24.00 of your $20.00 Entertainment budget"));
        // Until the delay has passed, alert 4001 is still unviewed on the server.
        assertFalse(row("alerts", "id", 4001).get("viewed").getAsBoolean());

        // Two seconds after the list shows, its new alerts are viewed here and on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Idling three seconds passes the two-second delay with margin. Settling then lets the
        // viewed updates reach both the store and the local AlertDao.
        AppHost.settle();
        assertTrue(row("alerts", "id", 4001).get("viewed").getAsBoolean());
        assertTrue(row("alerts", "id", 4002).get("viewed").getAsBoolean());
        // The local DAO copy is updated as well, so isNew is false for the same alert.
        assertFalse(AlertDao.getInstance().getDto(4001L).isNew());

        ListView list = (ListView) alerts.findViewById(android.R.id.list);
        // Row 0 is the deposit, which is alert 4003 in the store. Deleting it removes only that
        // row, and the purchase stays on screen.
        contextMenu(list.getChildAt(0), "Delete this alert");
        assertEquals(null, row("alerts", "id", 4003));
        assertFalse(texts(alerts).contains("Large deposit"));
        assertTrue(texts(alerts).contains("Large purchase"));

        // Delete all removes alerts 4001 and 4002 and leaves the local DAO empty. Row 4101 is
        // still in the store, so the delete does not empty the whole table.
        contextMenu(list.getChildAt(0), "Delete all alerts");
        assertEquals(null, row("alerts", "id", 4001));
        assertEquals(null, row("alerts", "id", 4002));
        assertTrue(row("alerts", "id", 4101) != null);
        assertEquals(0, AlertDao.getInstance().getAllDtos().size());
    }

    @Test
    public void anAlertOpensTheTransactionsOfItsAccountInItsWeek() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        overview.findViewById(R.id.overviewRowAlerts).performClick();
        Activity alerts = AppHost.follow(overview);
        ListView list = (ListView) alerts.findViewById(android.R.id.list);
        // Clicks the third row. The intent it starts names the alert's account, and the
        // transaction list that follows holds only the transactions of that alert's week, so a
        // payment outside the week is absent.
        list.getChildAt(2).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("Everyday Checking", next.getStringExtra(".account_name"));
        // Its account in the week (Sunday to Saturday) that holds its date, 2026-12-01.
        Activity txns = AppHost.follow(alerts);
        assertTrue(txns instanceof TxnListActivity);
        List<String> shown = texts(txns);
        assertTrue(shown.toString(), shown.contains("Oak Street Apartments"));
        assertTrue(shown.contains("Transfer to Rainy Day Savings"));
        assertFalse(shown.contains("City Power & Light"));
        // By the time the transactions show, alert 4001 is marked viewed on the server.
        assertTrue(row("alerts", "id", 4001).get("viewed").getAsBoolean());
    }

    @Test
    public void theBrokenLinkAlertOpensAnAccountOfItsLogin() throws Exception {
        // Uses the second user, whose first alert is the broken-link one. Clicking it starts a
        // screen for an account of that login, and the extra names Family Savings.
        Activity overview = AppHost.signIn("sam@example.com", "Sam-pass22");
        overview.findViewById(R.id.overviewRowAlerts).performClick();
        Activity alerts = AppHost.follow(overview);
        ((ListView) alerts.findViewById(android.R.id.list)).getChildAt(0).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("Family Savings", next.getStringExtra(".account_name"));
    }

    @Test
    public void adviceListTracksViewsActsOnAnOfferAndDismisses() throws Exception {
        // Unlike alerts, advice 5001 is viewed on the server as soon as the list shows, with no
        // idle wait in between.
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        overview.findViewById(R.id.overviewRowAdvice).performClick();
        Activity advice = AppHost.follow(overview);
        assertTrue(advice instanceof AdviceListPhoneActivity);
        assertTrue(texts(advice).contains("Build an emergency fund"));
        assertTrue(row("advices", "userAdviceId", 5001).get("viewed").getAsBoolean());

        ListView list = (ListView) advice.findViewById(android.R.id.list);
        // Clicking the first advice acts on its offer. The next started intent is an ACTION_VIEW
        // link of the app's scheme, and the store counts one click for advice 5001.
        list.getChildAt(0).performClick();
        AppHost.settle();
        Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals("mint://budgets", offer.getDataString());
        assertEquals(1, row("advices", "userAdviceId", 5001).get("clicks").getAsInt());

        // Deleting through the row's menu removes advice 5001 from the store and the list, while
        // the other advice stays shown.
        contextMenu(list.getChildAt(0), "Delete this advice");
        assertEquals(null, row("advices", "userAdviceId", 5001));
        assertFalse(texts(advice).contains("Build an emergency fund"));
        assertTrue(texts(advice).contains("Pay your card in full"));
    }

    @Test
    public void feedOverviewShowsTheAlertCarouselAndTheAdviceCard() throws Exception {
        // Sets feed_as_overview on user 1001's data set before signing in, so the sync already
        // carries the flag and the overview is built as the feed.
        servers.getStore().with(root -> {
            for (JsonElement set : root.getAsJsonArray("dataSets")) {
                if (set.getAsJsonObject().get("userId").getAsLong() == 1001) {
                    JsonObject features = new JsonObject();
                    features.addProperty("feed_as_overview", true);
                    set.getAsJsonObject().add("features", features);
                }
            }
            return null;
        });
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        List<String> shown = texts(overview);
        // The alert carousel shows each alert as a sentence with its amount, merchant and account,
        // next to the advice card.
        assertTrue(shown.toString(), shown.contains("$1,450.00 at Oak Street Apartments from Everyday Checking"));
        assertTrue(shown.contains("$2,450.00 deposited to Everyday Checking"));
        assertTrue(shown.contains("Build an emergency fund"));
        // The advice card's menu deletes its advice, though the alerts card is shown too.
        contextMenu(overview.findViewById(R.id.mint_min_feeds_advice_parent).findViewById(R.id.card_menu), "Delete this advice");
        // Advice 5001 is removed from the server through the card's own menu.
        assertEquals(null, row("advices", "userAdviceId", 5001));
    }

    @Test
    public void welcomeMatsShowUntilClosedAndAreMarkedViewed() throws Exception {
        // The third user has two welcome mats. Sign-in shows the large one straight away as a
        // dialog.
        Activity overview = AppHost.signIn("lee@example.com", "Lee-pass33");
        Dialog large = ShadowDialog.getLatestDialog();
        assertTrue(large.isShowing());
        WebView mat = (WebView) large.findViewById(R.id.welcome_mat_webview);
        // The mat's HTML is loaded into the WebView as a data URL.
        assertEquals("data:text/html,<h3>Welcome to your credit score</h3>", shadowOf(mat).getLastLoadedUrl());
        // Dismissing the dialog and settling marks its advice, 5301, viewed in the store.
        large.dismiss();
        AppHost.settle();
        assertTrue(row("advices", "userAdviceId", 5301).get("viewed").getAsBoolean());

        // The small mat sits inline under fragment_parent. Its advice, 5302, stays unviewed until
        // the close button is pressed.
        View inline = overview.findViewById(R.id.fragment_parent).findViewById(R.id.welcome_mat_webview);
        assertEquals("data:text/html,<p>Check your score each month</p>", shadowOf((WebView) inline).getLastLoadedUrl());
        assertFalse(row("advices", "userAdviceId", 5302).get("viewed").getAsBoolean());
        overview.findViewById(R.id.fragment_parent).findViewById(R.id.cls_button).performClick();
        AppHost.settle();
        assertTrue(row("advices", "userAdviceId", 5302).get("viewed").getAsBoolean());
    }
}
