/*
 * Shows an AlertDialog with an optional message inside a support DialogFragment, added under the
 * tag "success" by show and removed by dismiss. The SuccessHandler, if set, is called each time
 * onCreateDialog builds the dialog. getAlertDialog returns that instance and stays null until
 * then.
 */
package com.lorlemex.core.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class SuccessDialogFragment extends DialogFragment {
    AlertDialog dialog;
    CharSequence message;
    SuccessHandler successHandle;

    public SuccessDialogFragment() {
        super();
    }

    public void setSuccessHandler(SuccessHandler successHandle) {
        this.successHandle = successHandle;
    }

    public static SuccessDialogFragment newInstance() {
        SuccessDialogFragment frag = new SuccessDialogFragment();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new AlertDialog.Builder(getActivity()).create();
        if (message != null) {
            dialog.setMessage(message);
        }
        if (successHandle != null) {
            // The dialog field is already set here, so getAlertDialog returns the new dialog while
            // the handler runs.
            successHandle.handleSuccess();
        }
        return dialog;
    }

    public AlertDialog getAlertDialog() {
        return this.dialog;
    }

    public void setMessage(CharSequence text) {
        if (dialog != null) {
            dialog.setMessage(text);
        }
        // The stored message is applied in onCreateDialog when text is set before the dialog exists.
        message = text;
    }

    public void show(FragmentActivity activity) {
        FragmentTransaction ft =  activity.getSupportFragmentManager().beginTransaction();
        ft.add(this, "success");
        ft.show(this);
        ft.commit();
    }

    /**
     * Remove the dialog fragment
     */
    public void dismiss(FragmentActivity activity) {
        // Unlike ProgressDialogFragment, the removal is committed every time, with no check that
        // show was called.
        FragmentTransaction ft =  activity.getSupportFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }
}
