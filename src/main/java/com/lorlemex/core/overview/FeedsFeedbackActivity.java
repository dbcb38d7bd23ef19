/*
 * Feedback form for the feed: a spinner answer and, for a real answer, a comment box with a
 * matching prompt. Done rejects the placeholder with a toast; otherwise it builds five form fields
 * and launches a post through AsyncAction under a static key. The activity registers for that key
 * in onResume and unregisters in onPause. onActionComplete shows a success or failure toast, and
 * the activity finishes after any result.
 */
package com.lorlemex.core.overview;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.service.SendToGoogleDocService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedsFeedbackActivity extends MintBaseActivity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener, AsyncAction.Listener {

	private Spinner likeSpinner;
	private ArrayAdapter<CharSequence> likeReason;
	private TextView commentsTitleTv;
	private EditText commentsEt;
	private Button doneButton;
	/**
	 * Text of the current selection; spinnerValueSelected also rewrites it as a side effect.
	 */
	private String spinnerValue;
	private String comment;
	/**
	 * Placeholder text; selecting it means no answer has been chosen.
	 */
	private String selectOne;

	private static final int ASYNC_ACTION_POST = 1;
	
	/**
	 * Codes returned by spinnerValueSelected; -1 means the text matched none of them.
	 */
	public static final int FEEDBACK_DEFAULT = 0, FEEDBACK_YES = 1,
			FEEDBACK_NO = 2, FEEDBACK_DONT_CARE = 3;
	
	/**
	 * Built from the class and 0, so every instance of this activity launches and listens on the
	 * same key.
	 */
	private static final AsyncAction.Key actionKey = new AsyncAction.Key(FeedsFeedbackActivity.class, 0L);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewWithNav(R.layout.mint_feeds_feedback_activity);

		likeSpinner = (Spinner) findViewById(R.id.like_feeds_spinner);

		likeReason = ArrayAdapter.createFromResource(this,
				R.array.mint_feeds_like_spinner_values,
				android.R.layout.simple_spinner_item);
		likeReason
				.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		likeSpinner.setAdapter(likeReason);
		likeSpinner.setOnItemSelectedListener(this);

		commentsTitleTv = (TextView) findViewById(R.id.feeds_comment_title);
		commentsEt = (EditText) findViewById(R.id.feeds_comments);

		doneButton = (Button) findViewById(R.id.feeds_done_button);
		doneButton.setOnClickListener(this);

		selectOne = getResources().getString(
				R.string.mint_cm_feedback_please_select_one);

		// When the initial selection maps to any code, the comment area starts hidden until
		// onItemSelected sets it.
		if (spinnerValueSelected() >= 0) {
			commentsTitleTv.setVisibility(View.INVISIBLE);
			commentsEt.setVisibility(View.INVISIBLE);
		}

	}
	@Override
	public boolean isActive() {
		return true;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.feeds_done_button) {
			spinnerValue = likeSpinner.getSelectedItem().toString();
			comment = commentsEt.getText().toString();

			// The placeholder is compared ignoring case, the same way as in spinnerValueSelected.
			if (!spinnerValue.equalsIgnoreCase(selectOne)) {
				createParamsAndPost();
			} else {
				MintUtils.showToast(this,
						getResources().getString(R.string.mint_feeds_feedback_error));
			}
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The position argument is ignored; the code comes from matching the selected text, and -1
		// leaves both views as they are.
		int spinnerValueInt = spinnerValueSelected();

		switch (spinnerValueInt) {
		case FEEDBACK_DEFAULT:
			commentsTitleTv.setVisibility(View.INVISIBLE);
			commentsEt.setVisibility(View.INVISIBLE);
			break;
		case FEEDBACK_YES:
			commentsTitleTv.setVisibility(View.VISIBLE);
			commentsTitleTv.setText(getResources().getString(
					R.string.mint_feeds_if_like_textview_text));
			commentsEt.setVisibility(View.VISIBLE);
			break;
		case FEEDBACK_NO:
			commentsTitleTv.setVisibility(View.VISIBLE);
			commentsTitleTv.setText(getResources().getString(
					R.string.mint_feeds_if_not_like_textview_text));
			commentsEt.setVisibility(View.VISIBLE);
			break;
		case FEEDBACK_DONT_CARE:
			commentsTitleTv.setVisibility(View.VISIBLE);
			commentsTitleTv.setText(getResources().getString(
					R.string.mint_feeds_if_dont_care_textview_text));
			commentsEt.setVisibility(View.VISIBLE);
			break;
		}

	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Matches the selected text ignoring case, first against the placeholder and then against
	 * array entries 1 to 3; entry 0 is never compared. Example: selecting entry 2's text returns
	 * FEEDBACK_NO.
	 */
	private int spinnerValueSelected() {

		String[] spinnerValues = getResources().getStringArray(
				R.array.mint_feeds_like_spinner_values);
		
		int value = -1;
		spinnerValue = likeSpinner.getSelectedItem().toString();

		// Default will be selected if user selects "Select One" spinner value
		if (spinnerValue.equalsIgnoreCase(selectOne)) {
			value = FEEDBACK_DEFAULT;
		} else if (spinnerValue.equalsIgnoreCase(spinnerValues[1])) {
			value = FEEDBACK_YES;
		} else if (spinnerValue.equalsIgnoreCase(spinnerValues[2])) {
			value = FEEDBACK_NO;
		} else if (spinnerValue.equalsIgnoreCase(spinnerValues[3])) {
			value = FEEDBACK_DONT_CARE;
		}
		return value;
	}

	private void createParamsAndPost() {

		String userId = MintSharedPreferences.getUserId().toString();
		String version = MintSharedPreferences.getVersionNumber();

		// Five fixed form entry ids, paired with the user id, the platform, the stored version,
		// the answer text and the comment; the capacity matches that count.
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                5);
		nameValuePairs.add(new BasicNameValuePair(
				"entry.2113368484", userId));
		nameValuePairs.add(new BasicNameValuePair(
				"entry.2115240343", "Android"));
		nameValuePairs.add(new BasicNameValuePair(
				"entry.1539764836", version));
		nameValuePairs.add(new BasicNameValuePair(
				"entry.405925967", spinnerValue));
		nameValuePairs
				.add(new BasicNameValuePair(
						"entry.583730852", comment));
		AsyncAction.Action posts = new AsyncAction.Action()
        {
            public ResponseDto run() {
                // The form address is built on the delegate's base URL.
                return new SendToGoogleDocService().sendFeedbackToGoogleSpreadsheet(
                        App.getDelegate().getBaseUrl() + "forms/d/FORM_ID/formResponse", nameValuePairs);
            }
        };
        // Launched under the shared key with code ASYNC_ACTION_POST; onActionComplete does not
        // look at the code.
        AsyncAction.launch(actionKey, ASYNC_ACTION_POST, posts);
	}

	@Override
    public void onResume()
    {
        super.onResume();
        // Paired with unregister in onPause, so this instance is registered for actionKey only
        // while it is resumed.
        AsyncAction.register(actionKey, this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AsyncAction.unregister(actionKey, this);
    }

	@Override
	public void onActionComplete(AsyncAction.Key key, int code, ResponseDto response) {
		// Only the success and failure statuses show a toast; any other status just finishes the
		// activity.
		if (response.getStatus() == MintResponseStatus.OPERATION_SUCCESS) {
			MintUtils.showToast(this,
					getResources().getString(R.string.mint_cm_feedback_submit_success));
			// Setting the feedback card count to 6 is tied to a successful submit only.
			MintSharedPreferences.setFeedbackCardShownCount(6);
		} else if (response.getStatus() == MintResponseStatus.OPERATION_FAILED) {
			MintUtils.showToast(this,
					getResources().getString(R.string.mint_cm_feedback_submit_fail));
		}
		finish();
		
	}

}
