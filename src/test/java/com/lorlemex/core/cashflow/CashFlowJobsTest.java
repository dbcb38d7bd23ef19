/*
 * Drives the cash-flow screens end to end under Robolectric. Each test signs in against the stub
 * servers, finds a card on the overview, taps it, follows the activity the tap started, and checks
 * the texts and intents it shows. The business tests pass an extra argument to signIn and expect
 * the business family's figures. The tablet test edits the stub store before signing in so that
 * the sync picks up the change. Fresh servers for every test keep those store edits from leaking
 * into other tests.
 */
package com.lorlemex.core.cashflow;

import static stubs.AppHost.find;
import static stubs.AppHost.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.lorlemex.core.R;
import com.lorlemex.core.overview.TabletOverviewActivity;
import com.lorlemex.core.trends.BarChartInspector;
import com.lorlemex.core.trends.MinNetIncomeOverTimeFragment;
import com.lorlemex.core.util.MintConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** Cash flow from the overview's net income carousel, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CashFlowJobsTest {

    private StubServer servers;

    @Before
    public void start() throws Exception {
        // Started before every test so that each one signs in against its own store.
        servers = AppHost.startServers();
    }

    @After
    public void stop() {
        // Stopped after every test, even a failing one, so that the next test can start its own
        // servers.
        servers.stop();
    }

    @Test
    public void carouselOpensTheMonthByCategoryAndMerchantAndARowItsTransactions() throws Exception {
        FragmentActivity overview = (FragmentActivity) AppHost.signIn("demo@example.com", "Demo-pass1");
        MinNetIncomeFragment card = (MinNetIncomeFragment) find(overview, MinNetIncomeFragment.class);
        // The $2,450 income less expenses shown as -$1,892 gives the $558 net for the month (2,450
        // - 1,892 = 558).
        assertTrue(AppHost.shownTexts(card.getView()).containsAll(List.of("Cash flow for December", "$558", "$2,450", "-$1,892")));
        card.getView().findViewById(R.id.net_profit_month).performClick();
        // follow returns the activity the tap started, so the assertions below run on the
        // cash-flow screen rather than the overview.
        FragmentActivity cash = (FragmentActivity) AppHost.follow(overview);
        CashFlowFragment flow = (CashFlowFragment) cash.getSupportFragmentManager().findFragmentByTag("cash_flow");
        // Income comes first, then the expense categories in falling order of amount, from
        // 1,450.00 down to 24.00; each name is followed by its amount.
        assertEquals(List.of("Income", "$2,450.00", "Home", "-$1,450.00", "Food & Dining", "-$280.35", "Bills & Utilities", "-$96.30",
                "Auto & Transport", "-$42.10", "Entertainment", "-$24.00"), rows(flow.categoryLV));
        assertTrue(rows(flow.merchantLV).containsAll(List.of("Green Market", "-$199.35", "Loopback Coffee", "-$4.75")));

        // Position 2 is expected to hit the Green Market row; the merchantName extra checked below
        // confirms which row was opened.
        shadowOf(flow.merchantLV).performItemClick(2);
        Intent txns = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MintConstants.ACTIVITY_TXN_LIST, txns.getComponent().getClassName());
        assertEquals("Green Market", txns.getStringExtra("merchantName"));
        // The default passed here is false, so the assertion only passes if the click really sets
        // filterMonth.
        assertTrue(txns.getBooleanExtra("filterMonth", false));
    }

    @Test
    public void businessUsersOpenBusinessAndPersonalCashFlow() throws Exception {
        FragmentActivity overview = (FragmentActivity) AppHost.signIn("sam@example.com", "Sam-pass22", 1);
        MinNetProfitFragment card = (MinNetProfitFragment) find(overview, MinNetProfitFragment.class);
        assertTrue(AppHost.shownTexts(card.getView()).contains("Income for December"));
        // The card's carousel slides in from last month to this month before the user taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        card.getView().findViewById(R.id.net_profit_month).performClick();
        FragmentActivity hnb = (FragmentActivity) AppHost.follow(overview);
        // Business users get a separate activity rather than the personal cash-flow screen.
        assertTrue(hnb instanceof HnbCashFlowPhoneActivity);
        List<String> texts = AppHost.shownTexts(hnb.getWindow().getDecorView());
        // The 900.00 net is the 1,200.00 consulting income less the 300.00 office rent.
        assertTrue(texts.toString(), texts.containsAll(List.of("Business net income", "December", "$900.00", "INCOME",
                "Consulting Income", "$1,200.00", "EXPENSES", "Office Rent", "-$300.00")));
    }

    @Test
    public void businessIncomeOverTimeOpensWithTheBusinessFamily() throws Exception {
        FragmentActivity overview = (FragmentActivity) AppHost.signIn("sam@example.com", "Sam-pass22", 1);
        find(overview, MinNetIncomeOverTimeFragment.class).getView().performClick();
        FragmentActivity bars = (FragmentActivity) AppHost.follow(overview);
        BarChartInspector inspector = (BarChartInspector) bars.findViewById(R.id.inspector);
        // Six taps of next move the inspector to the December 2026 bar; settling after each tap
        // lets the chart update before the next one.
        for (int i = 0; i < 6; i++) {
            inspector.findViewById(R.id.next).performClick();
            AppHost.settle();
        }
        List<String> texts = AppHost.shownTexts(inspector);
        assertTrue(texts.toString(), texts.containsAll(List.of("December 2026", "$900", "$1,200", "$300")));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletCardShowsBusinessAndPersonalNetIncomeAndOpensTheFamilysTransactions() throws Exception {
        // The month's last day counts too: the consulting income moves to Dec 31.
        servers.getStore().with(root -> {
            // Runs inside the store's with callback and edits the stored JSON before sign-in, so
            // the sync delivers the changed date.
            for (JsonElement txn : root.getAsJsonArray("transactions")) {
                if (txn.getAsJsonObject().get("id").getAsLong() == 60203) {
                    txn.getAsJsonObject().addProperty("datePosted", "2026-12-31");
                }
            }
            // The callback's result is not needed here, so it returns null.
            return null;
        });
        AppHost.signIn("sam@example.com", "Sam-pass22", 1);
        // The tablet overview (the activity names are fixed once per test process by screen size).
        FragmentActivity overview = (FragmentActivity) AppHost.launch(TabletOverviewActivity.class, new Intent());
        Fragment card = find(overview, MinHnbNetIncomeTabletFragment.class);
        // Business 1,200 - 300 = 900 and personal 4,800 - 245 = 4,555; the unchanged $1,200 shows
        // that the Dec 31 transaction still counts toward December.
        assertEquals(List.of("Business", "$900", "$1,200", "-$300", "Personal", "$4,555", "$4,800", "-$245"),
                AppHost.shownTexts(card.getView()));
        card.getView().findViewById(R.id.hnb_business_netinc_table).performClick();
        Intent txns = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The check uses startsWith rather than equals, so any class name that begins with the
        // transaction-list name passes.
        assertTrue(txns.getComponent().getClassName().startsWith(MintConstants.ACTIVITY_TXN_LIST));
        // The filter spec travels as JSON text, so the check looks for the business categoryFamily
        // pair inside that string.
        assertTrue(txns.getStringExtra("filter_spec").contains("\"categoryFamily\":\"BUSINESS\""));
    }
}
