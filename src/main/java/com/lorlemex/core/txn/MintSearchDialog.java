/*
 * Search dialog that looks up merchants, categories and tags as the user types. Every text change
 * goes through setSearchText. That method passes the text to MintSearchAdapter and switches
 * between the help panel and the result list. A row tap is handed to the adapter by position, and
 * the dialog closes only when the adapter returns true.
 */
package com.lorlemex.core.txn;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintDialogFragment;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;

/**
 * Finds merchants, categories and tags by the typed text; a picked row opens its transactions.
 * While the field is empty a help panel is shown instead of the list.
 */
public class MintSearchDialog extends MintDialogFragment implements AdapterView.OnItemClickListener {

    private MintSearchAdapter adapter;
    private ListView list;
    private View help;

    @Override
    public String getOmnitureName() {
        return "search";
    }

    public void tracePage(String pageName) {
        MintOmnitureTrackingUtility.tracePage(pageName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.mint_search_txns_hint);
        // Tapping outside closes the dialog, and the soft keyboard is asked to show as the dialog
        // opens, so typing can start at once.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mint_search, container, false);
        help = rootView.findViewById(R.id.hint);
        list = (ListView) rootView.findViewById(R.id.list);
        // The adapter receives this dialog and is created before the text listener, which calls
        // into it.
        adapter = new MintSearchAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        EditText search = (EditText) rootView.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setSearchText(s.toString());
            }
        });
        // Sets the starting state from the field's current text, so an empty field shows the help
        // panel from the start.
        setSearchText(search.getText().toString());
        return rootView;
    }

    private void setSearchText(String text) {
        // The adapter gets the text even when it is empty; only the visible views differ for that
        // case.
        adapter.setSearchText(text);
        boolean empty = TextUtils.isEmpty(text);
        help.setVisibility(empty ? View.VISIBLE : View.GONE);
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A false return keeps the dialog open on its current results.
        if (adapter.onItemClick(position)) {
            dismiss();
        }
    }
}
