/*
 * Lists up to five transactions on the overview screen, with Recent and Uncategorized subclasses
 * that supply the title, link text and, for Uncategorized, a narrower filter. getData runs the
 * getFilterSpec query through TxnDao and keeps the transaction refs. drawFragment asks the hosting
 * activity to hide the fragment when there are none, and otherwise renders rows through
 * TxnListAdapter with dividers. onClick either opens the full transaction list or opens details
 * for one row and records an analytics event.
 */
package com.lorlemex.core.txn;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.overview.BaseOverviewActivity;
import com.lorlemex.core.overview.PhoneOverviewActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.mm.dto.TxnRef;
import com.lorlemex.data.util.FilterSpec;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;

public abstract class MinTxnsFragment extends MintBaseFragment implements View.OnClickListener {
    /**
     * Only transaction rows count toward this limit; banner rows are skipped.
     */
    private final static int MAX_COUNT  = 5;  // maximum number of txns to show
    
    private PhoneOverviewActivity activity;
    private LinearLayout    txnLV;
    private View            rootView;
    private TxnListAdapter     adapter;
    private List<TxnRef> txnRefs = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host activity to be a PhoneOverviewActivity.
        activity = (PhoneOverviewActivity)getActivity();
        rootView = inflater.inflate(R.layout.mint_min_txns_fragment, container, false);
        rootView.setTag(this);
        
        TextView tv = (TextView)rootView.findViewById(R.id.title);
        tv.setText(getTitle());
        TextView loadAll = (TextView)rootView.findViewById(R.id.load_all_txns);
        loadAll.setText(getLoadAllText());
        loadAll.setOnClickListener(this);
        
