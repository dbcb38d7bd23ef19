/*
 * An abstract fragment that draws a transaction bar chart for a filter spec and ties the chart to
 * one or two inspectors, an optional transaction list and an optional time bar. onCreateView takes
 * the spec JSON and selected bar index from saved state, or the spec from the activity's
 * "filter_spec" extra. drawFragment hands the lazily created provider to every listener and sets
 * the time range. onTimeRangeChanged rewrites the spec's range and starts a background query.
 * Subclasses supply the title string and create the provider.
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
import com.lorlemex.core.comp.CalendarButtonBar;
import com.lorlemex.core.comp.FilterSubtitlesLayout;
import com.lorlemex.core.comp.TimeRangeListener;
import com.lorlemex.core.txn.TxnListPhoneFragment;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.util.FilterSpec;

import java.util.Calendar;

public abstract class BaseBarFragment extends MintBaseFragment implements TimeRangeListener {

    private static final String STATE_FILTER_SPEC = "filter_spec";
    private static final String STATE_BAR_INDEX = "bar_index";
    protected BarChart spendingChart;
    protected TxnBarProvider barProvider;
    protected FilterSpec chartFilterSpec;
    protected CalendarButtonBar timeBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        int layoutId = CoreDelegate.getInstance().convertResourceId(getLayoutId());
        View view = inflater.inflate(layoutId, parent, false);
        // -1 is passed to the chart as the pending index when no saved state holds one.
        int barIndex = -1;

        String json = null;
        if (null != savedInstanceState) {
            if (savedInstanceState.containsKey(STATE_FILTER_SPEC)) {
                json = savedInstanceState.getString(STATE_FILTER_SPEC);
            }
            barIndex = savedInstanceState.getInt(STATE_BAR_INDEX, barIndex);
        }

        // When there is no saved spec, as on first creation, the spec comes from the intent extra
        // written by the inspector click handlers.
        if (null == json) {
            Intent intent = getActivity().getIntent();
            Bundle bundle = intent.getExtras();
            json = bundle.getString("filter_spec");
        }

        chartFilterSpec = new Gson().fromJson(json, FilterSpec.class);

        spendingChart = (BarChart) view.findViewById(R.id.bar_chart);
        spendingChart.setActive(true);
        // Hands the chart the restored bar index, which onSaveInstanceState took from the main
        // inspector.
        spendingChart.setPendingIndex(barIndex);
        // The provider is created only after chartFilterSpec is parsed, because getBarProvider
        // passes the spec to a new provider.
        barProvider = getBarProvider();
        TextView title = (TextView) view.findViewById(R.id.spending_title);
        if (title != null) {
            title.setText(getTitleId());
        }
        FilterSubtitlesLayout subTitle=(FilterSubtitlesLayout) view.findViewById(R.id.filter_subtitles);
        if (subTitle != null) {
            subTitle.setFilterSpec(chartFilterSpec);
        }

        View timeView = view.findViewById(R.id.timeline);
        if (timeView != null) {
            // The time bar exists only when the layout has a timeline view. Later code checks
            // timeBar for null.
            timeBar = new CalendarButtonBar(this, view);
        }

        return view;
    }

    protected int getLayoutId() {
        return R.layout.mint_bar_fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected index is read from the main inspector only, and the layout must contain it,
        // because the result is cast and used without a check.
        BarChartInspector inspector = (BarChartInspector) findViewById(R.id.inspector);
        Gson gson = new Gson();
        int sectorIndex = inspector.getGroupIndex();
        // The saved spec includes any range set by onTimeRangeChanged, so a recreated fragment
        // keeps that range instead of the intent's.
        outState.putString(STATE_FILTER_SPEC, gson.toJson(chartFilterSpec));
        outState.putInt(STATE_BAR_INDEX, sectorIndex);
    }

    protected abstract int getTitleId();

    protected abstract TxnBarProvider createBarProvider();

    /**
     * Creates the provider once and gives it the spec once. Later range changes are pushed in
     * onTimeRangeChanged.
     */
    protected TxnBarProvider getBarProvider() {
        if (barProvider == null) {
            barProvider = createBarProvider();
            barProvider.setChartFilterSpec(chartFilterSpec);
        }

        return barProvider;
    }

    @Override
    protected void drawFragment() {

        int range = chartFilterSpec.getRange();

        TxnBarProvider barProvider = getBarProvider();
        spendingChart.setBarProvider(barProvider);

        BarChartInspector inspector = (BarChartInspector) findViewById(R.id.inspector);
        inspector.setBarProvider(barProvider);
        // The chart is the direction listener, so the inspector's previous and next buttons move
        // the chart's selection.
        inspector.setOnDirectionClickListener(spendingChart);
        spendingChart.addSelectionListener(inspector);

        // The second inspector is optional. The transaction list is looked up only when it exists,
        // and is also registered as a selection listener.
        BarChartInspector inspectorSwipe = (BarChartInspector) findViewById(R.id.inspector_swipe);
        if (null != inspectorSwipe) {
            inspectorSwipe.setBarProvider(barProvider);
            inspectorSwipe.setOnDirectionClickListener(spendingChart);
            spendingChart.addSelectionListener(inspectorSwipe);
            TxnListPhoneFragment txnListFragment =
                    (TxnListPhoneFragment) getChildFragmentManager().findFragmentById(R.id.txn_list);
            if (txnListFragment != null) {
                txnListFragment.setBarProvider(barProvider);
                spendingChart.addSelectionListener(txnListFragment);
            }
        }

        int count = barProvider.getCount();
        // When the spec's range is 7 and there are bars, the time bar spans from the first bar's
        // date to one day after the last bar's date (end exclusive). Otherwise the range is copied
        // from the spec.
        if (count > 0 && range == 7) {
            Calendar startIncl = Calendar.getInstance();
            startIncl.setTime(barProvider.getDate(0));
            Calendar endExcl = Calendar.getInstance();
            endExcl.setTime(barProvider.getDate(count - 1));
            endExcl.add(Calendar.DAY_OF_YEAR, 1);
            if (timeBar != null) {
                timeBar.setRange(startIncl, endExcl);
                timeBar.setFilterSpecRange(range);
            }
        } else if (timeBar != null) {
            timeBar.setRangeFromFilterSpec(chartFilterSpec);
        }

        TextView dateView = (TextView) findViewById(R.id.date);
        if (dateView != null) {
            // Uses the short date form on every device except XL tablets.
            boolean useShortDate = !MintUtils.isXLTablet();
            String dateString = chartFilterSpec.getDateString(useShortDate);
            dateView.setText(dateString);
        }

        // Bars are reset only after every provider and listener is wired.
        spendingChart.resetBars();
        spendingChart.invalidate();
    }

    @Override
    public FilterSpec getFilterSpec() {
        return chartFilterSpec;
    }

    @Override
    public void onTimeRangeChanged(Calendar startIncl, Calendar endExcl, int range) {
        // Updates the shared spec in place, then hands it to the provider before the background
        // query reloads the data.
        chartFilterSpec.setStartOfDateRangeInclusive(startIncl.getTime());
        chartFilterSpec.setEndOfDateRangeExclusive(endExcl.getTime());
        chartFilterSpec.setRange(range);
        barProvider.setChartFilterSpec(chartFilterSpec);
        backgroundQueryAndUpdate(false, true);
    }

}
