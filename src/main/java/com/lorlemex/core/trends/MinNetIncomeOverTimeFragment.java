/*
 * Builds the overview-page bar chart of income over time. It reuses the parent spending chart's
 * layout, bar chart, zero-state switching, drawing and tap handling, and changes only the filter,
 * the query and the activity opened on tap. onCreateView builds the filter before the chart is
 * bound, getData later queries income groups into a bar provider, and the inherited drawFragment
 * and switchView render it. When business categories are supported, the filter is narrowed to the
 * business family and the card is retitled.
 */
package com.lorlemex.core.trends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.comp.BarChart;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.Date;

/**
 * Shows a small bar graph with net income information on the overview
 * page.
 */
public class MinNetIncomeOverTimeFragment extends MinSpendingOverTimeFragment {

    /**
     * Inflates the view and builds the filter specification.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Date lastUpdate = MintSharedPreferences.getLastUpdateDate();
        // A missing or zero last-update date means no sync has finished yet, so an empty chart
        // reads as loading rather than as having no transactions.
        isLoading = (lastUpdate == null || lastUpdate.getTime() == 0);

        int layoutResourceId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_spending_over_time_fragment);
        View rootView = inflater.inflate(layoutResourceId, container, false);

        rootView.setId(R.id.overviewRowNetIncomeOverTime);
        rootView.setContentDescription(getResources().getString(R.string.mint_access_overview_net_income_over_time));

        // This calls this class's own private buildFilterSpec. The parent's private version never
        // runs here, because super.onCreateView is not called.
        buildFilterSpec();
        spendingChart = (BarChart) rootView.findViewById(R.id.bar_chart);
        spendingChart.setActive(false);
        rootView.setTag(this);

        TextView title = (TextView) rootView.findViewById(R.id.title);
        if (title != null) {
            if (App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
                // The family is set on the shared filter before getData runs, so the income query
                // and the filter passed on tap both cover only business categories.
                filterSpec.setCategoryFamily(CategoryDto.CategoryFamily.BUSINESS);
                title.setText(R.string.mint_business_income);
            } else {
                title.setText(R.string.mint_net_income);
            }
        }
        // The inherited onClick handles taps and opens getClickActivityName() only when the
        // provider has transactions.
        rootView.setOnClickListener(this);
        return rootView;
    }

    /**
     * The filter is created once, with range 4 and the trend-excluded categories, and is kept when
     * the view is recreated. Only the exclusion-flag setting is reapplied on every call.
     */
    private void buildFilterSpec() {
        if (filterSpec == null) {
            filterSpec = new FilterSpec();
            filterSpec.setWithSubcategoriesExcluded(true);
            filterSpec.addCategoriesExcluded(CategoryDao.getExcludedForTrending());
            filterSpec.setRange(4);
        }
        filterSpec.setObeyTrendExclusionFlags(true);
    }

    /**
     * Executes queries to pull income transaction data
     */
    @Override protected void getData() {
        SpendingGroup sgPersonal = TrendData.byIncome(filterSpec, 32);
        barProvider = new SpendingGroupBarProvider(filterSpec, sgPersonal, true);
        spendingChart.setBarProvider(barProvider);
    }

    /**
     * Gets the activity name when opening this view
     *
     * @return the activity name
     */
    @Override protected String getClickActivityName() {
        // The parent's onClick reads this, so a tap opens the net income screen instead of the
        // spending screen.
        return MintConstants.ACTIVITY_NET_INCOME_OVER_TIME;
    }

}
