/*
 * Shows the credit report screen: a fixed advice row with an upgrade action, a feedback button,
 * two HTML links and a column of report cards. getData loads the advice items filtered by
 * "creditscore" and builds the ordered list of six card fragment classes. drawFragment then hooks
 * a listener on the cards container so that each child view slides up with a growing delay. It
 * then asks addFragments to place the cards, and addFragments slots advice fragments between them
 * by priority in one fragment transaction. onClick routes the two tappable views to a feedback
 * activity or to an in-app web view.
 */
package com.lorlemex.core.creditmonitor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.feed.HotSpotFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dto.AdviceDto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreditReportFragment extends MintBaseFragment implements View.OnClickListener {

    /**
     * Inflated view is kept so that drawFragment can find the cards container after onCreateView
     * has run.
     */
    private View rootView;
    /**
     * Not final: each drawing of the cards starts it at 0 ms, and every added card adds 200 ms
     * to it.
     */
    private static int START_DELAY = 0;
    /**
     * Length in milliseconds of each card's slide-in animation.
     */
    private static final int DURATION = 1200;
    /**
     * Advice items from the DAO; an item whose priority equals a card index is shown just before
     * that card.
     */
    private List<AdviceDto> hotspotFragments;
    /**
     * The order of this list is the on-screen order of the cards, and its indices are what advice
     * priorities are compared against.
     */
    private List<Class<? extends MintBaseFragment>> creditReportFragmentClasses;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.mint_credit_report_fragment, container, false);

        // Set the tip title
        TextView adviceTitle = (TextView) rootView.findViewById(R.id.list_row_title);
        adviceTitle.setText(getString(R.string.mint_credit_advice_title));

        // Set the tip subtitle
        TextView adviceSubtitle = (TextView) rootView.findViewById(R.id.list_row_subtitle);
        adviceSubtitle.setText(getString(R.string.mint_credit_advice_subtitle));

        // Set tip action button.
        TextView actionTV = (TextView) rootView.findViewById(R.id.list_row_action);
        actionTV.setText(getString(R.string.mint_credit_advice_btn_text));
        // The action row and the feedback button share this fragment's onClick, which tells them
        // apart by view id.
        actionTV.setOnClickListener(this);

        // Set tip image
        ImageView adviceIV = (ImageView) rootView.findViewById(R.id.list_row_icon);
        adviceIV.setImageResource(R.drawable.mint_cm_advice);

        // Set feedback button & link
        Button feedbackButton = (Button) rootView.findViewById(R.id.feedback_button);
        TextView disputeLink = (TextView) rootView.findViewById(R.id.dispute_tap_target);
        TextView freeReportLink = (TextView) rootView.findViewById(R.id.free_report_tap_target);

        feedbackButton.setOnClickListener(this);

        // Set Equifax dispute link
        disputeLink.setText(Html.fromHtml(
                getString(R.string.mint_credit_score_equifax_dispute)));
        // Html.fromHtml turns the string resource into spanned text, and LinkMovementMethod makes
        // any links in it respond to taps.
        disputeLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Set annual credit report link
        freeReportLink.setText(Html.fromHtml(
                getString(R.string.mint_credit_score_free_report)));
        freeReportLink.setMovementMethod(LinkMovementMethod.getInstance());
        return rootView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getData() {
        // Fetched on every getData call, so a later draw uses the advice list current at that
        // time.
        hotspotFragments = AdviceDao.getInstance().getHotspotList("creditscore");
        // Built fresh each time. The order of these adds sets the index an advice priority must
        // equal: priority 2 is placed after the payment history card (index 1) and before the
        // average age card (index 2).
        creditReportFragmentClasses = new ArrayList<Class<? extends MintBaseFragment>>();
        creditReportFragmentClasses.add(CreditUtilizationFragment.class);
        creditReportFragmentClasses.add(PaymentHistoryFragment.class);
        creditReportFragmentClasses.add(AvgCreditAgeFragment.class);
        creditReportFragmentClasses.add(AccountHistoryFragment.class);
        creditReportFragmentClasses.add(CreditInquiriesFragment.class);
        creditReportFragmentClasses.add(DerogatoryMarksFragment.class);
    }

    @Override
    public void drawFragment() {
        // Nothing can be drawn until getData has filled the class list.
        if(creditReportFragmentClasses == null || creditReportFragmentClasses.size() == 0)
            return;
        LinearLayout cardsParent = (LinearLayout) rootView.findViewById(R.id.cards_parent);
        // Resets the shared stagger so that the first card added in this pass starts at once; the
        // field is static, so all instances of this fragment share it.
        START_DELAY = 0;
        // The listener fires as each fragment's view is attached to the container once the
        // committed transaction runs, so the delays follow the order in which the fragments were
        // added.
        cardsParent.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }

            TranslateAnimation animation;
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Moves the child from one parent height below its place (Y delta 1.0 relative to
                // the parent) up to its place, with no horizontal movement.
                animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                        0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
                        1.0f, Animation.RELATIVE_TO_PARENT,
                        0f);
                animation.setDuration(DURATION);
                animation.setStartOffset(START_DELAY);
                animation.setInterpolator(getActivity(),
                        R.anim.mint_slight_overshoot_interpolator);
                child.startAnimation(animation);
                // Each later child waits 200 ms more: the first starts at 0 ms, the second at 200
                // ms and the third at 400 ms.
                START_DELAY += 200;
            }
        });
        // Fragments are added by the container's id, so their views become children of cardsParent
        // and trigger the listener above.
        addFragments(cardsParent.getId());
        MintOmnitureTrackingUtility.tracePage("credit score/cs upsell");
    }

    @SuppressWarnings("unchecked")
    protected void addFragments(int parentId) {
        // Advice items whose priority is negative or not below this count never match an index and
        // are never shown.
        int count = creditReportFragmentClasses.size();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Iterator<AdviceDto> iter;

        for (int i = 0; i < count; i ++) {
            // The whole advice list is scanned again for each card index, so several items with
            // the same priority all go before the same card, in list order.
            iter = hotspotFragments.iterator();
            while(iter.hasNext()) {
                AdviceDto hotspot = iter.next();
                if (i == hotspot.getPriority()) {
                    // The headline serves as the fragment tag, so an item the fragment manager
                    // already holds is not added again when drawFragment runs a second time.
                    String hsTag = hotspot.getHeadline();
                    if (fm.findFragmentByTag(hsTag) == null) {
                        try {
                            HotSpotFragment hsFragment = new HotSpotFragment();
                            hsFragment.setHotspotDto(hotspot);
                            ft.add(parentId, hsFragment, hsTag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            Class<? extends MintBaseFragment> fragmentClass = creditReportFragmentClasses.get(i);
            // The class name gives each card a stable tag; if the fragment manager already holds
            // that tag, the card is not recreated.
            String tag = fragmentClass.getName();
            if (fm.findFragmentByTag(tag) == null) {
                try {
                    // Reflective creation needs a public no-argument constructor. If it fails, the
                    // stack trace is printed, that card is left out and the rest are still added.
                    MintBaseFragment fragment = (MintBaseFragment) fragmentClass.newInstance();
                    ft.add(parentId, fragment, tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A single commit adds all cards and advice items together, in the order of the ft.add
        // calls.
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        // Both branches open their target activity by a class name constant.
        if(v.getId() == R.id.feedback_button) {
            Intent intent = new Intent();
            intent.setClassName(getActivity(), MintConstants.ACTIVITY_CM_FEEDBACK);
            startActivity(intent);
        } else if (v.getId() == R.id.list_row_action) {
            // Records the upgrade tap before the web activity is opened with a fixed address.
            MintOmnitureTrackingUtility.tracePage("credit score/cs upsell/upgrade");
            Uri uri = Uri.parse("https://credit.example");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClassName(getActivity(), MintConstants.ACTIVITY_WEB);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tracePage();
    }

    @Override
    public String getOmnitureName() {
        // Page name used by tracePage in onResume; drawFragment records a separate upsell page
        // name.
        return "credit score/report";
    }
}