        txnLV = (LinearLayout)rootView.findViewById(R.id.txns_feed);
        return rootView;
    }

    @Override
    public void getData() {
		TxnDao.TxnQueryResults results = TxnDao.getInstance().getTransactionsByFilter(this.getFilterSpec(), 0);
		txnRefs = results.txnRefs;
    }
    
    @Override
    public void drawFragment() {
        String tag = getClass().getName();
        // The host must also be a BaseOverviewActivity; the class name serves as the key for
        // changeFragmentVisibility.
        BaseOverviewActivity baseActivity = (BaseOverviewActivity)getActivity();
        if (txnRefs == null || txnRefs.size() <= 0) {
            baseActivity.changeFragmentVisibility(tag, false, false);
            return;
        }
        
        baseActivity.changeFragmentVisibility(tag, true, false);
        adapter = new TxnListAdapter(activity, txnRefs, true, null, true);
        adapter.setShowDate(true);
        txnLV.removeAllViews();
        int numItemsAdded = 0;
        int numItems = adapter.getCount();
        // Stops at five added rows or at the end of the adapter; for example, one banner followed
        // by seven transactions shows the first five transactions.
        for (int i = 0; i < numItems && numItemsAdded != MAX_COUNT; i++) {
            View rval = adapter.getView(i, null, txnLV);
            // Banner rows are built by getView but then dropped and not counted.
            if (adapter.isViewTypeBanner(i)) {
                continue;
            }
            
            // The tag holds the adapter position rather than the row count, so onClick can pass it
            // straight to adapter.getItem.
            rval.setTag(i);
            rval.setOnClickListener(this);
            LayoutInflater inflater = adapter.inflater;
            // Inflating with txnLV as root attaches a divider above each row, so five rows plus
            // the final divider give six dividers.
            inflater.inflate(R.layout.mint_list_divider, txnLV);  //  divider
            txnLV.addView(rval);
            numItemsAdded++;
        }
        
        //add final divider in case we have a header above this view
        if(numItemsAdded > 0) {
            LayoutInflater inflater = adapter.inflater;
            inflater.inflate(R.layout.mint_list_divider, txnLV);  //  divider
        }
        txnLV.requestLayout();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.load_all_txns) {
        	// getFilterSpec returns a new spec on every call, so widening it here does not change
        	// what getData queries.
        	FilterSpec spec = getFilterSpec();
        	spec.setRange(7);
        	spec.setCategoriesExcluded(null);
        	Intent myIntent = new Intent();
        	myIntent.putExtra("breadCrumbs", getString(R.string.mint_all_accounts));
        	myIntent.putExtra("accountTypeSource","allAccts");
        	Gson gson = new Gson();
        	myIntent.putExtra("filter_spec",gson.toJson(spec));
            myIntent.setClassName(activity, MintConstants.ACTIVITY_TXN_LIST);
            startActivity(myIntent);
        } else if(adapter != null) {  // just a check so we don't crash
            int txnIndex = (Integer)view.getTag();
            TxnDto txnDto = (TxnDto)adapter.getItem(txnIndex);
            Intent myIntent = new Intent();
            myIntent.setClassName(activity, MintConstants.ACTIVITY_TXN_DETAILS);
            myIntent.putExtra("txnId", txnDto.getId());
            // The details screen gets a one-item id list at index 0, so it holds only this
            // transaction.
            ArrayList<Long> listIds = new ArrayList<Long>(1);
            listIds.add(txnDto.getId());
            int listIndex = 0;
            trackTxnClicks();
            myIntent.putExtra("txnIdList", listIds);
            myIntent.putExtra("txnIdIndex", listIndex);
            startActivity(myIntent);
        }
    }
    
    private void trackTxnClicks() {
        String title = getTitle();
        String appMeasurementStr = null;
        // The event name is chosen by comparing the title against the two known title strings,
        // ignoring case; any other title records nothing.
        if(title.equalsIgnoreCase(getResources().getString(R.string.mint_min_recent_txns_title))) {
            appMeasurementStr = "overview:Recent_transaction-click";
        }else if (title.equalsIgnoreCase(getResources().getString(R.string.mint_min_uncat_txns_title))) {
            appMeasurementStr = "overview:Uncategorized_transaction-click";
        }
        
        if(!TextUtils.isEmpty(appMeasurementStr)) {
            AppMeasurement appMeasurement = MintOmnitureTrackingUtility.initializeAppMeasurement(appMeasurementStr);
            if(appMeasurement != null) {
                // prop7 carries the same event name that initialized the measurement.
                appMeasurement.prop7 = appMeasurementStr;
                MintOmnitureTrackingUtility.track(appMeasurement);
            }  
        }
    }
     
    @Override
    public FilterSpec getFilterSpec() {
    	FilterSpec filterSpec = new FilterSpec();
    	// Both subclasses start from this spec: a new object with range 10 on each call.
    	filterSpec.setRange(10);
    	return filterSpec;
    } 
    
    abstract protected String getTitle();
    abstract protected String getLoadAllText();

    /**
     * Fragment that displays the most recent transactions
     */
    public static class Recent extends MinTxnsFragment {
        @Override
        public String getTitle() {
            return getResources().getString(R.string.mint_min_recent_txns_title);
        }

        @Override
        public String getLoadAllText() {
            return getResources().getString(R.string.mint_load_all_txns_text);
        }
    }
    
    /**
     * Fragment that displays the uncategorized transactions
     */
    public static class Uncategorized extends MinTxnsFragment {
        @Override
        public FilterSpec getFilterSpec() {
            FilterSpec filterSpec = super.getFilterSpec();
            long uncategorizedCatId = CategoryDao.getInstance().getCategoryIdByName("Uncategorized");  // Look up uncategorized cat by name, don't hardcode ID.
            // A zero id means the lookup found nothing, and the spec is then returned with only
            // its range set.
            if (uncategorizedCatId != 0) {
                filterSpec.setCategoriesIncluded(new long[]{uncategorizedCatId});
                // Subcategories are turned off so only transactions filed directly under
                // Uncategorized match.
                filterSpec.setWithSubcategoriesIncluded(false);
            }

            return filterSpec;
        }
        
        @Override
        public String getTitle() {
            return getResources().getString(R.string.mint_min_uncat_txns_title);
        }
        
        @Override
        public String getLoadAllText() {
            return getResources().getString(R.string.mint_load_all_uncat_text);
        }
    }
}
