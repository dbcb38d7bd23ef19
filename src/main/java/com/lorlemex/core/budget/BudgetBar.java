/*
 * Drives a FilledBar from either an overall budget or a category budget, keeping budgeted, spent
 * and remaining amounts plus an optional rollover. Each setBudget overload clears the other DTO,
 * recomputes the amounts, calls reset and reports whether the figures changed. The fill color,
 * fill percent, remaining text and details text are then derived from whichever DTO is set.
 */
package com.lorlemex.core.budget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.FilledBar;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.BudgetOverallDto;
import com.lorlemex.data.util.DataConstants;
import com.lorlemex.data.util.MintFormatUtils;

import java.text.MessageFormat;

public class BudgetBar
    extends FilledBar
    implements DataConstants.Rounding
{
    /**
     * Both setBudget overloads keep remaining equal to budgeted minus spent.
     */
    double amountRemaining, amountSpent;
    double amountBudgeted;
    BudgetOverallDto budgetDto;
    BudgetCatDto budgetCategoryDto;
    /**
     * Null unless a category budget has rollover on; it is added to remaining for both the fill
     * and the remaining text.
     */
    Double rollover;

    public BudgetBar(Context context) {
        super(context);
    }
    public BudgetBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public BudgetBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Here spent is derived as budgeted minus remaining; returns true when either budgeted or
     * remaining differs from the values held before.
     */
    public boolean setBudget(BudgetOverallDto budget) {
        this.budgetDto = budget;
        budgetCategoryDto = null;
        // Save off the previous values to compare
        double oldAmountBudgeted = amountBudgeted;
        double oldAmountRemaining = amountRemaining;
        amountBudgeted = budgetDto.getAmountBudgeted().doubleValue();
        amountRemaining = budgetDto.getAmountRemaining().doubleValue();
        amountSpent = amountBudgeted - amountRemaining;
        rollover = null;
        reset();
        return (oldAmountBudgeted != amountBudgeted ||
                oldAmountRemaining != amountRemaining);
    }

    /**
     * Here remaining is derived as budgeted minus spent, and the change check compares budgeted
     * and spent instead.
     */
    public boolean setBudget(BudgetCatDto budget) {
        this.budgetCategoryDto = budget;
        budgetDto = null;
        // Save off the previous values to compare
        double oldAmountBudgeted = amountBudgeted;
        double oldAmountSpent = amountSpent;
        amountBudgeted = budgetCategoryDto.getBudgetAmount().doubleValue();
        amountSpent = budgetCategoryDto.getActualSpending();
        if(budget.isRollover()) {
            // Rollover is spent minus the DTO amount: spending 40 against an amount of 50 gives
            // -10.
            rollover = amountSpent - budgetCategoryDto.getAmount().doubleValue();
        }
        else {
            rollover = null;
        }
        // A budget of 100.75 with 40 spent leaves 60.75.
        amountRemaining = amountBudgeted - amountSpent;
        reset();
        return (oldAmountBudgeted != amountBudgeted ||
                oldAmountSpent != amountSpent);
    }

    public void setAnimationDelay(long delay) {
        animationDelay = delay;
    }

    @Override
    public int getFillColor() {
        // The value -1 stays when neither DTO is set and falls through to color 0, like any
        // unmatched status.
        int performanceStatus = -1;
        if(budgetDto != null) {
            performanceStatus = budgetDto.getBudgetPerformanceStatus().toInt();
        }
        else if(budgetCategoryDto != null) {
            performanceStatus = budgetCategoryDto.getPerformanceStatus();
        }
        int color;
        if(performanceStatus == BudgetOverallDto.PerformanceStatus.OVER.toInt()) {
            color = 1;
        }
        else if(performanceStatus == BudgetOverallDto.PerformanceStatus.UNDER.toInt()) {
            color = 3;
        }
        else if(performanceStatus == BudgetOverallDto.PerformanceStatus.WARNING.toInt()) {
            color = 2;
        }
        else {
            color = 0;
        }
        return color;
    }

    @Override
    public float getFillPercent() {
        double remaining = amountRemaining;
        if(rollover != null) {
            remaining += rollover;
        }
        // Example: budgeted 100, remaining 60 and rollover -10 give used 50 and a fill of 0.5;
        // overspending caps the fill at 1.
        double used = amountBudgeted - remaining;
        return (float)Math.min(1, used / amountBudgeted);
    }

    public void showRemaining(TextView amountView, TextView leftView) {
        Resources res = getContext().getResources();
        // If there's a rollover, add that in
        double remaining = amountRemaining;
        if(rollover != null) {
            remaining += rollover;
        }
        if(amountView != null) {
            // The amount shows as an absolute value; whether it is over or left is carried by the
            // label and the text color.
            amountView.setText(MintFormatUtils.formatCurrencyNoCents(Math.abs(remaining),
                               remaining >=0 ? 6 : ((remaining < 0) ? 1 : 1)));
            amountView.setTextColor(res.getColor(remaining < 0 ?
                                    R.color.mint_black :
                                    R.color.mint_spending_amount_text));
        }
        if(leftView != null) {
            int textId;
            if (remaining >= 0) {
                textId = R.string.mint_minbudget_left;
            }
            else if (remaining < 0) {
                textId = R.string.mint_minbudget_over;
            }
            else {
                textId = R.string.mint_minbudget_on;
            }
            // A trailing space separates the label from the text that follows.
            leftView.setText(res.getString(textId) + " ");
        }
    }

    public CharSequence getDetailsText() {
        Context context = getContext();
        String s = MessageFormat.format(
            context.getString(R.string.mint_num_of_num),
                MintFormatUtils.formatCurrencyNoCents(amountSpent, 1),
                MintFormatUtils.formatCurrencyNoCents(amountBudgeted, 0));
        // Bolds the text before the first space and after the last one, which covers the two
        // amounts when the pattern places them at its ends.
        int p1 = s.indexOf(' ');
        int p2 = s.lastIndexOf(' ') + 1;
        int end = s.length();
        SpannableStringBuilder ssb = new SpannableStringBuilder(s);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, p1, 0);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), p2, end, 0);
        if(rollover != null) {
            double ro = rollover;
            // The rollover is appended as a sign, then its absolute amount in bold, then the
            // rollover label.
            ssb.append((ro < 0 ? " - " : " + "));
            int p3 = ssb.length();
            ssb.append(MintFormatUtils.formatCurrencyNoCents(Math.abs(ro), 6));
            int p4 = ssb.length();
            ssb.append(' ');
            ssb.append(context.getString(R.string.mint_rollover));
            ssb.setSpan(new StyleSpan(Typeface.BOLD), p3, p4, 0);
        }
        return ssb;
    }

    public void showDetails() {
        // shouldShowDetails and setDetailsText come from FilledBar; the details text is cleared
        // when it should not show.
        if(!shouldShowDetails()) {
            setDetailsText(null);
        }
        else {
            setDetailsText(getDetailsText());
        }
    }
}
