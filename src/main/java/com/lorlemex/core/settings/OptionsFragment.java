/*
 * Builds the options settings page as checkbox preferences backed by MintSharedPreferences; most
 * clicks flip the stored value and, when analytics is available, report an enable or disable
 * event. The business toggle instead goes through the entitlement flow. Switching it off first
 * asks for confirmation. Switching either way shows a progress dialog and runs
 * WebService.setEntitlement through AsyncAction. onActionComplete stores the result, then shows a
 * success dialog, clears data and finishes, or shows a failure dialog. Dialogs are opened by name
 * through showDialog, and the name is recorded with the activity so the dialog can be reopened
 * after recreation.
 */
package com.lorlemex.core.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.Log;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintSharedPreferences;
import com.omniture.AppMeasurement;

import java.util.List;

@SuppressWarnings("deprecation")
public class OptionsFragment extends BaseSettingsFragment implements AsyncAction.Listener {

    /**
     * The activity appends this to "settings" when this fragment is current.
     */
    private static final String FRAGMENT_NAME = MintUtils.getOmnitureProductName() + "_options";

    private static final String KEY_BUSINESS = "business_enabled_preference";
    private static final String KEY_AUTO_REFRESH = "auto_refresh_enabled_preference";
    private static final String KEY_WIDGET = "widget_access_enabled_preference";
    private static final String KEY_NOTIFICATION = "notifications_enabled_preference";
    private static final String KEY_PREVIEW = "preview_preference";
    private static final String KEY_FEEDS = "feeds_preference";

    private static final boolean SHOW_PREVIEW = false;

    /**
     * These names are passed to activity.setOpenDialog, saved with the activity state and reopened
     * through showDialog.
     */
    private static final String DIALOG_CONFIRM = "options_entitlement_confirm";
    private static final String DIALOG_SUCCESS = "options_entitlement_success";
    private static final String DIALOG_FAILURE = "options_entitlement_failure";

    /**
     * Holds the progress dialog from setEntitlement until onActionComplete cancels it.
     */
    private ProgressDialog dialog;

    @Override
    public String getOmnitureName() {
        return FRAGMENT_NAME;
    }

    @Override
    public int getTitleId() {
        return R.string.mint_options_prefs;
    }

    @Override
    protected void addPrefs(List<Preference> prefs) {
        CoreDelegate delegate = CoreDelegate.getInstance();
        if (delegate.supports(Features.BUSINESS_TOGGLE) && FiLoginDao.getInstance().size() != 0) {
            addCheckBoxPref(KEY_BUSINESS, R.string.mint_business_title, R.string.mint_business_summary);
        }
        addCheckBoxPref(KEY_AUTO_REFRESH, R.string.mint_auto_refresh_title, R.string.mint_auto_refresh_summary);
        if (delegate.showWidgetOption()) {
            addCheckBoxPref(KEY_WIDGET, R.string.mint_app_widget_access_title, R.string.mint_app_widget_access_summary);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            addCheckBoxPref(KEY_NOTIFICATION, R.string.mint_notification_pref_title, R.string.mint_notification_pref_summary);
        }
        if (delegate.supports(Features.ALLOW_FEEDS)) {
            addCheckBoxPref(KEY_FEEDS, R.string.mint_feeds_title, R.string.mint_feeds_summary);
        }
    }

