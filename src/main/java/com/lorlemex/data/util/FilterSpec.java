/*
 * Holds the criteria for selecting transactions as plain fields, so the copy constructor and a
 * JSON round-trip preserve them. setRange turns a range code into start and end times, computed
 * with Calendar arithmetic from local midnight of a reference day; the other setters store values
 * as given. Date fields are epoch-millisecond Longs, where null means unbounded. Array fields
 * treat null and empty alike as no restriction. isEmpty tells whether anything restricts the set,
 * and getDateString renders the range for display.
 */
package com.lorlemex.data.util;

import com.lorlemex.data.mm.dto.CategoryDto;

import java.util.Calendar;
import java.util.Date;

/**
 * Which transactions to show or roll up: a date range, accounts, categories, merchants, tags and
 * exclusion flags. {@link TxnQueryHelper} turns it into a WHERE clause. It travels as Gson JSON,
 * so it holds plain fields only; dates are kept as milliseconds.
 *
 * Range codes: 0 custom (the dates as set), 1 this month, 2 last month, 3
 * (Calendar.WEEK_OF_YEAR) the week holding a date, 4 the last 6 months, 5 the last 12 months, 6
 * this year, 7 all time, 9 the month holding a date, 10 recent (the last 30 days). The month
 * ranges include the current month.
 */
public class FilterSpec {

    /**
     * EXACT is the only style; the field holding it may also stay null.
     */
    public enum MerchantCompare {
        EXACT
    }

    /**
     * Stored as given by setRange, even when the code is unknown; such codes get the all-time
     * dates.
     */
    private int range;
    /**
     * Epoch milliseconds; null leaves that side of the range unbounded.
     */
    private Long startInclusive;
    private Long endExclusive;
    /**
     * Null or empty means every account; setAccountId(0) produces null.
     */
    private long[] accountIds;
    private long[] accountTypesExcluded;
    private long[] categoriesIncluded;
    private long[] categoriesExcluded;
    private CategoryDto.CategoryFamily categoryFamily;
    private boolean withSubcategoriesIncluded;
    private boolean withSubcategoriesExcluded;
    private String[] merchants;
    private MerchantCompare merchantCompareStyle;
    private String[] tags;
    private boolean obeyTrendExclusionFlags;
    private boolean excludeDisallowedForBudget;
    private boolean excludePendingTransactions;

    public FilterSpec() {
    }

    /**
     * Arrays are cloned, so changing elements in one spec's arrays leaves the other's alone;
     * strings and enum values are shared.
     */
    public FilterSpec(FilterSpec copy) {
        range = copy.range;
        startInclusive = copy.startInclusive;
        endExclusive = copy.endExclusive;
        accountIds = copy.accountIds == null ? null : copy.accountIds.clone();
        accountTypesExcluded = copy.accountTypesExcluded == null ? null : copy.accountTypesExcluded.clone();
        categoriesIncluded = copy.categoriesIncluded == null ? null : copy.categoriesIncluded.clone();
        categoriesExcluded = copy.categoriesExcluded == null ? null : copy.categoriesExcluded.clone();
        categoryFamily = copy.categoryFamily;
        withSubcategoriesIncluded = copy.withSubcategoriesIncluded;
        withSubcategoriesExcluded = copy.withSubcategoriesExcluded;
        merchants = copy.merchants == null ? null : copy.merchants.clone();
        merchantCompareStyle = copy.merchantCompareStyle;
        tags = copy.tags == null ? null : copy.tags.clone();
        obeyTrendExclusionFlags = copy.obeyTrendExclusionFlags;
        excludeDisallowedForBudget = copy.excludeDisallowedForBudget;
        excludePendingTransactions = copy.excludePendingTransactions;
    }

    /**
     * This month's transactions that count against the budget of the category (with its
     * subcategories); 0 means every budgeted category.
     */
    public static FilterSpec createBudgetFilterSpec(long categoryId) {
        // Range 1 makes this the current month, measured from today.
        FilterSpec spec = new FilterSpec();
        spec.setRange(1);
        spec.setExcludeDisallowedForBudget(true);
        // Without a category, no category filter is set, so only the budget exclusion narrows the
        // month.
        if (categoryId != 0) {
            spec.setCategoriesIncluded(new long[] { categoryId });
            spec.setWithSubcategoriesIncluded(true);
        }
        return spec;
    }

