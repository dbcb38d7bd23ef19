package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intuit.qm2014.R;
import com.lorlemex.core.overview.RouterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's host outside a device: starts the replacement servers on the port of the app's server
 * setting, then RouterActivity under Robolectric, follows the activities it starts and prints what
 * the screen shows. Start it with {@code mvn -B -q test -Dtest=AppHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** The replacement servers at the address of the app's setting. */
    public static StubServer startServers() throws Exception {
        Uri base = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_base_url));
        return StubServer.start(base.getPort());
    }

    /** Launches the activity as the system would, then follows each activity it starts. */
    public static Activity launch(Class<? extends Activity> cls, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next.getComponent() != null) {
            Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
            settle();
        }
        return activity;
    }

    /** Runs the main thread's queue until background work has posted its results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
