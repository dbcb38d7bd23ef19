/*
 * Shows one month's cash flow for either the business or the personal category family. The list
 * holds income categories, an income total, expense categories and an expense total, with a net
 * figure above it. The FilterSpec arrives as JSON in the hosting activity's "filter_spec" intent
 * extra, and every step shares it: the two toggle buttons rewrite its category family, getData
 * reads it to load and group the aggregates, and drawFragment pushes the results into the list and
 * header. getData must run before drawFragment, because drawFragment reads the fields that getData
 * fills. Tapping a category row opens the transaction list for that category.
 */
package com.lorlemex.core.cashflow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.MintToggleButton;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.dto.AggCatSpendingDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.CategoryDto.CategoryFamily;
import com.lorlemex.data.mm.dto.CategoryDto.CategoryType;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HnbCashFlowPhoneFragment extends MintBaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private Activity activity;
	private FilterSpec filterSpec;
	private View rootView;

	/**
	 * Snapshot of the filter's family taken in getData, so that drawFragment highlights the button
	 * matching the data that was actually loaded.
	 */
	private CategoryFamily catFamAllowed;

	/**
	 * Sum of the income and expense totals from the last getData, shown in the header.
	 */
	private double netProfit;
	private String timePeriod;
	private ListView cashFlowList;
	private HnbCashFlowPhoneAdapter adapter;
	private MintToggleButton busBtn;

	private MintToggleButton perBtn;
	private List<AggCatSpendingDto> aggs;
	/**
	 * Rows for the adapter, one map per row; the keys are the ones written in getData.
	 */
	private List<Map<String, Object>> resourceNames;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity = getActivity();
		rootView = inflater.inflate(R.layout.mint_hnb_cash_flow_fragment, container, false);
		rootView.setTag(this);

		cashFlowList = (ListView) rootView.findViewById(android.R.id.list);
		cashFlowList.setOnItemClickListener(this);

		//get filter spec info

		String filterSpecStr = getActivity().getIntent().getStringExtra("filter_spec");
		if (!TextUtils.isEmpty(filterSpecStr)) {
			filterSpec = new Gson().fromJson(filterSpecStr, FilterSpec.class);
		}

		// grab the button refs
		busBtn = (MintToggleButton) rootView.findViewById(R.id.business_btn);
		perBtn = (MintToggleButton) rootView.findViewById(R.id.personal_btn);

		// new button listeners for filtering the drill list depending on category type
		busBtn.setOnClickListener(this);
		perBtn.setOnClickListener(this);

		// set default selection
		if (filterSpec.getCategoryFamily() == CategoryFamily.BUSINESS) {
			busBtn.setSelected(true);
			perBtn.setSelected(false);
		} else {
			perBtn.setSelected(true);
			busBtn.setSelected(false);

		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is only created in drawFragment, so before the first draw there is nothing
		// to refresh.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// An id that matches neither button leaves isBus false, which selects personal.
		boolean isBus = false;

		if (id == R.id.business_btn) {
			isBus = true;
		} else if (id == R.id.personal_btn) {
			isBus = false;
		}

		busBtn.setSelected(isBus);
		perBtn.setSelected(!isBus);
		// The family is written into the shared filter before onRefreshComplete is called, so the
		// next getData groups by the newly chosen family.
		filterSpec.setCategoryFamily(isBus ? CategoryFamily.BUSINESS : CategoryFamily.PERSONAL);

		onRefreshComplete();

	}

	@Override
	protected void getData() {
		catFamAllowed = filterSpec.getCategoryFamily();
		Date startDate = filterSpec.getStartOfDateRangeInclusive();
		final Calendar cal = Calendar.getInstance();

		cal.setTime(startDate);
		// Calendar.MONTH is zero-based, matching the index into getMonths(); for a start date in
		// March it is 2, and the label is that month's name in the default locale.
		int startMonth = cal.get(Calendar.MONTH);

		DateFormatSymbols dfs = new DateFormatSymbols();
		timePeriod = dfs.getMonths()[startMonth];

		aggs = TxnDao.getAggCatSpending(filterSpec, true);

		final List<Map<String, Object>> iCats = new ArrayList<Map<String, Object>>();
		final List<Map<String, Object>> eCats = new ArrayList<Map<String, Object>>();

		double totalIncome = 0.0;
		double totalExpense = 0.0;
		Map<String, Object> data = new HashMap<String, Object>();

		// Only aggregates of the selected family become rows. Within that family, income and
		// expense rows go to separate lists so that each group can be followed by its own total.
		for (AggCatSpendingDto agg : aggs) {
			CategoryFamily catFam = agg.getCategoryFamily();

			if (catFam.equals(catFamAllowed)) {

				// Each row needs a fresh map because every map is kept in a list; reusing one map
				// would make every row the same.
				data = new HashMap<String, Object>();
				double amt = agg.getAmount();

				data.put("categoryName", agg.getCategoryName());
				data.put("amount", MintFormatUtils.formatCurrencyWithLeadZero(amt));
				data.put("categoryId", agg.getCategoryId());
				data.put("isClickable", true);

				if (CategoryFamily.BUSINESS.equals(agg.getCategoryFamily())) {
					data.put("categoryFam", "business");
				} else {
					data.put("categoryFam", "personal");
				}

				// Categories of any type other than INCOME or EXPENSE are dropped from both the
				// rows and the totals.
				if (CategoryType.INCOME.equals(agg.getCategoryType())) {
					totalIncome += amt;
					data.put("cType", "income");
					iCats.add(data);
				} else if (CategoryType.EXPENSE.equals(agg.getCategoryType())) {
					totalExpense += amt;
					data.put("cType", "expense");
					eCats.add(data);
				}
			}
		}

		// The totals are added as they stand, so expense amounts enter with their own sign; for
		// example, income 500 and expense -200 give 300.
		netProfit = totalIncome + totalExpense;

		resourceNames = new ArrayList<Map<String, Object>>();

		for (Map<String, Object> iCat : iCats) {
			resourceNames.add(iCat);
		}

		// Total rows carry no categoryId and are marked not clickable, which onItemClick relies on
		// to skip them.
		data = new HashMap<String, Object>();
		data.put("categoryName", "TotalIncome");
		data.put("amount", MintFormatUtils.formatCurrencyWithLeadZero(totalIncome));
		data.put("isClickable", false);
		resourceNames.add(data);

		for (Map<String, Object> eCat : eCats) {
			resourceNames.add(eCat);
		}

		data = new HashMap<String, Object>();
		data.put("categoryName", "TotalExpenses");
		data.put("amount", MintFormatUtils.formatCurrencyWithLeadZero(totalExpense));
		data.put("isClickable", false);
		resourceNames.add(data);
	}

	@Override
	protected void drawFragment() {
		// Only the matching button is set here; the other button keeps the state that onCreateView
		// or onClick gave it.
		if (catFamAllowed.equals(CategoryFamily.BUSINESS)) {
			busBtn.setSelected(true);
			((TextView) rootView.findViewById(R.id.net_profit_title)).setText(R.string.mint_bus_net_income);
		} else {
			perBtn.setSelected(true);
			((TextView) rootView.findViewById(R.id.net_profit_title)).setText(R.string.mint_per_net_income);
		}

		// A new adapter is built on every draw, over the rows freshly built by getData.
		adapter = new HnbCashFlowPhoneAdapter(activity, resourceNames);
		cashFlowList.setAdapter(adapter);

		// date text view
		TextView tv = (TextView) rootView.findViewById(R.id.net_profit_month);
		tv.setText(timePeriod);

		// amount text view
		tv = (TextView) rootView.findViewById(R.id.net_profit_amt);
		tv.setText(MintFormatUtils.formatCurrencyWithLeadZero(netProfit));

		int color = Color.BLACK;
		// Only a positive net turns the amount green; zero and losses stay black.
		if (netProfit > 0) {
			color = MintConstants.COLOR_GOOD;
		}
		tv.setTextColor(color);
	}

	@Override
	public FilterSpec getFilterSpec() {
		return filterSpec;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final HnbCashFlowPhoneAdapter adapter = this.adapter;
		if (adapter != null) {

			Object row = adapter.getItem(position);

			if (row instanceof Map) {
				Map<String, Object> asMap = (Map<String, Object>) adapter.getItem(position);
				// For total rows categoryId is null here, but the isClickable check below stops
				// before the id is used.
				Long categoryId = (Long) asMap.get("categoryId");
				boolean isClickable = (Boolean) asMap.get("isClickable");
				if (isClickable) {

					// The display name for the breadcrumb is looked up by id rather than taken
					// from the row's own categoryName.
					CharSequence categoryName = CategoryDao.getInstance().getCategoryNameForId(categoryId, true);

					Intent myIntent = new Intent();
					myIntent.setClassName(getActivity(), MintConstants.ACTIVITY_TXN_LIST);
					myIntent.putExtra("categoryId", categoryId);
					myIntent.putExtra("breadCrumbs", categoryName.toString());
					myIntent.putExtra("accountTypeSource", "cashflowcategory");

					// Insert filterDate if available
					if (filterSpec != null) {
						// The start of the filtered range is passed only when a filter exists.
						myIntent.putExtra("filterDate", filterSpec.getStartOfDateRangeInclusive());
					}

					startActivity(myIntent);
				}
			}

		}
	}

}
