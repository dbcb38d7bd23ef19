/*
 * Shows every stored bill reminder in a list, reusing the transaction list layout with its balance
 * bar hidden. getData loads all reminders from the DAO singleton into billDtos, and drawFragment
 * then builds the adapter from them. drawFragment therefore relies on getData and onCreateView
 * having run before it.
 */
package com.lorlemex.core.billreminder;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.data.mm.dao.BillReminderDao;
import com.lorlemex.data.mm.dto.BillReminderDto;

import java.util.List;

public class BillReminderListFragment 
	extends MintBaseFragment
{
	
	protected Activity activity;
    protected View rootView;
    protected ListView txnLV;
    protected List<BillReminderDto> billDtos;
	protected BillReminderListAdapter adapter;

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.mint_txn_list_fragment, container, false);
        // Tagging the root view with the fragment lets code that holds only the view reach this
        // fragment.
        rootView.setTag(this);

        txnLV = (ListView) rootView.findViewById(android.R.id.list);
        View emptyView = rootView.findViewById(android.R.id.empty);

        // The empty view is optional in the layout; when it is present, the list shows it while
        // the adapter has no items.
        if (emptyView != null)
        {
            txnLV.setEmptyView(emptyView);
        }

        rootView.findViewById(R.id.balance_bar_root).setVisibility(View.GONE);

        return rootView;
    }
	
	@Override
    public void drawFragment()
    {
        adapter = new BillReminderListAdapter(getActivity(), billDtos);
        txnLV.setAdapter(adapter);
        txnLV.requestFocus();
    }
	
	@Override
    protected synchronized void getData()
    {
        billDtos = BillReminderDao.getInstance().getAllDtos();
    }
	
}
