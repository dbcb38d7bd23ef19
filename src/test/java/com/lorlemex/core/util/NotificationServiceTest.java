/*
 * Checks alert notifications from sign-in to tap. runServices plays the system's part: it creates
 * each service the app started and calls startCommand on it, repeating until none is left. posted
 * reads notification 0 from the shadow manager, and addNewAlert writes an unviewed alert into the
 * server's store for a later refresh to find. The first test follows the hourly alarm through to a
 * tap. The second covers an alert whose category the device lacks, and the third checks that
 * turning notifications off leaves nothing posted.
 */
package com.lorlemex.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.core.overview.RouterActivity;
import com.lorlemex.data.mm.dao.AlertDao;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import stubs.AppHost;
import stubs.StubServer;

/** New-alert notifications and the scheduled refresh, after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private StubServer servers;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Fresh servers for every test, stopped again in tearDown.
        servers = AppHost.startServers();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** Runs the services the app started, as the system would, until none is left. */
    private static void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppHost.settle();
        Intent next;
        // The loop repeats because a started service may itself start another; each round settles
        // before looking again.
        while ((next = app.getNextStartedService()) != null) {
            // The component's class name is loaded and narrowed to Service, so an intent naming a
            // class that is not a service fails here.
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            // Each service gets flags 0 and start id 1, the same for every run.
            Robolectric.buildService(cls, next).create().startCommand(0, 1);
            AppHost.settle();
        }
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only id 0 is read: the second test expects the newer alert to replace the first under
        // it, and the last test relies on it being null when nothing is posted.
        return shadowOf(manager).getNotification(0);
    }

    private static String text(Notification notification) {
        // EXTRA_TEXT must be present, or toString throws.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Puts an unseen alert 4009 of today for the demo user on the server, tied to the given account or category. */
    private void addNewAlert(int alertType, String typeString, String idName, long idValue, String details) {
        servers.getStore().with(root -> {
            JsonObject alert = new JsonObject();
            alert.addProperty("id", 4009);
            alert.addProperty("userId", 1001);
            alert.addProperty("alertType", alertType);
            alert.addProperty("alertTypeString", typeString);
            alert.addProperty(idName, idValue);
            alert.addProperty("date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
            alert.addProperty("viewed", false);
            alert.addProperty("details", details);
            // The alert is appended to the store's alerts array; the lambda returns null only
            // because with needs a result.
            root.getAsJsonArray("alerts").add(alert);
            return null;
        });
    }

    @Test
    public void alarmRefreshFindsNewAlertsAndPostsThem() throws Exception {
        AppHost.signIn("demo@example.com", "Demo-pass1");
        // Clears the services that sign-in started, so runServices only runs what enabling
        // notifications starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Turning notifications on posts the newest new alert at once and arms the hourly alarm.
        MintSharedPreferences.setNotificationsEnabled(true);
        runServices();
        Notification first = posted();
        assertEquals(context.getString(R.string.mint_new_alerts), first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long inAnHour = System.currentTimeMillis() + 60 * 60 * 1000L;
        // The alarm must fall within a minute of one hour from now, leaving room for the time the
        // services took.
        assertTrue(Math.abs(alarm.triggerAtTime - inAnHour) < 60 * 1000L);
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.lorlemex.notification.ALARM", alarmIntent.getAction());

        // An hour later the server has a new alert; the alarm's refresh finds and posts it.
        addNewAlert(2, "Large purchase", "accountId", 9003, "$980.00 at Loopback Motors from Rewards Visa");
        // Moving last_notify_time an hour back gives the refresh the state it would find had an
        // hour really passed.
        context.getSharedPreferences("notification_prefs", 0).edit()
                .putLong("last_notify_time", System.currentTimeMillis() - 60 * 60 * 1000L).commit();
        // Starting the alarm's own saved intent is what the system does when the alarm fires.
        context.startService(alarmIntent);
        runServices();
        Notification second = posted();
        // The text joins the alert type and the name of account 9003, "Rewards Visa".
        assertEquals("Large purchase - Rewards Visa", text(second));
        // Posting leaves the alert new; it is opening it through the router that marks it seen.
        assertTrue(AlertDao.getInstance().getDto(4009L).isNew());

        // A tap opens the alert through the router: the account's transactions; it is seen now.
        Intent tap = shadowOf(second.contentIntent).getSavedIntent();
        assertEquals(RouterActivity.class.getName(), tap.getComponent().getClassName());
        Activity shown = AppHost.launch(RouterActivity.class, tap);
        assertEquals("com.lorlemex.core.txn.TxnListActivity", shown.getClass().getName());
        assertEquals("Rewards Visa", shown.getIntent().getStringExtra(".account_name"));
        assertFalse(AlertDao.getInstance().getDto(4009L).isNew());
    }

    @Test
    public void anAlertOfACategoryNotOnTheDeviceIsPostedWithoutASubtitle() throws Exception {
        // The alert is added before sign-in, so the first sync brings it; with category 499 not on
        // the device, the text is the type alone.
        addNewAlert(9, "Over budget", "categoryId", 499, "You have spent $60.00 of your $50.00 Hobbies budget");
        AppHost.signIn("demo@example.com", "Demo-pass1");
        MintSharedPreferences.setNotificationsEnabled(true);
        runServices();
        assertEquals("Over budget", text(posted()));
    }

    @Test
    public void noNotificationsWhenTurnedOff() throws Exception {
        AppHost.signIn("demo@example.com", "Demo-pass1");
        MintSharedPreferences.setNotificationsEnabled(true);
        runServices();
        MintSharedPreferences.setNotificationsEnabled(false);
        runServices();
        // After turning on, running, turning off and running again, nothing is posted under id 0.
        assertNull(posted());
    }
}
