/*
 * Covers the credit score feature end to end: the overview tile, the router the tile opens, the
 * score and report screens, and sign-up with identity questions. Each test starts fresh stub
 * servers and clears the static DAO list. It then either edits the stub store's credit data before
 * signing in, or drives the screens and reads back the shown texts, the stored monitor status and
 * the credit DAO. tapTile chains a tile tap to the activity it starts, and answer fills in the
 * identity quiz.
 */
package com.lorlemex.core.creditmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.core.feed.HotSpotFragment;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.dao.CreditDao;
import com.lorlemex.data.service.rest.CreditMonitorService.CreditMonitorStatus;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.AppHost;
import stubs.StubServer;

/** The credit score: the overview tile, the router, the score, the report, registration. */
@RunWith(RobolectricTestRunner.class)
public class CreditScoreTest {

    private StubServer servers;

    @Before
    public void start() throws Exception {
        servers = AppHost.startServers();
        // A new process holds no DAOs (the credit DAO keeps the sign-up state of the last user).
        ReflectionHelpers.<List<?>>getStaticField(AbstractDao.class, "daoList").clear();
    }

    @After
    public void stop() {
        servers.stop();
    }

    private static List<String> texts(Activity activity) {
        // Collects every text shown in the activity's window, so the checks see all of its
        // fragments at once.
        return AppHost.shownTexts(activity.getWindow().getDecorView());
    }

    /** Taps the overview's credit tile and follows the router. */
    private static Activity tapTile(Activity overview) throws Exception {
        ((View) overview.findViewById(R.id.credit_score_min_registered).getParent()).performClick();
        // Returns whatever the tile started; depending on state that is the score screen, the
        // router or registration.
        return AppHost.follow(overview);
    }

    /**
     * Sets an integer field on every credit file with the given SSN; if none matches, the store is
     * left unchanged.
     */
    private void creditFile(String ssn, String field, int value) {
        servers.getStore().with(root -> {
            for (JsonElement file : root.getAsJsonArray("creditFiles")) {
                if (file.getAsJsonObject().get("ssn").getAsString().equals(ssn)) {
                    file.getAsJsonObject().addProperty(field, value);
                }
            }
            return null;
        });
    }

