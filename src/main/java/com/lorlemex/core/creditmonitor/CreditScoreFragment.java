/*
 * Shows the user's current credit score with an animated number and scale pointer, the band title,
 * a carousel of tips for that band and a link to the full report. getData pulls the latest report
 * and the bands for one section of one vendor from the credit DAO, seeding the DAO from the vendor
 * cache when it has no vendors yet. drawFragment shows a no-score view unless the report, bands,
 * current band and tips are all present. The score and pointer are animated by ObjectAnimator
 * through the public setScore and setPointerX setters, starting from the previous report's score.
 */
package com.lorlemex.core.creditmonitor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.MintCarousel;
import com.lorlemex.core.comp.MintCreditScoreScale;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.BandDto;
import com.lorlemex.data.dto.TipDto;
import com.lorlemex.data.dto.VendorDto;
import com.lorlemex.data.mm.CreditVendorDataCache;
import com.lorlemex.data.mm.dao.CreditDao;
import com.lorlemex.data.mm.dto.CreditReportDto;

import java.util.List;

public class CreditScoreFragment extends MintBaseFragment implements View.OnClickListener {

    private View rootView;

    private CreditReportDto creditReport;

    private List<BandDto> bands;
    private List<TipDto> tips;
    private BandDto currentBand;

    private TextView scoreTV;

    private MintCreditScoreScale csScale;

    private LinearLayout showReportTV;

