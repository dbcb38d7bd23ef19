/*
 * Shows a compact bill reminder panel whose whole root view is clickable, and a tap opens the full
 * reminder list activity by the class name held in a constant. The layout id is passed through
 * CoreDelegate's conversion before it is inflated.
 */
package com.lorlemex.core.billreminder;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;

public class MinBillReminderFragment extends MintBaseFragment implements View.OnClickListener {
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
		 int resId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_bill_reminder_list_fragment);
	        View root = inflater.inflate(resId, container, false);
	        root.setOnClickListener(this);
	        return root;
	    }
	
	 @Override
    public void onClick(View v)
    {
         // The intent is explicit and names its target class by a string rather than by a class
         // reference.
         Intent intent = new Intent();
         intent.setClassName(getActivity(), MintConstants.ACTIVITY_BILL_REMINDER_LIST);
         startActivity(intent);
    }

}
