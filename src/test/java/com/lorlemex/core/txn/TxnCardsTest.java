/*
 * Before each test the stub servers are started, the feed_as_overview feature is switched on in
 * their store, and the user signs in; the overview screen that sign-in returns is then the page
 * under test. One test reads the recent-transactions card's texts, clicks a row and then the
 * see-all control, and checks each screen started from the overview. The other builds the
 * transaction widget's service on its own and renders every row its factory makes. The servers are
 * stopped after each test.
 */
package com.lorlemex.core.txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lorlemex.core.R;
import com.lorlemex.core.widget.TxnWidgetService;
import com.lorlemex.data.util.MintFormatUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** The feed overview's transaction cards, and the transaction widget's rows. */
@RunWith(RobolectricTestRunner.class)
public class TxnCardsTest {

    StubServer servers;
    Activity overview;

    @Before
    public void start() throws Exception {
        servers = AppHost.startServers();
        // The flag is written before signIn, so the overview that signIn returns is built with it
        // on. The lambda returns null because nothing is read back from the store.
        servers.getStore().with(root -> {
            root.getAsJsonObject("features").addProperty("feed_as_overview", true);
            return null;
        });
        overview = AppHost.signIn("demo@example.com", "Demo-pass1");
    }

    @After
    public void stop() {
        servers.stop();
    }

    @Test
    public void recentCardOpensARowAndTheWholeList() throws Exception {
        List<String> texts = AppHost.shownTexts(overview.getWindow().getDecorView());
        // The card's title comes just before its rows in the flattened texts, so card + 1 is the
        // first row's merchant.
        int card = texts.indexOf("Recent transactions");
        assertEquals("Loopback Coffee", texts.get(card + 1));
        // The text just above "See all transactions" must be the relative date that
        // MintFormatUtils gives for December 9, 2026. Computing it the same way keeps the
        // assertion independent of the day the test runs.
        long luigisDay = new GregorianCalendar(2026, Calendar.DECEMBER, 9).getTimeInMillis();
        assertEquals(MintFormatUtils.formatDateDifference(luigisDay), texts.get(texts.indexOf("See all transactions") - 1));

        ViewGroup rows = (ViewGroup) overview.findViewById(R.id.txns_feed);
        // Every row whose texts contain "Shell" is clicked, not only the first; the detail screen
        // that the click starts is then read by follow.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppHost.shownTexts(rows.getChildAt(i)).contains("Shell")) {
                rows.getChildAt(i).performClick();
            }
        }
        Activity detail = AppHost.follow(overview);
        assertTrue(detail instanceof TxnDetailPhoneActivity);
        assertTrue(AppHost.shownTexts(detail.getWindow().getDecorView()).contains("Gas & Fuel"));

        // follow is called on the overview again, so it returns the list screen started by this
        // second click rather than the earlier detail screen.
        overview.findViewById(R.id.load_all_txns).performClick();
        Activity list = AppHost.follow(overview);
        assertTrue(list instanceof TxnListActivity);
        assertTrue(TxnListTest.rows(list).contains("Oak Street Apartments"));
    }

    @Test
    public void widgetRowsShowTheRecentTransactions() throws Exception {
        // The service is created outside any widget host, so the factory's onCreate is called here
        // by hand before any row is asked for.
        TxnWidgetService service = Robolectric.buildService(TxnWidgetService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        factory.onCreate();
        List<String> texts = new ArrayList<String>();
        // A throwaway parent for apply to inflate each row into. The rows' texts are appended in
        // order, so index 0 is the first row's date and index 1 its merchant.
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            texts.addAll(AppHost.shownTexts(row.apply(RuntimeEnvironment.getApplication(), parent)));
        }
        assertEquals("DEC 13, 2026", texts.get(0));
        assertEquals("Loopback Coffee", texts.get(1));
        assertTrue(texts.contains("Luigi's Trattoria"));
    }
}
