/*
 * Shows an error in a support DialogFragment wrapping an AlertDialog, whose message may be set
 * before or after the dialog is built. An optional ErrorHandler runs during building. The fragment
 * is added under the fixed tag "error" and removed through the given activity's fragment manager.
 */
package com.lorlemex.core.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class ErrorDialogFragment extends DialogFragment {

    AlertDialog dialog;
    CharSequence message;
    ErrorHandler errorHandle;

    public void setErrorHandler(ErrorHandler handle) {
        this.errorHandle = handle;
    }

    public static ErrorDialogFragment newInstance() {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built with any stored message; the error handler fills in the rest.
        dialog = new AlertDialog.Builder(getActivity()).create();
        // There is no default text, so with no message set the dialog starts without one.
        if (message != null) {
            dialog.setMessage(message);
        }
        if (errorHandle != null) {
            // Runs after the message is applied and before the dialog is returned, so the handler
            // can read or change it through getAlertDialog.
            errorHandle.handleError();
        }
        return dialog;
    }

    public AlertDialog getAlertDialog() {
        return dialog;
    }

    public void setMessage(CharSequence txt) {
        if (dialog != null) {
            dialog.setMessage(txt);
        }
        // Kept for later and applied in onCreateDialog.
        message = txt;
    }

    public void show(FragmentActivity act) {
        FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
        ft.add(this, "error");
        ft.show(this);
        ft.commit();
    }

    public void dismiss(FragmentActivity act) {
        FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }
}
