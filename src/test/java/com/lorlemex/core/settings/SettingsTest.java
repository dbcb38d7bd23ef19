/*
 * Checks settings actions that end or guard a session, starting each test from a fresh sign-in on
 * the phone overview. openPage goes from the overview's menu to the settings screen and then to
 * the page whose header names the given fragment class, returning that fragment so its preferences
 * can be clicked directly. Sign-out must clear local state and the server's refresh tokens; a
 * passcode set on the security page must be asked for on the next start and on return from
 * recents.
 */
package com.lorlemex.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.intuit.qm2014.QkLoginActivity;
import com.lorlemex.core.R;
import com.lorlemex.core.overview.PhoneOverviewActivity;
import com.lorlemex.core.overview.RouterActivity;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** Settings pages reached from the overview's menu after signing in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StubServer servers;
    /**
     * Signed in before each test; openPage and the recents test start from it.
     */
    private Activity overview;

    @Before
    public void start() throws Exception {
        servers = AppHost.startServers();
        overview = AppHost.signIn("demo@example.com", "Demo-pass1");
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** Opens settings from the menu, then the page of this fragment class as its header does. */
    private BaseSettingsFragment openPage(Class<? extends BaseSettingsFragment> page) throws Exception {
        shadowOf(overview).clickMenuItem(R.id.menu_settings);
        MintPrefsActivity settings = (MintPrefsActivity) AppHost.follow(overview);
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        settings.onBuildHeaders(headers);
        for (int i = 0; i < headers.size(); i++) {
            // Headers match on the fragment class name; the loop does not stop, so every matching
            // header is clicked.
            if (page.getName().equals(headers.get(i).fragment)) {
                settings.onHeaderClick(headers.get(i), i);
            }
        }
        // The page is searched for in the activity reached from settings after the click.
        Activity shown = AppHost.follow(settings);
        for (Fragment fragment : shown.getFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return (BaseSettingsFragment) fragment;
            }
        }
        throw new AssertionError("No settings page " + page.getName());
    }

    @Test
    public void signOutEndsBothSessionsClearsTheDataAndShowsTheLogin() throws Exception {
        BaseSettingsFragment logout = openPage(LogoutFragment.class);
        logout.onPreferenceClick(logout.findPreference("logout_preferenceKey"));
        // The logout row asks first; the positive button confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity shown = AppHost.follow(logout.getActivity());

        assertTrue(shown instanceof QkLoginActivity);
        assertFalse(UserService.isLoggedIn());
        assertEquals(0L, MintSharedPreferences.getUserId().longValue());
        assertNull(MintSharedPreferences.getOauthToken());
        assertTrue(AccountDao.getInstance().getAllAccountIds().isEmpty());
        // The server's refresh tokens are emptied too, so both the local and the server session
        // are gone.
        assertEquals(0, (int) servers.getStore().with(root -> root.getAsJsonObject("refreshTokens").size()));
    }

    /**
     * Taps one keypad button per character; digit - '0' turns '2' into index 2, and a non-digit
     * character would fall outside the ten keys.
     */
    private static void enter(Activity keypad, String code) throws Exception {
        int[] keys = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
                R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9 };
        for (char digit : code.toCharArray()) {
            AppHost.tap(keypad, keys[digit - '0']);
        }
    }

    @Test
    public void aPasscodeSetInSettingsIsAskedForOnTheNextStart() throws Exception {
        BaseSettingsFragment security = openPage(SecurityFragment.class);
        security.onPreferenceClick(security.findPreference("mint_passcode_setting"));
        Activity set = AppHost.follow(security.getActivity());
        assertTrue(set instanceof PasscodeSetActivity);
        // Entered twice, to set and then to confirm, after which the set screen is finishing.
        enter(set, "2580");
        enter(set, "2580");
        assertTrue(set.isFinishing());
        assertTrue(MintSharedPreferences.isPasscodeEnabled());
        // The page comes back to the front and shows the passcode on.
        assertTrue(AppHost.follow(set) == security.getActivity());
        // The checkbox reads the saved state once the page is in front again.
        assertTrue(((CheckBoxPreference) security.findPreference("mint_passcode_setting")).isChecked());

        // A fresh start through the router asks for the passcode before any overview.
        Activity asked = AppHost.launch(RouterActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(asked instanceof PasscodeLoginActivity);
        // A wrong code shows a toast and keeps the prompt open.
        enter(asked, "1111");
        assertEquals(asked.getString(R.string.mint_incorrect_passcode), ShadowToast.getTextOfLatestToast());
        assertFalse(asked.isFinishing());
        enter(asked, "2580");
        assertTrue(AppHost.follow(asked) instanceof PhoneOverviewActivity);
    }

    @Test
    public void thePasscodeAskedOnReturnFromRecentsLeadsBackToTheScreenLeft() throws Exception {
        // The passcode is stored directly rather than through the settings page.
        MintSharedPreferences.setPasscode("2580");
        MintSharedPreferences.setPasscodeEnabled(true);
        // The overview goes to the recent apps and comes back: the passcode is asked first.
        ActivityController<PhoneOverviewActivity> left = Robolectric.buildActivity(PhoneOverviewActivity.class,
                overview.getIntent()).setup().pause();
        // Cleared after setup, so only starts made by the resume below are seen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        left.resume();
        Activity asked = AppHost.follow(left.get());
        assertTrue(asked instanceof PasscodeLoginActivity);
        enter(asked, "2580");
        // Nothing else is started: the overview left is shown again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The prompt finishes itself, uncovering the overview that was paused.
        assertTrue(asked.isFinishing());
    }
}
