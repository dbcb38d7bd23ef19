/*
 * Full-size income-over-time bar fragment that fills the BaseBarFragment hooks for title, layout
 * and bar provider, and queries income groups with the chart filter.
 */
package com.lorlemex.core.trends;

import com.lorlemex.core.R;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;

public class NetIncomeOverTimeFragment extends BaseBarFragment {

    @Override
    protected int getTitleId() {
        return App.getDelegate().supports(Features.BUSINESS_CATEGORIES) ? R.string.mint_business_income : R.string.mint_net_income;
    }

    @Override protected int getLayoutId() {
        return R.layout.mint_net_income_bar_fragment;
    }

    @Override protected void getData() {
        // Clearing the field first keeps getBarProvider from handing back the provider left by an
        // earlier load.
        barProvider = null;
        getBarProvider();
    }

    @Override protected TxnBarProvider createBarProvider() {
        SpendingGroup sgPersonal = TrendData.byIncome(chartFilterSpec, 32);
        // The new provider is stored in the field as well as returned.
        barProvider = new SpendingGroupBarProvider(chartFilterSpec, sgPersonal, true);
        return barProvider;
    }

}