    public int getRange() {
        return range;
    }

    /**
     * Sets the range code and, except for 0 (custom), the dates it stands for, relative to today.
     */
    public void setRange(int code) {
        setRange(code, new Date());
    }

    /**
     * Sets the range code and its dates relative to the given day; 0 keeps the dates as set.
     */
    public void setRange(int code, Date date) {
        // Set before the switch, so code 0 records the custom range while leaving the dates as
        // they are.
        range = code;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Truncates to local midnight so every range begins at 00:00:00.000.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        int monthsBack;
        switch (code) {
            case 0:
                return;
            case 1:
            // With setRange(int) the reference day is today, so 9 then behaves like 1.
            case 9:
                monthsBack = 0;
                break;
            case 2:
                // Steps back one month, then takes that single month. add clamps the day, so 31
                // March becomes the last day of February before day 1 is set.
                cal.add(Calendar.MONTH, -1);
                monthsBack = 0;
                break;
            case 4:
                // For example, on any day in March: day 1 of March, back 5 gives 1 October,
                // forward 6 gives 1 April, so the range runs October through March.
                monthsBack = 5;
                break;
            case 5:
                monthsBack = 11;
                break;
            case 6:
                // Runs from 1 January of the reference year to 1 January of the next.
                cal.set(Calendar.DAY_OF_YEAR, 1);
                startInclusive = cal.getTimeInMillis();
                cal.add(Calendar.YEAR, 1);
                endExclusive = cal.getTimeInMillis();
                return;
            case Calendar.WEEK_OF_YEAR:
                // Moves to the locale's first day of the week, so where the week starts depends on
                // the default locale.
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                startInclusive = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_YEAR, 7);
                endExclusive = cal.getTimeInMillis();
                return;
            case 10:
                // Starts 30 days back from today's midnight with no end, so later-dated
                // transactions also fall inside.
                cal.add(Calendar.DAY_OF_YEAR, -30);
                startInclusive = cal.getTimeInMillis();
                endExclusive = null;
                return;
            default:
                // 7, all time: from the first day the calendar holds, open at the end
                cal.clear();
                // Clearing first also wipes the hour set above; the start is 1 January 1970 at
                // local midnight.
                cal.set(1970, Calendar.JANUARY, 1);
                startInclusive = cal.getTimeInMillis();
                endExclusive = null;
                return;
        }
        // Month-based codes arrive here with monthsBack set. The start is day 1 of the month
        // monthsBack before the reference month, and the end is day 1 of the month after it, so
        // code 5 spans twelve whole months.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -monthsBack);
        startInclusive = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, monthsBack + 1);
        endExclusive = cal.getTimeInMillis();
    }

    public Date getStartOfDateRangeInclusive() {
        // Returns a new Date on each call, so changing the returned object cannot change the spec.
        return startInclusive == null ? null : new Date(startInclusive);
    }

    public void setStartOfDateRangeInclusive(Date start) {
        startInclusive = start == null ? null : start.getTime();
    }

    /**
     * Null means the range is open at the end.
     */
    public Date getEndOfDateRangeExclusive() {
        return endExclusive == null ? null : new Date(endExclusive);
    }

    public void setEndOfDateRangeExclusive(Date end) {
        endExclusive = end == null ? null : end.getTime();
    }

    /**
     * The range as text, e.g. "January 2014"; an open end is shown as today.
     */
    public String getDateString(boolean shortForm) {
        Calendar start = Calendar.getInstance();
        // With no start, the range is shown as starting now.
        if (startInclusive != null) {
            start.setTimeInMillis(startInclusive);
        }
        Calendar end = Calendar.getInstance();
        if (endExclusive != null) {
            end.setTimeInMillis(endExclusive);
        } else {
            // An open end becomes this moment plus one day, so as an exclusive end it still covers
            // today.
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
        return MintFormatUtils.formatDateRange(start, end, shortForm);
    }

    /**
     * The one account filtered on, or 0 when none or several are.
     */
    public long getAccountId() {
        // For example, {7} gives 7, while {7, 8} or null gives 0.
        return accountIds != null && accountIds.length == 1 ? accountIds[0] : 0;
    }

    /**
     * 0 removes the account filter.
     */
    public void setAccountId(long accountId) {
        // 0 maps to null rather than {0}, and isEmpty treats null as no account filter.
        accountIds = accountId == 0 ? null : new long[] { accountId };
    }

    public long[] getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(long[] accountIds) {
        // Stores the caller's array itself, so later writes to it change this filter; the other
        // array setters do the same.
        this.accountIds = accountIds;
    }

    public long[] getAccountTypesExcluded() {
        return accountTypesExcluded;
    }

    public void setAccountTypesExcluded(long[] accountTypesExcluded) {
        this.accountTypesExcluded = accountTypesExcluded;
    }

    public long[] getCategoriesIncluded() {
        return categoriesIncluded;
    }

    public void setCategoriesIncluded(long[] categoriesIncluded) {
        this.categoriesIncluded = categoriesIncluded;
    }

    public long[] getCategoriesExcluded() {
        return categoriesExcluded;
    }

    public void setCategoriesExcluded(long[] categoriesExcluded) {
        this.categoriesExcluded = categoriesExcluded;
    }

    public void addCategoriesExcluded(long[] ids) {
        // Null or empty input leaves the field untouched, even when that field is null.
        if (ids == null || ids.length == 0) {
            return;
        }
        if (categoriesExcluded == null) {
            // Cloned so the caller's array is never shared.
            categoriesExcluded = ids.clone();
        } else {
            // Appends without removing duplicates; for example, {1, 2} plus {2, 3} gives {1, 2, 2,
            // 3}.
            long[] all = new long[categoriesExcluded.length + ids.length];
            System.arraycopy(categoriesExcluded, 0, all, 0, categoriesExcluded.length);
            System.arraycopy(ids, 0, all, categoriesExcluded.length, ids.length);
            categoriesExcluded = all;
        }
    }

    public CategoryDto.CategoryFamily getCategoryFamily() {
        return categoryFamily;
    }

    public void setCategoryFamily(CategoryDto.CategoryFamily categoryFamily) {
        this.categoryFamily = categoryFamily;
    }

    public boolean isWithSubcategoriesIncluded() {
        return withSubcategoriesIncluded;
    }

    public void setWithSubcategoriesIncluded(boolean withSubcategoriesIncluded) {
        this.withSubcategoriesIncluded = withSubcategoriesIncluded;
    }

    public boolean isWithSubcategoriesExcluded() {
        return withSubcategoriesExcluded;
    }

    public void setWithSubcategoriesExcluded(boolean withSubcategoriesExcluded) {
        this.withSubcategoriesExcluded = withSubcategoriesExcluded;
    }

    public String[] getMerchants() {
        return merchants;
    }

    public void setMerchants(String[] merchants) {
        this.merchants = merchants;
    }

    public MerchantCompare getMerchantCompareStyle() {
        return merchantCompareStyle;
    }

    public void setMerchantCompareStyle(MerchantCompare merchantCompareStyle) {
        this.merchantCompareStyle = merchantCompareStyle;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public boolean isObeyTrendExclusionFlags() {
        return obeyTrendExclusionFlags;
    }

    public void setObeyTrendExclusionFlags(boolean obeyTrendExclusionFlags) {
        this.obeyTrendExclusionFlags = obeyTrendExclusionFlags;
    }

    public boolean isExcludeDisallowedForBudget() {
        return excludeDisallowedForBudget;
    }

    public void setExcludeDisallowedForBudget(boolean excludeDisallowedForBudget) {
        this.excludeDisallowedForBudget = excludeDisallowedForBudget;
    }

    public boolean isExcludePendingTransactions() {
        return excludePendingTransactions;
    }

    /**
     * True when nothing restricts the transactions, so no WHERE clause is needed.
     */
    public boolean isEmpty() {
        // The range code, the subcategory flags and the merchant style are not checked, since none
        // restricts anything alone. Any setRange code but 0 sets a start, so even an all-time spec
        // is not empty.
        return startInclusive == null && endExclusive == null && isEmpty(accountIds)
                && isEmpty(accountTypesExcluded) && isEmpty(categoriesIncluded)
                && isEmpty(categoriesExcluded) && categoryFamily == null
                && (merchants == null || merchants.length == 0) && (tags == null || tags.length == 0)
                && !obeyTrendExclusionFlags && !excludeDisallowedForBudget && !excludePendingTransactions;
    }

    /**
     * Null and empty arrays count alike as no restriction.
     */
    private static boolean isEmpty(long[] ids) {
        return ids == null || ids.length == 0;
    }
}
