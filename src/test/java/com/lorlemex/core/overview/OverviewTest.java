/*
 * Covers the phone overview that a sign-in lands on. It checks which card fragments the overview
 * hosts and what they show, the zero state for a user without accounts, and where the action bar
 * menu and the navigation drawer lead. It also covers the rate-the-app prompts, the check app
 * card's hand-off through the deep-link handler, and the error badge. Tests often edit the server
 * store before signing in so that the sync brings the case under test. They read started
 * activities and services from the Robolectric application shadow. next pops one started activity
 * as a class name, and cards lists the fragments placed in fragment_parent.
 */
package com.lorlemex.core.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.nav.NavDrawerContent;
import com.lorlemex.core.txn.MintSearchDialog;
import com.lorlemex.core.txn.manual.MtDialog;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** The phone overview after a sign-in: its cards, zero state, menu, drawer and prompts. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    /**
     * Started before and stopped after every test. Store edits made through it before signIn shape
     * what the sync delivers.
     */
    private StubServer servers;

    @Before
    public void setUp() throws Exception {
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static String next() {
        // Pops one started intent, so consecutive calls see consecutive launches. Null means
        // nothing was started.
        Intent next = app().getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The cards under fragment_parent, in screen order. */
    private static List<Class<?>> cards(Activity overview) {
        ViewGroup parent = (ViewGroup) overview.findViewById(R.id.fragment_parent);
        List<Class<?>> cards = new ArrayList<Class<?>>();
        // Keeps the fragment manager's fragments whose container id is fragment_parent, in the
        // order the manager lists them.
        for (Fragment fragment : ((FragmentActivity) overview).getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.fragment_parent) {
                cards.add(fragment.getClass());
            }
        }
        return cards;
    }

    @Test
    public void showsTheDelegatesCardsFilledFromTheSync() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        assertTrue(overview instanceof PhoneOverviewActivity);
        // The expected cards are whatever CoreDelegate returns for a null argument, so this check
        // follows the delegate's choice of cards rather than a fixed list.
        List<Class<? extends MintBaseFragment>> expected = CoreDelegate.getInstance().getPhoneOverviewFragments(null);
        assertEquals(new ArrayList<Class<?>>(expected), cards(overview));
        assertTrue(overview.findViewById(R.id.have_accounts).isShown());

        List<String> texts = AppHost.shownTexts(overview.findViewById(R.id.fragment_parent));
        // Cash: checking and savings; the budget card's month; the alert and advice cards.
        assertTrue(texts.toString(), texts.contains("$10,684"));
        assertTrue(texts.toString(), texts.contains("-$642"));
        assertTrue(texts.toString(), texts.contains("Large purchase"));
        assertTrue(texts.toString(), texts.contains("Build an emergency fund"));

        // Scrolling to the end is reported once.
        PhoneOverviewScrollView scroller = (PhoneOverviewScrollView) overview.findViewById(R.id.scroller);
        // Robolectric does no real layout, so the scroller is given an 800-high frame over a
        // 4000-high child. Scrolling to 3200 puts the bottom edge at 3200 + 800 = 4000, the end of
        // the content, which sets overviewDrawn.
        scroller.layout(0, 0, 480, 800);
        scroller.getChildAt(0).layout(0, 0, 480, 4000);
        scroller.scrollTo(0, 3200);
        assertTrue((Boolean) ReflectionHelpers.getField(overview, "overviewDrawn"));
    }

    @Test
    public void withoutAccountsShowsTheZeroState() throws Exception {
        // Removes every account and transaction row of user 1001 before sign-in. The iterator's
        // remove is used so that the array is not changed under the loop.
        servers.getStore().with(root -> {
            for (String table : new String[] { "accounts", "transactions" }) {
                Iterator<JsonElement> rows = root.getAsJsonArray(table).iterator();
                while (rows.hasNext()) {
                    if (rows.next().getAsJsonObject().get("userId").getAsLong() == 1001) {
                        rows.remove();
                    }
                }
            }
            return null;
        });
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        assertTrue(overview.findViewById(R.id.have_no_accounts).isShown());
        assertFalse(overview.findViewById(R.id.have_accounts).isShown());
        // This app adds institutions elsewhere: the prompt opens nothing.
        overview.findViewById(R.id.have_no_accounts).performClick();
        AppHost.settle();
        // The click adds no fragment tagged fi_list.
        assertNull(((FragmentActivity) overview).getSupportFragmentManager().findFragmentByTag("fi_list"));
    }

    @Test
    public void actionBarMenuOpensEachItsScreen() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        // Clears the launches and services left by the sign-in, so the checks below see only what
        // the menu starts.
        app().clearNextStartedActivities();
        app().clearStartedServices();
        // The error item stays hidden for a user whose logins have no errors.
        assertFalse(shadowOf(overview).getOptionsMenu().findItem(R.id.menu_error).isVisible());

        shadowOf(overview).clickMenuItem(R.id.menu_refresh);
        // Refresh starts a service with the refresh action rather than an activity.
        assertEquals("com.lorlemex.data.service.MintService.refresh", app().getNextStartedService().getAction());
        shadowOf(overview).clickMenuItem(R.id.menu_search);
        shadowOf(overview).clickMenuItem(R.id.menu_newtxn);
        // Search and new transaction open dialog fragments. Settling lets both commit before they
        // are looked up by tag.
        AppHost.settle();
        FragmentActivity host = (FragmentActivity) overview;
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("search") instanceof MintSearchDialog);
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("mt_dialog") instanceof MtDialog);

        shadowOf(overview).clickMenuItem(R.id.menu_accounts);
        assertEquals("com.lorlemex.core.account.FiSummaryActivity", next());
        shadowOf(overview).clickMenuItem(R.id.menu_settings);
        assertEquals("com.lorlemex.core.settings.MintPrefsActivity", next());
        // The overview is the root: home stays here.
        shadowOf(overview).clickMenuItem(android.R.id.home);
        // Home starts nothing and leaves the overview running.
        assertNull(next());
        assertFalse(overview.isFinishing());
    }

    @Test
    public void navigationDrawerOffersAndOpensEachEntry() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        app().clearNextStartedActivities();
        ListView drawer = (ListView) overview.findViewById(R.id.left_drawer_lv);
        List<Integer> titles = new ArrayList<Integer>();
        List<String> screens = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Records each entry's id, a string resource, as its title. Clicking the entry records
            // the started activity's short class name, with +type appended when the intent carries
            // accountType.
            titles.add((int) ((NavDrawerContent) drawer.getAdapter().getItem(i)).getId());
            shadowOf(drawer).performItemClick(i);
            Intent next = app().getNextStartedActivity();
            screens.add(next == null ? null : next.getComponent().getShortClassName()
                    + (next.hasExtra("accountType") ? "+type" : ""));
        }
        // No credit entry: the user has no credit monitoring.
        assertEquals(Arrays.asList(R.string.mint_nav_overview, R.string.mint_nav_accounts, R.string.mint_nav_budgets,
                R.string.mint_nav_cashflow, R.string.mint_nav_alerts, R.string.mint_nav_advice, R.string.mint_nav_trends,
                R.string.mint_nav_investments, R.string.mint_nav_settings), titles);
        String core = "com.lorlemex.core.";
        // The overview entry starts nothing. The investments entry opens the account list with an
        // account type, while the accounts entry opens it without one.
        assertEquals(Arrays.asList(null, core + "account.AccountListActivity", core + "budget.BudgetViewerActivity",
                core + "cashflow.CashFlowActivity", core + "feed.AlertListPhoneActivity", core + "feed.AdviceListPhoneActivity",
                core + "trends.PhoneTrendsActivity", core + "account.AccountListActivity+type",
                core + "settings.MintPrefsActivity"), screens);
    }

    @Test
    public void rateTheAppAfterEnoughDaysAndLogins() throws Exception {
        AppHost.signIn("demo@example.com", "Demo-pass1");
        // Logins on the last days, as the overview counts them (the server asks for 3 days in a
        // row and more than 5 logins).
        Calendar yesterday = Calendar.getInstance();
        // Stores midnight yesterday as the previous login, with 2 consecutive days and 5 logins.
        // Counting the launch below then makes 3 days in a row and 6 logins, which meets the
        // server's thresholds.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        MintSharedPreferences.setPrevSuccessLoginDate(yesterday.getTime());
        MintSharedPreferences.setNumConsecutiveSuccessLoginDays(2);
        MintSharedPreferences.setNumberOfLogins(5);

        // Launching the router as from the launcher runs that count and shows the rma_dialog
        // question.
        FragmentActivity overview = (FragmentActivity) AppHost.launch(RouterActivity.class, new Intent(Intent.ACTION_MAIN));
        RateMyAppDialog question = (RateMyAppDialog) overview.getSupportFragmentManager().findFragmentByTag("rma_dialog");
        assertNotNull(question);
        // Answering yes replaces the question with the rate_us_dialog.
        question.getView().findViewById(R.id.yes_button).performClick();
        AppHost.settle();
        RateMyAppDialog rate = (RateMyAppDialog) overview.getSupportFragmentManager().findFragmentByTag("rate_us_dialog");
        // Registers an activity for the store link so that rate it finds a target to start.
        shadowOf(overview.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.intuit.qm2014")),
                new android.content.pm.ResolveInfo());
        rate.getView().findViewById(R.id.rate_it_btn).performClick();
        assertEquals("market://details?id=com.intuit.qm2014", app().getNextStartedActivity().getDataString());

        // Once asked, never again.
        AppHost.launch(RouterActivity.class, new Intent(Intent.ACTION_MAIN));
        // After the prompt, the skip flag is stored, and it stays set after another launch from
        // the launcher.
        assertTrue(MintSharedPreferences.isSkipRateAppAlert());
    }

    @Test
    public void checkAppCardHandsASignInCodeToThePartnerApp() throws Exception {
        // Turns on bill_pay for the first data set before sign-in, which is what brings the check
        // app card onto the overview.
        servers.getStore().with(root -> {
            com.google.gson.JsonObject features = new com.google.gson.JsonObject();
            features.addProperty("bill_pay", true);
            root.getAsJsonArray("dataSets").get(0).getAsJsonObject().add("features", features);
            return null;
        });
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        View card = ((FragmentActivity) overview).getSupportFragmentManager()
                .findFragmentByTag(MinCheckAppFragment.class.getName()).getView();
        app().clearNextStartedActivities();
        // The card starts a link intent instead of the partner app. That intent is then fed to the
        // deep-link handler by hand.
        card.findViewById(R.id.overviewRowCheckApp).performClick();
        // The card's link goes through the app's deep-link handler, as the system resolves it.
        Intent link = app().getNextStartedActivity();
        org.robolectric.Robolectric.buildActivity(MintExternalFilterActivity.class, link).setup();
        AppHost.settle();
        // The partner app is not installed: its store page, with a one-time code the server issued.
        String store = app().getNextStartedActivity().getDataString();
        // The first key of userAuthCodes in the store is taken as the code the server issued
        // during the hand-off.
        String code = servers.getStore().with(root -> root.getAsJsonObject("userAuthCodes").keySet().iterator().next());
        assertTrue(store, store.startsWith("market://details?id=com"));
        // The store link is decoded twice before matching. Even after that, the biller name still
        // holds an escaped ampersand, so it is matched as written.
        assertTrue(store, java.net.URLDecoder.decode(java.net.URLDecoder.decode(store, "UTF-8"), "UTF-8")
                .contains("handle=" + code + "&billerName=AT%26T"));
    }
    @Test
    public void errorBadgeShowsForALoginInErrorAndOpensTheSummary() throws Exception {
        // Signs in the second user with 0 as the extra argument. That user's login is in error, so
        // the menu shows the error item.
        Activity overview = AppHost.signIn("sam@example.com", "Sam-pass22", 0);
        assertTrue(shadowOf(overview).getOptionsMenu().findItem(R.id.menu_error).isVisible());
        app().clearNextStartedActivities();
        shadowOf(overview).clickMenuItem(R.id.menu_error);
        // The error item opens the accounts summary screen.
        assertEquals("com.lorlemex.core.account.FiSummaryActivity", next());
    }
}
