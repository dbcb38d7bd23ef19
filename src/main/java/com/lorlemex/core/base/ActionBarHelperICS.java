/*
 * Sets up the activity's action bar on top of the Honeycomb helper, and supplies the action bar's
 * themed context to that helper.
 */
package com.lorlemex.core.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;

public class ActionBarHelperICS extends ActionBarHelperHoneycomb {

    protected ActionBarHelperICS(Activity activity) {
        super(activity);
        
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            boolean actionBarRoot = false;
            if (activity instanceof MintBaseActivity) {
                actionBarRoot = ((MintBaseActivity) activity).isActionBarRoot();
            }
            // Activities that are not a MintBaseActivity count as non-root, so their home button
            // is enabled.
            actionBar.setHomeButtonEnabled(!actionBarRoot);
        }
    }
    
    @Override
    protected Context getActionBarThemedContext() {
        ActionBar actionBar = activity.getActionBar();
        return actionBar != null ? actionBar.getThemedContext() : null;
    }
}
