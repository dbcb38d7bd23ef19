/*
 * Chart inspector that, when the selected bar group changes, writes that group's income and
 * spending totals into two auto-fitting text views. It works from the bar provider, group index
 * and root view that BarChartInspector holds.
 */
package com.lorlemex.core.trends;

import android.content.Context;
import android.util.AttributeSet;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.AutoFitTextView;
import com.lorlemex.core.comp.BarChart;
import com.lorlemex.data.util.MintFormatUtils;

/**
 * A chart inspector for presenting the correct spending and income info for a particular group
 */
public class NetIncomeInspector extends BarChartInspector implements BarChart.ChartSelectionListener {
    private AutoFitTextView incomeAmt;
    private AutoFitTextView spendingAmt;

    public NetIncomeInspector(Context context) {
        super(context);
    }

    public NetIncomeInspector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NetIncomeInspector(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The amount views are looked up only in the two-argument constructor. The other
        // constructors leave them null, which onGroupChangedExtra checks before writing.
        incomeAmt = (AutoFitTextView) rootView.findViewById(R.id.income_amt_tv);
        spendingAmt = (AutoFitTextView) rootView.findViewById(R.id.spending_amt_tv);
    }

    @Override public void onGroupChangedExtra() {
        // If no provider is attached yet, the previous amounts stay on screen.
        if (barProvider != null) {
            if (incomeAmt != null) {
                incomeAmt.setText(MintFormatUtils.formatCurrencyNoCents(barProvider.getIncome(groupIndex, 0),
                        2));
            }
            if (spendingAmt != null) {
                spendingAmt.setText(MintFormatUtils.formatCurrencyNoCents(barProvider.getExpense(groupIndex, 0),
                        1));
            }
        }
    }

}
