/*
 * Shows the login screen and wires its single button to open the web sign-in activity, whose class
 * name comes from MintConstants rather than a class literal. It then finishes itself.
 */
package com.lorlemex.core.venmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintConstants;

/**
 * Entry to the payment service: "log in" hands on to the service's own sign-in page in
 * VenmoWebviewActivity, which takes the credentials.
 */
public class VenmoLoginActivity extends MintBaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mint_venmo_login_fragment);
        findViewById(R.id.venmo_login).setOnClickListener(this);
    }

    @Override
    public String getOmnitureName() {
        return "venmo login";
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClassName(this, MintConstants.ACTIVITY_VENMO_WEBVIEW);
        startActivity(intent);
        // Finishing drops this screen from the back stack, so Back from the sign-in page does not
        // return to it.
        finish();
    }
}
