package com.lorlemex.core.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

/**
 * Enables a button only while every EditText in the group has non-blank text.
 */
public class GroupTextWatcher implements TextWatcher {

    List<View> list;
    Button btn;

    /**
     * Watches the text edit controls in the list and disables the button
     * whenever any of them is empty.
     *
     * @param btn the button to enable or disable
     * @param list the group of text edit controls
     */
    public GroupTextWatcher(Button btn, List<View> list ) {
        this.list = list;
        this.btn = btn;

        // Views that are not EditText are kept in the list but neither watched nor checked.
        for (View view : list) {
            if (view instanceof EditText) {
                EditText et = (EditText) view;
                et.addTextChangedListener(this);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        evaluate();
    }

    /**
     * Stops at the first field that is blank after trimming, so whitespace-only text counts as
     * empty. The button state is only updated after some text changes, not when the watcher is
     * created.
     */
    private void evaluate() {
        for (View view : list) {
            if (view instanceof EditText) {
                EditText et = (EditText) view;
                String str = et.getText().toString().trim();
                if (str == null || str.length() == 0) {
                    btn.setEnabled(false);
                    return;
                }
            }
        }
        btn.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}
