/*
 * Routes the user to the right credit-score screen as soon as the activity is created. Without a
 * stored OAuth token it shows a migration dialog. If the stored credit-monitor status reports an
 * error, it starts a background fix-report request when none is flagged as running, then shows an
 * OK alert. Otherwise it opens either the score screen or the registration screen, records an
 * analytics event and finishes. The in-progress flag is shared between whereShouldIGo and
 * onActionComplete, and onPause dismisses any alert still showing.
 */
package com.lorlemex.core.creditmonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.overview.LoggedInMigrationDialog;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.CreditVendorDataCache;
import com.lorlemex.data.service.rest.CreditMonitorService;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.MintSharedPreferences;
import com.omniture.AppMeasurement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CreditScoreRouterActivity extends MintBaseActivity implements AsyncAction.Listener {

    /**
     * Held so onPause can dismiss the alert created in the report-in-error branch; nulled there so
     * a second pause does nothing.
     */
    private AlertDialog alertDialog;
    // async actions
    private static final int ASYNC_ACTION_FIX_REPORT = 101;
    /**
     * Static key under which the fix-report action is launched; results come back through
     * onActionComplete with ASYNC_ACTION_FIX_REPORT as the action code.
     */
    private static final AsyncAction.Key actionKey = new AsyncAction.Key(
            CreditScoreRouterActivity.class, 0l);
    /**
     * Set to true inside the action's run method and reset only when onActionComplete gets a
     * non-null response, so after a null response later calls on this instance show the plain
     * message and launch nothing.
     */
    private boolean isAsyncActionInProgress = false;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mint_credit_router_activity);
        // Routing runs right after the layout is set; only the branch that starts another activity
        // finishes this one, while the dialog branches leave it open.
        whereShouldIGo();

    }

    /**
     * This method decides where should the user be sent. If the user is registered, show them the credit score,
     * if not registered show them the sign-up form.
     */
    public void whereShouldIGo() {
        // TextUtils.isEmpty is true for both null and "", so a missing token leads only to the
        // migration dialog and no status is read.
        if (TextUtils.isEmpty(MintSharedPreferences.getOauthToken())) {
            LoggedInMigrationDialog.newInstance("credit_score_router").show(getSupportFragmentManager(),
                    "migration_dialog");
        } else {
            // The error check runs before the registration check, so a report in error is handled
            // here even when registration is complete.
            CreditMonitorService.CreditMonitorStatus cmStatus = MintSharedPreferences.getCreditMonitorStatus();
            if (cmStatus.isReportInError()) {
                // Built before launch so the anonymous Action can capture it as a final local.
                final Map<String, Object> fixReportParams =  getFixReportParams();
                // Default text, kept when a request is already flagged as running; it is replaced
                // only when a new request is launched just below.
                String msg = getResources().getString(R.string.mint_cm_fix_report_msg);
                if (!isAsyncActionInProgress) {
                    msg = getResources().getString(R.string.mint_cm_fix_report_ok_msg);
                    AsyncAction.launch(actionKey, ASYNC_ACTION_FIX_REPORT,
                        new AsyncAction.Action() {
                        @Override
                            public ResponseDto run() {
                                // The flag is raised when the action body runs, not when it is
                                // launched.
                                isAsyncActionInProgress = true;
                                return new CreditMonitorService().tryFixReportInError(fixReportParams);
                            }
                        });
                }
                // The alert is shown whether or not a request was launched; only its message
                // differs.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(msg)
                       .setPositiveButton(R.string.mint_ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               dialog.dismiss();
                           }
                       });
                alertDialog = builder.create();
                alertDialog.show();
            } else {
                Intent intent = new Intent();
                if (cmStatus.isRegistrationComplete()) {
                    // Registered users go to the score screen, tagged as "see details"; everyone
                    // else goes to registration, tagged as "get your free score".
                    intent.setClassName(getActivity(), MintConstants.ACTIVITY_CREDIT_SCORE);
                    AppMeasurement m = MintOmnitureTrackingUtility.initializeAppMeasurement("overview");
                    // initializeAppMeasurement can return null, in which case the event is skipped
                    // but navigation still happens.
                    if (m != null) {
                        m.eVar26 = "overview/credit score/see details";
                        MintOmnitureTrackingUtility.track(m);
                    }
                }
                else {
                    intent.setClassName(getActivity(), MintConstants.ACTIVITY_CREDIT_SCORE_REGISTRATION);
                    AppMeasurement m = MintOmnitureTrackingUtility.initializeAppMeasurement("overview");
                    if (m != null) {
                        m.eVar26 = "overview/credit score/get your free score";
                        MintOmnitureTrackingUtility.track(m);
                    }
                }
                // finish() removes the router, so Back from the target screen does not return to
                // it.
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void tracePage(String pageName) {
    }

    @Override
    public void onActionComplete(AsyncAction.Key key, final int actionCode, final ResponseDto response) {
        // Success means only that a response object came back; its contents are not inspected.
        final boolean isSuccess = (null != response);
        switch (actionCode) {
        case ASYNC_ACTION_FIX_REPORT:
            if (isSuccess) {
                isAsyncActionInProgress = false;
            }
            break;
        default:
        }
    }

    /**
     * Builds a two-level request body: creditReportRequested maps to refreshDate (today as
     * yyyy-MM-dd) and creditScoreProviderRef, which holds the provider id from the vendor cache as
     * a string under "id".
     */
    private Map<String, Object> getFixReportParams() {
        //Credit Score Provider
        Map<String, String> scoreProviderRef = new HashMap<String, String>();
        scoreProviderRef.put("id", String.valueOf(CreditVendorDataCache.getVendorIdByName("equifax")));

        // Refresh date
        Date refreshDate = new Date();
        // Locale.US keeps the date digits and separators the same whatever the device locale is.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String formattedDateStr = df.format(refreshDate);

        // Create a map for the refresh date and provider id
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("refreshDate", formattedDateStr);
        params.put("creditScoreProviderRef", scoreProviderRef);

        Map<String, Object> fixReportParams = new HashMap<String, Object>();
        fixReportParams.put("creditReportRequested", params);

        return fixReportParams;
    }

    @Override
    public void onPause() {
        // Dismisses the alert so it does not stay attached to a window that is going away, then
        // clears the reference.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onPause();
    }

}
