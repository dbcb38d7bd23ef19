/*
 * Drives the account screens in Robolectric after a sign-in against the servers that AppHost
 * starts. Each check compares the texts the views show, in order, or the extras of the intent a
 * tap starts. Every test chains screens: fromDrawer or tap clicks a view and hands off to
 * AppHost.follow, and the activity it returns is the next screen to assert on. start() and stop()
 * give each test its own servers. The one test that changes the store does so before signing in,
 * so the screens it reaches show the changed balance.
 */
package com.lorlemex.core.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.core.nav.NavDrawerContent;
import com.lorlemex.core.txn.TxnListActivity;
import com.lorlemex.data.util.FilterSpec;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** The account list, account detail and institution summary after a sign-in, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Set by start() before each test and stopped by stop() after it; tests reach the server data
     * only through its store.
     */
    private StubServer servers;

    @Before
    public void start() throws Exception {
        servers = AppHost.startServers();
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** Picks the drawer entry with this title string. */
    static Activity fromDrawer(Activity activity, int title) throws Exception {
        // Drawer items are NavDrawerContent whose getId is compared with title, so callers pass a
        // string resource id such as R.string.mint_nav_accounts; the first matching entry is
        // clicked.
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_lv);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((NavDrawerContent) drawer.getItemAtPosition(i)).getId() == title) {
                shadowOf(drawer).performItemClick(i);
                return AppHost.follow(activity);
            }
        }
        // Reached only when no entry's id matches, which fails the test with the id in the message
        // instead of handing the caller no activity.
        throw new AssertionError("No drawer entry " + title);
    }

    /**
     * The whole window's visible texts in the order AppHost.shownTexts gives them; tests compare
     * sublists by position, so a change in layout order changes what they see.
     */
    static List<String> texts(Activity activity) {
        return AppHost.shownTexts(activity.getWindow().getDecorView());
    }

    /** Taps the clickable view that shows this text, as a finger on it would. */
    static Activity tap(Activity activity, String text) throws Exception {
        // The matching TextView is often a label inside a clickable row, so the loop climbs
        // parents until one has a click listener; if no shown view carries the text, find returns
        // null and the loop throws NullPointerException.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        return AppHost.follow(activity);
    }

    /**
     * Depth first, children in index order, so the first shown TextView whose characters equal
     * text wins; views with isShown false are passed over, and contentEquals compares the
     * characters whatever CharSequence type getText returns.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void accountListGroupsAccountsByTypeWithTotalsNetWorthAndTheErrorBar() throws Exception {
        Activity overview = AppHost.signIn("sam@example.com", "Sam-pass22", 0);
        Activity list = fromDrawer(overview, R.string.mint_nav_accounts);

        assertTrue(list instanceof AccountListActivity);
        List<String> shown = texts(list);
        // The error bar leads, then assets, debt and net worth: 8,510.40 - 415.20 = 8,095.20. The
        // BANK header with its own total follows, before its first account.
        assertEquals(Arrays.asList("1 account needs attention", "Assets", "$8,510.40", "Debt", "-$415.20", "Net worth", "$8,095.20",
                "BANK", "$8,510.40", "Joint Checking"), shown.subList(0, 10));
        // Later rows are located relative to Family Savings: the text right after it is the
        // reconnect message, the texts at savings + 2 and + 3 go unchecked, and the credit card
        // group starts at savings + 4.
        int savings = shown.indexOf("Family Savings");
        assertEquals("Reconnect your accounts", shown.get(savings + 1));
        assertEquals(Arrays.asList("CREDIT CARD", "-$415.20", "Family Visa"), shown.subList(savings + 4, savings + 7));

        // An account row opens the transaction list for that account; the filter travels as JSON
        // in the filter_spec extra and is parsed back here with Gson.
        Activity txns = tap(list, "Joint Checking");
        assertTrue(txns instanceof TxnListActivity);
        FilterSpec spec = new Gson().fromJson(txns.getIntent().getStringExtra("filter_spec"), FilterSpec.class);
        assertEquals(9101L, spec.getAccountId());

        // Fix opens the detail of the broken login, whose id travels as fiLoginId.
        Activity fix = tap(list, "Fix");
        assertTrue(fix instanceof FiDetailActivity);
        assertEquals(7102L, fix.getIntent().getLongExtra("fiLoginId", 0));

        // The error bar itself opens the institution summary rather than one login's detail.
        list.findViewById(R.id.fi_error_click).performClick();
        assertTrue(AppHost.follow(list) instanceof FiSummaryActivity);
    }

    @Test
    public void accountRowsShowABalanceOfMillionsToTheCent() throws Exception {
        // Only account 9101's balance changes, before the sign-in reads it; the lambda returns
        // null because with expects a result.
        servers.getStore().with(root -> {
            for (JsonElement account : root.getAsJsonArray("accounts")) {
                if (((JsonObject) account).get("accountId").getAsLong() == 9101L) {
                    ((JsonObject) account).addProperty("balance", 1234567.89);
                }
            }
            return null;
        });
        Activity overview = AppHost.signIn("sam@example.com", "Sam-pass22", 0);
        // 1234567.89 must appear with grouping and both cents, both on the account list and on the
        // institution summary that the accounts menu item opens.
        assertTrue(texts(fromDrawer(overview, R.string.mint_nav_accounts)).contains("$1,234,567.89"));

        overview.onOptionsItemSelected(new RoboMenuItem(R.id.menu_accounts));
        assertTrue(texts(AppHost.follow(overview)).contains("$1,234,567.89"));
    }

    @Test
    public void overviewBalanceCardsShowTheTotalsAndOpenTheAccountList() throws Exception {
        Activity overview = AppHost.signIn("sam@example.com", "Sam-pass22", 0);
        // The overview cards show whole dollars ($8,510 for 8,510.40 and -$415 for -415.20),
        // unlike the cents on the account list.
        View accounts = overview.findViewById(R.id.mint_balances_accounts);
        View investments = overview.findViewById(R.id.mint_balances_investments);
        assertEquals(Arrays.asList("Accounts", "Cash", "$8,510", "Credit cards", "-$415"), AppHost.shownTexts(accounts));
        assertEquals(Arrays.asList("Investments", "Investments", "$0"), AppHost.shownTexts(investments));

        accounts.performClick();
        Activity list = AppHost.follow(overview);
        assertTrue(list instanceof AccountListActivity);
        assertTrue(texts(list).containsAll(Arrays.asList("Joint Checking", "Family Savings", "Family Visa")));

        // The investments card opens the same list with accountType 4 in its intent; this data set
        // has no such accounts, so the empty message shows.
        investments.performClick();
        list = AppHost.follow(overview);
        assertEquals(4, list.getIntent().getIntExtra("accountType", 0));
        assertTrue(texts(list).contains("No accounts yet"));
    }

    @Test
    public void institutionSummaryShowsEachLoginWithItsStateAndAccounts() throws Exception {
        Activity overview = AppHost.signIn("sam@example.com", "Sam-pass22", 0);
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.menu_accounts));
        Activity summary = AppHost.follow(overview);

        assertTrue(summary instanceof FiSummaryActivity);
        List<String> shown = texts(summary);
        // Each login's section begins with a relative "Last updated" line, matched by pattern
        // because its number depends on the clock; index 5 is the second section's line.
        assertTrue(shown.get(0).matches("Last updated \\d+ \\w+ ago") && shown.get(5).matches("Last updated \\d+ \\w+ ago"));
        assertEquals(Arrays.asList("Reconnect your accounts", "Sign in to Loopback Federal Bank again to keep these accounts up to date.",
                "Family Savings", "$3,200.00"), shown.subList(1, 5));
        assertEquals(Arrays.asList("Joint Checking", "$5,310.40", "Family Visa", "-$415.20"), shown.subList(6, 10));
        // section_parent holds one child per login, two here, and each section's logo is shown
        // with an intrinsic width of 96.
        ViewGroup sections = (ViewGroup) summary.findViewById(R.id.section_parent);
        assertEquals(2, sections.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView logo = (ImageView) sections.getChildAt(i).findViewById(R.id.logo);
            assertTrue(logo.isShown() && logo.getDrawable().getIntrinsicWidth() == 96);
        }

        // The reconnect message is clickable on the summary too, and it opens the same login
        // detail as Fix does on the account list.
        Activity detail = tap(summary, "Reconnect your accounts");
        assertTrue(detail instanceof FiDetailActivity);
        assertEquals(7102L, detail.getIntent().getLongExtra("fiLoginId", 0));
        assertTrue(texts(detail).containsAll(Arrays.asList("Reconnect your accounts", "Update")));
    }

    @Test
    public void accountDetailShowsTheAccountsNameTypeAndStatus() throws Exception {
        Activity overview = AppHost.signIn("sam@example.com", "Sam-pass22", 0);
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.menu_accounts));
        // On the summary an account row opens AccountDetailActivity, not the transaction list it
        // opens from the account list.
        Activity detail = tap(AppHost.follow(overview), "Family Visa");

        assertTrue(detail instanceof AccountDetailActivity);
        assertEquals(Arrays.asList("Name", "Family Visa", "Type", "Credit card", "Status", "Active"), texts(detail).subList(0, 6));
    }
}
