/*
 * Shows a credit-usage card for the first stored credit report. getData reads the report's usage
 * section from vendor 2, finds that section's current band and the band's first tip, and keeps all
 * bands for the section. drawFragment fills the ring, amounts, title and tip footer from that
 * state, but only when usage, band and tip were all found. Links in the footer are handled by
 * LinkTouchHandler. The card menu opens a learn-more dialog listing the section's bands.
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
import com.lorlemex.core.comp.MintRingGraph;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.dto.BandDto;
import com.lorlemex.data.dto.TipDto;
import com.lorlemex.data.dto.VendorDto;
import com.lorlemex.data.mm.dao.CreditDao;
import com.lorlemex.data.mm.dto.CreditReportDto;
import com.lorlemex.data.mm.dto.CreditSectionDto;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.List;

public class CreditUtilizationFragment extends CardFragment implements View.OnClickListener {

    Activity activity;
    /**
     * All bands of the usage section, which is index 0; passed to the learn-more dialog.
     */
    private List<BandDto> bands;
    /**
     * The band matching the report's usage band id; it supplies the arc color and the tip.
     */
    BandDto currentBand;
    private CreditSectionDto.Usage creditUtil;
    private TipDto tip;
    TextView footer;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.mint_cr_credit_utilization, container, false);
        footer = ((TextView) rootView.findViewById(R.id.card_footer_text));
        // The footer shows tip HTML, so its link taps go through LinkTouchHandler, which tags
        // analytics with this card's name.
        footer.setOnTouchListener(new LinkTouchHandler(activity, footer, getOmnitureName()));
        View cardMenu = rootView.findViewById(R.id.card_menu);
        cardMenu.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void getData() {
        // The vendor and the report list are both needed; with no vendor or no reports every field
        // stays null and drawFragment draws nothing.
        VendorDto vendor = CreditDao.getInstance().getVendorDto(2);
        List<CreditReportDto> creditReports = CreditDao.getInstance().getAllDtos();
        if (vendor != null && creditReports.size() > 0) {
            // Only the first report in the list is used.
            creditUtil = (CreditSectionDto.Usage) creditReports.get(0)
                .getSection(CreditSectionDto.SECTION_USAGE);
            // Usage bands are looked up under section index 0 using the band id stored in the
            // usage section.
            currentBand = CreditDao.getInstance().getVendorDto(2)
                    .getBandForSection(0, creditUtil.getBandId());
            bands = vendor.getBandsForSection(0);
            if (currentBand != null) {
                // Only the first tip of the band is shown; with no band, tip stays null and the
                // card is not drawn.
                tip = (TipDto) currentBand.getTips().get(0);
            }
        }
    }

    @Override
    public void drawFragment() {
        if (creditUtil != null && currentBand != null && tip != null) {
            // The percentage is passed straight to the ring as its arc length.
            int creditUtilPerct = creditUtil.getPercentage();

            MintRingGraph creditUtilRing = (MintRingGraph) rootView.findViewById(R.id.credit_util_ring);
            creditUtilRing.setArcLength((int) creditUtilPerct);
            // The color comes only from the current band; the percentage argument does not change
            // it.
            creditUtilRing.setArcColor(getArcColor(creditUtilPerct));

            ((TextView) rootView.findViewById(R.id.debt_amount))
                    .setText(MintFormatUtils.formatCurrencyNoCents(creditUtil.getAmount()));
            ((TextView) rootView.findViewById(R.id.credit_limit_amount))
                    .setText(MintFormatUtils.formatCurrencyNoCents(creditUtil.getLimit()));
            ((TextView) rootView.findViewById(R.id.card_title)).setText(
                    getString(R.string.mint_credit_usage));
            ((TextView) rootView.findViewById(R.id.card_footer_title)).setText(tip.getTitle());
            // Html.fromHtml turns links in the tip into URL spans, which is what LinkTouchHandler
            // reads from getUrls.
            footer.setText(Html.fromHtml(tip.getText()));
        }
    }

    private int getArcColor(int arcLength) {
        // Color.parseColor throws IllegalArgumentException if the band's color string cannot be
        // parsed.
        return Color.parseColor(currentBand.getColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a page view on every resume, not only the first.
        tracePage();
    }

    @Override
    public String getOmnitureName() {
        // Used for page tracing and as the prefix of footer-link analytics values.
        return "credit score/credit usage";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.card_menu) {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().addToBackStack(null);
            CreditReportLearnMoreDialog learnMoreDialog = new CreditReportLearnMoreDialog();
            // Unlike the derogatory-marks card, this passes "%" as a third argument alongside the
            // bands.
            learnMoreDialog.setBands(bands, currentBand, "%");
            learnMoreDialog.setInfo(R.string.mint_credit_about_credit_usage,
                    R.string.mint_credit_about_credit_usage_text);
            learnMoreDialog.show(fm, "acctHistLMDialog");
            MintOmnitureTrackingUtility.tracePage("credit score/about credit usage");
        }
    }
}
