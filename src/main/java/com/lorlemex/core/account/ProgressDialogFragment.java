/*
 * Wraps a non-cancelable, indeterminate ProgressDialog in a support DialogFragment that callers
 * add and remove themselves with show and dismiss. A message may be set before the dialog exists,
 * in which case onCreateDialog applies the stored text. An optional ProgressHandler is started
 * while the dialog is built. isRunning follows the lifecycle and gates dismiss, while displayed
 * records whether show added the fragment.
 */
package com.lorlemex.core.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

public class ProgressDialogFragment extends DialogFragment {
    ProgressDialog dialog;
    ProgressHandler handler;
    CharSequence message;
    /**
     * Set by show and cleared by dismiss, so a dismiss without a prior show commits no
     * transaction.
     */
    boolean displayed = false;
    /**
     * Starts true, so dismiss acts even before the first onResume; onPause and onDestroy clear it,
     * and while it is false dismiss leaves both the fragment and displayed untouched.
     */
    boolean isRunning = true;

    public void setProgressHandler(ProgressHandler handler) {
        this.handler = handler;
    }

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity());
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        DialogInterface.OnKeyListener keyListener =
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true for the back key consumes it, so back cannot close the
                        // dialog, in line with setCancelable(false).
                        return (keyCode == KeyEvent.KEYCODE_BACK);
                    }
                };
        if (handler != null) {
            // Runs each time onCreateDialog builds a dialog, so the handler can be started more
            // than once.
            handler.handleProgress();
        }
        dialog.setOnKeyListener(keyListener);

        return dialog;
    }

    @Override public void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override public void onPause() {
        super.onPause();
        isRunning = false;
    }

    public void setMessage(CharSequence text) {
        if (dialog != null) {
            dialog.setMessage(text);
        }
        // Stored even when the dialog already exists, so a dialog built later gets the latest
        // text.
        message = text;
    }

    public void show(FragmentActivity activity) {
        FragmentTransaction ft =  activity.getSupportFragmentManager().beginTransaction();
        ft.add(this, "progress");
        ft.commit();
        displayed = true;
    }

    /**
     * Remove the dialog fragment 
     */
    public void dismiss(FragmentActivity activity) {
        if (isRunning) {
            if (displayed) {
                FragmentTransaction ft =  activity.getSupportFragmentManager().beginTransaction();
                ft.remove(this);
                ft.commit();
            }
            displayed = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    public ProgressDialog getProgressDialog() {
        return dialog;
    }
}
