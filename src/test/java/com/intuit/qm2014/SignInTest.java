package com.intuit.qm2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorlemex.core.overview.PhoneOverviewActivity;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.StubServer;

/** Sign-in from the launcher through QkLoginActivity's screens against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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
    public void signInRunsTheFirstSyncAndOpensTheOverview() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");

        assertTrue(overview instanceof PhoneOverviewActivity);
        assertEquals(1001L, MintSharedPreferences.getUserId().longValue());
        assertEquals(4, AccountDao.getInstance().getAllAccountIds().size());
        assertTrue(CategoryDao.getInstance().getAllDtos().size() > 0);
        assertTrue(BudgetCatDao.getInstance().getAllDtos().size() > 0);
        assertEquals(18, TxnDao.getInstance().getTransactionsByFilter(new FilterSpec(), 0).txnRefs.size());
        assertTrue(AppHost.shownTexts(overview.getWindow().getDecorView()).contains("Food & Dining"));
    }

    @Test
    public void aUserWithSeveralDataSetsPicksOneFromTheList() throws Exception {
        Activity overview = AppHost.signIn("sam@example.com", "Sam-pass22", 1);

        assertTrue(overview instanceof PhoneOverviewActivity);
        assertEquals(2002L, MintSharedPreferences.getUserId().longValue());
        assertEquals("Business", MintSharedPreferences.getProfileName());
    }
}
