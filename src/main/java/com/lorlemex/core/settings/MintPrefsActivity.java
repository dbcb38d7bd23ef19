/*
 * Hosts the settings screen as a header-based PreferenceActivity whose headers come from the
 * fragment classes supplied by CoreDelegate, and records an analytics page view on each resume
 * that is not diverted to a verification screen. registerPrefsFragment adds a fragment to the list
 * and makes it the click listener for its preferences. The name of any open dialog is kept across
 * recreation and offered to each registered fragment in turn. When the launching intent carries
 * select=act_mgmt, the activity opens straight on the account header. setCurrentFragment changes
 * the analytics name and refreshes that fragment's checkbox states.
 */
package com.lorlemex.core.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lorlemex.core.R;
import com.lorlemex.core.base.ActionBarHelper;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.OmnitureManagerInterface;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MintPrefsActivity extends PreferenceActivity implements OmnitureManagerInterface {
    /**
     * Set when onResume starts the verification intent, so the next resume skips verifying and
     * goes on to tracing.
     */
    private boolean verifyInProgress = false;

    protected static final String OMNITURE_NAME = "settings";
    private AppMeasurement appMeasurement;

    private List<BaseSettingsFragment> fragments = new ArrayList<BaseSettingsFragment>();

    private static final String STATE_OPEN_DIALOG = "open_dialog";
    private String openDialog;

    /**
     * accountHeader is the FiSummarySettingsFragment header found in onBuildHeaders, and
     * currentHeader is the last one clicked; both are saved in onSaveInstanceState and read back
     * in selectHeader.
     */
    private Header accountHeader, currentHeader;

    private ActionBarHelper actionBarHelper;

    private BaseSettingsFragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is created and given the saved state before super.onCreate, so
        // getMenuInflater and onPostCreate find it already set.
        actionBarHelper = ActionBarHelper.createInstance(this);
        actionBarHelper.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // Initialize Omniture manager
        appMeasurement = MintOmnitureTrackingUtility.initializeAppMeasurement(getOmnitureName());

        // Runs after super.onCreate, because PreferenceActivity builds the headers there and that
        // sets accountHeader.
        selectHeader(savedInstanceState);

        if (savedInstanceState != null) {
            openDialog = savedInstanceState.getString(STATE_OPEN_DIALOG);
            if (openDialog != null) {
                // Only fragments passed to registerPrefsFragment are asked. The first one whose
                // showDialog returns true ends the loop, and if none claims the name, nothing is
                // shown.
                for (BaseSettingsFragment fragment : fragments) {
                    if (fragment.showDialog(openDialog)) {
                        break;
                    }
                }
            }
        }

        setTitle(R.string.mint_menu_settings);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(actionBarHelper!=null) {
            actionBarHelper.onPostCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If MintUtils.verifyOnRecent returns an intent, it is started and tracing is skipped; the
        // flag stops the following resume from launching it again.
        if (!verifyInProgress) {
            Intent launcher = MintUtils.verifyOnRecent(this);
            if (null != launcher) {
                verifyInProgress = true;
                startActivity(launcher);
                return;
            }
        }
        verifyInProgress = false;
        tracePage();
    }

    @Override
    public void onPause() {
        super.onPause();
        CoreDelegate.getInstance().setLastSeenActivity(this);
    }

    @SuppressLint("Override")
    public boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) {
            return false;
        }
        try {
            Class<?> fragmentClass = Class.forName(fragmentName, false, getClassLoader());
            return BaseSettingsFragment.class.isAssignableFrom(fragmentClass);
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public MenuInflater getMenuInflater() {
        MenuInflater inflater = super.getMenuInflater();

        if (actionBarHelper!=null) {
            inflater = actionBarHelper.getMenuInflater(inflater);
        }

        return inflater;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    public AppMeasurement getAppMeasurement() {
        return appMeasurement;
    }

    public void setOpenDialog(String dialog) {
        openDialog = dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean result;
        switch (id) {
            case android.R.id.home:
                MintUtils.launchOverviewAndFinish(this, false);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public AppMeasurement getMeasurement() {
        return appMeasurement;
    }

    public String getOmnitureName() {
        // With a current fragment the name is "settings" followed by that fragment's name, for
        // example "settings" plus OptionsFragment's FRAGMENT_NAME; without one it is just
        // "settings".
        return currentFragment == null ? OMNITURE_NAME : OMNITURE_NAME + currentFragment.getOmnitureName();
    }

    public void tracePage() {
        getAppMeasurement();
        if (appMeasurement != null) {
            MintOmnitureTrackingUtility.track(appMeasurement);
        }
    }

    /**
     * Registering the same fragment twice adds it to the list twice. A null preference list, or
     * null entries in it, are skipped.
     */
    public void registerPrefsFragment(BaseSettingsFragment fragment) {
        fragments.add(fragment);
        final List<Preference> prefs = fragment.getPrefs();
        if (prefs != null) {
            for (Preference pref : prefs) {
                if (pref != null) {
                    pref.setOnPreferenceClickListener(fragment);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (accountHeader != null) {
            outState.putParcelable(STATE_ACCOUNT_HEADER, accountHeader);
        }
        if (currentHeader != null) {
            outState.putParcelable(STATE_CURRENT_HEADER, currentHeader);
        }
        // Stored even when null, so a cleared dialog is not reopened after recreation.
        outState.putString(STATE_OPEN_DIALOG, openDialog);
    }

    public static class XLarge extends MintPrefsActivity {
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // This local list hides the field of the same name. Each class is instantiated only to
        // read its title id; a failure is logged and that header is left out, while the rest are
        // still built.
        List<Class<? extends BaseSettingsFragment>> fragments = CoreDelegate.getInstance().getSettingsFragments(null);
        for (Class<? extends BaseSettingsFragment> frag : fragments) {
            try {
                BaseSettingsFragment fragment = frag.newInstance();
                Header header = new Header();
                header.fragment = frag.getName();
                header.titleRes = fragment.getTitleId();
                target.add(header);
                // accountHeader stays null if this class is not among the supplied fragments.
                if (frag == FiSummarySettingsFragment.class) {
                    accountHeader = header;
                }
            } catch (Exception ex) {
                Log.e("com.lorlemex.core", "Unable to build settings header for " + frag.getName(), ex);
            }
        }
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        super.onHeaderClick(header, position);
        currentHeader = header;
    }

    private static final String STATE_ACCOUNT_HEADER = "ac_header";
    private static final String STATE_CURRENT_HEADER = "c_header";

    /**
     * Acts only when the intent extra "select" equals "act_mgmt". It switches only if no header
     * was clicked yet or the clicked one equals the account header, so a restored choice of
     * another header is kept. A multi-pane layout switches in place; a single pane starts the
     * account fragment.
     */
    private void selectHeader(Bundle savedInstanceState) {
        Bundle b = getIntent().getExtras();
        if(b != null && b.containsKey("select") && getIntent().getExtras().getString("select").equals("act_mgmt") ) {
            boolean shouldSwitch = true;
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACCOUNT_HEADER)) {
                accountHeader = savedInstanceState.getParcelable(STATE_ACCOUNT_HEADER);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CURRENT_HEADER)) {
                currentHeader = savedInstanceState.getParcelable(STATE_CURRENT_HEADER);
            }
            if (currentHeader != null) {
                shouldSwitch = currentHeader.equals(accountHeader);
            }
            if (shouldSwitch) {
                if (isMultiPane()) {
                    switchToHeader(accountHeader);
                } else {
                    // When no breadcrumb title is set (0), the header title is used and the short
                    // title is dropped, so title=titleRes and shortTitle=0.
                    int title = accountHeader.breadCrumbTitleRes;
                    int shortTitle = accountHeader.breadCrumbShortTitleRes;
                    if (title == 0) {
                        title = accountHeader.titleRes;
                        shortTitle = 0;
                    }
                    // Removing the extra stops this jump from happening again when the activity is
                    // recreated with the same intent.
                    getIntent().removeExtra("select");
                    startWithFragment(accountHeader.fragment, accountHeader.fragmentArguments, null, 0, title,
                            shortTitle);
                }
            }
        }
    }

    public void setCurrentFragment(final BaseSettingsFragment currentFragment) {
        // This must be set before setPrefState so that getOmnitureName reflects the new fragment.
        this.currentFragment = currentFragment;

        currentFragment.setPrefState();
    }
}
