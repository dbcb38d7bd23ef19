/*
 * Checks the sign-up form one rule at a time and then creates an account on the servers. start
 * opens the launcher, chooses no on the welcome screen and create on the standalone screen, so
 * every test begins on the sign-up form with its own servers. The signUp helper fills all four
 * fields and reads back the error text under the given field's error view. The test compares the
 * server's user count before and after, to show that a rejected form never reaches the server.
 */
package com.intuit.qm2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.lorlemex.core.overview.RouterActivity;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.StubServer;

/** Sign-up from the first-run screens: each field's check, then the account on the server. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private StubServer servers;
    /**
     * The login activity reached in start, used by both the helper and the test.
     */
    private QkLoginActivity login;

    @Before
    public void start() throws Exception {
        servers = AppHost.startServers();
        login = (QkLoginActivity) AppHost.launch(RouterActivity.class, new Intent(Intent.ACTION_MAIN));
        AppHost.tap(login, R.id.qk_welcome_no);
        AppHost.tap(login, R.id.qk_standalone_create);
        assertEquals("signup", login.getOmnitureName());
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** Fills the form, taps sign up and returns the text of the error shown in errorView, if any. */
    private String signUp(String email, String zip, String password, String verify, int errorView) throws Exception {
        ((EditText) AppHost.shownView(login, R.id.email)).setText(email);
        ((EditText) AppHost.shownView(login, R.id.zipcode)).setText(zip);
        ((EditText) AppHost.shownView(login, R.id.password)).setText(password);
        ((EditText) AppHost.shownView(login, R.id.password_verify)).setText(verify);
        AppHost.tap(login, R.id.signupButton);
        View error = AppHost.shownView(login, errorView);
        // A null from shownView counts as no error. Otherwise error_text is looked up inside
        // errorView, so each field's own message is the one read.
        return error == null ? null : ((TextView) error.findViewById(R.id.error_text)).getText().toString();
    }

    @Test
    public void eachFieldIsCheckedThenTheAccountIsCreatedWithThisAppsCategories() throws Exception {
        int users = servers.getStore().with(root -> root.getAsJsonArray("users").size());
        // Each failing form breaks one rule: new.user@ has no domain, 9404 has four digits, Go1
        // has three characters, and in the last form the two passwords differ.
        assertEquals(login.getString(R.string.mint_login_error_email),
                signUp("new.user@", "94043", "Good-pass1", "Good-pass1", R.id.email_error));
        assertEquals(login.getString(R.string.mint_login_error_zipcode),
                signUp("new.user@example.com", "9404", "Good-pass1", "Good-pass1", R.id.zipcode_error));
        assertEquals(login.getString(R.string.mint_login_error_password),
                signUp("new.user@example.com", "94043", "Go1", "Go1", R.id.password_error));
        assertEquals(login.getString(R.string.mint_signup_password_notmatch),
                signUp("new.user@example.com", "94043", "Good-pass1", "Good-pass2", R.id.password_error));
        // The user count is unchanged, so none of the four rejected forms reached the server.
        assertEquals(users, (int) servers.getStore().with(root -> root.getAsJsonArray("users").size()));

        // The error view passed here only fills the helper's parameter; its result is not used.
        signUp("new.user@example.com", "94043", "Good-pass1", "Good-pass1", R.id.email_error);
        assertEquals("started", login.getOmnitureName());
        assertTrue(UserService.isLoggedIn());
        assertEquals(2, MintSharedPreferences.getCategoryInitializeValue().intValue());
        // Categories that carry a userId belong to a user, and sign-up must have created at least
        // one of them.
        long ownCategories = servers.getStore().with(root -> {
            long count = 0;
            for (JsonElement category : root.getAsJsonArray("categories")) {
                count += category.getAsJsonObject().has("userId") ? 1 : 0;
            }
            return count;
        });
        assertTrue(ownCategories > 0);

        AppHost.tap(login, R.id.qk_started_button);
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("fi_list"));
    }
}
