package com.lorlemex.core.trends;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

/**
 * The activity displayed for the Trends tab on a handset
 */
public class PhoneTrendsActivity extends MintBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNav(R.layout.mint_phone_trends_activity);
    }

    @Override
    public String getOmnitureName() {
        // Name reported for analytics when this screen is shown.
        return "phone trends";
    }

}
