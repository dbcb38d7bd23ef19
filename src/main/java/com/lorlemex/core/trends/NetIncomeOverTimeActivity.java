/*
 * Full-screen activity for the net income bar chart, with navigation, a transaction-list right
 * panel and a fixed analytics name.
 */
package com.lorlemex.core.trends;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

public class NetIncomeOverTimeActivity extends MintBaseActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNav(R.layout.mint_net_income_over_time_activity);
        setTitle(R.string.mint_net_income_title);
    }

    @Override protected int getRightPanelLayoutId() {
        return R.layout.mint_txn_list_activity;
    }

    @Override
    public String getOmnitureName() {
        return "net_income_overtime_barchart";
    }

    /**
     * This subclass has no members, so it behaves exactly like its parent under a separate class
     * name.
     */
    public static class XLarge extends NetIncomeOverTimeActivity { }
}
