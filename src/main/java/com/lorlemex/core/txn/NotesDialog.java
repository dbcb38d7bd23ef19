/*
 * Dialog that edits the note of the transaction held by its owner's OnTxnChangedListener. The base
 * class sets it up through the setTargetFragment override. On Done, the field's text is sent to
 * the listener's setNotes.
 */
package com.lorlemex.core.txn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintLatencyTracker;

/**
 * Edits the user's note on a transaction. The field starts with the current note; the edited text
 * survives recreation through the EditText's own state.
 */
public class NotesDialog extends TxnDetailBaseDialog {

    private EditText noteField;

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        // The request code is not kept; init registers the owner with code 0, together with this
        // dialog's layout and title.
        super.init(fragment, R.layout.mint_notes_dialog, R.string.mint_notes_title);
    }

    @Override
    public String getDialogTag() {
        return "notes";
    }

    @Override
    public String getOmnitureName() {
        return "notes";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        noteField = (EditText) rootView.findViewById(R.id.txnEditNote);
        // Only on first creation, because after recreation the EditText restores the user's
        // unsaved text, which this would overwrite.
        if (savedInstanceState == null) {
            String note = getOnTxnChangedListener().getTransaction().getUserNote();
            // A transaction without a note gets an empty field, and the cursor is then put after
            // the last character.
            noteField.setText(note != null ? note : "");
            noteField.setSelection(noteField.length());
        }
        return rootView;
    }

    @Override
    public void doneClicked() {
        MintLatencyTracker.ping("updateTxn");
        String notes = noteField.getText().toString();
        dismiss();
        getOnTxnChangedListener().setNotes(notes);
    }
}
