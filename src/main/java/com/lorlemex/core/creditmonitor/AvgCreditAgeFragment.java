/*
 * Shows a card with the average age of credit from the first credit report, colored by the
 * report's band, plus the ages of the newest and oldest lines and a tip in the footer.
 * onCreateView inflates the layout and wires the footer link handler and the menu button. getData
 * fills the section, band and tip fields from CreditDao. drawFragment then writes them into views
 * kept from onCreateView, so both must have run first. The menu opens a learn-more dialog built
 * from this section's band list.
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

public class AvgCreditAgeFragment extends CardFragment implements View.OnClickListener {
    Activity activity;
    List<CreditReportDto> creditReports;
    private View rootView;
    /**
     * Null until getData succeeds with a vendor and at least one report. While it, the band or the
     * tip is null, drawFragment leaves the views untouched.
     */
    private CreditSectionDto.Age ageOfCredit;
    private BandDto currentBand;
    private List<BandDto> bands;
    private TipDto tip;
    TextView footer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        rootView = inflater.inflate(R.layout.mint_cr_avg_credit_age, container, false);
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
        // If either check fails, nothing is reset, so fields from a previous successful load
        // remain and are still drawn.
        if (vendor != null && creditReports.size() > 0) {
            ageOfCredit = (CreditSectionDto.Age) creditReports.get(0).getSection(CreditSectionDto.SECTION_AGE);
            // Section id 2 is used for both the current band and the band list. This keeps the
            // color shown on the card and the bands handed to the dialog in the same section.
            currentBand = vendor.getBandForSection(2, ageOfCredit.getBandId());
            bands = vendor.getBandsForSection(2);
            if (currentBand != null)
            {
                // Assumes the band has at least one tip; get(0) on an empty tip list throws.
                tip = (TipDto)currentBand.getTips().get(0);
            }
        }
    }

    @Override
    public void drawFragment() {
        if (ageOfCredit != null && currentBand != null && tip != null) {

            TextView avgAgeTextView = (TextView) rootView.findViewById(R.id.credit_age);
            // The average and the newest/oldest values go through different formatters
            // (convertMonthsToYears versus convertDateToYears), so the two kinds of input are not
            // interchangeable.
            avgAgeTextView.setText(MintFormatUtils.convertMonthsToYears(ageOfCredit.getAverage(), false));
            avgAgeTextView.setTextColor(getColorFromScore());

            ((TextView) rootView.findViewById(R.id.new_line_text)).setText(MintFormatUtils.convertDateToYears(ageOfCredit.getNewest(), true));
            ((TextView) rootView.findViewById(R.id.old_line_text)).setText(MintFormatUtils.convertDateToYears(ageOfCredit.getOldest(), true));
            ((TextView) rootView.findViewById(R.id.card_title)).setText(getString(R.string.mint_avg_credit_age));
            ((TextView) rootView.findViewById(R.id.card_footer_title)).setText(tip.getTitle());
            footer.setText(Html.fromHtml(tip.getText()));
        }
    }

    public int getColorFromScore() {
        // Color.parseColor turns the band's color string into an int, e.g. "#00FF00" into opaque
        // green. An unparsable string throws IllegalArgumentException.
        return Color.parseColor(currentBand.getColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        tracePage();
    }

    @Override
    public String getOmnitureName() {
        return  "credit score/average age of credit";
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.card_menu) {
            final FragmentManager fm = getFragmentManager();
            fm.beginTransaction().addToBackStack(null);
            final CreditReportLearnMoreDialog learnMoreDialog = new CreditReportLearnMoreDialog();
            // Unlike the account-history and inquiries cards, this one passes the extra " years"
            // string along with the bands.
            learnMoreDialog.setBands(bands,currentBand," years");
            learnMoreDialog.setInfo(R.string.mint_credit_about_age_of_credit,R.string.mint_credit_about_age_of_credit_text);
            learnMoreDialog.show(fm, "acctHistLMDialog");
            MintOmnitureTrackingUtility.tracePage("credit score/about age of credit");
        }
    }
}
