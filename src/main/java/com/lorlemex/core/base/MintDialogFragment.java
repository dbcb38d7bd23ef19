/*
 * Base dialog fragment that applies the app dialog theme, follows one async action by its key and
 * adds tracking helpers. While a key is set, the fragment is registered as that action's listener,
 * from setActionKey or onStart, until onDismiss. The key survives recreation through the saved
 * state bundle. Start and dismiss are reported to CoreDelegate. Activity launches go through the
 * delegate's startingActivity check and then run with a fade transition. An AppMeasurement object
 * is built on first use and reused by the three trace methods.
 */
package com.lorlemex.core.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.Features;
import com.omniture.AppMeasurement;

public class MintDialogFragment extends DialogFragment 
    implements Features, AsyncAction.Listener  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, so only the theme changes.
        setStyle(0, R.style.ThemeMintDialog);
        if (savedInstanceState != null) {
            // Restores the key written by onSaveInstanceState; the listener for it is registered
            // later, in onStart.
            actionKey = AsyncAction.Key.fromString(savedInstanceState.getString(STATE_KEY));
            showProgressSpinner(savedInstanceState.getBoolean(STATE_PROGRESS, false));
        }
    }
    
    private static final String STATE_KEY = "key";
    private static final String STATE_PROGRESS = "progress";
    
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Nothing is written when no key is set, so the progress flag is saved only alongside a
        // key.
        if (actionKey != null) {
            outBundle.putString(STATE_KEY, actionKey.toString());
            outBundle.putBoolean(STATE_PROGRESS, isProgressSpinning());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (actionKey != null) {
            // A key restored in onCreate or set before the fragment started gets its listener
            // here.
            AsyncAction.register(actionKey, this);
        }
        CoreDelegate.getInstance().onDialogStarted(this);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (actionKey != null) {
            // Pairs with the registrations in onStart and setActionKey, so the action stops
            // calling back into a dismissed dialog.
            AsyncAction.unregister(actionKey, this);
        }
        CoreDelegate.getInstance().onDialogDismissed(this);
    }
    
    @Override
    public void startActivity(Intent intent) {
        // The launch and its fade transition happen only when the delegate's startingActivity
        // returns true; otherwise the intent is dropped.
        if (((CoreDelegate)App.getDelegate()).startingActivity(intent)) {
            super.startActivity(intent);
            getActivity().overridePendingTransition(R.anim.mint_fadein, R.anim.mint_fadeout);
        }        
    }
    
    protected void setActionKey(final AsyncAction.Key actionKey) {
        // An equal non-null key is a no-op, while a null old or new key always goes through. On a
        // change the old key is unregistered before the new one is registered, so the fragment
        // listens to at most one key.
        if (this.actionKey == null || actionKey == null || !this.actionKey.equals(actionKey)) {
            if (this.actionKey != null) {
                AsyncAction.unregister(this.actionKey, this);
            }
            this.actionKey = actionKey;
            if (actionKey != null) {
                AsyncAction.register(actionKey, this);
            }
        }
    }
    
    /**
     * True while the fragment is attached, meaning getActivity is non-null.
     */
    @Override public boolean isActive() {
        return getActivity() != null;
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (((CoreDelegate)App.getDelegate()).startingActivity(intent)) {
            super.startActivityForResult(intent, requestCode);
            getActivity().overridePendingTransition(R.anim.mint_fadein, R.anim.mint_fadeout);
        }            
    }
    
    protected AsyncAction.Key actionKey;
    
    @Override
    public void onActionComplete(AsyncAction.Key actionKey, int actionCode, ResponseDto callResponse) {
        // nothing
    }

    /**
     * Has no effect before the view exists or when the layout has no progress_spinner view. Hiding
     * uses GONE, so the spinner takes no space.
     */
    public void showProgressSpinner(boolean show) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        View spinner = rootView.findViewById(R.id.progress_spinner);
        if (spinner != null) {
            spinner.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Reports false when there is no view or no spinner.
     */
    protected boolean isProgressSpinning() {
        boolean result = false;
        View rootView = getView();
        if (rootView != null) {
            View spinner = rootView.findViewById(R.id.progress_spinner);
            if (spinner != null) {
                result = spinner.getVisibility() == View.VISIBLE;
            }
        }
        return result;
    }
    
	AppMeasurement appMeasurement = null;

    private AppMeasurement getAppMeasurement() {
        if(appMeasurement == null) {
            // Built once per fragment with getOmnitureName. The cached object is reused, so fields
            // set by the trace methods stay on it for later calls.
            appMeasurement = MintOmnitureTrackingUtility.initializeAppMeasurement(getOmnitureName());
        }
        return appMeasurement;
    }

    public void traceFragment() {
        getAppMeasurement();
        if(appMeasurement != null)
    	    MintOmnitureTrackingUtility.track(appMeasurement);
    }

    public void traceFragmentDetails(String value) {
        getAppMeasurement();
        if(appMeasurement != null) {
    		// Example: value "change_time_range" with pageName "Budgets" gives
    		// "change_time_range/Budgets" in both prop7 and eVar7.
    		appMeasurement.prop7 = appMeasurement.eVar7 = value + "/" + appMeasurement.pageName;
            MintOmnitureTrackingUtility.track(appMeasurement);
        }
    }

    public void traceFragmentSection(String value) {
        getAppMeasurement();
        if(appMeasurement != null) {
    		// Same pattern with a pipe and prop3: value "a" with prop3 "b" gives "a|b" in prop4
    		// and eVar4.
    		appMeasurement.prop4 = appMeasurement.eVar4 = value + "|" + appMeasurement.prop3;
            MintOmnitureTrackingUtility.track(appMeasurement);
    	}
    }
    
    public String getOmnitureName() {
        // Defaults to the simple class name, for example "TimelineDialog"; override this to report
        // another name.
        return this.getClass().getSimpleName();
    }
}
