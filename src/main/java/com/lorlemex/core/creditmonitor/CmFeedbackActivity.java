/*
 * Collects feedback through three spinners and a comment box, then posts it as four form fields to
 * a form-response path under the app's base URL. On Done, error() reads all four inputs into
 * fields and decides whether to post. createParamsAndPost then builds name/value pairs from those
 * fields and launches the request through AsyncAction under a static key. The activity listens on
 * that key only between onResume and onPause. onActionComplete shows a toast for success or
 * failure and closes the screen.
 */
package com.lorlemex.core.creditmonitor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.service.SendToGoogleDocService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CmFeedbackActivity extends MintBaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, AsyncAction.Listener {

    /**
     * Static and shared by every instance. Launch, register and unregister all use this key, which
     * is what ties a posted result back to this listener.
     */
    private static final AsyncAction.Key actionKey = new AsyncAction.Key(CmFeedbackActivity.class, 0L);
    private static final int ASYNC_ACTION_POST = 1;

    private Spinner purposeSpinner;
    private ArrayAdapter<CharSequence> purposes;
    private Spinner rateSpinner;
    private ArrayAdapter<CharSequence> rate;
    private Spinner recommendSpinner;
    private ArrayAdapter<CharSequence> recommend;
    private EditText commentsEt;
    private Button doneBtn;

    private String whyCm;
    private String rateCm;
    private String recommendCm;
    private String comments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNav(R.layout.mint_cm_feedback_activity);

        purposeSpinner = (Spinner)findViewById(R.id.why_cm_spinner);
        purposes = ArrayAdapter.createFromResource(
                this, R.array.mint_cm_feedback_why_values, android.R.layout.simple_spinner_item);
        purposes.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        purposeSpinner.setAdapter(purposes);
        purposeSpinner.setOnItemSelectedListener(this);

        recommendSpinner = (Spinner)findViewById(R.id.recommend_spinner);
        recommend = ArrayAdapter.createFromResource(
                this, R.array.mint_cm_feedback_recommend_values, android.R.layout.simple_spinner_item);
        recommend.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        recommendSpinner.setAdapter(recommend);
        recommendSpinner.setOnItemSelectedListener(this);

        rateSpinner = (Spinner)findViewById(R.id.rate_cm_spinner);
        rate = ArrayAdapter.createFromResource(
                this, R.array.mint_cm_feedback_rate_values, android.R.layout.simple_spinner_item);
        rate.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        rateSpinner.setAdapter(rate);
        rateSpinner.setOnItemSelectedListener(this);

        commentsEt = (EditText)findViewById(R.id.comments);

        doneBtn = (Button)findViewById(R.id.done_button);
        doneBtn.setOnClickListener(this);
    }

    /**
     * Selections are not tracked as they change. error() reads each spinner's current item only
     * when Done is tapped.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.done_button) {
            // error() must run first, because createParamsAndPost sends the fields that error()
            // fills in.
            if (!error()) {
                createParamsAndPost();
            } else {
                MintUtils.showToast(this, getResources().getString(R.string.mint_cm_feedback_error));
            }
        }
    }

    private boolean error() {
        whyCm = purposeSpinner.getSelectedItem().toString();
        rateCm = rateSpinner.getSelectedItem().toString();
        recommendCm = recommendSpinner.getSelectedItem().toString();
        comments = commentsEt.getText().toString();

        String selectOne = getResources().getString(R.string.mint_cm_feedback_please_select_one);
        // Returns true only when all three spinners still show the prompt text (compared ignoring
        // case) and the comment is blank after trimming. For example, a rating chosen with
        // everything else left untouched gives false, and the form is posted.
        return whyCm.equalsIgnoreCase(selectOne) &&
                rateCm.equalsIgnoreCase(selectOne) &&
                recommendCm.equalsIgnoreCase(selectOne) &&
                comments.trim().length() == 0;
    }

    public void createParamsAndPost() {
        // Each value is paired with a fixed field key. A spinner left on the prompt sends the
        // prompt text itself as its value.
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("entry.2054816567", whyCm));
        nameValuePairs.add(new BasicNameValuePair("entry.664389825", recommendCm));
        nameValuePairs.add(new BasicNameValuePair("entry.1695110179", rateCm));
        nameValuePairs.add(new BasicNameValuePair("entry.1992288933", comments));

        AsyncAction.launch(actionKey, ASYNC_ACTION_POST, new AsyncAction.Action() {

            @Override
            public ResponseDto run() {
                // The URL is the delegate's base URL followed by a fixed form path. The pairs list
                // is final so this anonymous action can capture it.
                return new SendToGoogleDocService().sendFeedbackToGoogleSpreadsheet(App.getDelegate().getBaseUrl() + "forms/d/FORM_ID_PLACEHOLDER/formResponse", nameValuePairs);
            }
        });
    }

    @Override
    public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto responseDto) {
        // Any status other than success or failure shows no toast. finish() still runs in every
        // case, so the screen closes whatever the outcome.
        if (responseDto.getStatus() == MintResponseStatus.OPERATION_SUCCESS) {
            MintUtils.showToast(this, getResources().getString(R.string.mint_cm_feedback_submit_success));
        } else if (responseDto.getStatus() == MintResponseStatus.OPERATION_FAILED) {
            MintUtils.showToast(this, getResources().getString(R.string.mint_cm_feedback_submit_fail));
        }

        finish();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so this instance listens on actionKey
        // only while it is in the foreground.
        AsyncAction.register(actionKey, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AsyncAction.unregister(actionKey, this);
    }
}
