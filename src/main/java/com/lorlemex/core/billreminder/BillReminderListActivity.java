/*
 * Hosts the bill reminder list screen: on creation it places the list layout inside the navigation
 * frame that the base activity supplies.
 */
package com.lorlemex.core.billreminder;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

/**
 * The Activity containing the Bill Reminder list.
 */
public class BillReminderListActivity extends MintBaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentViewWithNav(R.layout.mint_bill_reminder_list_activity);
    }
    
}
