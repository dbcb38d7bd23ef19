/*
 * Wraps a plain AlertDialog in a support DialogFragment whose message can be set before or after
 * the dialog exists. An optional AlertHandler runs while the dialog is built. show and dismiss add
 * or remove the fragment through the given activity's fragment manager.
 */
package com.lorlemex.core.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class AlertDialogFragment extends DialogFragment {

    AlertDialog dialog;
    String tag = "alert";
    CharSequence message = "Hello Error";
    AlertHandler alertHandle;

    public void setTag(String tag){
        this.tag = tag;
    }
    
    public void setAlertHandler(AlertHandler handle){
        this.alertHandle = handle;
    }
    
    public static AlertDialogFragment newInstance() {
        AlertDialogFragment frag = new AlertDialogFragment();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built with the stored message; the alert handler or later setMessage
        // calls may replace it.
        dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setMessage(message);
        
        if(alertHandle != null){
            alertHandle.handleAlert();
        }
        return dialog;
        
    }

    public AlertDialog getAlertDialog(){
        return dialog;
    }
    
    public void setMessage(CharSequence txt){
        if(dialog != null){
            dialog.setMessage(txt);
        }
        // The text is stored even when the dialog already exists, so a dialog recreated later by
        // onCreateDialog shows the newest text.
        message = txt;
    }
    
    public void show(FragmentActivity act){
        FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
        // The fragment is registered under the tag set by setTag, "alert" by default, so setTag
        // must be called before show to affect the tag.
        ft.add(this, tag);
        ft.show(this);
        ft.commit();
    }
    
    public void dismiss(FragmentActivity act){
        FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }
}
