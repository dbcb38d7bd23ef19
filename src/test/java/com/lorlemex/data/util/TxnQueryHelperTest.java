/*
 * Checks the date and account conditions TxnQueryHelper builds from a FilterSpec, each after the
 * fixed t.isSplit=0 test, with dates written as yyyyMMdd day strings.
 */
package com.lorlemex.data.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.service.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The WHERE clause the transaction queries get from a filter.
 */
@RunWith(RobolectricTestRunner.class)
public class TxnQueryHelperTest {

    @Before
    public void setUp() {
        UserService.deleteDatabases(App.getInstance());
        MintDB.getDatabase();
    }

    @Test
    public void rangesBecomeDateBoundsOnThePostedDay() {
        // Nothing set gives null, not a clause holding only the split test.
        assertNull(TxnQueryHelper.buildQueryString(new FilterSpec()));

        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2026, Calendar.MARCH, 15, 18, 30);
        Date march15 = cal.getTime();
        FilterSpec spec = new FilterSpec();
        // Range 2 from 15 March yields all of February: from its first day up to, but not
        // including, 1 March.
        spec.setRange(2, march15);
        assertEquals(" t.isSplit=0 AND t.datePosted >='20260201' AND t.datePosted <'20260301'",
                TxnQueryHelper.buildQueryString(spec));

        // Range 4 spans six whole months ending with March, October 2025 included; the account
        // test follows the dates.
        spec.setRange(4, march15);
        spec.setAccountId(42);
        assertEquals(" t.isSplit=0 AND t.datePosted >='20251001' AND t.datePosted <'20260401' AND t.accountId IN(42)",
                TxnQueryHelper.buildQueryString(spec));

        FilterSpec recent = new FilterSpec();
        // Range 10 sets only a lower bound, 30 days back: 15 March minus 30 days is 13 February.
        recent.setRange(10, march15);
        assertEquals(" t.isSplit=0 AND t.datePosted >='20260213'", TxnQueryHelper.buildQueryString(recent));

        FilterSpec allTime = new FilterSpec();
        allTime.setRange(7);
        String clause = TxnQueryHelper.buildQueryString(allTime);
        assertTrue(clause, clause.endsWith("t.datePosted >='19700101'"));
    }
}