    @Override
    public void setPrefState() {
        CheckBoxPreference cbPref;

        cbPref = (CheckBoxPreference) findPreference(KEY_BUSINESS);
        if (cbPref != null) {
            if (App.getDelegate().supports(Features.BUSINESS_TOGGLE)) {
                cbPref.setChecked(MintSharedPreferences.getEntitlement());
            } else {
                cbPref.setEnabled(false);
            }
        }
        cbPref = (CheckBoxPreference) findPreference(KEY_AUTO_REFRESH);
        if (cbPref != null) {
            cbPref.setChecked(MintSharedPreferences.isAutoRefreshEnabled());
        }
        cbPref = (CheckBoxPreference) findPreference(KEY_WIDGET);
        if (cbPref != null) {
            cbPref.setChecked(MintSharedPreferences.isWidgetAccessEnabled());
        }
        cbPref = (CheckBoxPreference) findPreference(KEY_NOTIFICATION);
        if (cbPref != null) {
            cbPref.setChecked(MintSharedPreferences.isNotificationsEnabled());
        }
        cbPref = (CheckBoxPreference) findPreference(KEY_PREVIEW);
        if (cbPref != null) {
            cbPref.setChecked(MintSharedPreferences.isPreviewEnabled());
        }
        cbPref = (CheckBoxPreference) findPreference(KEY_FEEDS);
        if (cbPref != null) {
            cbPref.setChecked(MintSharedPreferences.isFeedsEnabled());
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        final AppMeasurement measureView = activity.getAppMeasurement();
        boolean result = true;
        if (key.equals(KEY_BUSINESS)) {
            boolean enabled = MintSharedPreferences.getEntitlement();
            if (measureView != null) {
                if (!enabled) {
                    measureView.eVar4 = "enableEntitlement |mint:android";
                    measureView.prop4 = "enableEntitlement |mint:android";
                } else {
                    measureView.eVar4 = "disableEntitlement |mint:android";
                    measureView.prop4 = "disableEntitlement |mint:android";
                }
                // prop26 and eVar26 both get the current page name before the event is sent.
                measureView.prop26 = measureView.eVar26 = measureView.pageName;
                MintOmnitureTrackingUtility.track(measureView);
            }
            // Turning entitlement on goes straight to the web call; turning it off waits for
            // confirmation. Storage is updated only after the call succeeds.
            confirmSetEntitlement((CheckBoxPreference) preference, enabled ? false : true);
        } else if (key.equals(KEY_AUTO_REFRESH)) {
            boolean enabled = MintSharedPreferences.isAutoRefreshEnabled();
            if (measureView != null) {
                if (!enabled) {
                    measureView.eVar4 = "enableAutoRefresh |mint:android";
                    measureView.prop4 = "enableAutoRefresh |mint:android";
                } else {
                    measureView.eVar4 = "disableAutoRefresh |mint:android";
                    measureView.prop4 = "disableAutoRefresh |mint:android";
                }
                measureView.prop26 = measureView.eVar26 = measureView.pageName;
                MintOmnitureTrackingUtility.track(measureView);
            }
            MintSharedPreferences.setAutoRefreshEnabled(enabled ? false : true);
        } else if (key.equals(KEY_WIDGET)) {
            boolean enabled = MintSharedPreferences.isWidgetAccessEnabled();
            if (measureView != null) {
                if (!enabled) {
                    measureView.eVar4 = "enableWidgetAccess |mint:android";
                    measureView.prop4 = "enableWidgetAccess |mint:android";
                } else {
                    measureView.eVar4 = "disableWidgetAccess |mint:android";
                    measureView.prop4 = "disableWidgetAccess |mint:android";
                }
                measureView.prop26 = measureView.eVar26 = measureView.pageName;
                MintOmnitureTrackingUtility.track(measureView);
            }
            MintSharedPreferences.setWidgetAccessEnabled(enabled ? false : true);
        } else if (key.equals(KEY_NOTIFICATION)) {
            boolean enabled = MintSharedPreferences.isNotificationsEnabled();
            if (measureView != null) {
                if (!enabled) {
                    measureView.eVar4 = "enableNotifications |mint:android";
                    measureView.prop4 = "enableNotifications |mint:android";
                } else {
                    measureView.eVar4 = "disableNotifications |mint:android";
                    measureView.prop4 = "disableNotifications |mint:android";
                }
                measureView.prop26 = measureView.eVar26 = measureView.pageName;
                MintOmnitureTrackingUtility.track(measureView);
            }
            MintSharedPreferences.setNotificationsEnabled(enabled ? false : true);
        } else if (key.equals(KEY_PREVIEW)) {
            boolean enabled = MintSharedPreferences.isPreviewEnabled();
            MintSharedPreferences.setPreviewEnabled(enabled ? false : true);
        } else if (key.equals(KEY_FEEDS)) {
            boolean enabled = MintSharedPreferences.isFeedsEnabled();
            MintSharedPreferences.setFeedsEnabled(enabled ? false : true);
            // Toggling feeds also closes the overview via MintUtils.closeOverview.
            MintUtils.closeOverview();
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean showDialog(String name) {
        boolean handled = true;
        if (DIALOG_CONFIRM.equals(name)) {
            final CheckBoxPreference preference = (CheckBoxPreference) findPreference(KEY_BUSINESS);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.mint_entitlement_off_confirm_title);
            builder.setMessage(R.string.mint_entitlement_off_confirm_message);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.mint_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel puts the box back to checked, because entitlement stays on.
                    preference.setChecked(true);
                    // Clearing the name stops the confirm dialog from being reopened after
                    // recreation.
                    activity.setOpenDialog(null);
                }
            });
            builder.setPositiveButton(R.string.mint_button_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setEntitlement(preference, false);
                    activity.setOpenDialog(null);
                }
            });
            builder.show();
        } else if (DIALOG_SUCCESS.equals(name)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.mint_entitlement_on_title);
            builder.setMessage(R.string.mint_entitlement_on_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.mint_check_it_out, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // After entitlement is turned on, local data is cleared and the activity
                    // finishes.
                    MintUtils.clearAllData(activity, false);
                    activity.finish();
                }
            });
            builder.show();
        } else if (DIALOG_FAILURE.equals(name)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.mint_entitlement_failure);
            builder.setCancelable(true);
            // A null listener means OK just dismisses the dialog; this one can also be cancelled.
            builder.setPositiveButton(R.string.mint_ok, null);
            builder.show();
        } else {
            handled = false;
        }
        if (handled) {
            activity.setOpenDialog(name);
        }
        return handled;
    }

    private void confirmSetEntitlement(final CheckBoxPreference preference, final boolean entitled) {
        if (entitled) {
            setEntitlement(preference, true);
        } else {
            showDialog(DIALOG_CONFIRM);
        }
    }

    private void setEntitlement(final CheckBoxPreference preference, final boolean entitled) {

        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(entitled ? R.string.mint_entitlement_on_progress
                : R.string.mint_entitlement_off_progress));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The listener is registered under this key before launch so the completion reaches
        // onActionComplete. The action code carries the requested state: 1 means on and 0 means
        // off.
        final AsyncAction.Key actionKey = new AsyncAction.Key(getClass(), 0L);
        AsyncAction.register(actionKey, this);
        AsyncAction.launch(actionKey, entitled ? 1 : 0, new AsyncAction.Action() {
            public ResponseDto run() {
                return WebService.setEntitlement(entitled);
            }
        });
    }

    @Override
    public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto response) {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if (MintResponseStatus.OPERATION_SUCCESS.equals(response.getStatus())) {
            final boolean entitled = actionCode == 0 ? false : true;
            MintSharedPreferences.setEntitlement(entitled);
            if (entitled) {
                showDialog(DIALOG_SUCCESS);
            } else {
                MintUtils.clearAllData(activity, false);
                activity.finish();
            }
        } else {
            Log.w("com.lorlemex.core", response.toString());
            showDialog(DIALOG_FAILURE);
        }
    }

    @Override
    public boolean isActive() {
        // Always reports this fragment as active.
        return true;
    }

}
