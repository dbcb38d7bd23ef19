/*
 * Shows a derogatory-marks card for the first stored credit report. getData takes the derogatory
 * section from that report, finds its band under section index 5 of vendor 2, and keeps the band's
 * first tip. drawFragment shows the total in the band's color, the public-record and collection
 * counts, and the tip footer, but only when section, band and tip all exist. Footer links go
 * through LinkTouchHandler, and the card menu opens a learn-more dialog listing the section's
 * bands.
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

public class DerogatoryMarksFragment extends CardFragment implements View.OnClickListener {

    Activity activity;
    private List<BandDto> bands;
    private BandDto currentBand;
    private CreditSectionDto.Derogatory derogatoryMarks;
    private TipDto tip;
    TextView footer;
    private View rootView;
    /**
     * Kept as a field, unlike in the credit-usage card; only its first entry is read.
     */
    List<CreditReportDto> creditReports;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.mint_cr_derogatory_marks, container, false);
        footer = ((TextView) rootView.findViewById(R.id.card_footer_text));
        footer.setOnTouchListener(new LinkTouchHandler(activity, footer, getOmnitureName()));
        View cardMenu = rootView.findViewById(R.id.card_menu);
        cardMenu.setOnClickListener(this);
        return rootView;
    }


    @Override
    public void getData() {
        // A missing vendor 2 or an empty report list leaves every field null, so drawFragment does
        // nothing.
        VendorDto vendor = CreditDao.getInstance().getVendorDto(2);
        creditReports = CreditDao.getInstance().getAllDtos();
        if (vendor != null && creditReports.size() > 0) {
            derogatoryMarks = (CreditSectionDto.Derogatory) creditReports.get(0).getSection(CreditSectionDto.SECTION_DEROGATORY);
            // Derogatory bands are found under section index 5 with the section's own band id.
            currentBand = vendor.getBandForSection(5, derogatoryMarks.getBandId());
            bands = vendor.getBandsForSection(5);
            if (currentBand != null) {
                // Only the band's first tip is used.
                tip = (TipDto) currentBand.getTips().get(0);
            }
        }
    }

    @Override
    public void drawFragment() {
        if (derogatoryMarks != null && currentBand != null && tip != null) {
            TextView totalDerogTextView = (TextView) rootView.findViewById(R.id.total_derogatory_marks);
            totalDerogTextView.setText(String.valueOf(derogatoryMarks.getTotal()));
            // The total is colored by the current band, so the color shows the band rather than
            // being worked out from the number.
            totalDerogTextView.setTextColor(getColorFromScore());

            ((TextView) rootView.findViewById(R.id.public_records_text))
                .setText(String.valueOf(derogatoryMarks.getPublicRecords()));
            ((TextView) rootView.findViewById(R.id.collection_accts_text))
                .setText(String.valueOf(derogatoryMarks.getCollections()));
            ((TextView) rootView.findViewById(R.id.card_title))
                .setText(getString(R.string.mint_derogatory_marks));
            ((TextView) rootView.findViewById(R.id.card_footer_title))
                .setText(tip.getTitle());
            // Html.fromHtml turns the tip's links into URL spans that the footer's touch handler
            // opens.
            footer.setText(Html.fromHtml(tip.getText()));
        }
    }

    public int getColorFromScore() {
        // Only called from drawFragment after the null checks, so currentBand is set whenever it
        // runs there.
        return Color.parseColor(currentBand.getColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        tracePage();
    }

    @Override
    public String getOmnitureName() {
        return "credit score/derogatory marks";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.card_menu) {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().addToBackStack(null);
            CreditReportLearnMoreDialog learnMoreDialog = new CreditReportLearnMoreDialog();
            // Passes the bands and the current band without the "%" argument the credit-usage card
            // adds.
            learnMoreDialog.setBands(bands, currentBand);
            learnMoreDialog.setInfo(R.string.mint_credit_about_derogatory_marks,
                                    R.string.mint_credit_about_derogatory_marks_text);
            learnMoreDialog.show(fm, "acctHistLMDialog");
            MintOmnitureTrackingUtility.tracePage("credit score/about derogatory marks");
        }
    }

}
