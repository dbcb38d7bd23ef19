/*
 * Spending-by-category pie screen: onCreate shows its layout with navigation and the spending
 * title, the right panel uses the transaction list layout, and the tracking name is
 * spending_by_cat.
 */
package com.lorlemex.core.trends;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

public class SpendingPieActivity extends MintBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNav(R.layout.mint_spending_pie_activity);
		setTitle(R.string.mint_spending);
	}
	
	@Override
	protected int getRightPanelLayoutId() {
		return R.layout.mint_txn_list_activity;
	}

	@Override
	public String getOmnitureName() {
		return "spending_by_cat";
	}

	/**
	 * Adds nothing to its parent.
	 */
	public static class XLarge extends SpendingPieActivity {}

}
