/*
 * Shows a card with the number of credit inquiries from the first credit report, colored by the
 * report's band, plus the ages of the newest and oldest inquiries and a tip in the footer.
 * onCreateView inflates the view and hooks up the footer and menu. getData loads the section, the
 * band list, the current band and its first tip into fields. drawFragment needs both of those to
 * have run, because it uses rootView, footer and the loaded fields together. The menu opens a
 * learn-more dialog with this section's bands and explanatory text.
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
import com.lorlemex.data.util.MintFormatUtils;

import java.util.List;

public class CreditInquiriesFragment extends CardFragment implements View.OnClickListener {
    Activity activity;
    List<CreditReportDto> creditReports;
    private View rootView;
    /**
     * Null until getData finds both a vendor and a report. drawFragment skips all drawing while
     * this, currentBand or tip is null.
     */
    private CreditSectionDto.Inquiries creditInquiries;
    private BandDto currentBand;
    private List<BandDto> bands;
    private TipDto tip;
    TextView footer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        rootView = inflater.inflate(R.layout.mint_cr_credit_inquiries, container, false);
        footer = (TextView) rootView.findViewById(R.id.card_footer_text);
        footer.setOnTouchListener(new LinkTouchHandler(activity, footer,getOmnitureName()));
        View cardMenu = rootView.findViewById(R.id.card_menu);
        cardMenu.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void getData() {
        VendorDto vendor = CreditDao.getInstance().getVendorDto(2);
        creditReports = CreditDao.getInstance().getAllDtos();
        // When there is no vendor or the report list is empty, the earlier field values are kept,
        // so a previous load is redrawn.
        if (vendor != null && creditReports.size() > 0) {
            creditInquiries = (CreditSectionDto.Inquiries) creditReports.get(0).getSection(CreditSectionDto.SECTION_INQUIRIES);
            // The band is looked up in section 4, the same section as the band list that the
            // dialog receives.
            currentBand = CreditDao.getInstance().getVendorDto(2).getBandForSection(4, creditInquiries.getBandId());
            bands = vendor.getBandsForSection(4);
            if (currentBand != null)
            {
                // The band is expected to hold at least one tip; an empty tip list makes get(0)
                // throw.
                tip = (TipDto)currentBand.getTips().get(0);
            }
        }
    }

    @Override
    public void drawFragment() {
        if (creditInquiries != null && currentBand != null && tip != null) {

            int numCreditInquiries = creditInquiries.getInquiries();
            TextView inquiriesTextView = (TextView) rootView.findViewById(R.id.credit_inquiries);
            inquiriesTextView.setText(String.valueOf(numCreditInquiries));
            inquiriesTextView.setTextColor(getColorFromScore());

            // These defaults are shown when there are no inquiries. With 0, both labels read
            // "None"; with, say, 3, both dates are formatted. A negative count also leaves "None".
            String newestInquiryAge = "None";
            String oldestInquiryAge = "None";
            if (numCreditInquiries > 0) {
                newestInquiryAge = MintFormatUtils.convertDateToYears(creditInquiries.getNewest(), true);
                oldestInquiryAge = MintFormatUtils.convertDateToYears(creditInquiries.getOldest(), true);
            }

            ((TextView) rootView.findViewById(R.id.new_inquiry_text)).setText(newestInquiryAge);
            ((TextView) rootView.findViewById(R.id.old_inquiry_text)).setText(oldestInquiryAge);
            ((TextView) rootView.findViewById(R.id.card_title)).setText(getString(R.string.mint_credit_inquiries));
            ((TextView) rootView.findViewById(R.id.card_footer_title)).setText(tip.getTitle());
            footer.setText(Html.fromHtml(tip.getText()));
        }
    }

    public int getColorFromScore() {
        // Parses the band's color string, e.g. "#0000FF" becomes opaque blue. An unparsable value
        // throws IllegalArgumentException.
        return Color.parseColor(currentBand.getColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        tracePage();
    }

    @Override
    public String getOmnitureName() {
        return "credit score/credit inquiries";
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.card_menu) {
            final FragmentManager fm = getFragmentManager();
            fm.beginTransaction().addToBackStack(null);
            final CreditReportLearnMoreDialog learnMoreDialog = new CreditReportLearnMoreDialog();
            // Same dialog setup as the account-history card, but with the inquiries text. No "
            // years" string is passed, unlike the age card.
            learnMoreDialog.setBands(bands,currentBand);
            learnMoreDialog.setInfo(R.string.mint_credit_about_credit_inquiries,R.string.mint_credit_about_credit_inquiries_text);
            learnMoreDialog.show(fm, "acctHistLMDialog");
            MintOmnitureTrackingUtility.tracePage("credit score/about credit inquiries");
        }
    }
}
