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
        // Tracking object is created here and may be null, which onResume checks before sending.
        measureView = MintOmnitureTrackingUtility.initializeAppMeasurement("cash flow/category");
        setContentView(R.layout.mint_hnb_cash_flow_activity);
        setTitle(R.string.mint_cashflow_title_label);
    }

    protected void onResume() {
        super.onResume();
        String s = MintUtils.getOmnitureProductName();
        if (measureView != null) {
            AppMeasurement appmeasurement = measureView;
            // Each prop value is mirrored into the eVar of the same number before the view is
            // tracked.
            String s1 = "cash flow |" + s + ":android";
            appmeasurement.prop4 = s1;
            measureView.eVar4 = s1;
            AppMeasurement appmeasurement1 = measureView;
            String s2 = "cash flow/category|" + s + ":android";
            appmeasurement1.prop26 = s2;
            measureView.eVar26 = s2;
            MintOmnitureTrackingUtility.track(measureView);
        }
    }

    private AppMeasurement measureView;
}
