/*
 * Spending-over-time screen: onCreate shows its layout with navigation and the spending title, the
 * right panel uses the transaction list layout, and the tracking name is
 * spending_overtime_barchart.
 */
package com.lorlemex.core.trends;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

public class SpendingOverTimeActivity extends MintBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNav(R.layout.mint_spending_over_time_activity);
		setTitle(R.string.mint_spending);
	}
	
	@Override
	protected int getRightPanelLayoutId() {
		return R.layout.mint_txn_list_activity;
	}
	
	@Override
	public String getOmnitureName() {
		return "spending_overtime_barchart";
	}

	/**
	 * Adds nothing to its parent.
	 */
	public static class XLarge extends SpendingOverTimeActivity {}

}
