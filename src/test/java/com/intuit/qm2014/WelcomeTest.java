/*
 * Walks each first-run branch of QkLoginActivity and checks the screen it reaches, by Omniture
 * name, and the links that screen opens. Each test starts its own servers and launches
 * RouterActivity, which must land on the welcome screen. Links are never followed. link takes the
 * next activity intent the application recorded and requires it to be a view intent, so it must be
 * called once per tap that opens a link, in tap order.
 */
package com.intuit.qm2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.lorlemex.core.overview.RouterActivity;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppHost;
import stubs.StubServer;

/** The first-run screens of QkLoginActivity and their links, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private StubServer servers;
    private QkLoginActivity login;

    @Before
    public void start() throws Exception {
        servers = AppHost.startServers();
        login = (QkLoginActivity) AppHost.launch(RouterActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals("welcome", login.getOmnitureName());
    }

    @After
    public void stop() {
        servers.stop();
    }

    private Intent link() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void yesLeadsToTheCompanionScreenWithItsBuyLinkAndTheLogin() throws Exception {
        AppHost.tap(login, R.id.qk_welcome_yes);
        assertEquals("get_started", login.getOmnitureName());
        assertEquals("0", MintSharedPreferences.getQdtSync());

        AppHost.tap(login, R.id.qk_gs_learn_more_btn);
        // The buy link is recognized by its scid query parameter, not by its whole address.
        assertEquals("android_buy_now", link().getData().getQueryParameter("scid"));

        AppHost.tap(login, R.id.qk_gs_goto_login);
        assertEquals("login", login.getOmnitureName());
    }

    @Test
    public void noLeadsThroughTheStandaloneScreenToTheSignUp() throws Exception {
        AppHost.tap(login, R.id.qk_welcome_no);
        assertEquals("standalone", login.getOmnitureName());

        AppHost.tap(login, R.id.qk_standalone_create);
        assertEquals("signup", login.getOmnitureName());
        AppHost.tap(login, R.id.qk_create_terms);
        // Only part of the terms address is checked.
        assertTrue(link().getDataString().contains("/terms/"));
    }

    @Test
    public void theLogoOpensTheEnvironmentPickerOnADebugBuildOnly() throws Exception {
        // The tests' build is not debuggable: the logo opens nothing.
        assertFalse(AppHost.shownView(login, R.id.quicken_logo).hasOnClickListeners());

        // A debug build is one whose manifest makes the app debuggable.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The welcome screen is launched again after the flag is set; the check above was made on
        // a screen launched before the flag changed.
        login = (QkLoginActivity) AppHost.launch(RouterActivity.class, new Intent(Intent.ACTION_MAIN));
        AppHost.tap(login, R.id.quicken_logo);
        // getLatestAlertDialog gives the picker that the tap just opened.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Environments", shadowOf(picker).getTitle());
        assertEquals("prod", picker.getListView().getItemAtPosition(0));
    }

    @Test
    public void skipLeadsToTheLoginWithItsLegalAndForgotLinks() throws Exception {
        // The privacy link sits on the welcome screen itself, before skip is tapped, and its
        // address must match the string resource exactly.
        AppHost.tap(login, R.id.truste);
        assertEquals(login.getString(R.string.mint_privacy_url), link().getDataString());

        AppHost.tap(login, R.id.qk_welcome_skip);
        assertEquals("login", login.getOmnitureName());

        AppHost.tap(login, R.id.qk_forgot_username);
        // The username link opens a web page, while the forgot-password link stays inside the app,
        // as ResetPasswordTest shows.
        assertTrue(link().getDataString().contains("username-recovery"));

        AppHost.tap(login, R.id.qk_end_user_license);
        // The licence opens a dialog inside the app rather than a link, so no intent is taken
        // here.
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(login.getString(R.string.mint_eula_pref_title), shadowOf(eula).getTitle());
        // The dialog only needs a non-empty body; its text is not checked.
        assertTrue(shadowOf(eula).getMessage().length() > 0);
    }
}
