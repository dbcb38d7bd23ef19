/*
 * Shows a small bar chart of spending over time on the overview page. onCreateView inflates the
 * card and builds a filter that excludes income categories. getData queries personal spending,
 * plus business spending when that feature is on, by briefly switching the filter's category
 * family. drawFragment updates the date label, rebuilds the chart and picks chart or zero state. A
 * tap opens the full spending screen with the filter passed as JSON. The fields are
 * package-visible or protected so subclasses can reuse this flow with their own filter and
 * provider.
 */
package com.lorlemex.core.trends;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.BarChart;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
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
 * Shows a small bar graph with spending information on the overview
 * page
 */
public class MinSpendingOverTimeFragment extends MintBaseFragment implements View.OnClickListener {

    BarChart spendingChart;
    /**
     * True while no last-update date has been stored, which selects the loading message over the
     * no-transactions message.
     */
    protected boolean isLoading;
    SpendingGroupBarProvider barProvider;
    FilterSpec filterSpec;

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        int layoutResourceId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_spending_over_time_fragment);
        View rootView = inflater.inflate(layoutResourceId, container, false);

        rootView.setId(R.id.overviewRowSpendingOverTime);
        rootView.setContentDescription(getResources().getString(R.string.mint_access_overview_spending_over_time));

        // This must run before getData, which reads and changes filterSpec.
        buildFilterSpec();
        spendingChart = (BarChart) rootView.findViewById(R.id.bar_chart);
        spendingChart.setActive(false);
        rootView.setTag(this);
        View legend = rootView.findViewById(R.id.bar_chart_legend);
        if (legend != null)  {
            boolean isBusiness = App.getDelegate().supports(Features.BUSINESS_CATEGORIES);
            // The legend appears only with business categories, matching getData, which adds a
            // business series only in that case.
            legend.setVisibility(isBusiness ? View.VISIBLE : View.GONE);
        }
        TextView title = (TextView) rootView.findViewById(R.id.title);
        if (title != null) {
            title.setText(R.string.mint_spending_chart_overtime_title);
        }
        rootView.setOnClickListener(this);
        return rootView;
    }

    /**
     * The filter and its range of 4 are created once. The family reset and the flags are reapplied
     * on each call, and each call adds the income categories to the exclusions so only spending is
     * charted.
     */
    private void buildFilterSpec() {
        if (filterSpec == null) {
            filterSpec = new FilterSpec();
            filterSpec.setRange(4);
        }
        filterSpec.setCategoryFamily(null);
        filterSpec.setObeyTrendExclusionFlags(true);
        filterSpec.setWithSubcategoriesExcluded(true);
        filterSpec.addCategoriesExcluded(CategoryDao.getIncomeCategories());
    }

    @Override protected void getData() {
        // TrendData.byDate reads the family when it is called, so the family must be set before
        // each query.
        filterSpec.setCategoryFamily(CategoryDto.CategoryFamily.PERSONAL);
        SpendingGroup sgPersonal = TrendData.byDate(filterSpec);
        SpendingGroup sgBusiness = null;
        if (App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
            filterSpec.setCategoryFamily(CategoryDto.CategoryFamily.BUSINESS);
            sgBusiness = TrendData.byDate(filterSpec);
        }
        // Clearing the family afterwards leaves a filter with no family for the provider and for
        // the JSON sent in onClick.
        filterSpec.setCategoryFamily(null);
        barProvider = new SpendingGroupBarProvider(filterSpec, sgPersonal, sgBusiness);
        spendingChart.setBarProvider(barProvider);
    }

    @Override protected void drawFragment() {
        TextView dateView = (TextView) findViewById(R.id.date);
        if (dateView != null) {
            dateView.setText(filterSpec.getDateString(true));
        }
        // Resetting the bars makes the chart rebuild from the provider that getData set before it
        // repaints.
        spendingChart.resetBars();
        spendingChart.invalidate();
        switchView();
    }

    /**
     * Shows the chart or a zero state depending on whether or not we have transactions.
     */
    protected void switchView() {
        View hasDataView = findViewById(R.id.mint_has_data);
        TextView zeroState = (TextView) findViewById(R.id.zero_state);
        // Nothing changes unless the layout has both the chart container and the zero-state text.
        if (hasDataView != null && zeroState != null) {
            boolean hasData = false;
            // A missing provider counts the same as zero transactions. For example, with a null
            // last-update date the zero state shows the loading message, and once a date exists it
            // shows no transactions.
            if (barProvider == null || barProvider.getGrandTotalTransactionCount() == 0) {
                Date lastUpdate = MintSharedPreferences.getLastUpdateDate();
                isLoading = (lastUpdate == null || lastUpdate.getTime() == 0);
                zeroState.setText(isLoading ? R.string.mint_generic_loading_msg : R.string.mint_no_transactions);
            } else {
                hasData = true;
                isLoading = false;
            }
            MintUtils.showHideZeroState(hasDataView, zeroState, hasData);
        }
    }

    @Override
    public void onRefreshComplete() {
        super.onRefreshComplete();
        // The last-update date may have changed during the refresh, so the zero-state text is
        // chosen again.
        switchView();
    }

    /**
     * The name of the activity to launch when the user taps the chart.
     * This allows subclasses to launch different activities.
     *
     * @return The name of the activity to launch
     */
    protected String getClickActivityName() {
        return MintConstants.ACTIVITY_SPENDING_OVER_TIME;
    }

    /**
     * Launches the appropriate activity based on the
     * value returned from {@link #getClickActivityName()}.
     */
    @Override public void onClick(View v) {
        // Taps do nothing until the chart has transactions. The filter, with its family already
        // cleared by getData, is sent as JSON under the "filter_spec" key.
        if (barProvider != null && barProvider.getGrandTotalTransactionCount() != 0) {
            Intent intent = new Intent();
            intent.setClassName(getActivity(), getClickActivityName());
            intent.putExtra("filter_spec", new Gson().toJson(filterSpec));
            getActivity().startActivity(intent);
        }
    }

    @Override public FilterSpec getFilterSpec() {
        // This is the live shared instance, which stays null until onCreateView builds it.
        return filterSpec;
    }

}
