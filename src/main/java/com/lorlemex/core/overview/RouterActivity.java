/*
 * The first routing step when the app is launched. If a decryption error was flagged earlier, it
 * shows a screen with an OK button and waits before routing; otherwise it routes at once. Routing
 * resets the passcode state unless the noPasscode extra is set. A logged-out user, or a logged-in
 * user with user id 0, is sent to login. Otherwise the same incoming intent is forwarded to the
 * external filter activity, which picks the final screen. The activity finishes on every path.
 */
package com.lorlemex.core.overview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.CategoryInitHelper;
import com.lorlemex.data.util.MintSharedPreferences;
import com.lorlemex.data.util.WorkerThreads;

public class RouterActivity extends MintBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isPostDecryptionError = MintSharedPreferences.isDecryptionError();

        if (isPostDecryptionError) {
            setContentView(R.layout.mint_router_activity);
            View okButton = findViewById(R.id.okButton);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    launchSomething();
                }
            });
        } else {
            launchSomething();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving this screen always clears passcode verification, so the passcode is checked
        // again afterwards.
        setPasscodeVerified(false);
    }

    @Override
    public String getOmnitureName() {
        return "router";
    }

    private void launchSomething() {
        Intent myIntent = getIntent();
        boolean noPasscode = myIntent.getBooleanExtra("noPasscode", false);
        
        if (!noPasscode) {
            setPasscodeVerified(false);
            setPasscodeUnlocked(false);
        }
        
        App.getDelegate().onEvent(1, this);
        if (!UserService.isLoggedIn()) {
            // A stored user id without a login is cleared by logging out before the login screen
            // opens.
            if (MintSharedPreferences.getUserId() != 0L) {
                UserService.logoutUser(this);
            }
            MintUtils.launchLogin(this, false);
        } else if (UserService.isLoggedIn() && MintSharedPreferences.getUserId() == 0L) {
            // A session with no stored user id is treated like a logged-out user.
            MintUtils.launchLogin(this, false);
        } else {
            if (!MintSharedPreferences.isPasscodeEnabled()) {
                // if users don't use passcode, show them update popup
                shouldCheckForUpdate = true;
            } else if (!noPasscode && !getPasscodeVerified()) {
                setPasscodeUnlocked(false);
            }

            // Comparing through Integer.valueOf(1).equals avoids an unboxing error if the stored
            // value is null. Category setup runs on a worker thread only when the value is 1.
            if (Integer.valueOf(1).equals(MintSharedPreferences.getCategoryInitializeValue())) {
                WorkerThreads.executors.execute(new CategoryInitHelper());
            }
            // The incoming intent is reused so its action, data and extras reach
            // MintExternalFilterActivity. There processIntent is run with the passcode check
            // enabled.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.setClassName(this, MintConstants.ACTIVITY_EXT_FILTER);
            startActivity(myIntent);
        }
        // Runs after every branch, including the login ones, so this activity never stays on the
        // back stack.
        finish();

        
    }

}
