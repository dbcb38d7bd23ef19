package com.lorlemex.core.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.lorlemex.core.R;
import com.lorlemex.core.feed.FeedListAdapter;
import com.lorlemex.core.overview.MintExternalFilterActivity;
import com.lorlemex.core.overview.RouterActivity;
import com.lorlemex.core.widget.BaseWidgetProvider;
import com.lorlemex.data.mm.dao.AlertDao;
import com.lorlemex.data.mm.dto.AlertDto;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.List;

/**
 * Service to handlle sending new alert notifications to the notification area
 * of the device.
 */
public class NotificationService extends Service {

  static final String TAG = "NotificationService";
  static final boolean DEBUG = false;

  /** SharedPreferences file name */
  private static final String PREF_FILE = "notification_prefs";

  /** Last time notifications were sent, System.currentTimeMillis() */
  private static final String PREF_LAST_NOTIFY_TIME = "last_notify_time";

  /** Num of alerts which were clicked on before notifications sent */
  private static final String PREF_NUM_IGNORED = "num_ignored";

  /** Notifications are sent periodically */
  private static final long MINUTE = 60 * 1000;
  private static final long HOUR = 60 * MINUTE;

  /** Minimum time to wait between notifications, if enabled. If notifications
   * are not enabled but auto-refresh is enabled, AUTO_REFRESH_DELAY is used instead. */
  private static final long NOTIFICATION_DELAY = (DEBUG ? (10 * MINUTE) : (1 * HOUR));

  /** Minimum time to way between non-notification auto-refreshes. */
  private static final long AUTO_REFRESH_DELAY = (DEBUG ? (10 * MINUTE) : (4 * HOUR));

  /**
   * Maps the intent actions this service reacts to; None stands for a null or unrecognized action.
   */
  static enum Action {
    None(null),
    Boot(Intent.ACTION_BOOT_COMPLETED),
    Alarm("com.lorlemex.notification.ALARM"),
    Refresh("com.lorlemex.notification.DATA_REFRESHED"),
    Alert("com.lorlemex.notification.ALERT_CLICKED"),
    Enabled("com.lorlemex.notification.ACTION_ENABLED");

    String intentAction;

    Action(String intentAction) {
      this.intentAction = intentAction;
    }

    /** Extract the action from an intent. */
    static Action fromIntent(Intent intent) {
      String action = (intent == null ? null : intent.getAction());

      if (action != null) {
        for (Action a : Action.values()) {
          if (action.equals(a.intentAction)) {
            return a;
          }
        }
      }

      return None;
    }

    @Override
    public String toString() {
      // Returns the raw intent action string, so None yields null.
      return intentAction;
    }
  }

  /**
   * Receiver to handle events which should result in more/fewer notifications.
   */
  public static class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = (intent == null ? null : intent.getAction());

