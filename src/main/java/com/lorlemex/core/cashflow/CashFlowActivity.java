/*
 * Screen that hosts the cash flow layout with navigation, titled for cash flow and reporting the
 * tracking name "cash flow".
 */
package com.lorlemex.core.cashflow;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

public class CashFlowActivity extends MintBaseActivity {

    public CashFlowActivity() {
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentViewWithNav(R.layout.mint_cash_flow_activity);
        setTitle(R.string.mint_cashflow_title_label);
    }

    public String getOmnitureName() {
        return "cash flow";
    }

    /**
     * Adds nothing to the parent and behaves the same.
     */
    public static class XLarge extends com.lorlemex.core.cashflow.CashFlowActivity {
    }
}
