/*
 * Drives credit score sign-up through AsyncAction jobs. onCreate prefills the form from stored
 * personal info and the saved location; the done button sends the form, the submit button sends
 * the quiz answers, and each job's result arrives in onActionComplete. That method reads the
 * stored CreditMonitorStatus after every job and picks the next step from it: fetch the questions,
 * show them, fetch the report, open the credit score screen, or show a message. The activity
 * registers as the jobs' listener from onResume to onPause. questions and answerGroups are
 * parallel lists filled by showQuestions and read when the answers are sent.
 */
package com.lorlemex.core.creditmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.CreditDao;
import com.lorlemex.data.service.rest.CreditMonitorService;
import com.lorlemex.data.service.rest.CreditMonitorService.CreditMonitorStatus;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Credit score sign-up: the personal information form, then the identity questions of the credit
 * bureau. A completed registration opens the credit score screen.
 */
public class CmRegActivity extends MintBaseActivity implements View.OnClickListener, AsyncAction.Listener {

    /**
     * One key for every instance, so an instance created after recreation registers under the same
     * key that launched earlier jobs.
     */
    private static final AsyncAction.Key actionKey = new AsyncAction.Key(CmRegActivity.class, 0L);
    private static final int ASYNC_ACTION_REGISTER = 1;
    private static final int ASYNC_ACTION_GET_QUESTIONS = 2;
    /**
     * Answer submission has no case of its own in launch; it is handled by the switch's default.
     */
    private static final int ASYNC_ACTION_SEND_ANSWERS = 3;
    private static final int ASYNC_ACTION_GET_REPORT = 4;

    /** Form fields by the registration key each one is sent under. */
    private static final String[] FIELD_KEYS = { "firstName", "lastName", "addressLine1", "addressLine2",
            "city", "state", "zipcode", "dateOfBirth", "ssn" };
    /**
     * Parallel to FIELD_KEYS: index i in each array names the same field, so both must keep one
     * order and length.
     */
    private static final int[] FIELD_IDS = { R.id.first_name, R.id.last_name, R.id.street_addr_1,
            R.id.street_addr_2, R.id.city, R.id.state, R.id.zip_code, R.id.date_of_birth, R.id.ssn };
    /**
     * The only field the done button accepts empty; it is then sent as an empty string.
     */
    private static final String OPTIONAL_KEY = "addressLine2";

    private TextView statusPrompt;
    private List<RadioGroup> answerGroups = new ArrayList<RadioGroup>();
    /**
     * Kept index for index with answerGroups: question i is answered by the button checked in
     * group i.
     */
    private List<CreditDao.ChallengeObject> questions = new ArrayList<CreditDao.ChallengeObject>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNav(R.layout.mint_cm_reg_activity);
        statusPrompt = (TextView) findViewById(R.id.status_prompt);
        findViewById(R.id.done_button).setOnClickListener(this);
        findViewById(R.id.submit_answers_button).setOnClickListener(this);
        findViewById(R.id.date_of_birth).setOnClickListener(this);

