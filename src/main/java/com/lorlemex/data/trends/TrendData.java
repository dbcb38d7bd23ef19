/*
 * Reads the transactions matching a FilterSpec into rows in one query, then either folds them into
 * spending groups keyed by category, merchant description or tag, or spreads them over one per-day
 * SpendingGroup. The constructor looks up each row's category through CategoryDao to tell income
 * from spending, adds each amount to its group, then sorts the groups by expense and trims them.
 * The day path first scans the rows to widen the date range. It sizes the day arrays from that
 * range, then adds each amount at its offset counted back from the latest day.
 */
package com.lorlemex.data.trends;

import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.TxnCatJoin;
import com.lorlemex.data.db.TxnTagSchema;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TagDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TagDto;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.TxnQueryHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Spending of the transactions matching a filter, rolled up into spending groups: per category
 * (group type 0), merchant (1) or tag (2), or over time per day. Income is told from spending by
 * the type of the transaction's category; amounts are summed here because they are encrypted in
 * the database.
 */
public class TrendData {

    /**
     * Milliseconds in one day, used to move the range end back a day and to turn UTC midnights
     * into day numbers.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** The most days a spending group holds. */
    private static final int MAX_DAYS = 7400;

    /** The groups, largest expense first; SpendingByCategory, SpendingByMerchant or SpendingByTag. */
    public List<SpendingGroup> spendingList = new ArrayList<SpendingGroup>();
    /** The expense of all matching transactions. */
    public double totalAmount;

    /**
     * @param groupType 0 category, 1 merchant, 2 tag
     * @param maxGroups the number of largest groups kept; 0 keeps all
     * @param includeIncome whether income transactions count; otherwise only spending is grouped
     */
    public TrendData(FilterSpec spec, int groupType, int maxGroups, boolean includeIncome) {
        CategoryDao categoryDao = CategoryDao.getInstance();
        long pieCategoryId = 0;
        long[] included = spec.getCategoriesIncluded();
        // A pie category is chosen only when grouping by category and the filter includes exactly
        // one category with its subcategories; groups then sit one level below it instead of at
        // the top level.
        if (groupType == 0 && included != null && included.length == 1 && spec.isWithSubcategoriesIncluded()) {
            pieCategoryId = included[0];
        }
        List<Row> rows = query(spec);
        // Tag ids are loaded with one extra query only for tag grouping, since the other group
        // types never read the map.
        Map<Long, long[]> tags = groupType == 2 ? getTags(rows) : null;
        // LinkedHashMap keeps first-seen order, so after the stable sort, groups the comparator
        // ranks equal stay in row order.
        Map<Object, SpendingGroup> groups = new LinkedHashMap<Object, SpendingGroup>();
        for (Row row : rows) {
            boolean isIncome = isIncome(categoryDao, row.categoryId);
            if (isIncome && !includeIncome) {
                continue;
            }
            if (groupType == 0) {
                CategoryDto category = getGroupCategory(categoryDao, row.categoryId, pieCategoryId);
                // A row whose category is unknown gets a group keyed by its raw category id, with
                // a null title.
                long id = category == null ? row.categoryId : category.getId();
                SpendingByCategory group = (SpendingByCategory) groups.get(id);
                if (group == null) {
                    group = new SpendingByCategory();
                    group.setCategoryId(id);
                    group.setTitle(category == null ? null : category.getCategoryName());
                    groups.put(id, group);
                }
                // Every grouped amount is passed with day index -1; only byDay passes a real day
                // offset.
                group.addAmount(row.amount, isIncome, -1);
            } else if (groupType == 1) {
                // Merchants are keyed by the exact description string, so descriptions differing
                // in case or spacing make separate groups, and a null description forms a group of
                // its own.
                SpendingGroup group = groups.get(row.description);
                if (group == null) {
                    group = new SpendingByMerchant();
                    group.setTitle(row.description);
                    groups.put(row.description, group);
                }
                group.addAmount(row.amount, isIncome, -1);
            } else {
                // A row with several tags adds its whole amount to each tag's group, so tag groups
                // can sum to more than totalAmount; untagged rows are skipped.
                long[] tagIds = tags.get(row.id);
                if (tagIds != null) {
                    for (long tagId : tagIds) {
                        SpendingGroup group = groups.get(tagId);
                        if (group == null) {
                            TagDto tag = TagDao.getInstance().getDto(tagId);
                            group = new SpendingByTag();
                            group.setTitle(tag == null ? null : tag.getName());
                            groups.put(tagId, group);
                        }
                        group.addAmount(row.amount, isIncome, -1);
                    }
                }
            }
            if (!isIncome) {
                // Subtracting each non-income amount makes spending stored as negative values add
                // up positive, e.g. -20 and -5 give 25; income rows never enter the total, even
                // when includeIncome is true.
                totalAmount -= row.amount;
            }
        }
        spendingList.addAll(groups.values());
        Collections.sort(spendingList, SpendingGroup.expenseComparator);
        // With maxGroups 3 and five groups, only the three largest by expense remain; the sublist
        // is copied so the list no longer views the full one.
        if (maxGroups > 0 && spendingList.size() > maxGroups) {
            spendingList = new ArrayList<SpendingGroup>(spendingList.subList(0, maxGroups));
        }
    }