    /**
     * Delay in ms before the status text is shown when the score has changed.
     */
    private static final long START_OFFSET = 750;
    private static final long DURATION = 1000;
    /**
     * Tension for the overshoot interpolator: the animations run a little past their end values
     * before settling.
     */
    private static final float INTERP_TENSION = 2.0f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mint_credit_score_fragment, container, false);
        rootView.setTag(this);

        // Starts in the loading state; drawFragment turns this off only on the path that has a
        // score to show.
        showProgress(true);
        scoreTV = (TextView)rootView.findViewById(R.id.score_textview);
        csScale = (MintCreditScoreScale) rootView.findViewById(R.id.score_scale);
        showReportTV = (LinearLayout)rootView.findViewById(R.id.show_credit_report);
        showReportTV.setOnClickListener(this);

        // Set Equifax dispute link
        TextView disputeLink = (TextView) rootView.findViewById(R.id.dispute_tap_target);
        disputeLink.setText(Html.fromHtml(
                CreditScoreFragment.this.getString(R.string.mint_credit_score_equifax_dispute)));
        disputeLink.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    private void showProgress(boolean show) {
        // The status view is hidden while loading.
        int visibility = show ? View.GONE : View.VISIBLE;

        rootView.findViewById(R.id.credit_status_view).
                setVisibility(visibility);

        showProgressSpinner(show);
    }

    @Override
    protected void getData() {
        CreditDao creditDao = CreditDao.getInstance();

        // Nothing is loaded until the vendor cache is ready; the fields then stay null and
        // drawFragment shows the no-score view.
        if (CreditVendorDataCache.isCreditVendorCacheReady()) {
            // The DAO is seeded from the cache only when it holds no vendors, so vendor data
            // already there is not replaced.
            if (CreditDao.getInstance().getAllVendors() == null) {
                creditDao.setVendorDtos(CreditVendorDataCache.getVendorDtos());
            }

            if (CreditDao.getInstance().getVendorDto(2) != null) {
                creditReport = creditDao.getLatestReport();
                if (creditReport != null) {
                    VendorDto vendor = CreditDao.getInstance().getVendorDto(2);
                    // Bands for section 6 of vendor 2; currentBand is then the band in that
                    // section that matches the report's band id.
                    bands = vendor.getBandsForSection(6);

                    if (bands != null && ! bands.isEmpty()) {
                        currentBand = vendor.getBandForSection(6,
                                creditReport.getBandId());
                        // The scale gets its bands here, before drawFragment asks it for pointer
                        // positions.
                        csScale.setBands(bands);
                        tips = currentBand.getTips();
                    }
                }
            }
        }
    }

    @Override
    public void drawFragment() {

        // Any missing piece hides the score content and shows the no-score view instead.
        if(bands == null || currentBand == null || tips == null || creditReport == null) {
            rootView.findViewById(R.id.credit_score_content).setVisibility(View.GONE);
            rootView.findViewById(R.id.no_score).setVisibility(View.VISIBLE);
            return;
        }

        //incase our data checks out, then we show it
        rootView.findViewById(R.id.credit_score_content).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.no_score).setVisibility(View.GONE);

        showProgress(false);

        // With no previous report the animation starts from 280; a current score of 700 then
        // counts up from 280 to 700.
        int oldScore = 280;
        CreditReportDto prevReport = CreditDao.getInstance().getPrevReport();
        if (prevReport != null) {
            oldScore = prevReport.getScore();
        }
        int currentScore = creditReport.getScore();

        // Sets the first frame before the animator's start delay, so the old score is visible
        // while waiting.
        setScore(oldScore);
        // ObjectAnimator finds setScore by the property name "score", so that setter must keep its
        // name and its public int signature; the same holds for setPointerX and "pointerX".
        ObjectAnimator scoreAnimator = ObjectAnimator.ofInt(this, "score",
                oldScore, currentScore);
        setupAnimator(scoreAnimator);
        scoreAnimator.start();

        // Pointer positions come from the scale, which converts a score to an x value using the
        // bands set in getData.
        float oldPointerX = csScale.calcPointerX(oldScore);
        float pointerX = csScale.calcPointerX(currentScore);
        ObjectAnimator pointerAnimator = ObjectAnimator.ofFloat(this, "pointerX",
                oldPointerX, pointerX);
        setupAnimator(pointerAnimator);
        pointerAnimator.start();

        TextView statusTV = (TextView) rootView.findViewById(R.id.status_textview);
        statusTV.setText(currentBand.getTitle().toLowerCase().trim() + ".");
        // The animated show of the status text runs only when the score has changed.
        if (oldScore != currentScore)
            MintUtils.showHideWithAnimation(statusTV, DURATION, START_OFFSET, true);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        MintCarousel carousel =
                (MintCarousel) rootView.findViewById(R.id.hero);

        // Cleared first so that a redraw does not stack a second set of tip cards.
        carousel.removeAllViews();

        if (tips != null) {
            for (TipDto tip : tips) {
                View view = inflater.inflate(R.layout.mint_credit_score_tip, null);
                ((TextView)view.findViewById(R.id.tip_header)).setText(tip.getTitle());
                ((TextView)view.findViewById(R.id.tip_content)).setText(Html.fromHtml(tip.getText()));
                carousel.addView(view);
            }
            carousel.reinitialize();
            carousel.animateCards(1, 0, 0L);
        }
    }

    @Override
    public void onClick(View v) {
        // Launch the credit report activity
        if (v.getId() == R.id.show_credit_report) {
            Intent creditReportIntent = new Intent();
            creditReportIntent.setClassName(getActivity(), MintConstants.ACTIVITY_CREDIT_REPORT);
            startActivity(creditReportIntent);
        }
    }




    /**
     * Called on each animation frame. The color comes from the current band, not from the number
     * being shown, so it stays the same throughout the count.
     */
    public void setScore(int score) {
        scoreTV.setText(Integer.toString(score));
        if (csScale != null)
            scoreTV.setTextColor(csScale.getColor(currentBand));
    }

    /**
     * Called on each frame of the pointer animation; ignored if the scale view was not found.
     */
    public void setPointerX(float pointerX) {
        if (csScale != null)
            csScale.setPointerX(pointerX);
    }

    /**
     * Both animators share this setup (overshoot, a 1000 ms start delay and a DURATION of 1000
     * ms), so the score and the pointer move in step.
     */
    private void setupAnimator(ObjectAnimator animator) {
        animator.setInterpolator(new OvershootInterpolator(INTERP_TENSION));
        animator.setStartDelay(1000);
        animator.setDuration(DURATION);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        tracePage();
    }

    @Override
    public String getOmnitureName() {
        return "credit score/details";
    }
}
