package com.lorlemex.core.txn;

import android.app.Dialog;
import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

/**
 * Phone host for the detail fragment.
 */
public class TxnDetailPhoneActivity extends MintBaseActivity {
	
	TxnDetailPhoneFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// TODO: we need a transculent view for where the actionbar is 
		// sitting on top of the layout if one opts for ActionBar.Overlay
		// TODO: pull those overlays into ActionBar.Overlay flags 
    setContentViewWithNav(R.layout.mint_txn_detail_activity);

		// Found by tag in the inflated layout; if no fragment has the tag "details",
		// onRefreshComplete will throw.
		fragment = (TxnDetailPhoneFragment) getSupportFragmentManager().findFragmentByTag("details");
	}
	
	/*
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Do not call super's method
	}

	/*
	 * @see com.lorlemex.core.base.MintBaseActivity#onRefreshComplete()
	 */
	@Override
	public void onRefreshComplete() {
		fragment.onActivityRefreshed();
	}

}
