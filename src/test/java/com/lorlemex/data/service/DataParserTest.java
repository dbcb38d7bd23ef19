/*
 * Feeds raw server JSON to DataParser.parseData and checks both the status it returns and what it
 * writes to the transaction and tag DAOs and to shared preferences. Each test starts from an
 * emptied database with the logout lock off. The lock lives on the app delegate, not on the test,
 * so tearDown clears it again. PAGE is a bundled reply holding one getModifiedTransactions call,
 * which carries a single pending transaction 61 and the paging fields the sync keeps.
 */
package com.lorlemex.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.TagDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.IncrementalStatus;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Replies of the main server as the sync hands them to the parser.
 */
@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

    private static final String PAGE = "{responseType:'BUNDLED_CALLS',callStatus:'success',response:{'1':{"
            + "responseType:'MintUserMobileService_getModifiedTransactions',response:{"
            + "transactions:[{id:61,accountId:9,description:'Corner Cafe',amount:'-4.75',categoryId:1,"
            + "datePosted:'20261201',pending:true}],"
            + "hasEarlierTransactions:true,modifiedTo:1765000000000,totalCountInFullResult:40}}}}";

    @Before
    public void setUp() {
        UserService.deleteDatabases(App.getInstance());
        MintDB.getDatabase();
        App.getDelegate().setLogoutLock(false);
    }

    @After
    public void tearDown() {
        App.getDelegate().setLogoutLock(false);
    }

    @Test
    public void transactionPageIsStoredWithItsSyncState() {
        // A good page reports DownloadCompleted with Boolean.TRUE as its data. It stores the row
        // with its pending flag and saves hasEarlierTransactions and modifiedTo into the
        // incremental status.
        ResponseDto response = DataParser.parseData(PAGE, App.getInstance());
        assertEquals(MintResponseStatus.DownloadCompleted, response.getStatus());
        assertEquals(Boolean.TRUE, response.getData());
        assertTrue(TxnDao.getInstance().getDto(61).isPending());
        IncrementalStatus sync = MintSharedPreferences.getIncrementalStatus();
        assertTrue(sync.getHasEarlierTransactions());
        assertEquals(Long.valueOf(1765000000000L), sync.getModifiedTo());
    }

    @Test
    public void pageTooSmallForOneDayAsksForMore() {
        // An error call whose exception is TooManyTransactionsException maps to
        // DownloadInsufficientMaxCount; its count, sent as the string '120', comes back as the
        // number 120.
        ResponseDto response = DataParser.parseData("{responseType:'BUNDLED_CALLS',callStatus:'success',"
                + "response:{'1':{callStatus:'error',response:{exception:'TooManyTransactionsException',count:'120'}}}}",
                App.getInstance());
        assertEquals(MintResponseStatus.DownloadInsufficientMaxCount, response.getStatus());
        assertEquals(120, response.getData());
    }

    @Test
    public void nothingIsStoredOnceLoggedOutOrObsolete() {
        // With the logout lock set, the reply is refused and row 61 is not stored.
        App.getDelegate().setLogoutLock(true);
        assertEquals(MintResponseStatus.USER_HAS_LOGGED_OUT, DataParser.parseData(PAGE, App.getInstance()).getStatus());
        assertNull(TxnDao.getInstance().getDto(61));

        App.getDelegate().setLogoutLock(false);
        // substring(1) drops PAGE's opening brace so that versionValidity becomes its first field.
        // OBSOLETE overrides the otherwise valid page: nothing is stored and the version status is
        // 2.
        ResponseDto obsolete = DataParser.parseData("{versionValidity:'OBSOLETE'," + PAGE.substring(1), App.getInstance());
        assertEquals(MintResponseStatus.VERSION_OBSOLETE, obsolete.getStatus());
        assertEquals(Integer.valueOf(2), obsolete.getVersionStatus());
        assertNull(TxnDao.getInstance().getDto(61));
    }

    @Test
    public void userDataIsKeptOnlyForTheSignedInUser() {
        // The stored user id 1001 is what the third parseData argument is compared with.
        MintSharedPreferences.setToken("token");
        MintSharedPreferences.setUserId(1001L);
        String userData = "{versionValidity:'DEPRECATED',responseType:'USER_DATA',dataType:'primary',"
                + "tags:[{id:7,name:'Trip',isHiddenFromPlanningTrends:false}],guid:'g-1'}";

        // A reply for user 1002 is turned away as USER_NOT_REGISTERED, and tag 7 is not written.
        ResponseDto other = DataParser.parseData(userData, App.getInstance(), 1002L);
        assertEquals(MintResponseStatus.USER_NOT_REGISTERED, other.getStatus());
        assertNull(TagDao.getInstance().getDto(7));

        // For user 1001 the primary user data is stored: tag 7 exists and the guid is saved.
        // DEPRECATED validity shows as version status 1, beside OBSOLETE's 2 above.
        ResponseDto mine = DataParser.parseData(userData, App.getInstance(), 1001L);
        assertEquals(MintResponseStatus.DOWNLOADED_COMPLETE_PRIMARY_SUCCESS, mine.getStatus());
        assertEquals(Integer.valueOf(1), mine.getVersionStatus());
        assertNotNull(TagDao.getInstance().getDto(7));
        assertEquals("g-1", MintSharedPreferences.getGuid());
    }
}
