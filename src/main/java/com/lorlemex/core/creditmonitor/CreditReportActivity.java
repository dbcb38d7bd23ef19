package com.lorlemex.core.creditmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.service.rest.CreditMonitorService;
import com.lorlemex.data.util.MintSharedPreferences;

/**
 * This class displays the Mint credit report
 */
public class CreditReportActivity extends MintBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNav(R.layout.mint_credit_report_activity);
        setTitle(R.string.mint_credit_report);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void adjustActionBarMenu(Menu menu) {
        menu.removeItem(R.id.menu_error);
    }

    @Override
    public void onPostCreateActionBarMenu(Menu menu) {
        // Do nothing
    }

    /**
     * Checked on every resume, so a status change while away still redirects.
     */
    @Override
    public void onResume(){
        super.onResume();

        // Verify the credit monitor status
        CreditMonitorService.CreditMonitorStatus creditMonitorStatus = MintSharedPreferences.getCreditMonitorStatus();
        // Only a received report or a report error keeps this screen open; any other status goes
        // to registration.
        switch (creditMonitorStatus){
            case CREDIT_REPORT_ERROR:
            case CREDIT_REPORT_RECEIVED:
                // if we have received the credit report or we have any errors just show the credit report activity
                break;
            default:
                // Otherwise redirect the user to the credit score registration activity
                Intent creditRegIntent = new Intent();
                creditRegIntent.setClassName(this, MintConstants.ACTIVITY_CREDIT_SCORE_REGISTRATION);
                startActivity(creditRegIntent);
                // Finishing keeps this activity off the back stack, so Back from registration does
                // not return here.
                finish();
        }
    }

}
