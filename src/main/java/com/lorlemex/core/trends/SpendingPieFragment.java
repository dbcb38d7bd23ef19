/*
 * Shows spending as a pie chart for a FilterSpec that arrives as JSON, either from saved state or
 * from the launching intent's "filter_spec" extra. onCreateView restores the spec and indices,
 * getData builds grouped TrendData from it, and drawFragment wraps that data in a
 * CategoryPieProvider. drawFragment then shares that one provider with the chart, the inspectors
 * and the embedded transaction list, which all listen for chart selection. switchView swaps
 * between the chart area and a zero-state message. onSaveInstanceState writes the selection, trend
 * index and spec back so recreation reproduces the view, and onTimeRangeChanged edits the spec in
 * place and asks for a background requery.
 */
package com.lorlemex.core.trends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.CalendarButtonBar;
import com.lorlemex.core.comp.FilterSubtitlesLayout;
import com.lorlemex.core.comp.PieChart;
import com.lorlemex.core.comp.TimeRangeListener;
import com.lorlemex.core.txn.TxnListPhoneFragment;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.DataConstants;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.Calendar;

public class SpendingPieFragment extends MintBaseFragment implements TimeRangeListener, DataConstants.Rounding
{
    /**
     * Pie view found in onCreateView; drawFragment gives it the provider and the selection
     * listeners.
     */
    protected PieChart chart;
    /**
     * Stays null until drawFragment builds it for the category trend; switchView treats null as
     * still loading.
     */
    protected TxnPieProvider pieProvider;

    /**
     * One instance is shared with the provider and the subtitles, and onTimeRangeChanged mutates
     * it in place rather than replacing it.
     */
    FilterSpec filterSpec;

    TrendData categoryInfo;

    /**
     * Picks one of the TREND_ constants; it is only restored from saved state, so a fresh launch
     * starts at 0, the category trend.
     */
    int trendIndex = 0;
    /**
     * Sector to select after drawing; drawFragment clamps it to the last sector when it is out of
     * range.
     */
    int selectedIndex = 0;

    /**
     * Read from the "l1_query" intent extra, default true; when false, the first included category
     * of the spec becomes the pie's category id.
     */
    boolean l1Query = true;
    private static final String TREND_INDEX = "trend_index";
    private static final String SELECTED_INDEX = "_sel_index";

    private static final int TREND_CATEGORY = 0;
    private static final int TREND_MERCHANT = 1;
    private static final int TREND_TAG = 2;

