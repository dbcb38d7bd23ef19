package com.lorlemex.core.venmo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.MintToggleButton;
import com.lorlemex.core.comp.MintToggleButtonGroup;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dto.VenmoFriendDto;
import com.lorlemex.data.service.api.VenmoAPIService;
import com.lorlemex.data.util.VenmoUserData;
import com.lorlemex.data.util.WorkerThreads;

/**
 * Screen for sending a Venmo payment or charge to one selected friend. It listens to its own text
 * fields, focus changes and clicks, and receives the chosen friend from the friend dialog.
 */
public class VenmoPaymentFragment
        extends MintBaseFragment
        implements TextWatcher, OnVenmoFriendSelectedListener, View.OnFocusChangeListener, View.OnClickListener {

    private VenmoFriendDialog venmoFriendDialog;
    private VenmoFriendDto venmoFriend = null;
    private TextView friendEdit;
    private EditText note;
    private MintToggleButton pay;
    private Button send;
    private EditText amountView;
    /**
     * Set from the toggle only when Send is pressed, so the outcome message matches the action
     * that was sent even if the toggle changes while the request runs.
     */
    private boolean isPay;
    private Activity activity;
    View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        root = inflater.inflate(R.layout.mint_venmo_payment_fragment, container, false);
        root.setTag(this);
        friendEdit = (TextView) root.findViewById(R.id.mint_venmo_friends);
        // Focus starts on the recipient field so the amount field's blur formatting does not run
        // before anything is entered.
        friendEdit.requestFocus();
        root.findViewById(R.id.recipient).setOnClickListener(this);
        amountView = (EditText) root.findViewById(R.id.venmo_transaction_amount);
        amountView.setOnClickListener(this);
        amountView.setOnFocusChangeListener(this);
        MintToggleButtonGroup toggle = (MintToggleButtonGroup) root.findViewById(R.id.venmo_payment_option_toggle);
        toggle.setOnClickListener(this);
        toggle.setSelected(R.id.venmo_payment_option_toggle_pay);
        pay = (MintToggleButton) root.findViewById(R.id.venmo_payment_option_toggle_pay);
        send = (Button) root.findViewById(R.id.send);
        // Stays disabled until afterTextChanged finds the note, recipient and amount all non-empty
        // and no error on the amount.
        send.setEnabled(false);
        send.setOnClickListener(this);
        note = (EditText) root.findViewById(R.id.note);

        // All three fields share one watcher, so editing any of them re-evaluates whether Send is
        // enabled.
        note.addTextChangedListener(this);
        amountView.addTextChangedListener(this);
        friendEdit.addTextChangedListener(this);
        return root;
    }

    private void setIsPay() {
        if (pay.isSelected()) isPay = true;
        else isPay = false;
    }

    @Override
    public void setVenmoFriend(VenmoFriendDto venmoFriend) {
        // A null friend leaves the previous selection and the text untouched.
        if (venmoFriend != null) {
            this.venmoFriend = venmoFriend;
            friendEdit.setText(venmoFriend.getDisplayName());
            // Setting the text above also fires afterTextChanged, so Send can become enabled right
            // here.
            moveToAmountField();
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.recipient) {
            venmoFriendDialog = new VenmoFriendDialog();
            // Target fragment lets the dialog hand the chosen friend back through setVenmoFriend.
            venmoFriendDialog.setTargetFragment(this, 0);
            venmoFriendDialog.show(getFragmentManager(), "dialog");
            tracePage("Venmo Friends List");
        } else if (v.getId() == send.getId()) {
            setIsPay();
            // Both checks are needed: a friend object can remain after the recipient text was
            // cleared by clearFields.
            if (venmoFriend == null || (friendEdit.getText().toString().trim().isEmpty())) {
                createEmptyFriendAlert();
            } else {
                // Throws NumberFormatException if the text is not a number; Send is only enabled
                // with a non-empty amount, but its content is not checked beyond the digit count
                // and the two zero forms.
                double amount = Double.parseDouble(amountView.getText().toString());
                // Catches zero forms the watcher misses, such as "0" or "00.0".
                if (amount == 0) {
                    createEmptyAmountAlert();
                } else {
                    execute(amount);
                    // Disabled until the response arrives, so one tap sends at most one request; a
                    // failure re-enables it.
                    send.setEnabled(false);
                }
            }
        }
    }

    /**
     * Either user hasn't selected a Venmo friend or canceled out of the selection window
     */
    private void createEmptyFriendAlert() {
        String title = getString(R.string.mint_venmo_no_friend_selected);
        String msg = getString(R.string.mint_venmo_please_select_friend);
        createEmptyAlert(title, msg);
    }

    /**
     * The entered amount is zero
     */
    private void createEmptyAmountAlert() {
        String title = getString(R.string.mint_venmo_amount_invalid);
        String msg = getString(R.string.mint_venmo_amount_zero);
        createEmptyAlert(title, msg);
    }

    /**
     * Alert whose OK button only closes the dialog.
     */
    private void createEmptyAlert(String title, String msg) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        createAlert(title, msg, listener);
    }

    private void createAlert(String title, String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", listener);
        AlertDialog error = builder.create();
        error.show();
    }

    /**
     * Validates the amount, which is limited to at most 4 digits before the decimal,
     * and enables the send button only when all fields are filled and valid
     */
    @Override
    public void afterTextChanged(Editable s) {
        String temp = amountView.getText().toString().trim();  // Trimmed, as extra "spaces"
        // should not count for the decimal check.
        String integerPart;
        // Only the part before the first dot is limited; for "12345.6" the integer part is
        // "12345", length 5, which is rejected.
        if (temp.contains(".")) {
            integerPart = temp.substring(0, temp.indexOf('.'));
        } else {
            integerPart = temp;
        }

        // The user entered more than 4 digits before the decimal
        if (!integerPart.equals("") && integerPart.length() > 4) {
            amountView.setError(getString(R.string.mint_venmo_high_amt_error_text));
        }
        // The user has put zero amount
        else if (temp.equals("0.00") || temp.equals(".")) {
            amountView.setError(getString(R.string.mint_venmo_low_amt_error_text));
        }
        // The user has entered an appropriate amount
        else {
            amountView.setError(null);
        }
        // If fields are not empty, then send button is enabled, unless one of
        // the two errors above is set on the amount field
        if (isEmpty(note) || isEmpty(friendEdit) || isEmpty(amountView)) {
            send.setEnabled(false);
        } else if (amountView.getError() != null &&
                amountView.getError().toString().trim().length() > 0) {
            send.setEnabled(false);
        } else send.setEnabled(true);
    }

    private boolean isEmpty(TextView tv) {
        return (tv.getText().toString().length() <= 0);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //ignore
    }

    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        //ignore
    }

    /**
     * This function is executed when a user leaves the amount field. It appends decimals if
     * the user entered an integer only, and it truncates extra decimals to two decimals.
     * It also formats the amount to be XX.YY
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // handling the decimal format of the amount
        if (v.getId() == amountView.getId()) {
            if (hasFocus) {
                // do nothing
            } else {
                // Formatting runs only on losing focus, so typing is never rewritten mid-entry.
                String temp = amountView.getText().toString();
                if (!temp.isEmpty()) {
                    int dot = temp.indexOf('.');
                    // User did not enter any decimal, so append .00
                    if (dot == -1) {
                        // Example: "12" becomes "12.00".
                        amountView.append(".00");
                    } else {
                        String beforeDecimal = temp.substring(0, dot);
                        String afterDecimal = temp.substring(dot + 1);

                        // If nothing before decimal, adding 0 before the decimal
                        if (beforeDecimal.length() == 0) {
                            String sub = amountView.getText().toString().trim();
                            // setText replaces the text, yet afterDecimal was taken from the old
                            // text, so the padding below still appends the right count.
                            amountView.setText("0".concat(sub));
                            // Clears the zero error set for "." now that a leading digit exists.
                            amountView.setError(null);
                        }

                        // User entering more than 2 decimals, truncating it to two decimals
                        if (afterDecimal.length() > 2) {
                            // Keeps the dot plus two digits of the current text, with any leading
                            // zero just added; "3.14159" becomes "3.14" and ".125" becomes "0.12".
                            // Digits are dropped, not rounded.
                            String newValue = amountView.getText().toString();
                            amountView.setText(newValue.substring(0, newValue.indexOf('.') + 3));
                        }
                        // User entered digits after decimal, but not up to two digits, so adding 0
                        else if (afterDecimal.length() < 2) {
                            // Appends one zero per missing digit: "4." gets two, "4.5" gets one.
                            for (int i = 0; i < 2 - afterDecimal.length(); i++) {
                                amountView.append("0");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     *  Moves to the amount field and keypad after the recipient has been selected
     */
    private void moveToAmountField() {
        // Focusable in touch mode is required, or requestFocus from a touch-driven flow may not
        // take focus.
        amountView.setFocusableInTouchMode(true);
        amountView.requestFocus();
        amountView.performClick();
        InputMethodManager keyboard = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keypad even though focus moved by code, not by a tap.
        keyboard.showSoftInput(amountView, InputMethodManager.SHOW_FORCED);
    }

    /**
     *  Creates and executes the MakeVenmoPaymentRunnable task
     *
     * @param amount The amount to pay; it is negated for a charge
     */
    private void execute(double amount) {
        tracePage("Venmo Payment");
        if (!pay.isSelected()) {
            // A charge is sent as a negative amount; the same service call handles both.
            amount = -amount;
            tracePage("Venmo Make Charge");
        }
        else {
            tracePage("Venmo Make Payment");
        }
        // The network call runs off the UI thread; the audience is passed as null.
        WorkerThreads.executors.execute(new MakeVenmoPaymentRunnable(venmoFriend.getId(),
                note.getText().toString(), amount, null));
    }

    /**
     * Makes the request on a worker thread and posts the result back to the core handler for the
     * alert.
     */
    class MakeVenmoPaymentRunnable implements Runnable {
        long userID;
        String note;
        double amount;
        String audience;

        public MakeVenmoPaymentRunnable(long userID, String note, double amount, String audience) {
            this.userID = userID;
            this.note = note;
            this.amount = amount;
            this.audience = audience;
        }

        @Override
        public void run() {
            final ResponseDto dto = VenmoAPIService.makeVenmoPaymentOrCharge(userID, note, amount, audience);
            MintUtils.coreHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A screen left before the reply has no activity to show the alert on.
                    if (getActivity() != null) {
                        showOutcomeAlert(dto);
                    }
                }
            });
        }

    }

    /**
     * Informs the user of VenmoPaymentFragment outcome
     *
     * @param dto The service response, or null if none was returned, which is treated as
     *            OPERATION_FAILED
     */
    public void showOutcomeAlert(ResponseDto dto) {
        String title;

        // A missing response is turned into a failed one so it gets the ordinary failure message.
        if (dto == null) {
            dto = new ResponseDto();
            dto.setStatus(MintResponseStatus.OPERATION_FAILED);
        } else if (dto.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED) {
            MintUtils.reportFailure(dto, 0);
            tracePage("Venmo Payment Failure");
            return;
        } else if (dto.getStatus() == MintResponseStatus.VENMO_REFRESH_FAILED) {
            handleVenmoOAuthFailure();
            tracePage("Venmo Payment Failure");
            return;
        }

        String msg;
        if (dto.getStatus() == MintResponseStatus.OPERATION_SUCCESS) {
            tracePage("Venmo Payment Success");
            title = getString(R.string.mint_venmo_success_title);
            if (isPay) {
                // Uses the amount text still in the field, so clearFields must run only after the
                // message is built.
                msg = venmoFriend.getDisplayName() + " has been paid $" +
                        amountView.getText().toString();
            } else {
                msg = "You have charged " + venmoFriend.getDisplayName() + " $" +
                        amountView.getText().toString();
            }
            clearFields();
        }
        else {   // OPERATION_FAILED
            tracePage("Venmo Payment Failure");
            title = getString(R.string.mint_venmo_fail_title);
            if (isPay) {
                msg = "Payment to " + venmoFriend.getDisplayName() + " failed. Please try again later.";
            } else {
                msg = "Charge to " + venmoFriend.getDisplayName() + " failed. Please try again later.";
            }
            send.setEnabled(true);
        }
        createEmptyAlert(title, msg);
    }

    /**
     * Clears all the fields
     */
    private void clearFields() {
        note.setText("");
        friendEdit.setText("");
        amountView.setText("");
    }

    public void handleVenmoOAuthFailure() {
        // Stored Venmo data is cleared before the alert, so it is gone even if the dialog is
        // dismissed without OK.
        VenmoUserData.clearAllPrefs();

        String title = getString(R.string.mint_venmo_auth_failed);
        String msg = getString(R.string.mint_venmo_auth_error_text);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClassName(activity, MintConstants.ACTIVITY_VENMO_WEBVIEW);
                activity.startActivity(intent);
                dialog.dismiss();
                // The payment screen is finished once the login screen starts.
                activity.finish();
            }
        };
        createAlert(title, msg, listener);
    }
}
