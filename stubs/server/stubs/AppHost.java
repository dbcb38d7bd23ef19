package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.intuit.qm2014.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.overview.RouterActivity;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.CreditVendorDataCache;
import com.lorlemex.data.service.MintService;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.MintSharedPreferences;
import com.lorlemex.data.util.WorkerThreads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's host outside a device: starts the replacement servers on the port of the app's server
 * setting, then RouterActivity under Robolectric, follows the activities it starts and prints what
 * the screen shows. Start it with {@code mvn -B -q test -Dtest=AppHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** The activities started and still in front (resumed), oldest first. */
    private static final List<ActivityController<? extends Activity>> resumed = new ArrayList<>();

    /** The activities left and not finished (stopped, below those in front), oldest first. */
    private static final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();

    /**
     * The replacement servers at the address of the app's setting. The test then runs as a new
     * start of the app's process: Robolectric gives each test a new Application and empty
     * storage, and this waits for the last test's background work, then drops what the app's
     * statics still hold of it (its sign-in client, preference cache, database, DAOs, async
     * listeners, activities, pending prompts and refresh).
     */
    public static StubServer startServers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        settle();
        resumed.clear();
        stopped.clear();
        ReflectionHelpers.setStaticField(WebService.class, "mClient", null);
        WebService.header = null;
        ReflectionHelpers.setStaticField(MintSharedPreferences.class, "preferences", null);
        ReflectionHelpers.setStaticField(CreditVendorDataCache.class, "preferences", null);
        ReflectionHelpers.setStaticField(CreditVendorDataCache.class, "prefsReady", false);
        ReflectionHelpers.setStaticField(MintUtils.class, "passcodeDisabledUntil", 0L);
        ReflectionHelpers.setStaticField(MintBaseActivity.class, "forceUpdate", false);
        ReflectionHelpers.setStaticField(MintBaseActivity.class, "updateIsObsolete", false);
        MintBaseActivity.shouldCheckForUpdate = false;
        DataUtils.clearLock = null;
        ReflectionHelpers.<AtomicBoolean>getStaticField(MintService.class, "refreshInProgress").set(false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(AsyncAction.class, "listeners").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(AsyncAction.class, "pending").clear();
        UserService.deleteDatabases(app);
        MintSharedPreferences.getPreferences();
        Uri base = Uri.parse(app.getString(R.string.server_base_url));
        return StubServer.start(base.getPort());
    }

    /** Launches the activity as the system would, then follows each activity it starts. */
    public static Activity launch(Class<? extends Activity> cls, Intent intent) throws Exception {
        return follow(start(cls, intent));
    }

    /**
     * Settles, runs the services started meanwhile, then starts each activity that the shown one
     * started, returning the last. As on a device, the activity left is paused and stopped, and
     * destroyed when it finished; when the activity in front finishes, the one below it is
     * resumed.
     */
    public static Activity follow(Activity activity) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        settle();
        Intent next;
        while (true) {
            if ((next = app.getNextStartedService()) != null && next.getComponent() != null) {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, next).create().startCommand(0, 1);
            } else if ((next = app.getNextStartedActivity()) != null && next.getComponent() != null) {
                Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = start(nextClass, next);
            } else if (next == null && !resumed.isEmpty() && resumed.get(0).get().isFinishing() && !stopped.isEmpty()) {
                activity = back();
            } else if (next == null) {
                return activity;
            }
            settle();
        }
    }

    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        List<ActivityController<? extends Activity>> left = new ArrayList<>(resumed);
        resumed.clear();
        for (ActivityController<? extends Activity> previous : left) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        resumed.add(controller);
        for (ActivityController<? extends Activity> previous : left) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            } else {
                stopped.add(previous);
            }
        }
        return controller.get();
    }

    /**
     * Ends the finished activity in front and resumes the last activity left below it that is not
     * finished (those are destroyed), as the system does; returns the one in front then.
     */
    private static Activity back() {
        List<ActivityController<? extends Activity>> left = new ArrayList<>(resumed);
        resumed.clear();
        for (ActivityController<? extends Activity> previous : left) {
            previous.pause();
        }
        while (resumed.isEmpty() && !stopped.isEmpty()) {
            ActivityController<? extends Activity> below = stopped.remove(stopped.size() - 1);
            if (below.get().isFinishing()) {
                below.destroy();
            } else {
                resumed.add(below.restart().resume());
            }
        }
        for (ActivityController<? extends Activity> previous : left) {
            previous.stop().destroy();
        }
        return (resumed.isEmpty() ? left : resumed).get(0).get();
    }

    /**
     * Runs the main thread's queue until the app's worker threads and AsyncTasks are idle and
     * nothing is due on the main looper, for at most 30 seconds.
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = busy((ThreadPoolExecutor) WorkerThreads.executors)
                    || busy((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR)
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    public static boolean busy(ThreadPoolExecutor executor) {
        return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
    }

    /** Signs in as a user with one data set; see {@link #signIn(String, String, int)}. */
    public static Activity signIn(String email, String password) throws Exception {
        return signIn(email, password, 0);
    }

    /**
     * Signs in through the app's own screens from the launcher: the welcome screen's skip, the
     * login screen's fields and button, then (when the user has several data sets) the row
     * dataSet of the data-set list. Returns the activity shown after the first sync: the overview
     * when the sign-in succeeds, else the login activity with its failure.
     */
    public static Activity signIn(String email, String password, int dataSet) throws Exception {
        Activity login = launch(RouterActivity.class, new Intent(Intent.ACTION_MAIN));
        tap(login, R.id.qk_welcome_skip);
        ((EditText) shownView(login, R.id.email)).setText(email);
        ((EditText) shownView(login, R.id.password)).setText(password);
        tap(login, R.id.loginButton);
        ListView dataSets = (ListView) shownView(login, R.id.qk_ds_lv);
        if (dataSets != null) {
            shadowOf(dataSets).performItemClick(dataSet);
        }
        return follow(login);
    }

    /** The shown view with this id (screens that were left stay in the layout, hidden), or null. */
    public static View shownView(Activity activity, int id) {
        List<View> views = new ArrayList<View>();
        collect(activity.getWindow().getDecorView(), id, views);
        return views.isEmpty() ? null : views.get(0);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** Taps the shown view with this id, then settles. */
    public static void tap(Activity activity, int id) throws InterruptedException {
        shownView(activity, id).performClick();
        settle();
    }

    /** The first fragment of the class that the activity's support manager holds, or null. */
    public static android.support.v4.app.Fragment find(android.support.v4.app.FragmentActivity activity, Class<?> cls) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /** The shown texts of every row the list's adapter holds. */
    public static List<String> rows(android.widget.ListView list) {
        List<String> texts = new ArrayList<String>();
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.addAll(shownTexts(adapter.getView(i, null, list)));
        }
        return texts;
    }

    /** The texts of the shown views, in screen order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(shownTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void run() throws Exception {
        StubServer servers = startServers();
        try {
            Activity activity = launch(RouterActivity.class, new Intent(Intent.ACTION_MAIN));
            System.out.println("Screen: " + activity.getClass().getName());
            for (String text : shownTexts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            servers.stop();
        }
    }
}
