/*
 * Passcode lock screen built from a ten-key pad and four digit slots. Each key press goes through
 * onClick, which edits the entered digits and redraws the slots. Once four digits are typed,
 * onClick clears them and passes the code to onPasscodeEntered, which subclasses override to reuse
 * the pad for other passcode flows.
 */
package com.lorlemex.core.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.overview.MintExternalFilterActivity;
import com.lorlemex.data.util.MintSharedPreferences;

/**
 * Asks for the four-digit passcode. A match unlocks the app and hands the intent on to the deep
 * link handling; Back leaves the app.
 */
public class PasscodeLoginActivity extends MintBaseActivity implements View.OnClickListener {
    static final int PASSCODE_LENGTH = 4;

    /**
     * The index in this array is the digit a key enters, so the order must stay 0 to 9.
     */
    private static final int[] KEYS = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9 };
    private static final int[] DIGITS = { R.id.passcode_digit1, R.id.passcode_digit2, R.id.passcode_digit3,
            R.id.passcode_digit4 };

    /**
     * Holds only the digits typed so far, never more than PASSCODE_LENGTH.
     */
    private StringBuilder entered = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mint_passcode_activity);
        for (int id : KEYS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.del_image).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.del_image) {
            if (entered.length() > 0) {
                entered.setLength(entered.length() - 1);
            }
        } else {
            // Scans all keys to map the view id back to its digit; presses after the fourth digit
            // are ignored.
            for (int digit = 0; digit < KEYS.length; digit++) {
                if (KEYS[digit] == id && entered.length() < PASSCODE_LENGTH) {
                    entered.append(digit);
                }
            }
        }
        showEntered();
        if (entered.length() == PASSCODE_LENGTH) {
            String code = entered.toString();
            // Cleared before the check, so a wrong code leaves an empty pad for the next try.
            entered.setLength(0);
            showEntered();
            onPasscodeEntered(code);
        }
    }

    private void showEntered() {
        // Slot i shows a mask mark while i is below the count of entered digits, else it stays
        // blank; two digits fill the first two slots.
        for (int i = 0; i < DIGITS.length; i++) {
            ((TextView) findViewById(DIGITS[i])).setText(i < entered.length() ? "\u2022" : "");
        }
    }

    /** Called with every four digits entered. */
    protected void onPasscodeEntered(String code) {
        if (code.equals(MintSharedPreferences.getPasscode())) {
            setPasscodeVerified(true);
            setPasscodeUnlocked(true);
            MintExternalFilterActivity.processIntent(this, getIntent(), false);
            finish();
        } else {
            Toast.makeText(this, R.string.mint_incorrect_passcode, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so this screen is
        // still on top when the app returns.
        moveTaskToBack(true);
    }

    @Override
    protected void adjustActionBarMenu(Menu menu) {
        // Clearing the menu leaves the lock screen with no action bar actions.
        menu.clear();
    }

    @Override
    public String getOmnitureName() {
        return "passcode";
    }
}
