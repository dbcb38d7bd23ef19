/*
 * Opens the trend screens from the signed-in phone overview and checks what their inspectors show
 * for the stub server's data: the spending pie with its range picker and drill-down into
 * subcategories, and the spending and net income bar charts. open clicks an overview card and
 * follows to the screen it starts, lastMonth steps a bar chart's inspector to its final month, and
 * nextStarted peeks at the queued start so links can be checked without consuming it. Servers
 * start and sign-in happens before each test.
 */
package com.lorlemex.core.trends;

import static stubs.AppHost.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lorlemex.core.R;
import com.lorlemex.core.overview.MintExternalFilterActivity;
import com.lorlemex.core.util.MintConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** Trends from the phone overview, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TrendsJobsTest {

    private StubServer servers;
    private FragmentActivity overview;

    @Before
    public void signIn() throws Exception {
        servers = AppHost.startServers();
        overview = (FragmentActivity) AppHost.signIn("demo@example.com", "Demo-pass1");
    }

    @After
    public void stop() {
        servers.stop();
    }

    private static Intent nextStarted() {
        // Peeks without removing, so the intent stays queued for a later follow.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Steps the inspector to the chart's last month, as the user does with its arrow. */
    private static BarChartInspector lastMonth(FragmentActivity bars) throws Exception {
        BarChartInspector inspector = (BarChartInspector) bars.findViewById(R.id.inspector);
        // Six clicks of next, settling after each so every step's update lands before the next
        // click; the chart is expected to start six months before its last, so this lands on the
        // month the callers check.
        for (int i = 0; i < 6; i++) {
            inspector.findViewById(R.id.next).performClick();
            AppHost.settle();
        }
        return inspector;
    }

    private FragmentActivity open(Class<?> card) throws Exception {
        // Clicks the card's root view as a tap would, then follows the activity the overview
        // started.
        find(overview, card).getView().performClick();
        return (FragmentActivity) AppHost.follow(overview);
    }

    @Test
    public void trendsLinkOpensTheHubWithTheThreeTrendCards() throws Exception {
        Activity trends = AppHost.launch(MintExternalFilterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mint://com.intuit.qm2014/trends")));
        assertTrue(trends instanceof PhoneTrendsActivity);
        List<String> texts = AppHost.shownTexts(trends.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Spending", "Home", "Spending over time", "Net income")));
    }

    @Test
    public void pieChangesItsRangeDrillsDownToSubcategoriesAndOpensTheirTransactions() throws Exception {
        FragmentActivity pie = open(MinSpendingPieFragment.class);
        SpendingPieFragment top = (SpendingPieFragment) pie.getSupportFragmentManager().findFragmentByTag("spending_pie");
        PieChartInspector inspector = (PieChartInspector) top.getView().findViewById(R.id.inspector);
        // The inspector's texts in display order: category, amount, count and a details link.
        assertEquals(List.of("Home", "$1,450", "1 transaction", "See details"), AppHost.shownTexts(inspector));
        // The swipe list under the pie is the fragment's own child and follows the selected slice.
        assertNotNull(top.getChildFragmentManager().findFragmentById(R.id.txn_list));
        assertTrue(AppHost.shownTexts(top.getView()).contains("Oak Street Apartments"));

        // The time range: last month.
        top.getView().findViewById(R.id.timeline).performClick();
        AppHost.settle();
        // The range picker is a separate fragment tagged timeline; row 1 is checked through its
        // radio button, and the settle lets the pie reload for that range.
        ListView ranges = (ListView) pie.getSupportFragmentManager().findFragmentByTag("timeline").getView().findViewById(R.id.list);
        ((RadioButton) ranges.getAdapter().getView(1, null, ranges).findViewById(R.id.radio)).setChecked(true);
        AppHost.settle();
        assertTrue(AppHost.shownTexts(top.getView()).containsAll(List.of("November 2026", "Home", "NOV 3, 2026")));

        inspector.findViewById(R.id.details).performClick();
        // Peeked, not consumed, so follow below still opens the subcategory pie.
        Intent details = nextStarted();
        // The default is true, so this passes only if the intent sets l1_query to false.
        assertFalse(details.getBooleanExtra("l1_query", true));
        FragmentActivity sub = (FragmentActivity) AppHost.follow(pie);
        SpendingPieFragment drill = (SpendingPieFragment) sub.getSupportFragmentManager().findFragmentByTag("spending_pie");
        PieChartInspector subInspector = (PieChartInspector) drill.getView().findViewById(R.id.inspector);
        // The drill-down's first text names the subcategory within its parent.
        assertEquals("Rent in Home", AppHost.shownTexts(subInspector).get(0));

        subInspector.findViewById(R.id.transactions).performClick();
        Intent txns = nextStarted();
        assertEquals(MintConstants.ACTIVITY_TXN_LIST, txns.getComponent().getClassName());
        // The transaction list is filtered by a JSON spec whose included categories hold only the
        // selected subcategory's id.
        assertTrue(txns.getStringExtra("filter_spec").contains("\"categoriesIncluded\":[904]"));
    }

    @Test
    public void spendingOverTimeShowsTheMonthAndLinksItsTransactions() throws Exception {
        FragmentActivity bars = open(MinSpendingOverTimeFragment.class);
        BarChartInspector inspector = lastMonth(bars);
        // The message lists the texts shown, so a failure shows what the inspector held.
        assertTrue(AppHost.shownTexts(inspector).toString(), AppHost.shownTexts(inspector).containsAll(List.of("December 2026", "$1,893", "9 transactions")));
        inspector.findViewById(R.id.transactions).performClick();
        assertEquals(MintConstants.ACTIVITY_TXN_LIST, nextStarted().getComponent().getClassName());
        // October, before the first sync's window, arrived as the sync paged back.
        inspector.findViewById(R.id.previous).performClick();
        inspector.findViewById(R.id.previous).performClick();
        AppHost.settle();
        assertTrue(AppHost.shownTexts(inspector).toString(), AppHost.shownTexts(inspector).containsAll(List.of("October 2026", "$1,539", "2 transactions")));
    }

    @Test
    public void netIncomeOverTimeShowsIncomeSpendingAndNet() throws Exception {
        FragmentActivity bars = open(MinNetIncomeOverTimeFragment.class);
        BarChartInspector inspector = lastMonth(bars);
        // Checked as a set, so the order of the income, spending and net figures on screen is not
        // tested.
        assertTrue(AppHost.shownTexts(inspector).toString(), AppHost.shownTexts(inspector).containsAll(List.of("$558", "$2,450", "$1,893", "10 transactions")));
        inspector.findViewById(R.id.transactions).performClick();
        assertEquals(MintConstants.ACTIVITY_TXN_LIST, nextStarted().getComponent().getClassName());
    }
}
