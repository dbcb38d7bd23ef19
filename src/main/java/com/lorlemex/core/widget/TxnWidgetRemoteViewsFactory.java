/*
 * Feeds a collection widget's rows from a TxnListAdapter built over a filtered transaction query.
 * The adapter is rebuilt when the factory is created and whenever the host reports that the data
 * changed. Each row's RemoteViews and the view type count come straight from the adapter, and item
 * ids are row positions.
 */
package com.lorlemex.core.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lorlemex.core.txn.TxnListAdapter;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.util.FilterSpec;

/**
 * Backs the transactions widget: the recent transactions, laid out by TxnListAdapter.
 */
class TxnWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context mContext;
	private TxnListAdapter adapter;

	public TxnWidgetRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
	}

	/**
	 * Loads the recent transactions (range 10, as the overview's recent list).
	 */
	private void getData() {
		FilterSpec spec = new FilterSpec();
		spec.setRange(10);
		// A limit of 0 places no row cap on the query, so only the filter bounds how many
		// transactions the widget gets.
		TxnDao.TxnQueryResults results = TxnDao.getInstance().getTransactionsByFilter(spec, 0);
		adapter = new TxnListAdapter(mContext, results.txnRefs, true, null, true);
	}

	public void onCreate() {
		getData();
	}

	public void onDestroy() {
	}

	public int getCount() {
		return adapter.getCount();
	}

	public RemoteViews getViewAt(int position) {
		// Builds the adapter here if it was never built.
		if (adapter == null) {getData();}
		// A position past the adapter's current count yields null instead of an index error.
		if (position >= adapter.getCount()) {
			return null;
		}
		return adapter.getRemoteViewsAt(position);
	}

	public RemoteViews getLoadingView() {
		return null;
	}

	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean hasStableIds() {
		return true;
	}

	public void onDataSetChanged() {
		getData();
	}
}
