/*
 * Signs in through AppHost.signIn with several accounts and checks the result both in the app and
 * on the servers started before each test. A good sign-in is judged by the local data the first
 * sync leaves (accounts, categories, budgets and transactions) and by the text the overview shows.
 * A bad one is judged by the dialog, the logged-in state and the form's own checks. The user ids
 * and counts asserted here are those of the servers' starting data.
 */
package com.intuit.qm2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlemex.core.overview.PhoneOverviewActivity;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.service.rest.AuthCodeService;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;
import stubs.StubServer;

/** Sign-in from the launcher through QkLoginActivity's screens against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubServer servers;

    @Before
    public void start() throws Exception {
        servers = AppHost.startServers();
    }

    @After
    public void stop() {
        servers.stop();
    }

    @Test
    public void signInRunsTheFirstSyncAndOpensTheOverview() throws Exception {
        // signIn gives back whichever activity is in front once sign-in ends: the overview here,
        // and the login screen in the next test.
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");

        assertTrue(overview instanceof PhoneOverviewActivity);
        assertEquals(1001L, MintSharedPreferences.getUserId().longValue());
        assertEquals(4, AccountDao.getInstance().getAllAccountIds().size());
        assertTrue(CategoryDao.getInstance().getAllDtos().size() > 0);
        assertTrue(BudgetCatDao.getInstance().getAllDtos().size() > 0);
        assertEquals(20, TxnDao.getInstance().getTransactionsByFilter(new FilterSpec(), 0).txnRefs.size());
        assertTrue(AppHost.shownTexts(overview.getWindow().getDecorView()).contains("Food & Dining"));

        // The session also gets one-time hand-off codes for the user's data set.
        String code = (String) new AuthCodeService().run().getData();
        assertEquals(1001L, (long) servers.getStore().with(root ->
                root.getAsJsonObject("userAuthCodes").getAsJsonObject(code).get("userId").getAsLong()));
    }

    @Test
    public void aWrongPasswordShowsTheFailureAndAnEmptyFieldIsCaught() throws Exception {
        // With the wrong password the login screen stays in front, so the result can be cast to
        // QkLoginActivity.
        QkLoginActivity login = (QkLoginActivity) AppHost.signIn("demo@example.com", "Wrong-pass1");
        assertEquals("login", login.getOmnitureName());
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failure.isShowing());
        // The failure dialog shows the sign-up prompt string, not a text from the server.
        assertEquals(login.getString(R.string.mint_login_sign_up_now), shadowOf(failure).getMessage());
        assertFalse(UserService.isLoggedIn());
        failure.dismiss();

        EditText email = (EditText) AppHost.shownView(login, R.id.email);
        EditText password = (EditText) AppHost.shownView(login, R.id.password);
        View button = AppHost.shownView(login, R.id.loginButton);
        // The button's enabled state treats the two fields differently: an email of one space
        // disables it, while a password of only spaces leaves it enabled.
        email.setText(" ");
        password.setText("Demo-pass1");
        assertFalse(button.isEnabled());
        email.setText("demo@example.com");
        password.setText("   ");
        assertTrue(button.isEnabled());
        // The blank password is caught only on the tap, which fills the shared error text and
        // shows the password's own error view.
        AppHost.tap(login, R.id.loginButton);
        assertEquals(login.getString(R.string.mint_login_enter_valid),
                ((TextView) AppHost.shownView(login, R.id.error_text)).getText().toString());
        assertTrue(AppHost.shownView(login, R.id.password_error).isShown());
    }

    @Test
    public void aUserWithSeveralDataSetsPicksOneFromTheList() throws Exception {
        // The third argument picks one data set from the list shown for sam; the checks below show
        // it is the one named Business, with user id 2002.
        Activity overview = AppHost.signIn("sam@example.com", "Sam-pass22", 1);

        assertTrue(overview instanceof PhoneOverviewActivity);
        assertEquals(2002L, MintSharedPreferences.getUserId().longValue());
        assertEquals("Business", MintSharedPreferences.getProfileName());
        // Its business entitlement clears the data, and the overview opened anew says so.
        AlertDialog entitled = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entitlement dialog is the latest one, shown over the newly opened overview.
        assertTrue(entitled.isShowing());
        assertEquals(overview.getString(R.string.mint_entitlement_on_title), shadowOf(entitled).getTitle());
    }
}
