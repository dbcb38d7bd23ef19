package com.lorlemex.core.trends;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.LegendView;
import com.lorlemex.core.comp.PieChart;
import com.lorlemex.core.overview.PhoneOverviewActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.Date;

/**
 * Used as the pie chart on the overview page.
 */
public class MinSpendingPieFragment extends MintBaseFragment implements View.OnClickListener {

    /** The Mint category family to use for the pie chart */
    protected CategoryDto.CategoryFamily catFamily;

    /** The filter specifications for data to be displayed */
    protected FilterSpec filterSpec;

    /** The chart showing the data */
    protected PieChart chart;

    /** The category trend data shown in the chart */
    protected TrendData categoryInfo;

    /** Handles the data for the pie chart */
    protected TxnPieProvider pieProvider;
    /**
     * True while no sync has completed and there is nothing to chart.
     */
    protected boolean isLoading;

    /** The date range used when building the filter specification */
    protected int filterSpecRange = -1;

    /**
     * Stays false until the category table has data; while false, getData rebuilds the filter each
     * time so exclusions catch up once categories arrive.
     */
    protected boolean categoryDataLoaded = false;

    private View rootView;

    /**
     * Inflates the view and builds the filter specification.
     */
	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mint_min_spending_pie_fragment, container, false);
        
        CategoryDao catHandle = CategoryDao.getInstance();
        if (!categoryDataLoaded)
            categoryDataLoaded = catHandle.hasData();

        // Only business builds restrict the pie to the personal family and retitle it; otherwise
        // catFamily stays null.
        if (App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
            catFamily = CategoryDto.CategoryFamily.PERSONAL;
            ((TextView)rootView.findViewById(R.id.title)).setText(R.string.mint_personal_spending);
        }
        
        // A filter kept from an earlier view creation is reused, keeping its family and range.
        if (filterSpec == null) {
            buildFilterSpec();
        }

        chart = (PieChart) rootView.findViewById(R.id.ringchart);
        chart.setClipEnabled(false);
        
        rootView.setTag(this);
        rootView.setOnClickListener(this);
        rootView.setId(R.id.overviewRowTrends);
		return rootView;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
        // rootView is set in onCreateView, so this assumes the view was created before resume.
        LinearLayout viewAllLayout = (LinearLayout) rootView.findViewById(R.id.view_all_trends);
    	if (viewAllLayout != null) {
            // The "view all" link shows only when feature 23 is supported and the host is the
            // phone overview screen.
            if (App.getDelegate().supports(Features.SHOW_FEEDS) && ((getActivity() instanceof PhoneOverviewActivity))) {
                viewAllLayout.setVisibility(View.VISIBLE);
                TextView viewAll = (TextView) rootView.findViewById(R.id.view_all);
                viewAll.setOnClickListener(this);
            } else {
                viewAllLayout.setVisibility(View.GONE);
            }
    	}
    }
    
    /**
     * Shows the chart or a zero state depending on whether or not we have transactions.
     */
    protected void switchView() {
        View hasDataView = findViewById(R.id.mint_has_data);
        TextView zeroState = (TextView) findViewById(R.id.zero_state);
        boolean hasData = false;
        // Unlike the spending-over-time version, the views are not null-checked here, so the
        // layout must contain the zero-state text view.
        if (pieProvider == null || pieProvider.getCount()== 0) {
            Date lastUpdate = MintSharedPreferences.getLastUpdateDate();
            isLoading = (lastUpdate == null || lastUpdate.getTime() == 0);
            zeroState.setText(isLoading ? R.string.mint_generic_loading_msg : R.string.mint_no_transactions);
        } else {
            hasData = true;
            isLoading = false;
        }
        MintUtils.showHideZeroState(hasDataView, zeroState, hasData);
    }

    public void setFilterSpecRange(int filterSpecRange) {
        this.filterSpecRange = filterSpecRange;
    }

    /**
     * Builds the filter specification that represents the data we want to get
     * in this fragment.
     */
    protected void buildFilterSpec() {
        CategoryDao catHandle = CategoryDao.getInstance();
        if (!categoryDataLoaded) {
            categoryDataLoaded = catHandle.hasData();
        }
        filterSpec = MintUtils.createSpendingFilterSpec(catHandle, catFamily, filterSpecRange);
    }

    /**
     * Draws the chart and text labels on the fragment.
     */
	@Override protected void drawFragment() {
		// A fresh provider is built from the latest trend data on every draw.
		pieProvider = new CategoryPieProvider(categoryInfo, 0L);
		TextView amountTV = (TextView) findViewById(R.id.cash_vs_spending_amount);
		if (amountTV != null) {
			amountTV.setText(MintFormatUtils.formatCurrencyNoCents(pieProvider.getVisibleTotal(), 1));
		}
		TextView dateTV = (TextView) findViewById(R.id.cash_vs_spending_date);
		if (dateTV != null) {
			String dateString = filterSpec.getDateString(false);
			dateTV.setText(dateString);
		}
        chart.setProvider(pieProvider);
        // The first sector is selected by default so the legend and chart show a highlight.
        chart.selectSector(0);
        chart.invalidate();

        LegendView legend = (LegendView) findViewById(R.id.mint_legend);
        if (legend != null) {
            legend.setPieProvider(pieProvider);
        }

        TextView monthTV = (TextView) findViewById(R.id.month);
        if (monthTV != null) {
            // The month label comes from the range's inclusive start date, so a range spanning
            // months shows only the first month.
            Date startDate = filterSpec.getStartOfDateRangeInclusive();
            String monthText = MintFormatUtils.formatDateFullMonth(startDate);
            monthTV.setText(monthText);
        }
        switchView();
    }

    /**
     * Executes queries to pull the appropriate information
     */
    @Override protected void getData() {
        // The two checks can each rebuild; both are needed because a filter may exist before
        // categories have loaded.
        if (!categoryDataLoaded)
            buildFilterSpec();
        if (filterSpec == null)
            buildFilterSpec();
        categoryInfo = TrendData.byGroup(filterSpec, 0);
    }

    /**
     * Opens the trends screen from the "view all" link, otherwise opens the
     * spending pie activity when there is data to show.
     */
    @Override public void onClick(View v) {
        // The "view all" link always opens trends; any other tap opens the pie only when the chart
        // has data.
        if (v.getId() == R.id.view_all) {
            Intent intent = new Intent();
            intent.setClassName(getActivity(), MintConstants.ACTIVITY_PHONE_TRENDS);
            startActivity(intent);
        } else if (pieProvider != null && pieProvider.getCount() != 0) { 
            Intent intent = new Intent();
            intent.setClassName(getActivity(), MintConstants.ACTIVITY_SPENDING_PIE);
            Gson gson = new Gson();
            intent.putExtra("filter_spec", gson.toJson(filterSpec));
            getActivity().startActivity(intent);
        }
    }

    @Override public FilterSpec getFilterSpec() {
        return filterSpec;
    }
}
