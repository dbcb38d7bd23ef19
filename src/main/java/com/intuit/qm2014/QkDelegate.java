/*
 * Delegate for this app; it changes only which activity the login intent opens and leaves the rest
 * to MintDelegate.
 */
package com.intuit.qm2014;

import android.app.Application;
import android.content.Intent;

import com.lorlemex.core.base.MintDelegate;
import com.lorlemex.core.util.MintUtils;

/**
 * This app's delegate: the core flavour's, with this app's login screen.
 */
public class QkDelegate extends MintDelegate {

    public QkDelegate(Application app) {
        super(app);
    }

    @Override
    public Intent setLoginIntent(Intent intent) {
        // A null intent is replaced by a new one, so the caller always gets an intent back.
        if (intent == null) {
            intent = new Intent();
        }
        // The class name is resolved in the application's package.
        intent.setClassName(app, MintUtils.getActivityName("com.intuit.qm2014.QkLoginActivity"));
        return intent;
    }
}
