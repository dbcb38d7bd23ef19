/*
 * Exercises the transaction DAO against a freshly built database. setUp writes a three-category
 * tree and seven transactions in the JSON shape the sync delivers, and each test reads them back
 * through filters, aggregates, single-row lookups and change notifications. Rows 14 to 16 form a
 * split: 14 is the parent, and 15 and 16 are its parts, whose amounts (-60 and -39) add up to the
 * parent's -99. Every expected total counts either the parent or its parts, never both. Row 13
 * alone lies in 2020, outside this month, and row 12 alone belongs to account 6.
 */
package com.lorlemex.data.mm.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.dto.AggCatSpendingDto;
import com.lorlemex.data.dto.AggMerchSpendingDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.mm.dto.TxnRef;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Transactions written through the DAO as the sync writes them, then queried as the screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class TxnDaoTest {

    private String thisMonth;
    private TxnDao dao;

    @Before
    public void setUp() throws Exception {
        // A fresh store, opened before anything is written (opening it empties the categories).
        UserService.deleteDatabases(App.getInstance());
        MintDB.getDatabase();
        // Category 2 sits under 1, giving roll-ups and subcategory filters a child to fold in; 3
        // is the only category of type 'i'.
        CategoryDao.getInstance().replaceDtos(new JSONObject("{entries:["
                + "{id:1,categoryName:'Food & Dining',parentId:0,categoryType:'e'},"
                + "{id:2,categoryName:'Groceries',parentId:1,categoryType:'e'},"
                + "{id:3,categoryName:'Paycheck',parentId:0,categoryType:'i'}]}"), true);
        // formatDateForDB yields yyyyMMdd strings, as '20200105' below shows, so the first six
        // characters are year and month; appending a two-digit day puts a row in the current month
        // whatever day the test runs.
        thisMonth = MintFormatUtils.formatDateForDB(new Date()).substring(0, 6);
        dao = TxnDao.getInstance();
        // Extra fields such as tagIds, isSplit and splitParentId are appended after txn()'s
        // output, which is why each entry supplies its own closing brace.
        dao.replaceDtos(new JSONObject("{transactions:["
                + txn(10, 5, "Corner Cafe", "-12.50", 1, thisMonth + "02") + ",tagIds:[7]},"
                + txn(11, 5, "Green Market", "-40.25", 2, thisMonth + "03") + "},"
                + txn(12, 6, "Employer", "1000", 3, thisMonth + "01") + "},"
                + txn(13, 5, "Corner Cafe", "-3", 1, "20200105") + "},"
                + txn(14, 5, "Green Market", "-99", 2, thisMonth + "04") + ",isSplit:true},"
                + txn(15, 5, "Green Market", "-60", 2, thisMonth + "04") + ",splitParentId:14},"
                + txn(16, 5, "Green Market", "-39", 1, thisMonth + "04") + ",splitParentId:14}]}"), false);
    }

    /**
     * Returns one transaction object without its closing brace, so callers can add further fields
     * before closing it.
     */
    private static String txn(long id, long accountId, String description, String amount, long categoryId, String date) {
        return "{id:" + id + ",accountId:" + accountId + ",description:'" + description + "',amount:'" + amount
                + "',categoryId:" + categoryId + ",datePosted:'" + date + "'";
    }

    /**
     * Keeps the ids in the order the DAO returned them, so list equality also checks the sort
     * order.
     */
    private static List<Long> ids(TxnDao.TxnQueryResults results) {
        List<Long> ids = new ArrayList<Long>();
        for (TxnRef ref : results.txnRefs) {
            ids.add(ref.getId());
        }
        return ids;
    }

    @Test
    public void filtersListNewestFirstWithTheirTotal() {
        FilterSpec month = new FilterSpec();
        month.setRange(1);
        // Rows come newest first by posted date: 16 and 15 (day 04, higher id first), then 11
        // (03), 10 (02) and 12 (01). A second argument of 0 returns every match, while 2 below
        // returns only the first two.
        TxnDao.TxnQueryResults results = dao.getTransactionsByFilter(month, 0);
        // Split parents stay out; their parts come in.
        assertEquals(List.of(16L, 15L, 11L, 10L, 12L), ids(results));
        // 848.25 is income 1000 plus rows 10 and 11; the -99 comes from the parts 15 and 16 (-60 -
        // 39), and row 13 lies in 2020.
        assertEquals(1000 - 12.5 - 40.25 - 99, results.totalAmount, 1e-9);
        // The count agrees with the list: five rows once parent 14 is dropped.
        assertEquals(5, TxnDao.getTransactionCount(month));
        assertEquals(List.of(16L, 15L), ids(dao.getTransactionsByFilter(month, 2)));

        // Narrowing the same spec to account 6 leaves only the paycheck row 12.
        month.setAccountId(6);
        assertEquals(List.of(12L), ids(dao.getTransactionsByFilter(month, 0)));

        // Merchants are matched on the stored, encrypted description.
        FilterSpec cafe = new FilterSpec();
        // Range 7 spans all time, so row 13 from 2020 joins row 10 and sorts last as the oldest;
        // the total is -12.5 - 3 = -15.5.
        cafe.setRange(7);
        cafe.setMerchants(new String[] { "Corner Cafe" });
        cafe.setMerchantCompareStyle(FilterSpec.MerchantCompare.EXACT);
        TxnDao.TxnQueryResults cafeResults = dao.getTransactionsByFilter(cafe, 0);
        assertEquals(List.of(10L, 13L), ids(cafeResults));
        assertEquals(-15.5, cafeResults.totalAmount, 1e-9);

        // The budget spec covers this month of category 1 with its subcategories. Rows 10 and 16
        // (category 1) and rows 11 and 15 (category 2) give -12.5 - 39 - 40.25 - 60 = -151.75, the
        // same sum as the split's -99.
        FilterSpec food = FilterSpec.createBudgetFilterSpec(1);
        assertEquals(-12.5 - 40.25 - 99, dao.getTransactionsByFilter(food, 0).totalAmount, 1e-9);
    }

    @Test
    public void totalsPerCategoryAndMerchant() {
        FilterSpec month = new FilterSpec();
        month.setRange(1);
        // With true, Groceries rolls into its parent, so only categories 3 and 1 remain. Category
        // 1 collects -12.5 - 39 from itself and -40.25 - 60 from Groceries.
        List<AggCatSpendingDto> rolledUp = TxnDao.getAggCatSpending(month, true);
        assertEquals(2, rolledUp.size());
        assertEquals(3L, rolledUp.get(0).getCategoryId());
        assertEquals(1000, rolledUp.get(0).getAmount(), 1e-9);
        assertEquals(1L, rolledUp.get(1).getCategoryId());
        assertEquals("Food & Dining", rolledUp.get(1).getCategoryName());
        assertEquals(-151.75, rolledUp.get(1).getAmount(), 1e-9);

        // Without roll-up each category stands alone; Groceries holds rows 11 and 15, so -40.25 -
        // 60 = -100.25.
        List<AggCatSpendingDto> each = TxnDao.getAggCatSpending(month, false);
        assertEquals(3, each.size());
        assertEquals(2L, each.get(1).getCategoryId());
        assertEquals(-100.25, each.get(1).getAmount(), 1e-9);

        // Merchant totals also use the parts rather than parent 14: Green Market is rows 11, 15
        // and 16, so -40.25 - 60 - 39 = -139.25, even though row 16 has a different category.
        List<AggMerchSpendingDto> merchants = TxnDao.getAggMerchSpending(month);
        assertEquals("Employer", merchants.get(0).getMerchantName());
        assertEquals("Green Market", merchants.get(1).getMerchantName());
        assertEquals(-139.25, merchants.get(1).getAmount(), 1e-9);
    }

    @Test
    public void storedRowsReadBackWhole() {
        // A DAO made anew reads only what the database holds.
        TxnDao fresh = new TxnDao();
        // getDto returns the plain description, the category name looked up from category 1, the
        // tag ids, and the posted date as written.
        TxnDto cafe = fresh.getDto(10);
        assertEquals("Corner Cafe", cafe.getDescription());
        assertEquals(-12.5, cafe.getAmount().doubleValue(), 1e-9);
        assertEquals("Food & Dining", cafe.getCategoryName());
        assertArrayEquals(new long[] { 7 }, cafe.getTagIds());
        assertEquals(thisMonth + "02", MintFormatUtils.formatDateForDB(cafe.getDatePosted()));

        // getSplitChildren accepts the id built from 14 and the bank type as well as the bare 14,
        // lists the parts as 16 then 15, and totals them to the parent's -99.
        assertEquals(List.of(16L, 15L), ids(fresh.getSplitChildren(TxnDto.buildId(14, TxnDto.TXN_TYPE_BANK))));
        assertEquals(-99, fresh.getSplitChildren(14).totalAmount, 1e-9);
        // Each distinct description appears once; the list is sorted before comparing, so only the
        // set of names is checked.
        assertEquals(List.of("Corner Cafe", "Employer", "Green Market"), sorted(fresh.getAllMerchants()));
        Calendar oldest = Calendar.getInstance();
        // For account 5 this returns row 13's 2020 date, the earliest the account holds, not a
        // date from this month; an account with no rows gives null.
        oldest.setTime(TxnDao.getLastTxnDateForAccount(5));
        assertEquals(2020, oldest.get(Calendar.YEAR));
        assertNull(TxnDao.getLastTxnDateForAccount(99));
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<String> sorted(List<String> list) {
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void changesReachListenersAndRemoveRows() throws Exception {
        final List<TxnDao.TxnUpdateInfo> updates = new ArrayList<TxnDao.TxnUpdateInfo>();
        // A listener whose getFilterSpec returns null still receives the update below.
        TxnDao.TxnUpdateListener listener = new TxnDao.TxnUpdateListener() {
            @Override
            public FilterSpec getFilterSpec() {
                return null;
            }

            @Override
            public void update(TxnDao.TxnUpdateInfo info) {
                updates.add(info);
            }
        };
        // One replaceDtos call carries both changes: row 11 arrives with only its id and
        // deleted:true, and row 13 comes back with a user note.
        dao.register(listener);
        // The server marks a removed transaction deleted.
        dao.replaceDtos(new JSONObject("{transactions:[{id:11,deleted:true},"
                + txn(13, 5, "Corner Cafe", "-3", 1, "20200105") + ",userNote:'tip'}]}"), false);
        // The listener is removed before the assertions run, so the recorded notice must have been
        // delivered during replaceDtos.
        dao.unregister(listener);

        // The one batch yields one notice, whose start is row 13's 2020-01-05 and whose end is day
        // 04 of this month.
        assertEquals(1, updates.size());
        assertEquals("20200105", MintFormatUtils.formatDateForDB(updates.get(0).getStartDate()));
        assertEquals(thisMonth + "04", MintFormatUtils.formatDateForDB(updates.get(0).getEndDate()));
        // Row 11 is gone from this instance and from a new DAO as well, so the delete reached the
        // database; the new DAO also reads row 13's note.
        assertNull(dao.getDto(11));
        assertNull(new TxnDao().getDto(11));
        assertEquals("tip", new TxnDao().getDto(13).getUserNote());

        // An account's removal takes its transactions along.
        MintDB db = MintDB.getDatabase();
        // Removing account 5 leaves only row 12 across all time, and that account's merchants drop
        // out of getAllMerchants.
        dao.removeDeletedTxns(db, new long[] { 5 });
        FilterSpec all = new FilterSpec();
        all.setRange(7);
        assertEquals(List.of(12L), ids(dao.getTransactionsByFilter(all, 0)));
        assertFalse(dao.getAllMerchants().contains("Corner Cafe"));
    }
}
