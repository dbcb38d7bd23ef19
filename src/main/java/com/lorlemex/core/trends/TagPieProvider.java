/*
 * Pie provider whose sectors are spending-by-tag groups. Tapping a sector builds a
 * transaction-list FilterSpec that keeps the chart's date range and restricts it to that sector's
 * tag, or for the Others sector to every tag it merged.
 */
package com.lorlemex.core.trends;

import com.lorlemex.data.trends.SpendingByTag;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.FilterSpec;

import java.util.List;

public class TagPieProvider extends TxnPieProvider
{
    public TagPieProvider(TrendData data)
    {
        // The data's totalAmount becomes the visible total; if it is 0.0 the base class uses the
        // sum of positive spending instead.
        super(data.spendingList, data.totalAmount);
    }

    @Override
    public boolean hasDetails(int index) {
        // Tag sectors have no deeper level to open.
        return false;
    }

    @Override
    public FilterSpec buildFilterSpec(int index)
    {
        // Relies on setChartFilterSpec having been called, since the chart spec's dates are read
        // right away.
        FilterSpec sectorFilterSpec = new FilterSpec();

        // Setting the global filter criteria
        sectorFilterSpec.setStartOfDateRangeInclusive(chartFilterSpec.getStartOfDateRangeInclusive());
        sectorFilterSpec.setEndOfDateRangeExclusive(chartFilterSpec.getEndOfDateRangeExclusive());
        // Keeps transactions flagged for exclusion from trends out of the list.
        sectorFilterSpec.setObeyTrendExclusionFlags(true);

        // Setting more specific filter criteria based on the pie sector that was touched
        SpendingGroup group = sectorGroups.get(index);

        if (group instanceof SpendingByTag)
        {
            SpendingByTag tagGroup = (SpendingByTag)group;
            String tag = tagGroup.getTitle();
            sectorFilterSpec.setTags(new String[]{tag});
        }
        else if (group instanceof OthersGroup)
        {
            // An Others sector lists the tag of each small group it merged, so the list shows all
            // of them together.
            List<SpendingGroup> tinyList = ((OthersGroup)group).getGroups();

            int tinyCount = tinyList.size();
            String[] tinyTags = new String[tinyCount];

            int tinyIndex = 0;
            for (SpendingGroup tiny : tinyList)
            {
                tinyTags[tinyIndex++] = tiny.getTitle();
            }
            sectorFilterSpec.setTags(tinyTags);
        }
        else
        {
            // Any sector that is neither a tag group nor Others throws.
            throw new IllegalStateException("Unknown spending group:" + group);
        }


        return sectorFilterSpec;
    }
}
