/*
 * Drives a refresh from the signed-in overview's menu while the stub store makes each institution
 * need one poll before finishing, then checks that the app and the server agree it is over. The
 * app side is read from the shared preferences and the login DAO; the server side is read back
 * from the store's fiLogins records. Servers are started per test and stopped afterwards.
 */
package com.lorlemex.core.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dto.FiLoginDto;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.StubServer;

/** A refresh from the overview's menu against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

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
    public void menuRefreshSyncsAgainPollsUntilEveryLoginIsDoneAndShowsTheUpdatedTime() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        // The bank now takes one poll to finish a refresh.
        servers.getStore().with(root -> {
            for (JsonElement institution : root.getAsJsonArray("institutions")) {
                ((JsonObject) institution).addProperty("refreshPolls", 1);
            }
            return null;
        });
        long before = MintSharedPreferences.getLastUpdateTime();
        // Waits over a second so a stamp taken by the refresh is strictly later than before, even
        // where times are kept in whole seconds, as the server's are.
        Thread.sleep(1100);
        long clicked = System.currentTimeMillis();

        shadowOf(overview).clickMenuItem(R.id.menu_refresh);
        AppHost.follow(overview);

        assertTrue(MintSharedPreferences.getLastUpdateTime() > before);
        // What the status bar shows once the refresh is over (this build's action bar has no status view).
        assertFalse(MintSharedPreferences.isRefreshing());
        assertNull(MintSharedPreferences.getStatusMsg());
        assertEquals(overview.getString(R.string.mint_just_now), MintUtils.getLastUpdatedString(overview));
        // Each login must be terminal, so the refresh did not end with one still in progress.
        for (FiLoginDto login : FiLoginDao.getInstance().getAllDtos()) {
            assertTrue(login.isTerminal());
        }
        // The bank's refresh ended on a later poll, which stamped the login's update time.
        long bankUpdated = servers.getStore().with(root -> {
            for (JsonElement login : root.getAsJsonArray("fiLogins")) {
                if (((JsonObject) login).get("fiLoginId").getAsLong() == 7001) {
                    return ((JsonObject) login).get("lastUpdatedTime").getAsLong();
                }
            }
            // 0 when no login has id 7001, which fails the check below.
            return 0L;
        });
        // The server stores seconds, so clicked is cut to seconds: a click at 5,250 ms compares as
        // 5, and a stamp of 5 or later passes.
        assertTrue(bankUpdated >= clicked / 1000);
    }
}