    /**
     * Written by switchView; drawFragment invalidates the chart only when it is true.
     */
    boolean hasData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout id goes through CoreDelegate's conversion before inflating, so the inflated
        // layout may differ from the one named here.
        int resId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_spending_pie_fragment);
        View view = inflater.inflate(resId, container, false);

        FragmentActivity activity = getActivity();
        Intent intent = activity.getIntent();
        String filterString;

        // Saved state wins over the intent only when it holds a "filter_spec" key, and the two
        // indices are read only in that branch.
        if (savedInstanceState != null && savedInstanceState.containsKey("filter_spec"))
        {
            filterString = savedInstanceState.getString("filter_spec");
            trendIndex = savedInstanceState.getInt(TREND_INDEX);
            selectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
        }
        else
        {
            filterString = intent.getStringExtra("filter_spec");
        }
        // A null string gives a null filterSpec; getData then skips the query, leaving
        // categoryInfo null, so drawFragment returns early for the category trend.
        filterSpec = (new Gson()).fromJson(filterString, FilterSpec.class);

        chart = (PieChart)view.findViewById(R.id.ringchart);
        chart.setClipEnabled(false);

        // Read from the intent even when the spec came from saved state.
        l1Query = intent.getBooleanExtra("l1_query", true);

        FilterSubtitlesLayout subtitles = (FilterSubtitlesLayout)view.findViewById(R.id.filter_subtitles);
        if (subtitles != null)
        {
            subtitles.setFilterSpec(filterSpec);
        }
        return view;
    }

    /**
     * Chooses the zero-state text: no provider means loading, a provider with no sectors means no
     * transactions; hasData then decides whether the frame or the message is shown.
     */
    private void switchView()
    {
        View frameContainer = findViewById(R.id.inspector_container);
        TextView zeroState = (TextView)findViewById(R.id.zero_state);
        if (pieProvider == null) {
            hasData = false;
            zeroState.setText(R.string.mint_generic_loading_msg);
        } else if (pieProvider.getCount() == 0) {
            hasData = false;
            zeroState.setText(R.string.mint_no_transactions);
        } else {
            hasData = true;
        }
        MintUtils.showHideZeroState(frameContainer, zeroState, hasData);
    }

    @Override
    protected void getData()
    {
        if (filterSpec != null)
        {
            // Runs only when a spec was loaded; otherwise categoryInfo keeps its previous value.
            categoryInfo = TrendData.byGroup(filterSpec, 0);
        }
    }

    @Override
    protected void drawFragment()
    {
        switch(trendIndex)
        {
            case TREND_CATEGORY:

                if (categoryInfo != null)
                {
                    // Stays 0 for a top-level query; below that level, the first included category
                    // is used, e.g. included {42, 7} gives 42.
                    long pieCategoryId = 0;

                    if (!l1Query)
                    {
                        long[] included = filterSpec.getCategoriesIncluded();
                        if (included != null && included.length > 0)
                        {
                            pieCategoryId = included[0];
                        }
                    }
                    pieProvider = new CategoryPieProvider(categoryInfo, pieCategoryId);
                }
                else
                {
                    // Leaves before the chart is wired and before switchView runs, so the
                    // zero-state text is not updated on this path.
                    return;
                }
                break;

            case TREND_MERCHANT:
            case TREND_TAG:
                break;
        }

        pieProvider.setChartFilterSpec(filterSpec);
        
        if (pieProvider != null)
        {
            // The chart, both inspectors and the transaction list all hold the same provider, so a
            // selection on the chart maps to the same sector index everywhere.
            chart.setProvider(pieProvider);

            PieChartInspector inspector = (PieChartInspector)findViewById(R.id.inspector);
            chart.addSelectionListener(inspector);
            inspector.setPieProvider(pieProvider);
            // Arrow clicks in the inspector are handled by the chart itself.
            inspector.setOnDirectionClickListener(chart);
            inspector.setL1Query(l1Query);

            // The swipe inspector and the transaction list exist only in some layouts; the list is
            // looked up only when the swipe inspector is present.
            PieChartInspector swipeInspector = (PieChartInspector)findViewById(R.id.inspector_swipe);
            if (swipeInspector != null)
            {
                chart.addSelectionListener(swipeInspector);
                swipeInspector.setPieProvider(pieProvider);

                TxnListPhoneFragment txnListFragment = (TxnListPhoneFragment) getChildFragmentManager().findFragmentById(R.id.txn_list);
                if (txnListFragment != null)
                {
                    chart.addSelectionListener(txnListFragment);
                    txnListFragment.setPieProvider(pieProvider);
                }
            }

            // Out-of-range selections go to the last sector, e.g. saved index 5 with 3 sectors
            // becomes 2; with no sectors this yields -1.
            if (selectedIndex < 0 || selectedIndex >= pieProvider.getCount())
            {
                selectedIndex = pieProvider.getCount() - 1;
            }
            chart.selectSector(selectedIndex);

            View timeline = findViewById(R.id.timeline);
            if (timeline != null)
            {
                // Set up timeline
                CalendarButtonBar timeBar = new CalendarButtonBar(this);
                // Built with this fragment, which implements TimeRangeListener, and seeded with
                // the spec's current range.
                timeBar.setRangeFromFilterSpec(filterSpec);
            }

            String dateString = filterSpec.getDateString(false);
            TextView dateView = (TextView)findViewById(R.id.spending_date);
            if (dateView != null)
            {
                dateView.setText(dateString);
            }

            TextView amountView = (TextView)findViewById(R.id.spending_amount);
            if (amountView != null)
            {
                // Shows the provider's visible total, which is either the total passed to it or
                // the sum of positive spending.
                amountView.setText(MintFormatUtils.formatCurrencyNoCents(pieProvider.getVisibleTotal(), 1));
            }

            setTitle();

            // Set the visibility of the filter view.  It takes up the space when it's not visible.
            FilterSubtitlesLayout subtitles = (FilterSubtitlesLayout)findViewById(R.id.filter_subtitles);
            if (subtitles != null)
            {
                subtitles.setVisibility(trendIndex == TREND_CATEGORY ? View.VISIBLE : View.INVISIBLE);
            }
        }
        // Runs even when no provider was built, which shows the loading text.
        switchView();
        if (hasData) chart.invalidate();
    }


    @Override
    public void onRefreshComplete()
    {
        super.onRefreshComplete();
        TextView emptyTV = (TextView) findViewById(R.id.zero_state);
        if (emptyTV != null) {
        	// Replaces the zero-state text once a refresh finishes, if the layout has that view.
        	emptyTV.setText(R.string.mint_spending_zero_text);
        }   
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // The chart was found in onCreateView, so its own saved state can be restored from the
            // same bundle here.
            chart.onRestoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Takes the live selection from the chart so a recreated fragment reselects the same
        // sector.
        selectedIndex = chart.getSelectedSectorIndex();
        savedInstanceState.putInt(SELECTED_INDEX, selectedIndex);
        savedInstanceState.putInt(TREND_INDEX, trendIndex);
        // Stored under the same key onCreateView looks for, which makes saved state take
        // precedence on recreation.
        savedInstanceState.putString("filter_spec",
                (new Gson().toJson(filterSpec))
        );
    }

    private void setTitle()
    {
        int titleId = 0;

        switch (trendIndex)
        {
            case TREND_CATEGORY:
                // The category title depends on the spec's category family: personal gets its own
                // title, any other family gets the general spending title.
                if (filterSpec.getCategoryFamily() == CategoryDto.CategoryFamily.PERSONAL)
                {
                    titleId = R.string.mint_personal_spending;
                }
                else
                {
                    titleId = R.string.mint_spending_chart_title;
                }
                break;
            
            case TREND_MERCHANT:
                titleId = R.string.mint_spending_by_merchant;
                break;

            case TREND_TAG:
                titleId = R.string.mint_spending_by_tag;
                break;
        }
        TextView titleView = (TextView)findViewById(R.id.spending_title);
        if (titleView != null)
        {
            titleView.setText(titleId);
        }
    }

    @Override
    public FilterSpec getFilterSpec() {
        return filterSpec;
    }

    @Override
    public void onTimeRangeChanged(Calendar startIncl, Calendar endExcl,
            int filterSpecRange) {

        // Mutating the shared spec also updates the provider, which keeps a reference to it for
        // building sector filters, before the requery runs.
        filterSpec.setStartOfDateRangeInclusive(startIncl.getTime());
        filterSpec.setEndOfDateRangeExclusive(endExcl.getTime());
        filterSpec.setRange(filterSpecRange);
        
        backgroundQueryAndUpdate(false, true);
    }

}
