/*
 * Narrows the inherited net-income module to the business category family and gives it its own
 * title, subtitle, analytics name and animation delay. When the selection moves to index 0, it
 * shows a coach overlay over the screen root one time, remembered through a shared-preferences
 * flag.
 */
package com.lorlemex.core.cashflow;

import android.app.Activity;
import android.view.View;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.util.MintSharedPreferences;

public class MinNetProfitFragment extends MinNetIncomeFragment {
    private static final long ANIMATION_DELAY = 1100;

    @Override
    protected void createFilterSpec() {
        // The parent spec is built first, so this override changes only the category family.
        super.createFilterSpec();
        filterSpec.setCategoryFamily(CategoryDto.CategoryFamily.BUSINESS);
    }

    @Override
    protected int getTitleStringId() {
        return R.string.mint_overview_business;
    }

    @Override
    protected int getSubtitleStringId() {
        return R.string.mint_month_income;
    }
    
    @Override
    public String getOmnitureName() {
        return "overview/net_profit module";
    }

    @Override
    protected long getAnimationDelay() {
        return ANIMATION_DELAY ;
    }

    @Override
    public void onSelectionChanged(int index) {
        super.onSelectionChanged(index);
        // Only the first page triggers the coach overlay.
        if(index == 0) {
            Activity activity = getActivity();
            if (!MintSharedPreferences.getCoachHnbOverviewShown()) {
                // The flag is set before the overlay is shown, so returning to index 0 later does
                // not show it again.
                MintSharedPreferences.setCoachHnbOverviewShown(true);
                View rootView = activity.findViewById(R.id.screen_root);
                MintUtils.showCoach(activity, R.layout.mint_coach_hnb_overview_cashflow, rootView, getView(), 0, false);
            }
        }
    }
}
