/*
 * Shows a feedback card on the overview screen and decides on each resume whether the card is
 * visible at all. Visibility depends on two counters kept in MintSharedPreferences: the overview
 * must have been seen more than three times, and the card counts its own showings. Every resume
 * that shows the card adds one to that count and clears the drawn flag. drawFragment then fills
 * the card once with a random title, text and image. Tapping the action line opens the feedback
 * activity.
 */
package com.lorlemex.core.overview;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.Random;

public class MinFeedbackCardFragment extends MintBaseFragment implements View.OnClickListener {

    private View rootView;
    /**
     * The card appears only once the overview seen count is above this value, so from the fourth
     * count onward.
     */
    private static final int OVERVIEW_SEEN_COUNT_MAX = 3;
    private boolean toShow = false;
    private boolean drawn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mint_feed_card, container, false);

        TextView cardAction = (TextView) rootView.findViewById(R.id.list_row_action);
        cardAction.setText(R.string.mint_feedback_action_text);
        cardAction.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        int overviewSeenCount = MintSharedPreferences.getOverviewSeenCount();
        int feedbackCardShownCount = MintSharedPreferences.getFeedbackCardShownCount();
        final String tag = this.getClass().getName();
        BaseOverviewActivity baseActivity = (BaseOverviewActivity) getActivity();
        // Because the shown count is compared with <= 5 and then raised by one, the card is shown
        // at most six times: counts 0 through 5 pass, the sixth showing stores 6, and later
        // resumes hide it.
        if (overviewSeenCount > OVERVIEW_SEEN_COUNT_MAX && feedbackCardShownCount <= 5) {
            baseActivity.changeFragmentVisibility(tag, true, false);
            feedbackCardShownCount = feedbackCardShownCount + 1;
            MintSharedPreferences.setFeedbackCardShownCount(feedbackCardShownCount);
            toShow = true;
            // Clearing drawn lets drawFragment choose a fresh random card after each resume that
            // shows it.
            drawn = false;
        } else {
            baseActivity.changeFragmentVisibility(tag, false, false);
            toShow = false;
        }
    }

    @Override
    public void drawFragment() {
        // toShow skips drawing while the card is hidden, and drawn stops a second draw within the
        // same resume from changing the card already on screen.
        if (toShow && !drawn) {
            String[] feedbackCardTitles = getResources().getStringArray(R.array.mint_feedback_card_titles);
            String[] feedbackCardTexts = getResources().getStringArray(R.array.mint_feedback_card_texts);
            TypedArray feedbackCardImages = getResources().obtainTypedArray(R.array.mint_feedback_card_images);
            // One random index is used for all three arrays, so titles must not be empty and texts
            // and images must have at least as many entries as titles; for example, with 4 titles
            // nextInt(4) picks 0 to 3.
            int max = feedbackCardTitles.length;
            Random rn = new Random();
            int feedbackCardId = rn.nextInt(max);

            ImageView imageIcon = (ImageView) rootView.findViewById(R.id.list_row_icon);
            imageIcon.setImageResource(feedbackCardImages.getResourceId(feedbackCardId, 0));
            // The TypedArray is recycled right after its one read, so it must not be read again
            // below this line.
            feedbackCardImages.recycle();

            TextView titleText = (TextView) rootView.findViewById(R.id.list_row_title);
            titleText.setText(feedbackCardTitles[feedbackCardId]);

            TextView subtitleText = (TextView) rootView.findViewById(R.id.list_row_subtitle);
            subtitleText.setText(feedbackCardTexts[feedbackCardId]);

            drawn = true;
        }
    }


    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // The target is set by class name only, so it opens within the current application
        // package.
        intent.setClassName(getActivity(), MintConstants.ACTIVITY_FEEDS_FEEDBACK);
        startActivity(intent);
    }
}
