/*
 * Shows the small credit-score module on the overview screen, with one of four layouts visible:
 * loading, error, registered score, or sign-up. getData fills the credit DAO's vendors from the
 * vendor cache when needed, then loads the latest report and its band. drawFragment reports this
 * module's visibility to a BaseOverviewActivity host, switches layouts by status, and fills in the
 * score and next update date. Tapping anywhere on the module opens the credit router activity.
 */
package com.lorlemex.core.creditmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.overview.BaseOverviewActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.dto.BandDto;
import com.lorlemex.data.dto.VendorDto;
import com.lorlemex.data.mm.CreditVendorDataCache;
import com.lorlemex.data.mm.dao.CreditDao;
import com.lorlemex.data.mm.dto.CreditReportDto;
import com.lorlemex.data.service.rest.CreditMonitorService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintSharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MinCreditScoreFragment extends MintBaseFragment implements View.OnClickListener,
    AsyncAction.Listener {

    /**
     * Exactly one of these four layouts is left visible by changeVisible.
     */
    private RelativeLayout loading, errorCS, hasCS, noCS;
    private BandDto band;
    private CreditReportDto creditReport;
    private View root;
    BaseOverviewActivity baseActivity;
    /**
     * Read once when the fragment is constructed and used only for onResume page tracing;
     * changeVisible and drawFragment read the status again each time.
     */
    CreditMonitorService.CreditMonitorStatus cmStatus = MintSharedPreferences.getCreditMonitorStatus();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int resId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_credit_score_fragment);
        root = inflater.inflate(resId, container, false);
        hasCS = (RelativeLayout) root.findViewById(R.id.credit_score_min_registered);
        noCS = (RelativeLayout) root.findViewById(R.id.credit_score_min_unregistered);
        errorCS = (RelativeLayout) root.findViewById(R.id.credit_score_min_no_report);
        loading = (RelativeLayout) root.findViewById(R.id.credit_score_min_loading);
        root.setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Layouts are switched on resume as well as in drawFragment, so a status changed elsewhere
        // shows up when the user returns.
        changeVisible();
        // The tracing order matches changeVisible: error first, then registered, then sign-up.
        if (cmStatus.isReportInError()) {
            MintOmnitureTrackingUtility.tracePage("overview/cs-module-registered");
        }
        else if (cmStatus.isRegistrationComplete()) {
            MintOmnitureTrackingUtility.tracePage("overview/cs-module-details");
        }
        else {
            MintOmnitureTrackingUtility.tracePage("overview/cs-module-signup");
        }
    }

    @Override
    public void getData() {
        // With the vendor cache not ready nothing is loaded, and any report and band from an
        // earlier call are kept.
        if (CreditVendorDataCache.isCreditVendorCacheReady()) {
            /* Retrieve data from Data Manager */
            if (CreditDao.getInstance().getAllVendors() == null) {
                // Vendors are copied into the DAO only when it has none; if vendor 2 is still
                // missing afterwards, the report is not loaded.
                CreditDao.getInstance().setVendorDtos(CreditVendorDataCache.getVendorDtos());
                if (CreditDao.getInstance().getVendorDto(2) == null) {
                    return;
                }
            }
            creditReport = CreditDao.getInstance().getLatestReport();
            if (creditReport != null) {
                VendorDto vendor = CreditDao.getInstance().getVendorDto(2);
                // The overall score's band is found under section index 6; a missing vendor leaves
                // band null, so changeVisible shows loading.
                band = vendor == null ? null : vendor.getBandForSection(6,
                    creditReport.getBandId());
            }
        }
    }

    @Override
    public void drawFragment() {

        String tag = this.getClass().getName();
        // Only a BaseOverviewActivity host is told whether to show this module: shown when credit
        // monitoring is supported, with the third argument true only when feeds are not supported.
        if (getActivity() instanceof BaseOverviewActivity) {
            baseActivity = (BaseOverviewActivity) getActivity();
            baseActivity.changeFragmentVisibility(tag,
                App.getDelegate().supports(Features.CREDIT_MONITOR),
                !App.getDelegate().supports(Features.SHOW_FEEDS));
        }

        changeVisible();

        // The status is read again here, so a report and band loaded earlier are not shown once
        // registration no longer counts as complete.
        if (creditReport != null && band != null
                && MintSharedPreferences.getCreditMonitorStatus().isRegistrationComplete()) {
            TextView score = (TextView) root.findViewById(R.id.credit_score_overview_text);
            score.setText(String.valueOf(creditReport.getScore()));

            TextView status = (TextView) root.findViewById(R.id.tap_target2);
            String starting = getString(R.string.mint_cm_overview_next_update);
            long nextDateInMillis = creditReport.getNextRefreshDate();
            Date nextDate = new Date(nextDateInMillis);
            // Locale.US gives an English month abbreviation, two-digit day and four-digit year on
            // any device.
            DateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            status.setText(starting + " " + df.format(nextDate));
        }
    }

    /**
     * Chooses the layout in order: error status gives the error layout; a completed registration
     * with status CREDIT_REPORT_RECEIVED but no report also gives the error layout; report and
     * band give the score layout; any other completed registration gives loading; otherwise
     * sign-up.
     */
    private void changeVisible() {
        CreditMonitorService.CreditMonitorStatus cmStatus = MintSharedPreferences.getCreditMonitorStatus();
        if (cmStatus.isReportInError()) {
            loading.setVisibility(View.GONE);
            hasCS.setVisibility(View.GONE);
            noCS.setVisibility(View.GONE);
            errorCS.setVisibility(View.VISIBLE);
        }
        else if (cmStatus.isRegistrationComplete()) {
            // A report that the status says was received but could not be loaded is treated as an
            // error, not as still loading.
            if (cmStatus == CreditMonitorService.CreditMonitorStatus.CREDIT_REPORT_RECEIVED && creditReport == null) {
                loading.setVisibility(View.GONE);
                hasCS.setVisibility(View.GONE);
                noCS.setVisibility(View.GONE);
                errorCS.setVisibility(View.VISIBLE);
            }
            else if (creditReport != null && band != null) {
                loading.setVisibility(View.GONE);
                noCS.setVisibility(View.GONE);
                errorCS.setVisibility(View.GONE);
                hasCS.setVisibility(View.VISIBLE);
            }
            else {
                hasCS.setVisibility(View.GONE);
                noCS.setVisibility(View.GONE);
                errorCS.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
            }
        }
        else {
            loading.setVisibility(View.GONE);
            hasCS.setVisibility(View.GONE);
            errorCS.setVisibility(View.GONE);
            noCS.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click goes to the router, which picks the screen from the stored status, so this
        // fragment needs no status check here.
        Intent intent = new Intent();
        intent.setClassName(getActivity(), MintConstants.ACTIVITY_CREDIT_ROUTER);
        startActivity(intent);
    }
}
