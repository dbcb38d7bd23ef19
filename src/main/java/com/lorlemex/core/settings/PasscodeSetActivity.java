/*
 * Reuses the passcode pad of PasscodeLoginActivity for two flows, chosen by the session type
 * extra. firstEntry carries the first of the two entries between calls. It is saved across
 * recreation, so a rotation between the entries does not lose it.
 */
package com.lorlemex.core.settings;

import android.os.Bundle;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.util.MintSharedPreferences;

/**
 * Sets the passcode (session BUNDLE_NEW_PASSCODE_SESSION: the same four digits twice) or checks
 * it against BUNDLE_PASSCODE (BUNDLE_VERIFY_PASSCODE_SESSION). Either ends with RESULT_OK.
 */
public class PasscodeSetActivity extends PasscodeLoginActivity {
    private static final String STATE_FIRST = "first_entry";

    /**
     * Null while waiting for the first entry of a new passcode.
     */
    private String firstEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            firstEntry = savedInstanceState.getString(STATE_FIRST);
        }
    }

    @Override
    protected void onPasscodeEntered(String code) {
        // Any session type other than verify, including a missing one, runs the set flow.
        if (MintConstants.BUNDLE_VERIFY_PASSCODE_SESSION.equals(getIntent().getStringExtra(MintConstants.BUNDLE_SESSION_TYPE))) {
            if (code.equals(getIntent().getStringExtra(MintConstants.BUNDLE_PASSCODE))) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, R.string.mint_incorrect_passcode, Toast.LENGTH_SHORT).show();
            }
        } else if (firstEntry == null) {
            firstEntry = code;
        } else if (firstEntry.equals(code)) {
            // The code is stored and the passcode enabled here, so a caller that starts this
            // screen without asking for a result still gets the new passcode.
            MintSharedPreferences.setPasscode(code);
            MintSharedPreferences.setPasscodeEnabled(true);
            setPasscodeUnlocked(true);
            setResult(RESULT_OK);
            finish();
        } else {
            // A mismatch drops the first entry, so the user starts over with two new entries.
            firstEntry = null;
            Toast.makeText(this, R.string.mint_passcode_does_not_match, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FIRST, firstEntry);
    }

    /**
     * Recorded as the last screen seen (the login screen is not), so that the settings page it
     * returns to is not taken as coming back from the recent apps.
     */
    @Override
    protected void onPause() {
        super.onPause();
        CoreDelegate.getInstance().setLastSeenActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back just finishes; with no setResult call, the caller gets RESULT_CANCELED.
        finish();
    }

    @Override
    public String getOmnitureName() {
        return "passcode_set";
    }
}
