package com.lorlemex.core.overview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;
import stubs.StubServer;

/**
 * Deep links of the app's scheme through MintExternalFilterActivity, as a browser or another app
 * would send them, after a sign-in against the replacement servers.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private StubServer servers;

    @Before
    public void setUp() throws Exception {
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** Opens the link as the system does and returns the intent of the screen it started. */
    private static Intent open(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        org.robolectric.Robolectric.buildActivity(MintExternalFilterActivity.class, view).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String screen(String link) throws Exception {
        Intent next = open(link);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void eachPathOpensItsScreen() throws Exception {
        AppHost.signIn("demo@example.com", "Demo-pass1");
        String pkg = "com.lorlemex.core.";
        assertEquals("com.intuit.qm2014.QkLoginActivity", screen("mint://login"));
        assertEquals(pkg + "settings.MintPrefsActivity", screen("mint://settings"));
        assertEquals(pkg + "feed.AlertListPhoneActivity", screen("mint://alerts"));
        assertEquals(pkg + "budget.BudgetViewerActivity", screen("mint://budgets"));
        assertEquals(pkg + "account.AccountListActivity", screen("mint://accounts"));
        assertEquals(pkg + "overview.PhoneOverviewActivity", screen("mint://overview?source=widget"));
        assertEquals(pkg + "trends.PhoneTrendsActivity", screen("mint://trends"));
        assertEquals(pkg + "feed.AdviceListPhoneActivity", screen("mint://advice"));
        assertEquals(pkg + "cashflow.CashFlowActivity", screen("mint://cash-flow"));
        // The package as the authority is the same link.
        assertEquals(pkg + "budget.BudgetViewerActivity", screen("mint://com.intuit.qm2014/budgets"));

        // An account alert opens that account's transactions of the alert's week.
        Intent alert = open("mint://alerts/4001");
        assertEquals(pkg + "txn.TxnListActivity", alert.getComponent().getClassName());
        assertEquals("Everyday Checking", alert.getStringExtra(".account_name"));

        Intent txn = open("mint://transactions/60002");
        assertEquals(pkg + "txn.TxnDetailPhoneActivity", txn.getComponent().getClassName());
        assertEquals(60002L, txn.getLongExtra("txnId", 0));

        Intent list = open("mint://transactions?account=9001&category=uncategorized&date-range=last-month");
        assertEquals(pkg + "txn.TxnListActivity", list.getComponent().getClassName());
        assertEquals(9001L, list.getLongExtra("accountId", 0));
        assertEquals(20L, list.getLongExtra("categoryId", 0));
        assertEquals(2, list.getIntExtra("filterRange", -1));
    }

    @Test
    public void gatedLinksFallBackToTheOverview() throws Exception {
        assertEquals("com.intuit.qm2014.QkLoginActivity", screen("mint://budgets"));

        AppHost.signIn("demo@example.com", "Demo-pass1");
        // Credit score (feature 17: the user has no credit monitoring) and bill reminders
        // (feature 20) are not offered; an unknown path and goals open the overview too.
        String overview = "com.lorlemex.core.overview.PhoneOverviewActivity";
        assertEquals(overview, screen("mint://credit-score"));
        assertEquals(overview, screen("mint://bill-reminders"));
        assertEquals(overview, screen("mint://alerts/999"));
        assertEquals(overview, screen("mint://goals"));

        MintSharedPreferences.setPasscode("1234");
        MintSharedPreferences.setPasscodeEnabled(true);
        assertEquals("com.lorlemex.core.settings.PasscodeLoginActivity", screen("mint://budgets"));
    }
}
