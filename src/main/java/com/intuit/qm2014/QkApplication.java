/*
 * Brings up the application: App's own onCreate runs first, then a QkDelegate is constructed with
 * this application.
 */
package com.intuit.qm2014;

import com.lorlemex.data.util.App;

/**
 * This app's Application: it registers the app's delegate before anything reads MintConstants,
 * MintSharedPreferences or MintUtils.
 */
public class QkApplication extends App {

    @Override
    public void onCreate() {
        super.onCreate();
        new QkDelegate(this);
    }
}
