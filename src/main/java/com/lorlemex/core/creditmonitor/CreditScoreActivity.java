/*
 * Hosts the credit score screen and checks the stored credit monitor status each time the activity
 * resumes. Below registration completed, it hands over to the registration activity and closes
 * itself. In the credit report error state, it starts a background request for the next state that
 * the DAO gives for that status. The request runs under a static key, and onPause unregisters this
 * activity from that key.
 */
package com.lorlemex.core.creditmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.CreditDao;
import com.lorlemex.data.service.rest.CreditMonitorService;
import com.lorlemex.data.service.rest.NextStates;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class CreditScoreActivity extends MintBaseActivity implements AsyncAction.Listener {

    private static final int ASYNC_ACTION_FIX_REPORT = 100;
    /**
     * Static with id 0, so every instance of this activity uses the same key for its background
     * action.
     */
    private static final AsyncAction.Key actionKey = new AsyncAction.Key(CreditScoreActivity.class, 0L);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNav(R.layout.mint_credit_score_activity);
        setTitle(R.string.mint_credit_score);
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
        // do nothing
    }

    @Override
    public void onResume() {
        super.onResume();
        CreditMonitorService.CreditMonitorStatus cmStatus = MintSharedPreferences.getCreditMonitorStatus();
        // Compares the statuses by their integer order, so any status ranked before registration
        // completed sends the user to registration.
        if (cmStatus.toInt() < CreditMonitorService.CreditMonitorStatus.REGISTRATION_COMPLETED.toInt()) {
            Intent creditRegIntent = new Intent();
            creditRegIntent.setClassName(this, MintConstants.ACTIVITY_CREDIT_SCORE_REGISTRATION);
            startActivity(creditRegIntent);
            // Finishing here keeps this screen off the back stack behind the registration screen.
            finish();
        } else if (cmStatus == CreditMonitorService.CreditMonitorStatus.CREDIT_REPORT_ERROR) {
            final NextStates.NextState nextState = CreditDao.getInstance().getCMNextStates()
                    .getNextStateForCMStatus(cmStatus);
            // Both values are final so that the anonymous action can read them when it runs later.
            final Map<String, Object> parameters = new HashMap<String, Object>();
            AsyncAction.launch(
                    actionKey,
                    ASYNC_ACTION_FIX_REPORT,
                    new AsyncAction.Action() {
                        public ResponseDto run() {
                            return new CreditMonitorService().makeCreditMonitorRequest(nextState,
                                    parameters);
                        }
                    });
        }
    }

    @Override
    public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto result) {

    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the resume path: the listener for actionKey is dropped whenever the activity
        // pauses.
        AsyncAction.unregister(actionKey, this);
    }
}
