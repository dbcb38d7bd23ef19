/*
 * Shows the current period's spending as a grid of category icons, each with an amount and a
 * category name. getData builds or reuses a FilterSpec, loads trend data and keeps only groups
 * with a positive amount in spendingList. drawFragment then shows either the grid or the no-data
 * text and lays the icons out in rows sized to the parent's width. Tapping an icon calls
 * selectView, which opens the spending pie screen filtered to that one category.
 */
package com.lorlemex.core.txn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.trends.SpendingByCategory;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment implements the overview that uses the min icon.
 */
public class MinIconFragment extends MintBaseFragment {
	/**
	 * Maps category ids to icon drawables; ids not in the map, such as 3 or 18, and the -1 used
	 * for a zero reference id fall back to the unknown-category icon in drawFragment.
	 */
	static HashMap<Long, Integer> CATEGORIES_OF_INTEREST;
	
	TextView		noData;
	private LinearLayout	tLayout;
	List<SpendingGroup>	spendingList;
	FilterSpec spec;
    
    static {
		CATEGORIES_OF_INTEREST = new HashMap<Long, Integer>();
		CATEGORIES_OF_INTEREST.put(1L,	R.drawable.mint_category_entertainment);
		CATEGORIES_OF_INTEREST.put(2L,	R.drawable.mint_category_shopping);
		CATEGORIES_OF_INTEREST.put(4L,	R.drawable.mint_category_personal_care);
		CATEGORIES_OF_INTEREST.put(5L,	R.drawable.mint_category_health_fitness);
		CATEGORIES_OF_INTEREST.put(6L,	R.drawable.mint_category_kids);
		CATEGORIES_OF_INTEREST.put(7L,	R.drawable.mint_category_food_dining);
		CATEGORIES_OF_INTEREST.put(8L,	R.drawable.mint_category_gifts_donations);
		CATEGORIES_OF_INTEREST.put(9L,	R.drawable.mint_category_pets);
		CATEGORIES_OF_INTEREST.put(10L,	R.drawable.mint_category_education);
		CATEGORIES_OF_INTEREST.put(11L,	R.drawable.mint_category_financial);
		CATEGORIES_OF_INTEREST.put(12L,	R.drawable.mint_category_home);
		CATEGORIES_OF_INTEREST.put(13L,	R.drawable.mint_category_bills_utilities);
		CATEGORIES_OF_INTEREST.put(14L,	R.drawable.mint_category_auto_transport);
		CATEGORIES_OF_INTEREST.put(15L,	R.drawable.mint_category_travel);
		CATEGORIES_OF_INTEREST.put(16L,	R.drawable.mint_category_fees_charges);
		CATEGORIES_OF_INTEREST.put(17L,	R.drawable.mint_category_business_services);
		CATEGORIES_OF_INTEREST.put(19L,	R.drawable.mint_category_taxes);
		CATEGORIES_OF_INTEREST.put(20L,	R.drawable.mint_category_uncategorized);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.mint_min_icon_fragment, container, false); 
    	tLayout = (LinearLayout)view.findViewById(R.id.tlayout);  
    	noData = (TextView)view.findViewById(R.id.no_data);
    	// The grid starts hidden and the no-data text visible until drawFragment calls setView
    	// with loaded data.
    	tLayout.setVisibility(View.GONE);
    	noData.setVisibility(View.VISIBLE);
    	// Stores the fragment on its root view so code that holds only the view can reach it.
    	view.setTag(this);
    	return view;
    }
    
	/**
	 * Get the data set.
	 */
	@Override
	protected void getData() {
		// The spec is built once and reused by later getData calls, so its range, subcategory and
		// exclusion settings persist; getFilterSpec returns null until this has run.
		if (spec == null) {
			spec = new FilterSpec();
			spec.setWithSubcategoriesIncluded(true);
			spec.setCategoriesExcluded(CategoryDao.getExcludedForTrending());
			spec.setRange(1);
		}
		spec.setObeyTrendExclusionFlags(true);
		TrendData trendData = new TrendData(spec, 0, 16, false);
		
		// A new list is built on each call, so a refresh replaces the old groups rather than
		// appending to them.
		spendingList = new ArrayList<SpendingGroup>();
		for (SpendingGroup sbc:trendData.spendingList) {
			// Only positive amounts are kept, so zero and negative groups never get an icon, and
			// an all-nonpositive result shows the no-data text.
			if (sbc.getAmount() > 0) {
				spendingList.add(sbc);
			}
		}
	}
	
	/**
	 * This method determines if there is visible data to show.
	 */
	private void setView() {
		// Expects getData to have filled spendingList before this runs.
		if (spendingList.size() > 0) {
			tLayout.setVisibility(View.VISIBLE);
			noData.setVisibility(View.GONE);
		} else {
			tLayout.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Draw the subviews, which are the mintiCon items.
	 */
	@Override
	protected void drawFragment() {
		Activity a = getActivity();
		if (a == null) {
			return; // not attached yet
		}
		setView();
	   	Resources res = getResources();
    	LayoutInflater inflater = LayoutInflater.from(a);
    	
    	tLayout.removeAllViews();
    	// Columns are derived from the parent's measured width, for example 1080 px / 200 px icons
    	// = 5 columns; a parent narrower than one icon gives 0 columns, so index never wraps and
    	// every icon goes into the first row.
    	ViewGroup parentView = (ViewGroup)this.getView().getParent();
    	int pwidth = parentView.getWidth();
    	int iconSize = res.getDimensionPixelSize(R.dimen.mint_min_icon_icon_size);
    	int columns = pwidth / iconSize;
    	
    	int index = 0;
    	LinearLayout inner = null;
    	LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	p1.gravity = Gravity.LEFT;

    	// A single params object p is reused for every cell added below.
    	LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	for (int i=0; i<spendingList.size(); i++) {
        	// index 0 marks the start of a row, so a new horizontal LinearLayout is created; rows
        	// after the first get a 10 px top margin.
        	if (index == 0) {
        		inner = new LinearLayout(a);
        		inner.setOrientation(LinearLayout.HORIZONTAL);
        		if (i != 0) {
        			p.topMargin = 10;
        		}
        	}
    		// The cast requires every element of spendingList to be a SpendingByCategory.
    		SpendingByCategory sbc = (SpendingByCategory)spendingList.get(i);
    		LinearLayout f = new LinearLayout(a);
    		p.gravity = Gravity.LEFT;
    		CategoryDao catDao = CategoryDao.getInstance();
    		String categoryName = catDao.getDto(sbc.getCategoryId()).getCategoryName();
    	   	View rview = inflater.inflate(R.layout.mint_min_icon, f, false);
        	rview.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			selectView(v);
        		}
        	});
        	rview.setTag(sbc);
    		f.addView(rview);
    		
    		long iconCategoryId;

			// In the Quicken build the icon comes from the category's reference id, for example
			// 1407 % 100 = 7 selects the entry for 7; a zero reference id becomes -1, and a null
			// one falls back to the plain category id.
			if (MintUtils.isQuicken()) {
			    Long mintRefId = catDao.getDto(sbc.getCategoryId()).getMintRefId();
				if (mintRefId != null) {
        			if (mintRefId != 0) {
        				iconCategoryId = mintRefId % 100; //to get category id from mint_ref_id
        			} else {
        				iconCategoryId = -1;
        			}
    			} else {
					iconCategoryId = sbc.getCategoryId();
    			}
        	} else {
				iconCategoryId = sbc.getCategoryId();
        	}
    			
			Integer resId = CATEGORIES_OF_INTEREST.get(iconCategoryId);
			if (resId == null) {
				resId = R.drawable.mint_category_unknown;
			}
			
			ImageView iv = (ImageView)rview.findViewById(R.id.icon);
			iv.setBackgroundResource(resId);
			
			TextView tv = (TextView)rview.findViewById(R.id.amount);
			tv.setText(MintFormatUtils.formatCurrencyNoCents(sbc.getAmount(),1));
			tv = (TextView)rview.findViewById(R.id.category);
			tv.setText(categoryName + " ");
    		
			inner.addView(f, p);
			// A row is attached to tLayout only when its first cell is added; later cells join the
			// already attached row.
			if (index == 0) {
				tLayout.addView(inner, p1);
			}
			// With 3 columns, items 0 to 2 fill row one and index wraps to 0 so item 3 starts a
			// new row.
			if (++index == columns) {
    			index = 0;
    		}
    	}
    	tLayout.requestLayout();
	}
	
	/**
	 * A user tapped on a category.  Get all the spending activity for the category
	 * @param v
	 */
	private void selectView(View v) {
		SpendingByCategory sbc = (SpendingByCategory)v.getTag();
		CategoryDao catHandle = CategoryDao.getInstance();
		CategoryDto dto = catHandle.getDto(sbc.getCategoryId());
		String categoryName = dto.getCategoryName();
		// A fresh spec is built here instead of reusing the field, limited to the tapped category
		// and its subcategories.
		FilterSpec spec = new FilterSpec();
		spec.setRange(1);
		spec.setWithSubcategoriesIncluded(true);
		spec.setObeyTrendExclusionFlags(true);
		spec.setCategoriesIncluded(new long[]{sbc.getCategoryId()});
		
		Activity a = getActivity();
		Intent myIntent = new Intent();
		myIntent.setClassName(a, MintConstants.ACTIVITY_SPENDING_PIE);
		Gson gson = new Gson();
		// The spec travels as a JSON string under "filter_spec", so the receiving screen must
		// parse it back with Gson.
		myIntent.putExtra("filter_spec", gson.toJson(spec));
		myIntent.putExtra("l1_query", false);
		myIntent.putExtra("parent_name", categoryName);
		a.startActivity(myIntent);
	    // Tracing only happens when the host is a MintBaseActivity; the label ends in the group's
	    // title.
	    if (a instanceof MintBaseActivity) {
	       traceFragmentDetails((MintBaseActivity)a, "overview_top_spending_" + sbc.getTitle());
	    }
	}

	public FilterSpec getFilterSpec() {
		return spec;
	}


}
