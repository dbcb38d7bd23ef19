/*
 * Shows a compact budget summary for the current month, and tapping anywhere on it opens the
 * budget viewer. getData loads the overall budget and reads the stale flag from the first budget
 * category. drawFragment uses those fields to show one of three states: a no-budgets message, a
 * stale-budgets message, or a budget bar with the remaining amount. Because drawFragment reads the
 * budget and isStale fields that getData fills, it draws nothing until getData has set budget.
 */
package com.lorlemex.core.budget;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.BudgetOverallDto;
import com.lorlemex.data.service.BudgetService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.Date;

public class MinBudgetFragment extends MintBaseFragment implements View.OnClickListener {
    View root;
    /**
     * Original amount text size in pixels, captured on the first draw. Later draws scale from this
     * value, so repeated redraws never shrink the text further.
     */
    private float amountSize;
    private BudgetOverallDto budget;
    /**
     * Taken from the category at index 0 only. It keeps its previous value when the category dao
     * is empty.
     */
    private boolean isStale;

    private static final long ANIM_DELAY = 1450L;
    /**
     * When true, the bar's details text shows the current month in upper case.
     */
    private boolean showMonthAsDetails;

    public MinBudgetFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_budget_fragment);
        root = inflater.inflate(resId, container, false);
        // The whole root view is the click target, so any tap reaches onClick.
        root.setOnClickListener(this);
        return root;
    }

    public void setShowMonthAsDetails(boolean showMonthAsDetails) {
        this.showMonthAsDetails = showMonthAsDetails;
    }

    protected void getData() {
        budget = BudgetService.getOverallBudget();
        BudgetCatDao budgetDao = BudgetCatDao.getInstance();
        // The size check keeps valueAt(0) from being called on an empty dao.
        if(budgetDao.size() > 0) {
            AbstractDtoRef<BudgetCatDto> budgetRef = (AbstractDtoRef) budgetDao.valueAt(0);
            // This local budget hides the overall-budget field for the rest of the block.
            BudgetCatDto budget = budgetDao.getDto(budgetRef);
            isStale = budget.isBudgetStale();
        }
    }

    protected void drawFragment() {
        // Until getData has loaded an overall budget, the fragment is left untouched.
        if(budget != null) {
            String monthText = MintFormatUtils.formatDateFullMonth(new Date());
            TextView monthTV = (TextView)findViewById(R.id.month);
            if(monthTV != null)
                monthTV.setText(monthText);
            TextView noBudgetsTV = (TextView)findViewById(R.id.have_no_budgets);
            View haveBudgetsView = findViewById(R.id.have_budgets);
            // The empty check runs first, so with no categories the stale flag is ignored and the
            // no-budgets message wins.
            boolean haveBudgets = BudgetCatDao.getInstance().size() > 0;
            if(!haveBudgets) {
                noBudgetsTV.setVisibility(View.VISIBLE);
                haveBudgetsView.setVisibility(View.INVISIBLE);
                noBudgetsTV.setText(R.string.mint_overview_no_budgets);
            } else
            if(isStale) {
                noBudgetsTV.setVisibility(View.VISIBLE);
                haveBudgetsView.setVisibility(View.INVISIBLE);
                noBudgetsTV.setText(R.string.mint_stale_budgets_short);
            } else {
                noBudgetsTV.setVisibility(View.INVISIBLE);
                haveBudgetsView.setVisibility(View.VISIBLE);
                BudgetBar budgetBar = (BudgetBar)root.findViewById(R.id.budget_bar);
                if(budgetBar != null) {
                    budgetBar.setAnimationDelay(1450L);
                    boolean needAnimate = budgetBar.setBudget(budget);
                    // Animation runs only when setBudget reports it is needed and the
                    // business-budgets feature is not supported.
                    budgetBar.setAnimate(needAnimate && !App.getDelegate().supports(Features.BUSINESS_BUDGETS));
                    TextView amountTV = (TextView)findViewById(R.id.amount);
                    if(amountTV != null) {
                        TextView label = (TextView)findViewById(R.id.budget_label);
                        budgetBar.showRemaining(amountTV, label);
                        if(amountSize == 0.0F)
                            amountSize = amountTV.getTextSize();
                        // For example, with a captured size of 40px and a remaining amount of
                        // -1,250,000, the absolute value reaches the million threshold, so 30px is
                        // used. An amount of 999,999 keeps 40px.
                        float useSize = amountSize;
                        // Shrink the text for amounts of a million or more
                        if(Math.abs(budget.getAmountRemaining().doubleValue()) >= 1000000.0D)
                            useSize = amountSize * 0.75F;
                        // Pixels, matching the pixel value returned by getTextSize.
                        amountTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, useSize);
                    }
                    // monthText was computed at the top of this method for the month label, so the
                    // same text is reused here.
                    if(showMonthAsDetails)
                        budgetBar.setDetailsText(monthText.toUpperCase());
                }
            }
        }
    }

    public void onClick(View view) {
        Intent myIntent = new Intent();
        myIntent.setClassName(getActivity(), MintConstants.ACTIVITY_BUDGET_VIEWER);
        startActivity(myIntent);
        // The click is traced after the viewer activity has been started.
        traceFragmentDetails("overview_budget_clicks");
    }

}
