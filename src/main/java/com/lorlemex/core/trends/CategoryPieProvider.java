/*
 * Supplies a pie chart of spending by category, scoped to pieCategoryId, from a TrendData spending
 * list. Each sector is either one SpendingByCategory or an OthersGroup of small categories.
 * CategoryDao lookups provide the parent title and decide whether a sector can be drilled into.
 * buildFilterSpec limits a sector to the chart's date range and to its category ids, honoring
 * trend exclusion flags.
 */
package com.lorlemex.core.trends;

import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.trends.SpendingByCategory;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.FilterSpec;

import java.util.List;

public class CategoryPieProvider extends TxnPieProvider {
    private CategoryDao catDao = CategoryDao.getInstance();
    /**
     * The category this pie is drawn for. A sector with this id is not offered for drill-down and
     * is filtered without its subcategories.
     */
    private long pieCategoryId;

    public CategoryPieProvider(TrendData tbc, long pieCategoryId) {
        super(tbc.spendingList);
        this.pieCategoryId = pieCategoryId;
    }

    public long getPieCategoryId() {
        return pieCategoryId;
    }

    @Override
    public String getParentTitle(int nCenter) {
        SpendingGroup group = sectorGroups.get(nCenter);
        if (group instanceof SpendingByCategory) {
            SpendingByCategory sbc = (SpendingByCategory) group;
            long catId = sbc.getCategoryId();
            // Category id 0 has no parent title.
            if (catId != 0) {
                CategoryDto dto = catDao.getDto(catId);
                // An unknown category or a top-level (L1) category has no parent title. Otherwise
                // the parent is looked up by its parent id and its name returned.
                if (dto == null || dto.isL1()) {
                    return null;
                } else {
                    CategoryDto l1 = catDao.getDto(dto.getParentId().longValue());
                    return l1.getCategoryName();
                }
            }
        }

        return null;
    }

    @Override
    public boolean hasDetails(int nCenter) {
        boolean result = false;
        SpendingGroup group = sectorGroups.get(nCenter);
        if (group instanceof SpendingByCategory) {
            SpendingByCategory sbc = (SpendingByCategory) group;
            long catId = sbc.getCategoryId();
            // Details are offered only for a nonzero id other than the pie's own category whose
            // category exists and is not a leaf.
            if (catId != 0  && catId != pieCategoryId) {
                CategoryDto dto = catDao.getDto(catId);
                if (dto != null && !dto.isLeaf()) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public FilterSpec buildFilterSpec(int pieIndex) {
        FilterSpec sectorFilterSpec = new FilterSpec();
        sectorFilterSpec.setStartOfDateRangeInclusive(
                chartFilterSpec.getStartOfDateRangeInclusive());
        sectorFilterSpec.setEndOfDateRangeExclusive(
                chartFilterSpec.getEndOfDateRangeExclusive());
        sectorFilterSpec.setObeyTrendExclusionFlags(true);
        SpendingGroup group = sectorGroups.get(pieIndex);

        if (group instanceof SpendingByCategory) {
            SpendingByCategory sbc = (SpendingByCategory) group;
            long catId = sbc.getCategoryId();
            sectorFilterSpec.setCategoriesIncluded(new long[]{catId});
            // Subcategories are included for every sector except the pie's own category, which
            // matches only transactions filed directly under it.
            sectorFilterSpec.setWithSubcategoriesIncluded(catId != pieCategoryId);
        } else if (group instanceof OthersGroup) {
            List<SpendingGroup> tinyList = ((OthersGroup) group).getGroups();
            long nTiny = tinyList.size();
            long[] catArr = new long[(int) nTiny];
            int nTinyIndex = 0;
            for (SpendingGroup tiny : tinyList) {
                // Each member of an others group is cast to SpendingByCategory, and all their ids
                // go into one filter that includes subcategories.
                catArr[nTinyIndex++] = ((SpendingByCategory) tiny).getCategoryId();
            }

            sectorFilterSpec.setCategoriesIncluded(catArr);
            sectorFilterSpec.setWithSubcategoriesIncluded(true);
        } else {
            // A sector of any other type makes this method throw.
            throw new IllegalStateException("Unknown spending group:" + group);
        }

        return sectorFilterSpec;
    }
}
