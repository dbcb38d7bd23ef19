/*
 * Exercises linking institution logins after a sign-in: the chooser dialog over the institution
 * summary, the add form in FiAddActivity with its security question, error and success dialogs,
 * repairing a broken login from its detail screen, and deleting one. Tests walk the screens with
 * the helpers here and AccountScreensTest.tap. Each test then checks three things together: the
 * dialogs found by fragment tag, the server store read through storedLogins, and the local DAOs.
 * AppHost.settle follows every action whose outcome is asserted next, so the work it set off has
 * run first.
 */
package com.lorlemex.core.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.core.overview.PhoneOverviewActivity;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dto.AccountDto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** Choosing, adding, fixing and deleting institution logins after a sign-in, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class FiAddTest {

    /**
     * Set by start() before each test and stopped by stop() after it; storedLogins reads its
     * store.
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

    /** The shown dialog of the fragment with this tag. */
    static Dialog dialog(Activity activity, String tag) {
        // Yields null both when no fragment has the tag and when the fragment has no dialog, so a
        // closed dialog can be checked with assertNull, as fi_list is after a pick; the activity
        // must be a FragmentActivity for the cast.
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    /**
     * Title, message and button labels in window order, as the AlertDialog assertions list them.
     */
    static List<String> texts(Dialog dialog) {
        return AppHost.shownTexts(dialog.getWindow().getDecorView());
    }

    /**
     * Form fields are found by view tag, such as LOGIN, PASSWORD or mfaAnswer; an absent tag
     * leaves null and setText then throws NullPointerException.
     */
    static void fill(Activity activity, String field, String text) {
        ((EditText) activity.getWindow().getDecorView().findViewWithTag(field)).setText(text);
    }

    /** The chooser's list, opened on the institution summary. */
    static ListView chooser(Activity summary) throws Exception {
        // The dialog is looked up only after settle, so the fi_list fragment is in place when
        // dialog reads it.
        MintUtils.launchFiListDialog(summary, false);
        AppHost.settle();
        return (ListView) dialog(summary, "fi_list").findViewById(android.R.id.list);
    }

    /** Types into the chooser's search field and waits out its pause before searching. */
    static void search(Activity summary, String text) throws Exception {
        ((EditText) dialog(summary, "fi_list").findViewById(R.id.filist_search)).setText(text);
        // 500 ms of main looper time runs any search that the text change posted with a delay, and
        // settle then lets its results reach the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppHost.settle();
    }

    /**
     * The accounts menu item opens the institution summary, the screen the chooser opens over.
     */
    static Activity summary(Activity overview) throws Exception {
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.menu_accounts));
        return AppHost.follow(overview);
    }

    /**
     * Same tap as the account screens: the nearest clickable ancestor of the shown text is clicked
     * and the started activity returned.
     */
    static Activity tap(Activity activity, String text) throws Exception {
        return AccountScreensTest.tap(activity, text);
    }

    /** The store's login rows of a data set, as "fiId:mintStatus". */
    List<String> storedLogins(long userId) {
        // Rows keep store order, so tests compare whole lists; 1001 is the data set of the first
        // sign-in and 2001 that of the other, and the status numbers are compared as stored.
        return servers.getStore().with(root -> {
            List<String> rows = new ArrayList<>();
            for (JsonElement login : root.getAsJsonArray("fiLogins")) {
                JsonObject row = login.getAsJsonObject();
                if (row.get("userId").getAsLong() == userId) {
                    rows.add(row.get("fiId").getAsString() + ":" + row.get("mintStatus").getAsString());
                }
            }
            return rows;
        });
    }

    /**
     * Sorted so the check does not depend on the order in which accounts were synced into
     * AccountDao.
     */
    static List<String> accountNames() {
        List<String> names = new ArrayList<>();
        for (AccountDto account : AccountDao.getInstance().getAllDtos()) {
            names.add(account.getAccountName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void chooserListsPopularInstitutionsSearchesPageByPageAndOpensTheAddScreen() throws Exception {
        Activity summary = summary(AppHost.signIn("demo@example.com", "Demo-pass1"));
        ListView list = chooser(summary);
        // Before any search the chooser shows a banner and the popular institutions.
        assertEquals(Arrays.asList("Popular banks", "Loopback Federal Bank", "Sample Card Services", "Harbor Credit Union"),
                AppHost.shownTexts(list));

        // A search that matches popular institutions only still lists them.
        search(summary, "harbor");
        assertEquals(Arrays.asList("Most common", "Harbor Credit Union", "All results", "Harbor Credit Union"),
                AppHost.shownTexts(list));

        // This query matches more than one page, so a "see more" row comes last; clicking it loads
        // the next page, which takes that row's place with two further results.
        search(summary, "loopback");
        assertEquals(Arrays.asList("Most common", "Loopback Federal Bank", "All results", "Loopback Federal Bank",
                "Loopback Savings Bank", "see more"), AppHost.shownTexts(list));
        shadowOf(list).performItemClick(list.getCount() - 1);
        AppHost.settle();
        assertEquals(Arrays.asList("Most common", "Loopback Federal Bank", "All results", "Loopback Federal Bank",
                "Loopback Savings Bank", "Loopback Trust Company", "Loopback Community Bank"), AppHost.rows(list));

        // Position 5 counts banners too: 0 Most common, 1 and 3 the same bank, 2 All results, 4
        // the savings bank, 5 the first newly loaded result. Its id and name reach FiAddActivity
        // as extras, and the chooser closes.
        shadowOf(list).performItemClick(5);
        Activity add = AppHost.follow(summary);
        assertTrue(add instanceof FiAddActivity);
        assertEquals(506L, add.getIntent().getLongExtra("fiId", 0));
        assertEquals("Loopback Trust Company", add.getIntent().getStringExtra("fiName"));
        assertTrue(AppHost.shownTexts(add.getWindow().getDecorView()).containsAll(Arrays.asList("Loopback Trust Company", "User ID", "Password")));
        assertNull(dialog(summary, "fi_list"));
    }

    @Test
    public void addingAnInstitutionAnswersItsSecurityQuestionPollsAndSyncsTheNewAccounts() throws Exception {
        Activity summary = summary(AppHost.signIn("demo@example.com", "Demo-pass1"));
        ListView list = chooser(summary);
        // Position 3 is the last popular institution in the unsearched list, with its banner at 0.
        shadowOf(list).performItemClick(3);
        Activity add = AppHost.follow(summary);
        // The form's labels follow the chosen institution, here a member number in place of User
        // ID.
        assertEquals(Arrays.asList("Harbor Credit Union", "Member number", "Password", "Add account"),
                AppHost.shownTexts(add.getWindow().getDecorView()).subList(0, 4));

        fill(add, "LOGIN", "4411");
        fill(add, "PASSWORD", "Harbor-77");
        add.findViewById(R.id.add_account).performClick();
        AppHost.settle();
        // A security question arrives in the dialog tagged error, and by then the new login is
        // already stored, as the fourth row with status 181 against the others' 901.
        AlertDialog question = (AlertDialog) dialog(add, "error");
        assertEquals(Arrays.asList("Security question", "Security question\nHarbor Credit Union asks: What street did you grow up on?",
                "Cancel", "Answer"), texts(question));
        assertEquals(Arrays.asList("501:901", "502:901", "503:901", "504:181"), storedLogins(1001));

        // Answer puts the question on the form as an extra field, and submitting again with its
        // answer completes the add.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(AppHost.shownTexts(add.getWindow().getDecorView()).contains("What street did you grow up on?"));
        fill(add, "mfaAnswer", "elm street");
        add.findViewById(R.id.add_account).performClick();
        AppHost.settle();

        // After success the new login's status matches the rest, and its two accounts sit locally
        // beside the four from before, six names in all, with four logins.
        AlertDialog success = (AlertDialog) dialog(add, "success");
        assertEquals(Arrays.asList("Congratulations", "Your account was added. Transactions will appear after the first update.",
                "Later", "Sure"), texts(success));
        assertEquals(Arrays.asList("501:901", "502:901", "503:901", "504:901"), storedLogins(1001));
        assertEquals(Arrays.asList("Cash", "Everyday Checking", "Harbor Share Savings", "Harbor Visa", "Rainy Day Savings",
                "Rewards Visa"), accountNames());
        assertEquals(4, FiLoginDao.getInstance().getCount());

        // Sure reopens the chooser over the add screen, for adding another institution.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(dialog(add, "fi_list").isShowing());
    }

    @Test
    public void aFormThatFailsToLoadLeavesNoSpinnerOverTheAddScreen() throws Exception {
        Activity summary = summary(AppHost.signIn("demo@example.com", "Demo-pass1"));
        // Removing the fields of institution 504 after sign-in makes its form fail to load; the
        // test expects the network toast and no progress dialog left.
        servers.getStore().with(root -> {
            for (JsonElement institution : root.getAsJsonArray("institutions")) {
                if (((JsonObject) institution).get("fiId").getAsLong() == 504L) {
                    ((JsonObject) institution).remove("fields");
                }
            }
            return null;
        });
        ListView list = chooser(summary);
        shadowOf(list).performItemClick(3);
        Activity add = AppHost.follow(summary);

        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(add, "progress"));
    }

    /** Signs in, picks Loopback Savings Bank in the chooser and submits a wrong password. */
    private Activity addSavingsWithAWrongPassword() throws Exception {
        Activity summary = summary(AppHost.signIn("demo@example.com", "Demo-pass1"));
        ListView list = chooser(summary);
        // The savings search narrows the list, and position 1 is the first result after the Most
        // common banner.
        search(summary, "savings");
        shadowOf(list).performItemClick(1);
        Activity add = AppHost.follow(summary);
        fill(add, "LOGIN", "demo.saver");
        fill(add, "PASSWORD", "wrong-5");
        add.findViewById(R.id.add_account).performClick();
        AppHost.settle();
        return add;
    }

    @Test
    public void aWrongPasswordShowsTheErrorDialogWhoseRetryAsksAgainAndIgnoreLeaves() throws Exception {
        Activity add = addSavingsWithAWrongPassword();
        AlertDialog error = (AlertDialog) dialog(add, "error");
        // Ignore is the negative button, Retry the neutral one and Edit the positive one, as the
        // clicks below and in the fix test use them.
        assertEquals(Arrays.asList("Check your sign-in", "Check your sign-in\nLoopback Savings Bank didn't accept this user ID and password.",
                "Ignore", "Retry", "Edit"), texts(error));
        // The refused login stays stored as the fourth row, with status 1201.
        assertEquals("505:1201", storedLogins(1001).get(3));

        // Retry submits again: the error dialog shows once more and no fifth login row is added.
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.settle();
        error = (AlertDialog) dialog(add, "error");
        assertTrue(error.isShowing());
        assertEquals(4, storedLogins(1001).size());

        // Ignore finishes the add screen with result code 272.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertTrue(add.isFinishing());
        assertEquals(272, shadowOf(add).getResultCode());
    }

    @Test
    public void aBrokenLoginIsFixedFromItsDetailScreenAfterEditClearsAWrongPassword() throws Exception {
        Activity detail = tap(summary(AppHost.signIn("sam@example.com", "Sam-pass22", 0)), "Reconnect your accounts");
        // A second detail screen of the login, left open behind the fix and shown again after it.
        ActivityController<FiDetailActivity> left = Robolectric.buildActivity(FiDetailActivity.class, detail.getIntent()).setup().pause().stop();
        // The detail of a broken login offers Update, which opens FiAddActivity prefilled for that
        // institution.
        Activity update = tap(detail, "Update");
        assertTrue(update instanceof FiAddActivity);
        assertTrue(AppHost.shownTexts(update.getWindow().getDecorView()).containsAll(Arrays.asList("Loopback Federal Bank", "User ID", "Password")));

        fill(update, "LOGIN", "sam.hill");
        fill(update, "PASSWORD", "Loopback-2");
        update.findViewById(R.id.add_account).performClick();
        AppHost.settle();
        ((AlertDialog) dialog(update, "error")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // The first password is refused, and the error dialog's Edit (positive) has emptied the
        // user ID field, so it is typed again.
        assertEquals("", ((EditText) update.getWindow().getDecorView().findViewWithTag("LOGIN")).getText().toString());

        fill(update, "LOGIN", "sam.hill");
        fill(update, "PASSWORD", "Loopback-22");
        update.findViewById(R.id.add_account).performClick();
        AppHost.settle();
        // Fixing shows the success dialog with Done in place of Later and Sure, leaves both store
        // rows of 2001 in their order with status 901, and clears login 7102's error message
        // locally.
        AlertDialog success = (AlertDialog) dialog(update, "success");
        assertEquals(Arrays.asList("Congratulations", "Done"), Arrays.asList(texts(success).get(0), texts(success).get(2)));
        assertEquals(Arrays.asList("504:901", "501:901"), storedLogins(2001));
        assertTrue(TextUtils.isEmpty(FiLoginDao.getInstance().getDto(7102L).getErrorMessage()));
        // The detail screen stopped before the fix no longer offers Update once it is restarted
        // and resumed.
        assertFalse(AppHost.shownTexts(left.restart().start().resume().get().getWindow().getDecorView()).contains("Update"));

        // Done goes on to the phone overview.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.follow(update) instanceof PhoneOverviewActivity);
    }

    @Test
    public void deletingALoginRemovesItAndItsAccountsHereAndOnTheServer() throws Exception {
        Activity detail = tap(summary(AppHost.signIn("demo@example.com", "Demo-pass1")), "Sample Card Services");
        // Delete is put in the menu only where MintUtils.isMint() holds (not here); its handler is the same.
        detail.onOptionsItemSelected(new RoboMenuItem(150));
        // The confirmation is read as the latest dialog, not by fragment tag.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        // Deleting finishes the detail and toasts, drops login 7002 locally and its row from the
        // store, which leaves 501 and 503, and removes its card account from the local names.
        assertTrue(detail.isFinishing());
        assertEquals("Account deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(FiLoginDao.getInstance().getDto(7002L));
        assertEquals(Arrays.asList("501:901", "503:901"), storedLogins(1001));
        assertEquals(Arrays.asList("Cash", "Everyday Checking", "Rainy Day Savings"), accountNames());
    }

    @Test
    public void anErrorDialogClosedWithBackIsShownAgainOnTheNextFailure() throws Exception {
        Activity add = addSavingsWithAWrongPassword();
        // cancel closes the dialog as Back would, without pressing any of its buttons; the submit
        // below must still bring the error dialog back.
        dialog(add, "error").cancel();
        AppHost.settle();

        add.findViewById(R.id.add_account).performClick();
        AppHost.settle();
        Dialog error = dialog(add, "error");
        assertTrue(error != null && error.isShowing());
    }
}
