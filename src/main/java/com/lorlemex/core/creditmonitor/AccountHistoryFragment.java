/*
 * Shows a card summarizing account history from the first credit report: the total, open and
 * closed account counts, with the total colored by the report's band and a tip in the footer.
 * onCreateView inflates the card and wires up the footer and the menu. getData loads the report,
 * the band list, the current band and that band's first tip into fields. drawFragment reads those
 * fields and the views saved in onCreateView, so both must have run before it draws anything.
 * Tapping the card menu opens a learn-more dialog built from the same bands.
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

public class AccountHistoryFragment extends CardFragment implements View.OnClickListener {
    Activity activity;
    List<CreditReportDto> creditReports;
    private View rootView;
    /**
     * Stays null until getData finds a vendor and at least one report. drawFragment draws nothing
     * while this, currentBand or tip is null.
     */
    private CreditSectionDto.Accounts accountHist;
    private BandDto currentBand;
    private List<BandDto> bands;
    private TipDto tip;
    TextView footer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        rootView = inflater.inflate(R.layout.mint_cr_account_history, container, false);
        footer = (TextView) rootView.findViewById(R.id.card_footer_text);
        // The footer text is HTML taken from the tip. This handler receives touches on it,
        // together with the card's tracking name.
        footer.setOnTouchListener(new LinkTouchHandler(activity, footer,getOmnitureName()));
        View cardMenu = rootView.findViewById(R.id.card_menu);
        cardMenu.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void getData() {
        VendorDto vendor = CreditDao.getInstance().getVendorDto(2);
        creditReports = CreditDao.getInstance().getAllDtos();
        // With no vendor or an empty report list, the fields keep whatever they held before. The
        // first time that means null; after an earlier load, the earlier data is drawn again.
        if (vendor != null && creditReports.size() > 0) {
            accountHist = (CreditSectionDto.Accounts) creditReports.get(0).getSection(CreditSectionDto.SECTION_ACCOUNTS);
            currentBand = vendor.getBandForSection(3, accountHist.getBandId());
            bands = vendor.getBandsForSection(3);
            if (currentBand != null)
            {
                // Only the band's first tip is used. The band must carry at least one tip, since
                // get(0) on an empty list throws.
                tip = (TipDto)currentBand.getTips().get(0);
            }
        }
    }

    @Override
    public void drawFragment() {
        if (accountHist != null && currentBand != null && tip != null) {

            TextView totalTextView = (TextView) rootView.findViewById(R.id.total_accts_text);
            totalTextView.setText(String.valueOf(accountHist.getTotal()));
            totalTextView.setTextColor(getColorFromScore());

            ((TextView) rootView.findViewById(R.id.open_accts_text)).setText(String.valueOf(accountHist.getOpen()));
            ((TextView) rootView.findViewById(R.id.closed_accts_text)).setText(String.valueOf(accountHist.getClosed()));
            ((TextView) rootView.findViewById(R.id.card_title)).setText(getString(R.string.mint_acct_hist));
            ((TextView) rootView.findViewById(R.id.card_footer_title)).setText(tip.getTitle());
            footer.setText(Html.fromHtml(tip.getText()));
        }
    }

    public int getColorFromScore() {
        // The band color is a string parsed by Color.parseColor. For example, "#FF0000" gives
        // opaque red; a string it cannot parse throws IllegalArgumentException.
        return Color.parseColor(currentBand.getColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the page on every resume, not just when the card is first created.
        tracePage();
    }

    @Override
    public String getOmnitureName() {
        return "credit score/account history";
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.card_menu) {
            final FragmentManager fm = getFragmentManager();
            fm.beginTransaction().addToBackStack(null);
            final CreditReportLearnMoreDialog learnMoreDialog = new CreditReportLearnMoreDialog();
            learnMoreDialog.setBands(bands,currentBand);
            learnMoreDialog.setInfo(R.string.mint_credit_about_total_accounts,R.string.mint_credit_about_total_accounts_text);
            learnMoreDialog.show(fm, "acctHistLMDialog");
            MintOmnitureTrackingUtility.tracePage("credit score/about account history");
        }
    }
}
