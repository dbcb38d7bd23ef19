package com.lorlemex.core.trends;

import com.lorlemex.core.comp.BarChart;
import com.lorlemex.data.util.FilterSpec;

/**
 * Base for bar chart providers that turn a selected bar into a filter for a transaction list.
 */
public abstract class TxnBarProvider implements BarChart.BarProvider
{
    protected FilterSpec chartFilterSpec;

    /*
     * This method takes an exemplar FilterSpec object that represents the time range constraints 
     * of the currently displayed chart. When queried to build a FilterSpec object appropriate for 
     * a transaction list, this provider needs to put in the right constraints along with the 
     * specific constraints of the currently selected category or group
     */
    public void setChartFilterSpec(FilterSpec filter)
    {
        this.chartFilterSpec = filter;
    }

    /*
     * All extensions of this class should have a way to take the currently selected displayed data 
     * point, index, and fill in the right parameters for a filterspec. This filterspec is used to 
     * fill the body of a transaction list. This filterspec should also include the time range 
     * constraints from chartFilterSpec
     */
    public abstract FilterSpec buildFilterSpec(int index);

}