      if (action != null) {
        // Rebuilds the broadcast as an explicit service intent that keeps only the action and
        // extras.
        intent = new Intent(action).replaceExtras(intent).setClass(context, NotificationService.class);
        context.startService(intent);
      }
    }
  }

  /**
   * Handles various intents sent to this service and determines whether to
   * stop the service or possibly send matching notifications to the
   * notification manager.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (!UserService.isLoggedIn()) {
      stopSelf();

    } else {
      boolean notifyEnabled = MintSharedPreferences.isNotificationsEnabled();
      boolean autoEnabled = MintSharedPreferences.isAutoRefreshEnabled();

      if (!notifyEnabled) {
        NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Turning notifications off removes any notification this app has already posted.
        notManager.cancelAll();
      }

      if (!notifyEnabled && !autoEnabled) {
        clearLastNotifyTime();
        stopSelf();

      } else {

        Action action = Action.fromIntent(intent);

        if (action == Action.None) {
          stopSelf();

        } else {
          long delay;

          if (action == Action.Enabled) {
            // If the user has enabled alerts, reset the Alert dismissal counter
            // and trigger an immediate refresh/notification.
            
            SharedPreferences.Editor pref = getSharedPreferences(PREF_FILE, 0).edit();
            // Clearing the whole file also drops the last-notify time, so the Refresh that follows
            // is not caught by the five-minute window.
            pref.clear();
            pref.commit();
            
            action = Action.Refresh;
          }

          long notifyTime = getLastNotifyTime();
          long now = System.currentTimeMillis();

          // If there was an Alert button clicked, always handle the click and run
          // a refresh/notification. But if notifications were sent in the last
          // five minutes, skip this action.
          if (action != Action.Alert && (now - notifyTime < (5 * MINUTE))) {
            stopSelf();

          } else {

            // When notifications are enabled, use the shorter duration
            if (notifyEnabled && autoEnabled) {
              // With the current constants this is always the 1-hour notification delay, since it
              // is shorter than the 4-hour auto-refresh delay.
              delay = Math.min(NOTIFICATION_DELAY, AUTO_REFRESH_DELAY);

              // auto-refresh only - do not send notifications
            } else if (autoEnabled) {
              delay = AUTO_REFRESH_DELAY;

            } else {
              // Reached only when notifications are on and auto-refresh is off, since the both-off
              // case stopped the service earlier.
              delay = NOTIFICATION_DELAY;
            }

            // If a Boot action occurred and the PendingIntent was clobbered, see
            // if there is another wake time in the future when we can rerun.
            if (action == Action.Boot) {
              // After a reboot the pending alarm is gone, so the next run is rebuilt from the
              // stored last-notify time; with a 1-hour delay and a notify 20 minutes ago, the
              // alarm is set 40 minutes out.
              long wakeTime = notifyTime + delay;
              // A wake time within five minutes of now falls through to the normal path and
              // reschedules a full delay from now instead.
              if (wakeTime > (now + (5 * MINUTE))) {
                setTimer(wakeTime);
                stopSelf();
                return START_NOT_STICKY;
              }
            }
            // Every handled action re-arms the single alarm, so the service keeps waking itself
            // while it stays enabled and logged in.
            setTimer(now + delay);

            if (action == Action.Alert) {
              // An id of 0 means no alert id was sent; then only the reschedule and data refresh
              // happen.
              long id = intent.getLongExtra("com.lorlemex.notification.ALERT_CLICKED", 0L);
              if (id != 0L) {
                SharedPreferences pref = getSharedPreferences(PREF_FILE, 0);
                int num = pref.getInt(PREF_NUM_IGNORED, 0);
                SharedPreferences.Editor editor = pref.edit();
                // Each clicked alert id is stored as its own boolean key next to the counter in
                // the same file.
                editor.putBoolean(Long.toString(id), true);
                editor.putInt(PREF_NUM_IGNORED, num + 1);
                editor.commit();
              }
            }

            // when notification is triggered and notifications are enabled, do a
            // check to see if there is an unknown alert, and display a notification.
            if (action == Action.Refresh) {
              if (notifyEnabled) {
                sendNotifications();
              }

            } else {
              DataUtils.initiateRefresh(this);
            }

            stopSelf();
          }
        }
      }
    }

    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** Set a wake timer for this service to be called again. */
  private void setTimer(long when) {
    // Always the same request code and intent, so the existing alarm's PendingIntent is reused and
    // replaced rather than stacked.
    Intent intent = new Intent(Action.Alarm.toString()).setClass(this, getClass());
    PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    alarmMgr.cancel(pending);
    // RTC does not wake the device; the alarm fires when the device next wakes after the given
    // time.
    alarmMgr.set(AlarmManager.RTC, when, pending);
  }

  /** Get last time notifications were sent. */
  private long getLastNotifyTime() {
    long value = getSharedPreferences(PREF_FILE, 0).getLong(PREF_LAST_NOTIFY_TIME, 0l);
    return value;
  }

  /** Set value for last time notifications were sent. */
  private void setLastNotifyTime() {
    long now = System.currentTimeMillis();
    SharedPreferences.Editor editor = getSharedPreferences(PREF_FILE, 0).edit();
    editor.putLong(PREF_LAST_NOTIFY_TIME, now);
    editor.commit();
  }

  /** Clear the last time notifications were sent. */
  private void clearLastNotifyTime() {
    SharedPreferences.Editor editor = getSharedPreferences(PREF_FILE, 0).edit();
    editor.remove(PREF_LAST_NOTIFY_TIME);
    editor.commit();
  }

  /** Return count of times user has clicked on Alert after notifications. */
  private int getNumIgnored() {
    return getSharedPreferences(PREF_FILE, 0).getInt(PREF_NUM_IGNORED, 0);
  }

  /** Whether to skip the given alert; currently no alert is skipped. */
  private boolean shouldSkipAlert(Long alertId) {
    return false;
  }

  /**
   * Post a notification for the newest usable alert, if there are new alerts.
   */
  private void sendNotifications() {
    NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    Long id;

    // Clear any notifications which are outstanding - only a single one exists.
    notManager.cancelAll();

    if (MintSharedPreferences.isNotificationsEnabled()) {

      List<AlertDto> alerts = AlertDao.getInstance().getNewAlerts();
      int numAlerts = (alerts == null ? 0 : alerts.size());
      int numIgnored = 0;

      // numIgnored is fixed at 0 here, so any non-empty list goes on to post a notification.
      if (numAlerts <= numIgnored) {
        // no new alerts to display

      } else {
        // Walks from the end of the list and posts only the first alert with a nonzero id, so only
        // one notification is shown.
        for (int i = numAlerts; --i >= 0; ) {
          AlertDto alert = alerts.get(i);

          if ((id = alert.getId()) != null && id.longValue() != 0L && !shouldSkipAlert(id)) {
            buildItem(notManager, (numAlerts - numIgnored), alert);
            break;
          }
        }
      }

      // Stored even when no alert was posted, which starts the five-minute window again.
      setLastNotifyTime();
    }
  }

  @SuppressLint("NewApi")
  /** Generate a new Notifaction from a single alert item or multiple new items' data. */
  private void buildItem(NotificationManager notManager, int amount, AlertDto item) {
    int sdk = Build.VERSION.SDK_INT;

    Long id = item.getId();
    Intent intent = new Intent();
    Uri.Builder builder = BaseWidgetProvider.buildUri(MintExternalFilterActivity.DeepLink.URI_ALERTS.path);
    Uri uri = builder.appendPath(id.toString()).build();
    intent.setData(uri);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setClass(this, RouterActivity.class);
    PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String title = this.getString(R.string.mint_new_alerts);
    String msg = item.getAlertTitle(this);
    StringBuilder sb = new StringBuilder(msg);
    String sub = FeedListAdapter.getSubTitle(this, item);

    if (sub != null) {
      sb.append(" - ");
      sb.append(sub);
    }

    // API 15 and below get no big-text style, so the count of extra alerts is added to the
    // one-line text; with 3 alerts it adds ", 2 " and the "more" string.
    if (amount > 1 && sdk <= 15) {
      sb.append(", ");
      sb.append(Integer.toString(amount - 1));
      sb.append(' ');
      sb.append(this.getString(R.string.mint_more));
    }

    Notification.Builder builder1 = new Notification.Builder(this)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(sb)
            .setContentIntent(pending)
            .setSmallIcon(R.drawable.mint_notify_icon);
    Notification notification1;

    // Buold a plain notification for old versions of the SDK.
    if (sdk <= 15) {
      notification1 = builder1.getNotification();
    }

    // On newer versions, we can handle a big-text scrolling version.
    else {

      // Only the first line, the alert title, is enlarged by 1.25 and made bold.
      int start, end;
      SpannableStringBuilder ssb = new SpannableStringBuilder();
      start = ssb.length();
      ssb.append(msg);
      end = ssb.length();
      ssb.append('\n');
      ssb.append(item.getDetails());

      if (amount > 1) {
        ssb.append("\n\n+");
        ssb.append(Integer.toString(amount - 1));
        ssb.append(' ');
        // The singular string is used when exactly one other alert exists (amount 2).
        ssb.append((amount > 2) ?
                this.getString(R.string.mint_other_alerts) :
                this.getString(R.string.mint_other_alert));
      }
      ssb.setSpan(new RelativeSizeSpan(1.25f), start, end, 0);
      ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

      notification1 = new Notification.BigTextStyle(builder1)
              .bigText(ssb).build();
    }

    if (notification1 != null) {
      // Always uses id 0, so every new notification replaces the previous one.
      notManager.notify(0, notification1);
    }
  }

}
