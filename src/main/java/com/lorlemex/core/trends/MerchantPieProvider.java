/*
 * Supplies a merchant-spending pie chart whose sectors have no details. Each sector's filter spec
 * keeps the chart's date range, honors trend exclusion flags and matches merchant titles exactly.
 */
package com.lorlemex.core.trends;

import com.lorlemex.data.trends.SpendingByMerchant;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.FilterSpec;

import java.util.List;

public class MerchantPieProvider extends TxnPieProvider {

    public MerchantPieProvider(TrendData tbm) {
        super(tbm.spendingList);
    }

    @Override
    public boolean hasDetails(int nCenter) {
        // No sector offers drill-down, whatever its index.
        return false;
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

        if (group instanceof SpendingByMerchant) {
            SpendingByMerchant sbm = (SpendingByMerchant) group;
            String title = sbm.getTitle();
            sectorFilterSpec.setMerchants(new String[] { title });
            // Exact comparison, so only transactions whose merchant equals the sector title are
            // included.
            sectorFilterSpec.setMerchantCompareStyle(FilterSpec.MerchantCompare.EXACT);
        } else if (group instanceof OthersGroup) {
            List<SpendingGroup> tinyList = ((OthersGroup) group).getGroups();
            long nTiny = tinyList.size();
            String[] merchArr = new String[(int) nTiny];
            int nTinyIndex = 0;
            for (SpendingGroup tiny : tinyList) {
                // Members of an others group are read through SpendingGroup.getTitle, so no cast
                // is needed, and all titles go into one exact-match filter.
                merchArr[nTinyIndex++] = tiny.getTitle();
            }

            sectorFilterSpec.setMerchants(merchArr);
            sectorFilterSpec.setMerchantCompareStyle(FilterSpec.MerchantCompare.EXACT);
        } else {
            throw new IllegalStateException("Unknown spending group:" + group);
        }

        return sectorFilterSpec;
    }
}
