package com.lorlemex.core.trends;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.BasePieProvider;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.FilterSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base pie provider: drops negative groups, folds groups under 3% into one Others sector and sorts
 * the rest by expense.
 */
public abstract class TxnPieProvider extends BasePieProvider
{
    protected FilterSpec chartFilterSpec;
    protected List<SpendingGroup> sectorGroups;
    protected List<SpendingGroup> otherGroups;

    protected double totalAmount;
    protected double totalSpending;

    // Total shown for the chart; defaults to the sum of positive spending
    protected double visibleTotal;

    // Create pie slices smaller than this percentage into a big "Other" slice
    private static final double MIN_PERCENTAGE = 3.0;

    protected TxnPieProvider(List<? extends SpendingGroup> groups)
    {
        // Passing zero means the visible total is computed as the sum of positive expenses.
        this(groups, 0.0);  // 0 = sum of positive spending
    }

    protected TxnPieProvider(List<? extends SpendingGroup> groups, double visibleTotal)
    {
        int groupSize = groups.size();
        sectorGroups = new ArrayList<SpendingGroup>(groupSize);
        otherGroups = new ArrayList<SpendingGroup>(groupSize);

        totalAmount = 0.0;
        totalSpending = 0.0;
        double totalOthers = 0.0;
        int otherTxns = 0;

        for (SpendingGroup group : groups)
        {
            double expense = group.getExpense();
            totalAmount += expense;

            // We only sum up the positive values for the pie
            if (expense > 0.0) totalSpending += expense;
        }
        if (visibleTotal == 0.0)
        {
            this.visibleTotal = totalSpending;
        }
        else
        {
            this.visibleTotal = visibleTotal;
        }

        for (SpendingGroup group : groups)
        {
            double expense = group.getExpense();

            // We don't show negative spending e.g. payroll
            if (expense < 0.0)
                continue;

            // E.g. 20 out of 1000 total is 2%, below 3%, so it goes to the Others candidates.
            double percentage = 100 * expense / totalSpending;
            if (percentage < MIN_PERCENTAGE)
            {
                totalOthers += expense;
                otherTxns += group.getTransactionCount();
                otherGroups.add(group);
            }
            else
            {
                sectorGroups.add(group);
            }
        }

        /*
         * Create one "Other" group if there are small groups, and these groups also constitute
         * a small percentage of the total. Make sure that the one "Other" is not itself too small
         * 
         * We are also putting this single "other" tiny group in the large pie if it is not itself
         * too tiny
         */
        SpendingGroup otherGroup = null;
        int numOthers = otherGroups.size();

        // One single tinie is simply added to the main group
        if (numOthers == 1)
        {
            SpendingGroup tiny = otherGroups.get(0);

            if (100 * tiny.getExpense() / totalSpending > .01) {
                sectorGroups.add(tiny);
            }
        } else if (numOthers > 1 && 100 * totalOthers / totalSpending > .01) {
            otherGroup = new OthersGroup(otherGroups, totalOthers, otherTxns);
        }

        // Sort the sectors by size
        Collections.sort(sectorGroups, SpendingGroup.expenseComparator);

        if (otherGroup != null)
        {
            // Added after sorting so Others is always the last sector.
            sectorGroups.add(otherGroup);
        }
    }

    public double getTotalAmount()
    {
        return totalAmount;
    }

    public double getTotalSpending()
    {
        return totalSpending;
    }

    public double getVisibleTotal()
    {
        return visibleTotal;
    }

    /*
     * This method takes an exemplar FilterSpec object that represents the time range constraints 
     * of the currently displayed chart. When queried to build a FilterSpec object appropriate for 
     * a transaction list, this provider needs to put in the right constraints along with the 
     * specific constraints of the currently selected sector or slice.
     */
    public void setChartFilterSpec(FilterSpec filter)
    {
        this.chartFilterSpec = filter;
    }

    @Override
    public int getCount()
    {
        return sectorGroups.size();
    }

    @Override
    public double getPercent(int index)
    {
        SpendingGroup group = sectorGroups.get(index);

        double amount = group.getAmount();
        // Uses getAmount over positive spending, while grouping used getExpense.
        double percent = 100 * amount / totalSpending;
        return percent;
    }

    public String getParentTitle(int index) {
        return null; // default, override in subclasses as necessary
    }

    @Override
    public String getTitle(int index)
    {
        SpendingGroup group = sectorGroups.get(index);
        return group.getTitle();
    }

    public double getAmount(int index)
    {
        SpendingGroup group = sectorGroups.get(index);
        return group.getAmount();
    }

    public int getTransactionCount(int index)
    {
        SpendingGroup group = sectorGroups.get(index);
        return group.getTransactionCount();
    }

    /*
     * Determine whether there are any more details for this pie sector. For example, if tapping
     * on a sector would take you to the L2 view, then we would return true. Or you may be at the
     * L2 view and tapping a sector takes you to a list view where you have more details
     */
    public abstract boolean hasDetails(int index);

    /*
     * All extensions of this class should have a way to take the currently selected pie sector 
     * index, and fill in right parameters for a filterspec object. This filterspec should be used 
     * to fill the body of a transaction list. This filterspec should also include the time range 
     * constraints from chartFilterSpec
     */
    public abstract FilterSpec buildFilterSpec(int index);

    /**
     * Synthetic sector holding the small groups; its expense and transaction count are the sums
     * over them.
     */
    public static class OthersGroup extends SpendingGroup
    {
        private List<SpendingGroup> groups;

        public OthersGroup(List<SpendingGroup> groups, double expense, int otherTxns)
        {
            this.groups = groups;
            this.expense = expense;
            this.txnCount = otherTxns;
        }

        @Override
        public String getTitle()
        {
            return App.getInstance().getString(R.string.mint_others);
        }

        public List<SpendingGroup> getGroups() {
            return groups;
        }
    }

}