    /**
     * Spending per category group, per merchant or per tag.
     */
    public static TrendData byGroup(FilterSpec spec, int groupBy) {
        // Keeps every group and leaves income out.
        return new TrendData(spec, groupBy, 0, false);
    }

    /**
     * Spending and income of all matching transactions per day.
     */
    public static SpendingGroup byDate(FilterSpec spec) {
        // A mask of 0 leaves no transaction out.
        return byDay(spec, 0);
    }

    /**
     * Income and spending per day, leaving out the transactions whose category carries any of
     * the given CategoryDto mask bits.
     */
    public static SpendingGroup byIncome(FilterSpec spec, int excludedMask) {
        return byDay(spec, excludedMask);
    }

    private static SpendingGroup byDay(FilterSpec spec, int excludedMask) {
        CategoryDao categoryDao = CategoryDao.getInstance();
        List<Row> rows = query(spec);
        // Latest defaults to now, or to the day before the exclusive range end, e.g. an end of 1
        // March gives the last day of February.
        Calendar latest = Calendar.getInstance();
        Date end = spec.getEndOfDateRangeExclusive();
        if (end != null) {
            latest.setTimeInMillis(end.getTime() - DAY_MS);
        }
        // All time, or an open start, begins with the oldest transaction.
        Date start = spec.getRange() == 7 ? null : spec.getStartOfDateRangeInclusive();
        Calendar earliest = Calendar.getInstance();
        // Without a start, earliest begins at latest and the loop below pulls it back to the
        // oldest row.
        earliest.setTime(start != null ? start : latest.getTime());
        Calendar day = Calendar.getInstance();
        for (Row row : rows) {
            day.setTime(row.date);
            // A row later than the range end moves latest forward, so no row lands at a negative
            // day offset.
            if (day.after(latest)) {
                latest.setTime(row.date);
            }
            if (start == null && day.before(earliest)) {
                earliest.setTime(row.date);
            }
        }
        SpendingGroup group = new SpendingGroup();
        // The length is the inclusive day count, clamped to 1..MAX_DAYS; e.g. earliest 1 March and
        // latest 10 March give 9 + 1 = 10 days, and latest before earliest gives 1.
        group.initDayArrays(latest, Math.min(MAX_DAYS, Math.max(1, calcDiffInDays(latest, earliest) + 1)));
        for (Row row : rows) {
            CategoryDto category = categoryDao.getDto(row.categoryId);
            // Rows with an unknown category are never left out and count as spending.
            if (category != null && excludedMask != 0 && hasAnyMask(category, excludedMask)) {
                continue;
            }
            day.setTime(row.date);
            // The offset counts back from latest, so rows on the latest day go to index 0.
            group.addAmount(row.amount, category != null && category.isIncome(), calcDiffInDays(latest, day));
        }
        return group;
    }

