/*
 * Checks two prompts that block normal use. After sign-in, the stub store marks every user's
 * version obsolete, so the next menu refresh must raise an uncancelable upgrade dialog whose
 * positive button signs the user out and opens the app's store listing. Separately, a decryption
 * error flagged in the shared preferences makes the router show an explanation whose OK button
 * leads to the login screen. Each test starts its own servers in start and stops them in stop.
 */
package com.lorlemex.core.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intuit.qm2014.QkLoginActivity;
import com.lorlemex.core.R;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;
import stubs.StubServer;

/** Prompts that stop the app: an obsolete version told by the server, stored data that can't be read. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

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
    public void anObsoleteVersionToldOnRefreshForcesTheUpgradeAndSignsOut() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        // The flag is set only after sign-in, so sign-in itself succeeds and the refresh below is
        // the first call to see it; the lambda returns null as no value is read back from the
        // store.
        servers.getStore().with(root -> {
            for (JsonElement user : root.getAsJsonArray("users")) {
                ((JsonObject) user).addProperty("versionValidity", "OBSOLETE");
            }
            return null;
        });

        shadowOf(overview).clickMenuItem(R.id.menu_refresh);
        AppHost.follow(overview);

        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(overview.getString(R.string.mint_new_version_title), shadowOf(upgrade).getTitle());
        // Not cancelable, so back can't dismiss it and the upgrade button is the only way on.
        assertFalse(shadowOf(upgrade).isCancelable());
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertFalse(UserService.isLoggedIn());
        Intent started;
        String store = null;
        // Drains every activity started so far and keeps the data of the last ACTION_VIEW intent,
        // so other starts made along the way do not hide the store link; store stays null if no
        // view intent was started.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            store = Intent.ACTION_VIEW.equals(started.getAction()) ? started.getDataString() : store;
        }
        assertEquals("market://details?id=" + overview.getPackageName(), store);
    }

    @Test
    public void afterADecryptionErrorTheRouterExplainsThenGoesToTheLogin() throws Exception {
        MintSharedPreferences.setDecryptionError();

        Activity router = AppHost.launch(RouterActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(router instanceof RouterActivity);
        assertNotNull(AppHost.shownView(router, R.id.okButton));

        AppHost.tap(router, R.id.okButton);
        assertTrue(AppHost.follow(router) instanceof QkLoginActivity);
    }
}