        Map<String, String> known = CreditDao.getInstance().getCmPersonalInfoMap();
        // Runs only on first creation; after recreation the fields keep the text the platform
        // restored.
        if (known != null && savedInstanceState == null) {
            for (int i = 0; i < FIELD_KEYS.length; i++) {
                String value = known.get(FIELD_KEYS[i]);
                if (value != null) {
                    ((EditText) findViewById(FIELD_IDS[i])).setText(value);
                }
            }
        }
        // The home address found at sync ("city=X;;state=Y;;zipcode=Z") fills the fields still empty.
        String location = MintSharedPreferences.getUserLocation();
        if (location != null && savedInstanceState == null) {
            // Pairs without '=' or with a key outside FIELD_KEYS are skipped, and only the first
            // '=' splits, so "city=A=B" fills city with "A=B". Stored info was filled first, so it
            // wins.
            for (String pair : location.split(";;")) {
                String[] keyValue = pair.split("=", 2);
                int field = Arrays.asList(FIELD_KEYS).indexOf(keyValue[0]);
                EditText edit = field < 0 || keyValue.length < 2 ? null : (EditText) findViewById(FIELD_IDS[field]);
                if (edit != null && edit.length() == 0) {
                    edit.setText(keyValue[1]);
                }
            }
        }
        // A stored registration whose identity is not yet confirmed goes on with the questions.
        CreditMonitorStatus status = MintSharedPreferences.getCreditMonitorStatus();
        // These four statuses go straight to fetching questions; the form stays visible until the
        // questions arrive.
        if (status == CreditMonitorStatus.USER_DATA_PERSISTED || status == CreditMonitorStatus.CHALLENGE_QUESTIONS_RECEIVED
                || status == CreditMonitorStatus.CHALLENGE_VALIDATION_FAILED || status == CreditMonitorStatus.CHALLENGE_QUESTIONS_EXPIRED) {
            launch(ASYNC_ACTION_GET_QUESTIONS, null);
        }
    }

    @Override
    public String getOmnitureName() {
        return "credit score registration";
    }

    @Override
    public void onResume() {
        super.onResume();
        AsyncAction.register(actionKey, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AsyncAction.unregister(actionKey, this);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.date_of_birth) {
            new CreditScoreDateDialog().show(getSupportFragmentManager(), "date_of_birth");
        } else if (id == R.id.done_button) {
            Map<String, Object> info = new HashMap<String, Object>();
            for (int i = 0; i < FIELD_KEYS.length; i++) {
                String value = ((EditText) findViewById(FIELD_IDS[i])).getText().toString().trim();
                // Fields are checked after trimming; the first empty required field stops the
                // submission with the prompt, and nothing is sent.
                if (TextUtils.isEmpty(value) && !OPTIONAL_KEY.equals(FIELD_KEYS[i])) {
                    showMessage(getString(R.string.mint_credit_score_reg_err_prompt));
                    return;
                }
                info.put(FIELD_KEYS[i], value);
            }
            launch(ASYNC_ACTION_REGISTER, info);
        } else if (id == R.id.submit_answers_button) {
            CreditDao.ChallengeSet set = CreditDao.getInstance().getCMChallengeSet();
            List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < questions.size(); i++) {
                // showQuestions set the button ids to answer ids, so the checked id is the answer
                // itself; -1 means no button is checked, and nothing is sent.
                int answerId = answerGroups.get(i).getCheckedRadioButtonId();
                if (answerId == -1) {
                    showMessage(getString(R.string.mint_credit_score_reg_err_prompt));
                    return;
                }
                Map<String, Object> answer = new HashMap<String, Object>();
                answer.put("questionId", questions.get(i).getId());
                answer.put("answerId", answerId);
                answers.add(answer);
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("quizId", set.getQuizId());
            // The transaction key is sent only when the challenge set has one.
            if (set.getTransactionKey() != null) {
                params.put("transactionKey", set.getTransactionKey());
            }
            params.put("answers", answers);
            launch(ASYNC_ACTION_SEND_ANSWERS, params);
        }
    }

    private void launch(final int actionCode, final Map<String, Object> params) {
        // The wait text and spinner stay until onActionComplete, whose every branch clears the
        // spinner and then replaces the message, launches again, or finishes.
        showMessage(getString(R.string.mint_cm_wait_text));
        showProgressSpinner(true);
        AsyncAction.launch(actionKey, actionCode, new AsyncAction.Action() {
            @Override
            public ResponseDto run() {
                CreditMonitorService service = new CreditMonitorService();
                switch (actionCode) {
                    case ASYNC_ACTION_REGISTER:
                        // A stored registration is updated, otherwise a new one is made.
                        String action = TextUtils.isEmpty(MintSharedPreferences.getCmRegId()) ? "POST" : "PUT";
                        return service.sendPersonalInfo(action, params);
                    case ASYNC_ACTION_GET_QUESTIONS:
                        return service.getKnowledgeChallengeQs();
                    case ASYNC_ACTION_GET_REPORT:
                        // As the sync does for a completed registration: the report status, then the report.
                        return service.makeCreditMonitorRequest(CreditDao.getInstance().getCMNextStates()
                                .getNextStateForCMStatus(CreditMonitorStatus.REGISTRATION_COMPLETED), null);
                    // The default case covers ASYNC_ACTION_SEND_ANSWERS with the quiz parameters.
                    default:
                        return service.sendKnowledgeChallengeAns(params);
                }
            }
        });
    }

    @Override
    public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto response) {
        showProgressSpinner(false);
        CreditMonitorStatus status = MintSharedPreferences.getCreditMonitorStatus();
        // A missing status counts as not registered, which also keeps status.toInt() below from
        // failing on null.
        if (status == null) {
            status = CreditMonitorStatus.USER_NOT_REGISTERED;
        }
        String message = response != null ? response.getMessage() : null;
        boolean success = response != null && response.getStatus() == MintResponseStatus.OPERATION_SUCCESS;
        // Branches are tried in order, so the collision and lock-out messages take priority over
        // every other outcome of a successful call.
        if (success && status == CreditMonitorStatus.USER_CREDENTIALS_COLLISION) {
            showMessage(getString(R.string.mint_cm_collision_msg));
        } else if (success && status == CreditMonitorStatus.USER_LOCKED_OUT) {
            showMessage(TextUtils.isEmpty(message) ? getString(R.string.mint_cm_lockout_msg) : message);
        } else if (success && status == CreditMonitorStatus.REGISTRATION_COMPLETED && actionCode != ASYNC_ACTION_GET_REPORT) {
            // The first time the registration is seen as completed, the report is fetched; its
            // result comes back with actionCode GET_REPORT, which skips this branch.
            launch(ASYNC_ACTION_GET_REPORT, null);
        } else if ((success || actionCode == ASYNC_ACTION_GET_REPORT)
                && status.toInt() >= CreditMonitorStatus.REGISTRATION_COMPLETED.toInt()) {
            // Reached for any status at or past REGISTRATION_COMPLETED in toInt order, and after
            // GET_REPORT even when the call failed. Example: registration succeeds with status
            // completed, the report job runs, and this branch opens the screen and finishes.
            Intent intent = new Intent();
            intent.setClassName(this, MintConstants.ACTIVITY_CREDIT_SCORE);
            startActivity(intent);
            finish();
        } else if (success && actionCode == ASYNC_ACTION_GET_QUESTIONS
                && CreditDao.getInstance().getCMChallengeSet() != null) {
            // Shown only when a questions job has left a challenge set stored.
            showQuestions(CreditDao.getInstance().getCMChallengeSet());
        } else if (success && status != CreditMonitorStatus.CHALLENGE_VALIDATION_FAILED
                && status != CreditMonitorStatus.SERVICE_UNAVAILABLE_EXCEPTION_RETRY) {
            // Stored information or expired questions: (again) fetch the questions.
            if (!TextUtils.isEmpty(message)) {
                showMessage(message);
            }
            // Other successful outcomes fetch the questions again; a failed identity check or a
            // retryable outage falls through to the message below instead.
            launch(ASYNC_ACTION_GET_QUESTIONS, null);
        } else {
            // Example: answers rejected with CHALLENGE_VALIDATION_FAILED show the server message,
            // or the default failure text when there is none, and nothing more is fetched.
            showMessage(TextUtils.isEmpty(message) ? getString(R.string.mint_cm_default_failure_msg) : message);
        }
    }

    private void showQuestions(CreditDao.ChallengeSet set) {
        // The wait text is cleared, and the old views and lists are emptied so that a new set
        // replaces the previous one.
        showMessage(null);
        ViewGroup parent = (ViewGroup) findViewById(R.id.questions);
        parent.removeAllViews();
        questions.clear();
        answerGroups.clear();
        LayoutInflater inflater = getLayoutInflater();
        for (Map.Entry<CreditDao.ChallengeObject, CreditDao.ChallengeObject[]> entry : set.getChallengeMap().entrySet()) {
            View group = inflater.inflate(R.layout.mint_cm_question_grp, parent, false);
            ((TextView) group.findViewById(R.id.label)).setText(entry.getKey().getText());
            RadioGroup answers = (RadioGroup) group.findViewById(R.id.radio);
            for (CreditDao.ChallengeObject answer : entry.getValue()) {
                RadioButton button = new RadioButton(this);
                // The answer id becomes the button id, and that id is what the submit button
                // sends; the ids must differ within a group for the RadioGroup to tell the buttons
                // apart.
                button.setId(answer.getId());
                button.setText(answer.getText());
                answers.addView(button);
            }
            // Each question and its group are added together, in the challenge map's iteration
            // order, so the two lists stay aligned.
            questions.add(entry.getKey());
            answerGroups.add(answers);
            parent.addView(group);
        }
        // The form is hidden and the quiz shown only after all the questions are built.
        findViewById(R.id.cm_reg_form).setVisibility(View.GONE);
        findViewById(R.id.cm_reg_quiz).setVisibility(View.VISIBLE);
    }

    private void showMessage(String message) {
        statusPrompt.setText(message);
        // Null or empty text hides the prompt.
        statusPrompt.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
