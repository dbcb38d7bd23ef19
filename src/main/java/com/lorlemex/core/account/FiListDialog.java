/*
 * Runs one institution chooser in two hosts: FiListDialog on the support fragment library and its
 * nested Platform on the platform's DialogFragment. Both only forward lifecycle calls to a
 * FiListDialogHelper, which holds the actual behaviour. A change to the chooser therefore belongs
 * in the helper, and a newly forwarded callback has to be added to both classes. The single flag,
 * useRequestCode, travels in the fragment arguments built by the shared arguments method.
 */
package com.lorlemex.core.account;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.base.MintDialogFragment;

/**
 * The institution chooser: a search field over the list of institutions, run by
 * FiListDialogHelper. With useRequestCode the pick is started for a result, otherwise the add
 * screen is started and the dialog closes. Platform is the same dialog for hosts that are not
 * support FragmentActivities (the settings screen).
 */
public class FiListDialog extends MintDialogFragment implements FiListDialogHelper.FiListDialogInterface {

    /**
     * Key under which both classes keep the flag in their arguments.
     */
    private static final String ARG_USE_REQUEST_CODE = "useRequestCode";

    /**
     * Created in onCreate; every later lifecycle method dereferences it, so none of them may run
     * before onCreate.
     */
    private FiListDialogHelper helper;

    public static FiListDialog newInstance(boolean useRequestCode) {
        FiListDialog dialog = new FiListDialog();
        dialog.setArguments(arguments(useRequestCode));
        return dialog;
    }

    /**
     * Shared by both factories, so the flag is always stored under the key that useRequestCode
     * reads.
     */
    static Bundle arguments(boolean useRequestCode) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_USE_REQUEST_CODE, useRequestCode);
        return args;
    }

    /**
     * Missing arguments, or a bundle without the key, read as false, and the chooser then starts
     * the add screen.
     */
    static boolean useRequestCode(Bundle args) {
        return args != null && args.getBoolean(ARG_USE_REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read from the arguments rather than kept only in a field, because the
        // framework restores arguments when it recreates the fragment.
        helper = new FiListDialogHelper(this, useRequestCode(getArguments()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class builds the dialog; the helper then adjusts it before it is shown.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        helper.onCreateDialog(dialog);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return helper.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        helper.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper writes its own state into the same bundle after the base class has saved the
        // fragment's state.
        helper.onSaveInstanceState(outState);
    }

    @Override
    public String getOmnitureName() {
        return helper.getOmnitureName();
    }

    /**
     * Uses the same forwarding on the platform fragment API; its helper gets this fragment as its
     * interface.
     */
    public static class Platform extends android.app.DialogFragment
            implements FiListDialogHelper.FiListDialogInterface {

        private FiListDialogHelper helper;

        public static Platform newInstance(boolean useRequestCode) {
            Platform dialog = new Platform();
            dialog.setArguments(arguments(useRequestCode));
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            helper = new FiListDialogHelper(this, useRequestCode(getArguments()));
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            helper.onCreateDialog(dialog);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return helper.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            helper.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            helper.onPause();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            helper.onSaveInstanceState(outState);
        }
    }
}
