/*
 * Base for settings fragments hosted in MintPrefsActivity. Subclasses supply their preferences
 * through addPrefs, which getPrefs calls lazily once before attaching the results to a screen
 * inflated from an empty settings resource. onCreate registers the fragment with the host, and
 * onResume marks it current, refreshes the preference list view and scrolls it to the top. Click
 * handling, dialog opening and the service callbacks do nothing by default, for subclasses to
 * override.
 */
package com.lorlemex.core.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.data.service.MintService;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSettingsFragment extends PreferenceFragment
	implements Preference.OnPreferenceClickListener,
    MintService.Callback {

	/**
	 * Set in onCreate by casting getActivity(), so the host must be a MintPrefsActivity; the field
	 * is null before onCreate runs.
	 */
	protected MintPrefsActivity activity;
	/**
	 * Null until the first getPrefs call builds it; addPref adds to this list, so addPref only
	 * works during or after that call.
	 */
	protected List<Preference> prefs;

	/*************************
	 * Class implementation
	 */
	@Override
	public void onCreate(Bundle extras) {
		super.onCreate(extras);
		activity = (MintPrefsActivity) getActivity();
		activity.registerPrefsFragment(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.setCurrentFragment(this);
		View v = getView();
		// The view tree is searched for the first ListView, and its adapter is notified so the
		// rows show preference values that changed while the fragment was away.
		if(v instanceof ViewGroup){
			ListView lv = findListView((ViewGroup)v);
			if(null != lv){
				BaseAdapter pga = (BaseAdapter) lv.getAdapter();
				if(null != pga){
					pga.notifyDataSetChanged();
				}
				lv.setSelection(0);
			}
		}
	}

	/**
	 * Depth-first search that returns the first ListView among the children in order, descending
	 * into nested groups, or null if there is none.
	 */
	private ListView findListView(ViewGroup parent){
		int count = parent.getChildCount();
		ListView view = null; 
		for(int k = 0; k < count; k++){
			View v = parent.getChildAt(k);
			if(v instanceof ListView){
				view = (ListView) v;
				break;
			}else if(v instanceof ViewGroup){
				view = findListView((ViewGroup) v);
				if(view != null){
					break;
				}
			}
		}
		return view;
	}

	protected Preference addPref(String key, int titleId, int summaryId) {
		Preference pref = new Preference(activity);
		return addPref(pref, key, titleId, summaryId);
	}

	protected Preference addCheckBoxPref(String key, int titleId, int summaryId) {
		CheckBoxPreference pref = new CheckBoxPreference(activity);
		pref.setDefaultValue(false);
		return addPref(pref, key, titleId, summaryId);
	}

	protected Preference addPref(Preference pref, String key, int titleId, int summaryId) {
		pref.setKey(key);
		// A zero resource id means none, so a zero leaves the title or summary unset.
		if (titleId != 0) {
			pref.setTitle(titleId);
		}
		if (summaryId != 0) {
			pref.setSummary(summaryId);
		}
		// Every added preference starts persistent; subclasses call setPersistent(false) on the
		// returned preference to opt out, as the info and logout fragments do.
		pref.setPersistent(true);
		prefs.add(pref);
		return pref;
	}

	public void setPrefState() { }

    @Override
	public boolean onPreferenceClick(Preference mPreference) {
		return false;
	}

	/**
	 * Builds the list only on the first call; later calls return the same list without adding
	 * anything to the screen again.
	 */
	public List<Preference> getPrefs() {
		if (prefs == null){
			prefs = new ArrayList<Preference>();
			addPrefs(prefs);

			// The empty resource provides the PreferenceScreen, and the built preferences are
			// added to it in the order addPrefs created them.
			addPreferencesFromResource(R.xml.mint_settings_empty);
			PreferenceScreen prefScreen = getPreferenceScreen();
			for (Preference pref : prefs) {
				prefScreen.addPreference(pref);
			}
		}

		return prefs;
	}


	public abstract String getOmnitureName();
	public abstract int getTitleId();

	protected abstract void addPrefs(List<Preference> prefs);

	/**
	 * Returns whether a dialog with the given name was shown; the base class shows none.
	 */
	public boolean showDialog(String openDialog) {
		return false;
	}

	/**
	 * Mint service callbacks for ALL fragments
	 */

	@Override
	public void updateProgress(String message, boolean enableCancel) { }

	@Override
	public void onRefreshComplete() { }

	@Override
	public void noConnectionDetected() { }

	@Override
	public void communicationError(int targetActivity) { }

	@Override
	public void onLoginFailure(String errorMessage) { }

	@Override
	public void newVersionAvailable(boolean isObsolete) { }
}