    /**
     * Replaces the text of the EditText with the given id.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void overviewTileShowsTheScoreAndOpensTheScoreWithItsBandTips() throws Exception {
        Activity overview = AppHost.signIn("lee@example.com", "Lee-pass33");
        // The tile's next-update date is today plus one month, formatted in US style; computing it
        // the same way lets the test pass on any day.
        String next = new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(
                Date.from(LocalDate.now().plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        List<String> tile = AppHost.shownTexts(overview.findViewById(R.id.credit_score_min_registered));
        // Comparing the whole list also proves the tile shows nothing beyond these three texts.
        assertEquals("[Credit score, 712, Next update on " + next + "]", tile.toString());

        Activity score = tapTile(overview);
        assertTrue(score instanceof CreditScoreActivity);
        // Idling three seconds lets the score screen's delayed work finish before its texts are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<String> shown = texts(score);
        assertTrue(shown.toString(), shown.contains("712"));
        assertTrue(shown.contains("good."));
        assertTrue(shown.contains("Keep old accounts open"));
        assertTrue(shown.contains("Apply only when needed"));
        // A 712 score shows only the tips of its own band, so a tip from another band must be
        // absent.
        assertFalse(shown.contains("Keep it up"));
        // The second tip's hyperlink tag links to its data-url.
        String html = Html.toHtml((Spanned) ((TextView) ((ViewGroup) score.findViewById(R.id.hero))
                .getChildAt(1).findViewById(R.id.tip_content)).getText());
        // The hyperlink tag has become an anchor whose href is the tag's data-url.
        assertTrue(html, html.contains("href=\"https://www.example.com/credit-inquiries\">hard inquiry</a>"));
    }

    @Test
    public void overviewTileShowsTheNewerOfTwoMonthlyReports() throws Exception {
        Activity overview = AppHost.signIn("lee@example.com", "Lee-pass33");
        // The same file pulled a month earlier, with a lower score.
        servers.getStore().with(root -> {
            // deepCopy leaves the current report untouched while the copy becomes the older one.
            JsonObject old = root.getAsJsonArray("creditReports").get(0).getAsJsonObject().deepCopy();
            String month = LocalDate.now().minusMonths(1).toString();
            // A distinct id keeps the copy from replacing the existing report.
            old.addProperty("id", "rpt-3001-" + month);
            old.addProperty("refreshDate", month);
            old.addProperty("creditScore", 690);
            root.getAsJsonArray("creditReports").add(old);
            return null;
        });
        shadowOf(overview).clickMenuItem(R.id.menu_refresh);
        AppHost.follow(overview);
        // Both monthly reports are stored, yet the tile must show the newer 712 rather than the
        // older 690.
        assertEquals(2, CreditDao.getInstance().getAllDtos().size());
        List<String> tile = AppHost.shownTexts(overview.findViewById(R.id.credit_score_min_registered));
        assertTrue(tile.toString(), tile.contains("712"));
    }

    @Test
    public void tipsWithALessThanSignOrEndingInALinkShowAsWritten() throws Exception {
        // Edited before sign-in so that the synced tips carry the new texts.
        servers.getStore().with(root -> {
            JsonArray tips = root.getAsJsonObject("creditProvider").getAsJsonObject("sections").getAsJsonArray("score")
                    .get(2).getAsJsonObject().getAsJsonArray("tips");
            tips.get(0).getAsJsonObject().addProperty("textShort", "Keep card usage < 30% of your limits.");
            tips.get(1).getAsJsonObject().addProperty("textShort",
                    "Each application adds a <hyperlink data-url=\"https://www.example.com/credit-inquiries\">hard inquiry</hyperlink>");
            return null;
        });
        Activity score = tapTile(AppHost.signIn("lee@example.com", "Lee-pass33"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<String> shown = texts(score);
        assertTrue(shown.toString(), shown.contains("Keep card usage < 30% of your limits."));
        // The less-than sign stays as literal text, while the hyperlink tag is dropped and only
        // its inner words show.
        assertTrue(shown.contains("Each application adds a hard inquiry"));
    }

    @Test
    public void aCompletedRegistrationWhoseReportIsStillToComeCountsAsRegistered() throws Exception {
        Activity overview = AppHost.signIn("lee@example.com", "Lee-pass33");
        // The status a sync stores between the registration and the report requests.
        MintSharedPreferences.setCreditMonitorStatus(CreditMonitorStatus.REGISTRATION_COMPLETED);
        assertTrue(tapTile(overview) instanceof CreditScoreActivity);
    }

    @Test
    public void reportShowsItsSixSectionsWithLearnMoreAndTheHotspot() throws Exception {
        Activity score = tapTile(AppHost.signIn("lee@example.com", "Lee-pass33"));
        score.findViewById(R.id.show_credit_report).performClick();
        Activity report = AppHost.follow(score);
        assertTrue(report instanceof CreditReportActivity);
        List<String> shown = texts(report);
        // The first tip of each section's band for the report's values.
        for (String tip : new String[] {"Low usage", "On time", "Established history", "Good mix", "Few inquiries",
                "Clean record"}) {
            // The message names the missing tip and lists every shown text.
            assertTrue(tip + " in " + shown, shown.contains(tip));
        }
        assertTrue(shown.contains("Account history"));

        FragmentActivity activity = (FragmentActivity) report;
        AccountHistoryFragment history = (AccountHistoryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AccountHistoryFragment.class.getName());
        // The card's menu button opens the Learn More dialog for the account history section.
        history.getView().findViewById(R.id.card_menu).performClick();
        AppHost.settle();
        Dialog learnMore = ShadowDialog.getLatestDialog();
        assertTrue(learnMore.isShowing());
        assertEquals("About total accounts", ((TextView) learnMore.findViewById(R.id.credit_learn_more_title)).getText().toString());

        // The hotspot fragment is found only by this exact tag string.
        HotSpotFragment hotspot = (HotSpotFragment) activity.getSupportFragmentManager().findFragmentByTag("hotspot_creditscore_1, 120");
        WebView web = (WebView) hotspot.getView().findViewById(R.id.welcome_mat_webview);
        // The hotspot content is loaded as an inline data URL.
        assertEquals("data:text/html,<p>Lower card balances raise your score</p>", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aReportInErrorShowsOnTheTileAndTheRouterFixesIt() throws Exception {
        // Marks the matching file's report as in error before sign-in, so the first sync stores no
        // report.
        creditFile("123456789", "reportErrors", 1);
        Activity overview = AppHost.signIn("lee@example.com", "Lee-pass33");
        assertEquals(CreditMonitorStatus.CREDIT_REPORT_ERROR, MintSharedPreferences.getCreditMonitorStatus());
        assertTrue(overview.findViewById(R.id.credit_score_min_no_report).isShown());
        // No report is stored, which is why the tile shows its no-report view.
        assertEquals(0, CreditDao.getInstance().getAllDtos().size());

        Activity router = tapTile(overview);
        assertTrue(router instanceof CreditScoreRouterActivity);
        // The router shows a dialog while it fetches again; afterwards the status is
        // report-received and the DAO holds the 712 report.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(CreditMonitorStatus.CREDIT_REPORT_RECEIVED, MintSharedPreferences.getCreditMonitorStatus());
        assertEquals(712, CreditDao.getInstance().getLatestReport().getScore());
    }

    @Test
    public void signUpWithPersonalDetailsThenIdentityQuestions() throws Exception {
        Activity overview = AppHost.signIn("kim@example.com", "Kim-pass44");
        // A user who never registered sees the unregistered tile, and tapping it opens
        // registration.
        assertTrue(overview.findViewById(R.id.credit_score_min_unregistered).isShown());
        Activity reg = tapTile(overview);
        assertTrue(reg instanceof CmRegActivity);
        // The home address found at sync fills city, state and zip code.
        List<String> shown = texts(reg);
        assertTrue(shown.toString(), shown.contains("New York") && shown.contains("NY") && shown.contains("10001"));

        type(reg, R.id.first_name, "Kim");
        type(reg, R.id.last_name, "Rivera");
        type(reg, R.id.street_addr_1, "10 Pine Street");
        type(reg, R.id.ssn, "987654321");
        reg.findViewById(R.id.date_of_birth).performClick();
        AppHost.settle();
        DialogFragment dates = (DialogFragment) ((FragmentActivity) reg).getSupportFragmentManager().findFragmentByTag("date_of_birth");
        // Seventeen years ago is under the 18-year minimum, so Done is rejected with a toast.
        LocalDate young = LocalDate.now().minusYears(17);
        ((DatePicker) dates.getView().findViewById(R.id.picker)).updateDate(young.getYear(), young.getMonthValue() - 1, young.getDayOfMonth());
        dates.getView().findViewById(R.id.done).performClick();
        AppHost.settle();
        assertEquals("You must be at least 18 years old.", ShadowToast.getTextOfLatestToast());

        reg.findViewById(R.id.date_of_birth).performClick();
        AppHost.settle();
        // The dialog fragment is looked up again because the first one was closed.
        dates = (DialogFragment) ((FragmentActivity) reg).getSupportFragmentManager().findFragmentByTag("date_of_birth");
        ((DatePicker) dates.getView().findViewById(R.id.picker)).updateDate(1990, 8, 30);
        dates.getView().findViewById(R.id.done).performClick();
        AppHost.settle();
        assertEquals("09-30-1990", ((EditText) reg.findViewById(R.id.date_of_birth)).getText().toString());

        // Valid details move the form on to the identity questions.
        reg.findViewById(R.id.done_button).performClick();
        AppHost.settle();
        assertTrue(reg.findViewById(R.id.cm_reg_quiz).isShown());

        Map<String, String> right = new HashMap<>();
        right.put("Which of these banks issued a credit card to you?", "Northwind Savings");
        right.put("In which county have you lived?", "New York");
        right.put("Which of these companies employed you?", "Tailspin Toys");
        // Choosing None of these on every question makes all the answers wrong.
        answer(reg, right, "None of these");
        reg.findViewById(R.id.submit_answers_button).performClick();
        AppHost.settle();
        assertEquals("Some answers do not match your credit file. Please check them and try again.",
                ((TextView) reg.findViewById(R.id.status_prompt)).getText().toString());
        assertTrue(reg.findViewById(R.id.cm_reg_quiz).isShown());
        // A failed check stays on the quiz and stores CHALLENGE_VALIDATION_FAILED.
        assertEquals(CreditMonitorStatus.CHALLENGE_VALIDATION_FAILED, MintSharedPreferences.getCreditMonitorStatus());

        // Passing null picks each question's right answer by its label.
        answer(reg, right, null);
        reg.findViewById(R.id.submit_answers_button).performClick();
        // A correct quiz completes registration and starts the score screen.
        Activity score = AppHost.follow(reg);
        assertTrue(score instanceof CreditScoreActivity);
        assertEquals(CreditMonitorStatus.CREDIT_REPORT_RECEIVED, MintSharedPreferences.getCreditMonitorStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shown = texts(score);
        // The new file scores 645 in the fair band, and that band's tips are checked next.
        assertTrue(shown.toString(), shown.contains("645") && shown.contains("fair."));
        assertTrue(shown.contains("Keep balances low"));
        assertTrue(shown.contains("Use less than 30% of your card limits. Try a budget for card spending."));
    }

    /** Checks the right answer of each question, or the answer with the text given. */
    private static void answer(Activity reg, Map<String, String> right, String instead) {
        ViewGroup questions = (ViewGroup) reg.findViewById(R.id.questions);
        // The quiz is expected to hold exactly three questions.
        assertEquals(3, questions.getChildCount());
        for (int i = 0; i < questions.getChildCount(); i++) {
            View group = questions.getChildAt(i);
            // A label missing from the map gives null, and no button then matches it.
            String wanted = instead != null ? instead : right.get(((TextView) group.findViewById(R.id.label)).getText().toString());
            RadioGroup answers = (RadioGroup) group.findViewById(R.id.radio);
            for (int j = 0; j < answers.getChildCount(); j++) {
                RadioButton button = (RadioButton) answers.getChildAt(j);
                // Every button whose text matches is clicked; when none matches, the question
                // stays unanswered.
                if (button.getText().toString().equals(wanted)) {
                    button.performClick();
                }
            }
        }
    }
}
