/*
 * Drives the forgot-password flow on one QkLoginActivity, from start to finish. It goes through
 * the first reset form and its warning dialog, then tries the code form three times: with a wrong
 * code, with a refused password and with a good one. Each test gets its own servers from
 * AppHost.startServers, which are stopped afterwards, and it reads their state through
 * getStore().with to check what the app changed. The steps must run in this order: each dialog is
 * dismissed before the next submit, so getLatestDialog returns the new one.
 */
package com.intuit.qm2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.overview.PhoneOverviewActivity;
import com.lorlemex.core.overview.RouterActivity;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;
import stubs.StubServer;

/** The password reset in the app, from the login screen's forgot-password link. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    private StubServer servers;

    @Before
    public void start() throws Exception {
        servers = AppHost.startServers();
    }

    @After
    public void stop() {
        servers.stop();
    }

    private void type(QkLoginActivity login, int id, String text) {
        ((EditText) AppHost.shownView(login, id)).setText(text);
    }

    /**
     * Puts the same value in both password fields, so a failure can come only from the code or the
     * password rule, never from a mismatch.
     */
    private void submit(QkLoginActivity login, String code, String password) throws InterruptedException {
        type(login, R.id.reset_code, code);
        type(login, R.id.password, password);
        type(login, R.id.password_verify, password);
        AppHost.tap(login, R.id.qk_reset2_button);
    }

    @Test
    public void aCodeSentByEmailSetsTheNewPasswordAndSignsIn() throws Exception {
        QkLoginActivity login = (QkLoginActivity) AppHost.launch(RouterActivity.class, new Intent(Intent.ACTION_MAIN));
        AppHost.tap(login, R.id.qk_welcome_skip);
        AppHost.tap(login, R.id.qk_forgot_password);
        assertEquals("reset", login.getOmnitureName());

        type(login, R.id.email, "demo@example.com");
        type(login, R.id.zipcode, "94043");
        AppHost.tap(login, R.id.qk_reset1_button);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.mint_reset_warning), shadowOf(warning).getMessage());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("reset2", login.getOmnitureName());
        // The code is read from the server's resetCodes entry for this email, because the test has
        // no mailbox to receive it.
        String code = servers.getStore().with(root ->
                root.getAsJsonObject("resetCodes").getAsJsonObject("demo@example.com").get("code").getAsString());

        // Picks a code that is sure to differ from the real one: a stored 000000 gives 111111, and
        // any other code gives 000000.
        submit(login, "000000".equals(code) ? "111111" : "000000", "New-pass22");
        AlertDialog invalid = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.mint_reset_invalid_code), shadowOf(invalid).getMessage());
        invalid.dismiss();

        // A password the server's rule refuses ends the progress and shows the server's message.
        submit(login, code, "Gard3n");
        // No progress fragment may remain once the refusal has arrived.
        assertNull(AppHost.find(login, MintBaseActivity.ProgressDialogFragment.class));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        // This text comes from the server, not from a string resource; Gard3n has only 6
        // characters.
        assertEquals("Passwords need 8 to 32 characters, with at least one letter and one number",
                shadowOf(refused).getMessage());
        refused.dismiss();

        // Then the sign-in goes on as from the login screen: data set, first sync, overview.
        submit(login, code, "New-pass22");
        // follow gives the activity the login screen went on to.
        Activity overview = AppHost.follow(login);

        // The server's first user now holds the new password.
        assertEquals("New-pass22", servers.getStore().with(root ->
                root.getAsJsonArray("users").get(0).getAsJsonObject().get("password").getAsString()));
        assertTrue(UserService.isLoggedIn());
        assertTrue(overview instanceof PhoneOverviewActivity);
        assertEquals(1001L, MintSharedPreferences.getUserId().longValue());
    }
}
