/*
 * Shows a credit card summarising payment history from the first stored credit report: the on-time
 * percentage coloured by the report's band, the total and late payment counts, and the band's
 * first tip as a footer. getData loads the vendor and reports and fills the payments section,
 * current band, band list and tip. drawFragment draws only when all three of section, band and tip
 * are set. It also reads views inflated in onCreateView, so that call must come first. The card
 * menu opens a learn-more dialog built from the same band list and current band.
 */
package com.lorlemex.core.creditmonitor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.CardFragment;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.dto.BandDto;
import com.lorlemex.data.dto.TipDto;
import com.lorlemex.data.dto.VendorDto;
import com.lorlemex.data.mm.dao.CreditDao;
import com.lorlemex.data.mm.dto.CreditReportDto;
import com.lorlemex.data.mm.dto.CreditSectionDto;

import java.util.List;

public class PaymentHistoryFragment extends CardFragment implements View.OnClickListener {
    private CreditSectionDto.Payments paymentHist;
    private BandDto currentBand;
    private List<BandDto> bands;
    private TipDto tip;
    private View rootView;
    TextView footer;
    Activity activity;
    List<CreditReportDto> creditReports;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.mint_cr_payment_history, container, false);
        footer = (TextView) rootView.findViewById(R.id.card_footer_text);
        // Touches on the footer text go to LinkTouchHandler, which gets this card's tracking page
        // name.
        footer.setOnTouchListener(new LinkTouchHandler(activity, footer, getOmnitureName()));
        View cardMenu = rootView.findViewById(R.id.card_menu);
        cardMenu.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void getData() {
        VendorDto vendor = CreditDao.getInstance().getVendorDto(2);
        creditReports = CreditDao.getInstance().getAllDtos();

        // Both a vendor and at least one report are needed; otherwise the fields keep whatever
        // they held before, and a first call leaves them null, so drawFragment returns early.
        if (vendor != null && creditReports.size() > 0) {
            // Only the first report in the list is read, and its payments section is cast to the
            // Payments type.
            paymentHist = (CreditSectionDto.Payments) creditReports.get(0).getSection(CreditSectionDto.SECTION_PAYMENTS);
            currentBand = vendor.getBandForSection(1,
                    paymentHist.getBandId());
            bands = vendor.getBandsForSection(1);
            // The tip is set only when a band matched, and get(0) expects that band to hold at
            // least one tip.
            if (currentBand != null) {
                tip = (TipDto) currentBand.getTips().get(0);
            }
        }
    }

    /**
     * Draw opening view state.
     */
    @Override
    public void drawFragment() {
        if (paymentHist == null || currentBand == null || tip == null) {
            return;
        }

        // For an on-time value of 97 this gives "97%".
        String onTimePymtsText =
                String.valueOf(paymentHist.getOnTimePerct()) + "%";
        TextView onTimeTextView = (TextView) rootView.findViewById(R.id.on_time_pymts_text);
        onTimeTextView.setText(onTimePymtsText);
        onTimeTextView.setTextColor(getColor());

        ((TextView) rootView.findViewById(R.id.total_pymt_text)).setText(String.valueOf(
                paymentHist.getTotal()));
        ((TextView) rootView.findViewById(R.id.late_pymt_text)).setText(String.valueOf(
                paymentHist.getLate()));
        ((TextView) rootView.findViewById(R.id.card_title)).setText(getString(R.string.mint_payment_hist));
        ((TextView) rootView.findViewById(R.id.card_footer_title)).setText(tip.getTitle());
        footer.setText(Html.fromHtml(tip.getText()));
    }

    /**
     * Gets color from "color" section of band object.
     *
     * @return Color of band.
     */
    public int getColor() {
        // Color.parseColor throws IllegalArgumentException if the band's colour string cannot be
        // parsed.
        return Color.parseColor(currentBand.getColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        tracePage();
    }

    @Override
    public String getOmnitureName() {
        return "credit score/payment history";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.card_menu) {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().addToBackStack(null);
            CreditReportLearnMoreDialog learnMoreDialog = new CreditReportLearnMoreDialog();
            // Passes the band list and current band from getData; both stay null if getData found
            // no vendor or report.
            learnMoreDialog.setBands(bands, currentBand, "%");
            learnMoreDialog.setInfo(R.string.mint_credit_about_payment_history, R.string.mint_credit_about_payment_history_text);
            learnMoreDialog.show(fm, "acctHistLMDialog");
            // The dialog is tracked under its own page name, separate from getOmnitureName.
            MintOmnitureTrackingUtility.tracePage("credit score/about payment history");
        }
    }
}
