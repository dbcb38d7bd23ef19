/*
 * Lists alerts through the shared phone feed list and, on every resume, sends an alerts page view
 * to analytics with one value placed in four tracking variables.
 */
package com.lorlemex.core.feed;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AlertDao;
import com.omniture.AppMeasurement;

import java.util.List;

public class AlertListPhoneActivity extends BaseFeedListPhoneActivity {
    
    private AppMeasurement measureView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        measureView = MintOmnitureTrackingUtility.initializeAppMeasurement("alerts");
    }
    
    @Override
    protected void onResume(){
        super.onResume();

        //Track alerts in Alert eVars and Props
        String trackVarVal = "alerts |" + MintUtils.getOmnitureProductName() + ":android";
        
        // A null measureView skips tracking, because initialization may not have produced one.
        if (measureView != null)
        {
            measureView.eVar4 = trackVarVal;
            measureView.prop4 = trackVarVal;
            
            measureView.eVar26 = trackVarVal;
            measureView.prop26 = trackVarVal;
            

            MintOmnitureTrackingUtility.track(measureView);    
        }
        
        
    }
    
    @Override
    protected int getTitleResId() {
        return R.string.mint_alert_title;
    }
    
    @Override
    protected int getEmptyResId() {
        return R.string.mint_no_alerts;
    }
    
    @Override
    protected List<?> getFeedList() {
        // Returned unsorted; the base class sorts it in fillData.
        return AlertDao.getInstance().getAllDtos();
    }
    
}
