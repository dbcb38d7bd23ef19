/*
 * Activity for the budgeting tab: it sets its layout with navigation and starts a data refresh
 * when the stored preference says one is due.
 */
package com.lorlemex.core.budget;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.MintSharedPreferences;

/**
 * Main activity for the Budgeting tab.
 */
public class BudgetViewerActivity extends MintBaseActivity {

    /**
     * Adds no behavior of its own, so it runs exactly as the parent activity.
     */
    public static class XLarge extends BudgetViewerActivity {}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNav(R.layout.mint_budget_viewer_activity);
        // The refresh starts only after the layout has been set.
        if (MintSharedPreferences.getWillRefresh()) {
            DataUtils.initiateRefresh();
        }
    }
    
    @Override
    public String getOmnitureName() {
        return "budgets";
    }

}
