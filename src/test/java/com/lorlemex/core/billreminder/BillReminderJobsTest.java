/*
 * Bill reminders from the server store reach the overview card during the sign-in sync, and its
 * list shows them split into overdue and upcoming. The first test changes the store before signing
 * in and stops its own servers in finally, as this class has no @Before or @After. The second
 * checks that the feature's support check follows the OAuth preference.
 */
package com.lorlemex.core.billreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** Bill reminders: filled during the sync from the reminders service. */
@RunWith(RobolectricTestRunner.class)
public class BillReminderJobsTest {

    @Test
    public void overviewCardOpensOverdueAndUpcomingRemindersFromTheSync() throws Exception {
        StubServer servers = AppHost.startServers();
        try {
            // The server's OAuth A/B test off for this device, and one reminder due in ten days.
            servers.getStore().with(root -> {
                // The value is stored as the string "0" under this key.
                root.getAsJsonObject("abTests").addProperty("testing.buckets.mobile.mint.enableOAuthPercentage-v3.android", "0");
                for (JsonElement reminder : root.getAsJsonArray("reminders")) {
                    if (reminder.getAsJsonObject().get("id").getAsString().equals("4002")) {
                        // The date is set relative to today, so this reminder falls ten days
                        // ahead, among the upcoming ones, whenever the test runs.
                        reminder.getAsJsonObject().addProperty("nextReminderDate", LocalDate.now().plusDays(10).toString());
                    }
                }
                return null;
            });
            FragmentActivity overview = (FragmentActivity) AppHost.signIn("demo@example.com", "Demo-pass1");
            Fragment card = null;
            // Keeps the last MinBillReminderFragment among the fragments; with none, card stays
            // null and the click below throws.
            for (Fragment f : overview.getSupportFragmentManager().getFragments()) {
                card = f instanceof MinBillReminderFragment ? f : card;
            }
            card.getView().performClick();
            FragmentActivity list = (FragmentActivity) AppHost.follow(overview);
            Fragment reminders = list.getSupportFragmentManager().findFragmentByTag("bill_reminder_list");
            ListView rows = (ListView) reminders.getView().findViewById(android.R.id.list);
            List<String> texts = new ArrayList<String>();
            ListAdapter adapter = rows.getAdapter();
            // Views are built straight from the adapter for each position, so every row is read
            // whether or not the ListView has laid it out.
            for (int i = 0; i < adapter.getCount(); i++) {
                texts.addAll(AppHost.shownTexts(adapter.getView(i, null, rows)));
            }
            assertEquals(List.of("OVERDUE", "City Power", "UPCOMING", "Rent"), strip(texts));
            // Old Gym is in the data, but the list must not show it.
            assertFalse(texts.contains("Old Gym"));
        } finally {
            servers.stop();
        }
    }

    /** Only the section banners and the merchants (dates and amounts aside). */
    private static List<String> strip(List<String> texts) {
        List<String> kept = new ArrayList<String>();
        for (String text : texts) {
            // Drops every text that has a dollar sign or any digit, so "City Power" stays while an
            // amount or a date goes.
            if (!text.contains("$") && !text.matches(".*\\d.*")) {
                kept.add(text);
            }
        }
        return kept;
    }

    @Test
    public void remindersAreOffWhileTheOAuthTestIsOnForThisDevice() {
        // supports(20) is false while the preference is on and true once it is off; the preference
        // is left off when the test ends.
        MintSharedPreferences.setOauthEnabled(true);
        assertFalse(App.getDelegate().supports(20));
        MintSharedPreferences.setOauthEnabled(false);
        assertTrue(App.getDelegate().supports(20));
    }
}