    private static boolean hasAnyMask(CategoryDto category, int mask) {
        // Tests each single bit up to the mask's value, and bit != 0 ends the loop once the shift
        // runs past the top bit; e.g. mask 5 tests bits 1 and 4 and skips 2.
        for (int bit = 1; bit != 0 && bit <= mask; bit <<= 1) {
            if ((mask & bit) != 0 && category.hasMask(bit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whole calendar days from earlier to later; negative when earlier is the later date.
     */
    public static int calcDiffInDays(Calendar later, Calendar earlier) {
        return (int) (toDayNumber(later) - toDayNumber(earlier));
    }

    private static long toDayNumber(Calendar cal) {
        // Copying only year, month and day into a cleared UTC calendar gives an exact midnight, so
        // dividing by DAY_MS yields a whole day number that daylight-saving shifts in the caller's
        // zone cannot change.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / DAY_MS;
    }

    /**
     * Calendar months from start to end; days are not counted.
     */
    public static int calcDiffInMonths(Calendar end, Calendar start) {
        // E.g. 31 January to 1 March gives 2, while 1 March to 31 March gives 0.
        return (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
    }

    private static boolean isIncome(CategoryDao categoryDao, long categoryId) {
        CategoryDto category = categoryDao.getDto(categoryId);
        // Unknown categories count as spending.
        return category != null && category.isIncome();
    }

    /**
     * The category that a transaction's category counts toward: its top-level category, or below
     * a pie category the child of it on the way (the pie category itself for its own
     * transactions).
     */
    private static CategoryDto getGroupCategory(CategoryDao categoryDao, long categoryId, long pieCategoryId) {
        CategoryDto category = categoryDao.getDto(categoryId);
        // Climbs parents until it reaches a top-level category (parent null or 0), a child of the
        // pie category, or the pie category itself; e.g. with chain A > B > C and pie A, C climbs
        // to B and stops.
        while (category != null && category.getId() != pieCategoryId) {
            Long parentId = category.getParentId();
            if (parentId == null || parentId == 0 || parentId == pieCategoryId) {
                break;
            }
            category = categoryDao.getDto(parentId);
        }
        return category;
    }

    private static class Row {
        long id;
        long categoryId;
        String description;
        double amount;
        Date date;
    }

    private static List<Row> query(FilterSpec spec) {
        List<Row> rows = new ArrayList<Row>();
        // The where clause comes from the filter, and no order or limit is requested.
        MintCursor cursor = MintDB.getDatabase().query(false, TxnCatJoin.getInstance().getName(),
                new String[] { "t.id", "t.categoryId", "t.description", "t.amount", "t.datePosted" },
                TxnQueryHelper.buildQueryString(spec), null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Row row = new Row();
                row.id = cursor.getLong(0);
                row.categoryId = cursor.getLong(1);
                row.description = cursor.getString(2);
                BigDecimal amount = cursor.getCurrency(3);
                // A null amount counts as 0.
                row.amount = amount == null ? 0 : amount.doubleValue();
                row.date = MintFormatUtils.parseDateFromString(cursor.getString(4));
                rows.add(row);
            }
            cursor.close();
        }
        return rows;
    }

    private static Map<Long, long[]> getTags(List<Row> rows) {
        Map<Long, List<Long>> lists = new HashMap<Long, List<Long>>();
        // An empty row list skips the query, which would otherwise get an empty IN list.
        if (!rows.isEmpty()) {
            List<Long> ids = new ArrayList<Long>();
            for (Row row : rows) {
                ids.add(row.id);
            }
            MintCursor cursor = MintDB.getDatabase().query(TxnTagSchema.name, TxnTagSchema.columns,
                    "txnId IN (" + DataUtils.longsToQueryString(ids) + ")");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column 0 is read as the transaction id and column 1 as the tag id, which
                    // relies on the order of TxnTagSchema.columns.
                    List<Long> list = lists.get(cursor.getLong(0));
                    if (list == null) {
                        list = new ArrayList<Long>();
                        lists.put(cursor.getLong(0), list);
                    }
                    list.add(cursor.getLong(1));
                }
                cursor.close();
            }
        }
        Map<Long, long[]> tags = new HashMap<Long, long[]>();
        for (Map.Entry<Long, List<Long>> entry : lists.entrySet()) {
            // Each list is unboxed into an array so the constructor can loop over primitive tag
            // ids.
            long[] tagIds = new long[entry.getValue().size()];
            for (int i = 0; i < tagIds.length; i++) {
                tagIds[i] = entry.getValue().get(i);
            }
            tags.put(entry.getKey(), tagIds);
        }
        return tags;
    }
}
