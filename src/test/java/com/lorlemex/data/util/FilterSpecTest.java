/*
 * Checks FilterSpec without a database. It covers how each range code turns a reference date into
 * a half-open span, how criteria survive a Gson round trip and the copy constructor, how a single
 * account maps onto the account list, and how the budget spec is built. Expected spans are Dates
 * at local midnight built by day(), so a time of day on the reference date must not leak into
 * them.
 */
package com.lorlemex.data.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lorlemex.data.mm.dto.CategoryDto;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class FilterSpecTest {

    /**
     * Takes a 1-based month, unlike Calendar's 0-based one; clear() zeroes the time fields, so the
     * result is local midnight.
     */
    private static Date day(int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, dayOfMonth);
        return cal.getTime();
    }

    private static void assertSpan(FilterSpec spec, Date start, Date end) {
        assertEquals(start, spec.getStartOfDateRangeInclusive());
        assertEquals(end, spec.getEndOfDateRangeExclusive());
    }

    @Test
    public void rangeCodesGiveHalfOpenSpansAroundTheDate() {
        // March 15 at 13:00, so every span below shows the time of day dropped.
        Date march15 = new Date(day(2026, 3, 15).getTime() + 13 * 3600 * 1000L);
        FilterSpec spec = new FilterSpec();

        // Codes 1 and 9 both give the date's month, and 2 gives the month before. Code 4 gives the
        // six months ending with this one (October to March), 5 the twelve months ending with it,
        // and 6 the calendar year.
        spec.setRange(1, march15);
        assertSpan(spec, day(2026, 3, 1), day(2026, 4, 1));
        spec.setRange(9, march15);
        assertSpan(spec, day(2026, 3, 1), day(2026, 4, 1));
        spec.setRange(2, march15);
        assertSpan(spec, day(2026, 2, 1), day(2026, 3, 1));
        spec.setRange(4, march15);
        assertSpan(spec, day(2025, 10, 1), day(2026, 4, 1));
        spec.setRange(5, march15);
        assertSpan(spec, day(2025, 4, 1), day(2026, 4, 1));
        spec.setRange(6, march15);
        assertSpan(spec, day(2026, 1, 1), day(2027, 1, 1));
        // Code 10 starts 30 days back, on February 13 (February 2026 has 28 days), leaves the end
        // open, and is still reported by getRange.
        spec.setRange(10, march15);
        assertSpan(spec, day(2026, 2, 13), null);
        assertEquals(10, spec.getRange());

        // Calendar.WEEK_OF_YEAR used as a code gives the seven-day week holding the date, starting
        // on the locale's first day of the week, so the checks avoid fixing which weekday that is.
        spec.setRange(Calendar.WEEK_OF_YEAR, march15);
        Date start = spec.getStartOfDateRangeInclusive();
        long days = (spec.getEndOfDateRangeExclusive().getTime() - start.getTime()) / (24 * 3600 * 1000L);
        assertEquals(7, days);
        assertFalse(start.after(march15));
        assertTrue(spec.getEndOfDateRangeExclusive().after(march15));
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        assertEquals(cal.getFirstDayOfWeek(), cal.get(Calendar.DAY_OF_WEEK));

        // All time needs a start for the pickers and has an open end.
        spec.setRange(7, march15);
        assertSpan(spec, day(1970, 1, 1), null);

        // Custom keeps the dates that were set.
        spec.setStartOfDateRangeInclusive(day(2025, 5, 5));
        spec.setEndOfDateRangeExclusive(day(2025, 6, 6));
        // Setting code 0 after the dates keeps them rather than computing a new span.
        spec.setRange(0);
        assertSpan(spec, day(2025, 5, 5), day(2025, 6, 6));
        assertEquals(0, spec.getRange());
    }

    @Test
    public void travelsAsGsonWithItsCriteria() {
        FilterSpec spec = new FilterSpec();
        spec.setRange(2, day(2026, 3, 15));
        spec.setAccountIds(new long[] { 4, 9 });
        spec.setCategoriesIncluded(new long[] { 701 });
        spec.setWithSubcategoriesIncluded(true);
        spec.setCategoryFamily(CategoryDto.CategoryFamily.BUSINESS);
        spec.setMerchants(new String[] { "Corner Cafe" });
        spec.setMerchantCompareStyle(FilterSpec.MerchantCompare.EXACT);
        spec.setObeyTrendExclusionFlags(true);

        Gson gson = new Gson();
        // Reading the JSON back must keep the range code, its span and every criterion, and the
        // copy constructor must produce identical JSON.
        FilterSpec back = gson.fromJson(gson.toJson(spec), FilterSpec.class);

        assertEquals(2, back.getRange());
        assertSpan(back, day(2026, 2, 1), day(2026, 3, 1));
        assertArrayEquals(new long[] { 4, 9 }, back.getAccountIds());
        assertArrayEquals(new long[] { 701 }, back.getCategoriesIncluded());
        assertTrue(back.isWithSubcategoriesIncluded());
        assertEquals(CategoryDto.CategoryFamily.BUSINESS, back.getCategoryFamily());
        assertArrayEquals(new String[] { "Corner Cafe" }, back.getMerchants());
        assertEquals(FilterSpec.MerchantCompare.EXACT, back.getMerchantCompareStyle());
        assertTrue(back.isObeyTrendExclusionFlags());
        assertEquals(gson.toJson(spec), gson.toJson(new FilterSpec(back)));
    }

    @Test
    public void oneAccountIsTheListTheQueryReads() {
        FilterSpec spec = new FilterSpec();
        assertTrue(spec.isEmpty());
        // One account is stored as a one-element list, which is what getAccountIds returns.
        spec.setAccountId(Long.valueOf(12));
        assertArrayEquals(new long[] { 12 }, spec.getAccountIds());
        assertEquals(12, spec.getAccountId());
        assertFalse(spec.isEmpty());

        spec.setAccountIds(new long[] { 12, 13 });
        // With more than one account, getAccountId reports 0.
        assertEquals(0, spec.getAccountId());

        // Setting 0 clears the list to null, and the spec counts as empty again.
        spec.setAccountId(0);
        assertNull(spec.getAccountIds());
        assertTrue(spec.isEmpty());
    }

    @Test
    public void exclusionsAddUp() {
        FilterSpec spec = new FilterSpec();
        // A second call appends to the exclusions instead of replacing them.
        spec.addCategoriesExcluded(new long[] { 1, 2 });
        spec.addCategoriesExcluded(new long[] { 3 });
        assertArrayEquals(new long[] { 1, 2, 3 }, spec.getCategoriesExcluded());
    }

    @Test
    public void budgetSpecIsThisMonthOfTheCategoryTree() {
        // The budget spec uses range 1, the given category with its subcategories, and the budget
        // exclusion flag; its span must equal that of a plain range 1 spec built now.
        FilterSpec spec = FilterSpec.createBudgetFilterSpec(55);
        FilterSpec thisMonth = new FilterSpec();
        thisMonth.setRange(1);
        assertEquals(1, spec.getRange());
        assertSpan(spec, thisMonth.getStartOfDateRangeInclusive(), thisMonth.getEndOfDateRangeExclusive());
        assertArrayEquals(new long[] { 55 }, spec.getCategoriesIncluded());
        assertTrue(spec.isWithSubcategoriesIncluded());
        assertTrue(spec.isExcludeDisallowedForBudget());

        // Category 0 leaves the included categories unset.
        assertNull(FilterSpec.createBudgetFilterSpec(0).getCategoriesIncluded());
    }
}
