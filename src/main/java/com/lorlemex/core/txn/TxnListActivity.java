/*
 * Hosts the transaction list fragment and reselects one transaction by id, taking it from saved
 * state first and from the intent's txnId extra only when that gives 0. On save it stores the
 * fragment's selected id.
 */
package com.lorlemex.core.txn;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

public class TxnListActivity 
		extends 
			MintBaseActivity
{
	@Override
	public void onCreate(Bundle savedData)
	{
		super.onCreate(savedData);
		setContentViewWithNav(R.layout.mint_txn_list_activity);
		long selectedTxnId = 0;

		// 0 means no selection; a missing key also reads as 0.
		if (savedData != null) {
			selectedTxnId = savedData.getLong("txnId");
		}

		if (selectedTxnId == 0) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				selectedTxnId = extras.getLong("txnId");
			}
		}
	
		if (selectedTxnId != 0) {
			TxnListFragment listFragment = (TxnListFragment) getSupportFragmentManager().findFragmentById(R.id.txn_list);
			// The layout may lack the list fragment, and then no selection is made.
			if (listFragment != null) {
				listFragment.selectTransaction(this, selectedTxnId);
			}
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		
		TxnListFragment listFragment = (TxnListFragment) getSupportFragmentManager().findFragmentById(R.id.txn_list);
		if (listFragment != null) {
			long id = listFragment.getSelectedTxnId();
			// Only positive ids are written, so a restore with none falls back to the intent
			// extra.
			if (id > 0) {
				outState.putLong("txnId", id);
			}
		}
	}

	@Override
	public String getOmnitureName() {
		return "tranlist";
	}
	
	public static class XLarge extends TxnListActivity {
	}
}
