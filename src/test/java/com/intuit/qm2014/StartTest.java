/*
 * Starts the app the way the launcher would and checks that the application class, its delegate
 * and the first screen are the app's own. The launch intent is read from the package manager, so
 * the test follows whatever class the manifest names, and it starts that class with the same
 * intent.
 */
package com.intuit.qm2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lorlemex.data.util.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheWelcomeScreenThroughTheAppsOwnDelegate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof QkApplication);
        assertTrue(App.getDelegate() instanceof QkDelegate);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals("com.lorlemex.core.overview.RouterActivity", launch.getComponent().getClassName());
        Activity first = AppHost.launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);

        assertTrue(first instanceof QkLoginActivity);
        assertNotNull(first.findViewById(R.id.qk_welcome_yes));
        assertNotNull(first.findViewById(R.id.qk_welcome_skip));
    }
}
