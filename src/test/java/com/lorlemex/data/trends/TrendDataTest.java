/*
 * Builds trend aggregates over one month of fixed data: five March 2026 transactions across four
 * categories. Two categories shape the totals: Groceries, which sits under Food & Dining, and
 * Travel, which is marked ignored. Spending shows as a positive amount, and the +5 Market refund
 * in Groceries counts against it, while the 2000 paycheck never counts as spending. byGroup rolls
 * categories or merchants up, byDate sums over days, and byIncome applies an exclusion mask.
 */
package com.lorlemex.data.trends;

import static org.junit.Assert.assertEquals;

import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.FilterSpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * Spending rolled up for the pies, icons and bars, over transactions stored through the DAO.
 */
@RunWith(RobolectricTestRunner.class)
public class TrendDataTest {

    private FilterSpec march;

    @Before
    public void setUp() throws Exception {
        UserService.deleteDatabases(App.getInstance());
        MintDB.getDatabase();
        // Travel is marked ignored; byGroup still lists its 300, while the masked byIncome below
        // leaves it out.
        CategoryDao.getInstance().replaceDtos(new JSONObject("{entries:["
                + "{id:1,categoryName:'Food & Dining',parentId:0,categoryType:'e'},"
                + "{id:2,categoryName:'Groceries',parentId:1,categoryType:'e'},"
                + "{id:4,categoryName:'Travel',parentId:0,categoryType:'e',ignored:true},"
                + "{id:3,categoryName:'Paycheck',parentId:0,categoryType:'i'}]}"), true);
        TxnDao.getInstance().replaceDtos(new JSONObject("{transactions:["
                + "{id:10,accountId:5,description:'Cafe',amount:'-10',categoryId:1,datePosted:'20260302'},"
                + "{id:11,accountId:5,description:'Market',amount:'-40',categoryId:2,datePosted:'20260302'},"
                + "{id:12,accountId:5,description:'Market',amount:'5',categoryId:2,datePosted:'20260310'},"
                + "{id:13,accountId:5,description:'Airline',amount:'-300',categoryId:4,datePosted:'20260311'},"
                + "{id:14,accountId:5,description:'Employer',amount:'2000',categoryId:3,datePosted:'20260331'}]}"), false);
        march = new FilterSpec();
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2026, Calendar.MARCH, 15);
        // Range 1 around March 15 spans March 1 up to April 1, so all five rows fall inside.
        march.setRange(1, cal.getTime());
    }

    @Test
    public void spendingGroupsRollUpToTheLevelShown() {
        // At level 0 Groceries folds into Food & Dining: Travel's 300 comes first, then category 1
        // with 10 + 40 - 5.
        TrendData top = TrendData.byGroup(march, 0);
        assertEquals(2, top.spendingList.size());
        assertEquals("Travel", top.spendingList.get(0).getTitle());
        SpendingByCategory food = (SpendingByCategory) top.spendingList.get(1);
        assertEquals(1L, food.getCategoryId());
        // A refund lowers the spending; income is no spending.
        assertEquals(45, food.getExpense(), 1e-9);
        // The total is 300 + 45 = 345; the paycheck adds nothing.
        assertEquals(345, top.totalAmount, 1e-9);

        // Copying the March spec and including category 1 with subcategories drills one level
        // down, where Groceries (40 - 5 = 35) leads Food & Dining's own 10.
        FilterSpec inFood = new FilterSpec(march);
        inFood.setCategoriesIncluded(new long[] { 1 });
        inFood.setWithSubcategoriesIncluded(true);
        TrendData drill = TrendData.byGroup(inFood, 0);
        assertEquals(2, drill.spendingList.size());
        assertEquals(2L, ((SpendingByCategory) drill.spendingList.get(0)).getCategoryId());
        assertEquals(35, drill.spendingList.get(0).getExpense(), 1e-9);
        assertEquals(1L, ((SpendingByCategory) drill.spendingList.get(1)).getCategoryId());

        // Level 1 groups by merchant: Airline's 300 comes first, then Market's 40 - 5 = 35.
        TrendData merchants = TrendData.byGroup(march, 1);
        assertEquals("Airline", merchants.spendingList.get(0).getTitle());
        assertEquals(35, merchants.spendingList.get(1).getExpense(), 1e-9);
        assertEquals(1, new TrendData(march, 1, 1, false).spendingList.size());
    }

    @Test
    public void daysCountBackFromTheLastDayOfTheRange() {
        // The sums take a day and a span of days. From March 2 with a span of 1, only rows 10 and
        // 11 count (10 + 40, two rows); a span of 31 covers all of March, giving the paycheck's
        // 2000 and 345 of spending.
        SpendingGroup days = TrendData.byDate(march);
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2026, Calendar.MARCH, 2);
        assertEquals(50, days.getExpense(day, 1), 1e-9);
        assertEquals(2, days.getTransactionCount(day, 1));
        assertEquals(2000, days.getIncome(day, 31), 1e-9);
        assertEquals(345, days.getExpense(day, 31), 1e-9);

        // Categories carrying an excluded mask bit stay out of income and spending.
        SpendingGroup net = TrendData.byIncome(march, 48);
        // The mask leaves out Travel's 300, so spending drops to 45 and net income is 2000 - 45 =
        // 1955.
        assertEquals(45, net.getExpense(), 1e-9);
        assertEquals(2000 - 45, net.getNetIncome(day, 31), 1e-9);

        Calendar april = Calendar.getInstance();
        april.clear();
        april.set(2026, Calendar.APRIL, 1);
        // The later date goes first: March 2 to April 1 is 30 days (March has 31) and one calendar
        // month.
        assertEquals(30, TrendData.calcDiffInDays(april, day));
        assertEquals(1, TrendData.calcDiffInMonths(april, day));
    }
}
