/*
 * Exercises the settings screen opened from the signed-in overview: the header list, each page's
 * rows, and what tapping them changes in the shared preferences, the stub server's store, dialogs,
 * started services and started activities. openSettings, openPage and tap drive the screen as a
 * user would, settling after each step, and dialogText reads the latest alert back. Started
 * activities and services are queued on the shadow application, so tests clear the queue before
 * the action whose start they check. Servers are started per test and stopped after it.
 */
package com.lorlemex.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** The settings screen and its pages, opened from the overview after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    private StubServer servers;

    @Before
    public void setUp() throws Exception {
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * The shadow application holds the queues of started activities and services that the tests
     * read and clear.
     */
    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Signs in, then opens settings from the overview's menu. */
    private static MintPrefsActivity openSettings() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        // Clears starts made during sign-in, so the next start queued is the one made by the menu
        // click.
        app().clearNextStartedActivities();
        shadowOf(overview).clickMenuItem(R.id.menu_settings);
        return (MintPrefsActivity) AppHost.follow(overview);
    }

    /** Opens the page of the header with that title, as a tap on it does. */
    private static Fragment openPage(MintPrefsActivity settings, int titleRes) throws Exception {
        // Builds the headers afresh and clicks the first one whose title resource matches, passing
        // its position; the page just added is taken as the last fragment the manager lists, so an
        // earlier page still attached is not returned.
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        settings.onBuildHeaders(headers);
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).titleRes == titleRes) {
                settings.onHeaderClick(headers.get(i), i);
                AppHost.settle();
                List<Fragment> shown = settings.getFragmentManager().getFragments();
                return shown.get(shown.size() - 1);
            }
        }
        // Reached only when no header has that title.
        throw new AssertionError("no page " + settings.getString(titleRes));
    }

    /** Taps the page's row with that title. */
    private static Preference tap(Fragment page, int titleRes) throws Exception {
        // Rows are the adapter's items; non-Preference items are skipped and titles are compared
        // as text, so the first matching row is clicked through the list as a tap would.
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && page.getString(titleRes).equals(((Preference) item).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
                AppHost.settle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no row " + page.getString(titleRes));
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert was shown or the latest one is gone, so a check can tell a missing
        // dialog from its text.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listsThePagesTheDelegateGives() throws Exception {
        MintPrefsActivity settings = openSettings();
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        settings.onBuildHeaders(headers);
        List<String> titles = new ArrayList<String>();
        for (PreferenceActivity.Header header : headers) {
            titles.add(settings.getString(header.titleRes));
        }
        // The order of this list is checked, not just its contents.
        assertEquals(java.util.Arrays.asList(settings.getString(R.string.mint_options_prefs),
                settings.getString(R.string.mint_account_prefs), settings.getString(R.string.mint_security_prefs),
                settings.getString(R.string.mint_venmo_title), settings.getString(R.string.mint_logout_prefs),
                settings.getString(R.string.mint_info_prefs)), titles);
    }

    @Test
    public void accountManagementOpensTheAccountsPageOnce() throws Exception {
        AppHost.signIn("demo@example.com", "Demo-pass1");
        app().clearNextStartedActivities();
        // The select extra asks the screen to jump to account management; setup runs the launch,
        // and the page opens as a started activity carrying the accounts fragment's class name.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), MintPrefsActivity.class.getName())
                .putExtra("select", "act_mgmt");
        ActivityController<MintPrefsActivity> controller = Robolectric.buildActivity(MintPrefsActivity.class, intent).setup();
        Intent page = app().getNextStartedActivity();
        assertEquals(FiSummarySettingsFragment.class.getName(), page.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        // Back on the list of pages, a rotation does not open the accounts page again.
        controller.recreate();
        // Null means recreate started nothing new, as the queue was drained by the read above.
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void optionsChangeTheSettingsAndTellTheirListeners() throws Exception {
        MintPrefsActivity settings = openSettings();
        Fragment options = openPage(settings, R.string.mint_options_prefs);
        // Cleared so the next started service is the one the notification toggle sends.
        app().clearStartedServices();

        tap(options, R.string.mint_notification_pref_title);
        assertTrue(MintSharedPreferences.isNotificationsEnabled());
        Intent service = app().getNextStartedService();
        assertEquals("com.lorlemex.notification.ACTION_ENABLED", service.getAction());
        assertEquals("com.lorlemex.core.util.NotificationService", service.getComponent().getClassName());

        tap(options, R.string.mint_auto_refresh_title);
        assertTrue(MintSharedPreferences.isAutoRefreshEnabled());
        tap(options, R.string.mint_app_widget_access_title);
        assertTrue(MintSharedPreferences.isWidgetAccessEnabled());
        // The feed overview replaces the open overview.
        Activity overview = com.lorlemex.core.overview.BaseOverviewActivity.getLastOverviewActivity();
        tap(options, R.string.mint_feeds_title);
        assertTrue(MintSharedPreferences.isFeedsEnabled());
        assertTrue(overview.isFinishing());

        // Business features: the server turns them on for the data set, then the app starts
        // again with their data.
        tap(options, R.string.mint_business_title);
        assertTrue(MintSharedPreferences.getEntitlement());
        assertEquals("Active MHB", servers.getStore().with(root ->
                root.getAsJsonArray("dataSets").get(0).getAsJsonObject().get("entitlements").getAsString()));
        // The success alert waits for the user before the relaunch; its positive button restarts
        // through the router with closeOverview set and finishes settings.
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.mint_entitlement_on_message), shadowOf(success).getMessage().toString());
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the click runs before the started activity
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent relaunch = app().getNextStartedActivity();
        assertEquals("com.lorlemex.core.overview.RouterActivity", relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("closeOverview", false));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void accountsPageShowsTheSyncedInstitutions() throws Exception {
        MintPrefsActivity settings = openSettings();
        Fragment accounts = openPage(settings, R.string.mint_account_prefs);
        List<String> texts = AppHost.shownTexts(accounts.getView());
        // Institution, account and balance come from the stub store's synced data.
        assertTrue(texts.toString(), texts.contains("Sample Card Services"));
        assertTrue(texts.toString(), texts.contains("Everyday Checking"));
        assertTrue(texts.toString(), texts.contains("$2,481.36"));
        // This app hides the add button.
        assertFalse(accounts.getView().findViewById(R.id.add_account).isShown());

        // Cleared so the next start is the one made by the account management row.
        app().clearNextStartedActivities();
        tap(accounts, R.string.mint_account_management_title);
        assertEquals("com.lorlemex.core.account.FiSummaryActivity", app().getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoPageShowsVersionAndTexts() throws Exception {
        MintPrefsActivity settings = openSettings();
        Fragment info = openPage(settings, R.string.mint_info_prefs);
        // 1.0 is the version shown on the page.
        assertTrue(AppHost.shownTexts(info.getView()).contains("1.0"));

        tap(info, R.string.mint_acknowledgement_title);
        // Each tapped row opens an alert; dialogText reads only the latest, so the second check
        // sees the second alert, not the first.
        assertTrue(dialogText().startsWith("Acknowledgements"));
        tap(info, R.string.mint_eula_pref_title);
        assertNotNull(dialogText());
        app().clearNextStartedActivities();
        tap(info, R.string.mint_privacy_title);
        Intent privacy = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy row opens the URL resource in a viewer rather than a page of the app.
        assertEquals(settings.getString(R.string.mint_privacy_url), privacy.getDataString());
    }
    @Test
    public void turningBusinessFeaturesOffAsksThenClearsTheData() throws Exception {
        // This user signs in with business features already on, so the toggle now turns them off
        // and asks first.
        Activity overview = AppHost.signIn("sam@example.com", "Sam-pass22", 1);
        assertTrue(MintSharedPreferences.getEntitlement());
        app().clearNextStartedActivities();
        shadowOf(overview).clickMenuItem(R.id.menu_settings);
        MintPrefsActivity settings = (MintPrefsActivity) AppHost.follow(overview);
        tap(openPage(settings, R.string.mint_options_prefs), R.string.mint_business_title);
        assertEquals(settings.getString(R.string.mint_entitlement_off_confirm_message), dialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        assertFalse(MintSharedPreferences.getEntitlement());
        // The matching data set's entitlements become empty; null from the lambda, when no data
        // set has user id 2002, fails the check.
        assertEquals("", servers.getStore().with(root -> {
            for (com.google.gson.JsonElement dataSet : root.getAsJsonArray("dataSets")) {
                if (dataSet.getAsJsonObject().get("userId").getAsLong() == 2002) {
                    return dataSet.getAsJsonObject().get("entitlements").getAsString();
                }
            }
            return null;
        }));
        // Settings closes and the app starts again through the router.
        assertTrue(settings.isFinishing());
        assertEquals("com.lorlemex.core.overview.RouterActivity", app().getNextStartedActivity().getComponent().getClassName());
    }
}
