/*
 * Spending-over-time bar chart fragment. It shows the legend only when business categories are
 * supported. It builds a SpendingGroupBarProvider from a personal SpendingGroup and, when
 * supported, a business one, both fetched by date with the shared chartFilterSpec.
 */
package com.lorlemex.core.trends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;

public class SpendingOverTimeFragment extends BaseBarFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		View legend = v.findViewById(R.id.bar_chart_legend);
		// the legend is only shown when business categories are supported
		if(legend!=null) {
			boolean canDesignate = App.getDelegate().supports(Features.BUSINESS_CATEGORIES);
			legend.setVisibility(canDesignate ? View.VISIBLE : View.GONE);
		}
		return v;
	}

	@Override
	protected int getTitleId() {
		return R.string.mint_spending_chart_overtime_title;
	}

	@Override
	protected void getData() {
		// Nulling barProvider first means getBarProvider does not find the earlier provider.
		barProvider = null;
		getBarProvider();
	}
	
	@Override 
	protected TxnBarProvider createBarProvider() {
		SpendingGroup sgPersonal;
		SpendingGroup sgBusiness = null;
		// The family is set on the shared spec just before each byDate query and cleared to null
		// afterwards, so the provider receives a spec with no family restriction.
		chartFilterSpec.setCategoryFamily(CategoryDto.CategoryFamily.PERSONAL);
		sgPersonal = TrendData.byDate(chartFilterSpec);
		if (App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
			chartFilterSpec.setCategoryFamily(CategoryDto.CategoryFamily.BUSINESS);
			sgBusiness = TrendData.byDate(chartFilterSpec);
		}
		chartFilterSpec.setCategoryFamily(null);
		TxnBarProvider baseBarProvider = new SpendingGroupBarProvider(chartFilterSpec, sgPersonal, sgBusiness);
		return baseBarProvider;
	}
}
