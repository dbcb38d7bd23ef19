/*
 * Phone screen for cash flow that shows its layout and reports a page view when it resumes. The
 * tracking object is created in onCreate and filled with page names in onResume before being sent.
 */
package com.lorlemex.core.cashflow;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.omniture.AppMeasurement;

public class HnbCashFlowPhoneActivity extends MintBaseActivity {

    public HnbCashFlowPhoneActivity() {
        measureView = null;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The tracking object starts with the category page name.
        measureView = MintOmnitureTrackingUtility.initializeAppMeasurement("cash flow/category");
        setContentView(R.layout.mint_hnb_cash_flow_activity);
        setTitle(R.string.mint_cashflow_title_label);
    }

    protected void onResume() {
        super.onResume();
        String productName = MintUtils.getOmnitureProductName();
        if (measureView != null) {
            // For a product name P, prop4 and eVar4 become "cash flow |P:android", and prop26 and
            // eVar26 become "cash flow/category|P:android".
            String cashFlowPage = "cash flow |" + productName + ":android";
            measureView.prop4 = cashFlowPage;
            measureView.eVar4 = cashFlowPage;
            String categoryPage = "cash flow/category|" + productName + ":android";
            measureView.prop26 = categoryPage;
            measureView.eVar26 = categoryPage;
            MintOmnitureTrackingUtility.track(measureView);
        }
    }

    private AppMeasurement measureView;
}
