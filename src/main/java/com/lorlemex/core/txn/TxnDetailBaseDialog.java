/*
 * Base for dialogs that each edit one field of a transaction. Subclasses call init from their
 * setTargetFragment override before the dialog is shown. onCreateView then inflates the layout
 * named in the arguments, sets the stored title, and wires an optional Done button to doneClicked.
 * Subclasses override doneClicked to pass the edit on through getOnTxnChangedListener.
 */
package com.lorlemex.core.txn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintDialogFragment;

/**
 * Base of the dialogs that edit one field of a transaction. The owner fragment is kept as the
 * target fragment; the layout and title ids are kept in the arguments so that they survive
 * recreation. Edits are handed to the owner's OnTxnChangedListener.
 */
public abstract class TxnDetailBaseDialog extends MintDialogFragment {

    private static final String ARG_LAYOUT = "layout_id";
    private static final String ARG_TITLE = "title_id";

    /**
     * Called by subclasses from setTargetFragment, before the dialog is shown.
     */
    protected void init(Fragment owner, int layoutResId, int titleResId) {
        // Calls the plain Fragment version directly, because subclasses override setTargetFragment
        // to reach this method.
        super.setTargetFragment(owner, 0);
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutResId);
        args.putInt(ARG_TITLE, titleResId);
        setArguments(args);
    }

    public abstract String getDialogTag();

    /**
     * The owner's listener: a TxnDetailListener hands on its own, any other owner is the listener.
     */
    public OnTxnChangedListener getOnTxnChangedListener() {
        Fragment target = getTargetFragment();
        if (target instanceof TxnDetailListener) {
            return ((TxnDetailListener) target).getOnTxnChangedListener();
        }
        // A null target gives null, and a target that is neither kind fails this cast with
        // ClassCastException.
        return (OnTxnChangedListener) target;
    }

    public void show(String omnitureName, FragmentManager fm) {
        // Traced under the caller's page name, then shown with getDialogTag as the fragment tag.
        traceFragmentDetails(omnitureName);
        show(fm, getDialogTag());
    }

    public void setTitle(int titleResId) {
        // Also stored in the arguments, so a recreated dialog shows the new title.
        getArguments().putInt(ARG_TITLE, titleResId);
        if (getDialog() != null) {
            getDialog().setTitle(titleResId);
        }
    }

    public void doneClicked() {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(args.getInt(ARG_LAYOUT), container, false);
        // getDialog is null when the fragment is embedded rather than shown as a dialog, and the
        // title is then skipped.
        if (getDialog() != null) {
            getDialog().setTitle(args.getInt(ARG_TITLE));
        }
        View done = view.findViewById(R.id.done);
        // Layouts without a Done view get no click handling.
        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doneClicked();
                }
            });
        }
        return view;
    }
}
