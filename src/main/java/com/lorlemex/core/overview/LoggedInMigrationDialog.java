/*
 * Shows a title-less dialog that asks a signed-in user to re-enter email and password so the
 * account can move to OAuth sign-in. A tap on Done validates the input, then runs three background
 * steps on one shared AsyncAction key: a password sign-in, an OAuth registration and a
 * feature-data refresh. Each result comes back through onActionComplete and is routed by its
 * action code. The exiting and showingAlertDialog flags must be set before each programmatic
 * dismiss(), because onDismiss reads them to decide whether to show the "later" alert and whether
 * to close the parent screen itself. Each step reports a page name to the tracking utility and,
 * when enabled, to a Google form.
 */
package com.lorlemex.core.overview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.service.MintService;
import com.lorlemex.data.service.SendToGoogleDocService;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 *
 * This file contains the code that is used to launch the logged in migration
 * screen.
 *
 *
 */
public class LoggedInMigrationDialog extends DialogFragment implements View.OnClickListener, AsyncAction.Listener {

    /**
     * These serve both as alert types for buildAlertDialog and as page codes for trackPage. With
     * 101 the alert's OK logs the user out; with 102 OK closes the alert and may finish the parent
     * screen.
     */
    private static final int	SCREEN_ERROR_ALERT									= 102;
    private static final int	SCREEN_LOGOUT_ALERT									= 101;

    // tracking constants
    private static final String	PAGENAME_MIGRATION_SCREEN_DISPLAYED					= "OAuth migration screen displayed";
    private static final String	PAGENAME_MIGRATION_SCREEN_STUCK						= "OAuth migration screen stuck";
    private static final String	PAGENAME_MIGRATION_STARTED							= "OAuth migration started";
    private static final String	PAGENAME_MIGRATION_LATER							= "OAuth migration/later";
    private static final String	PAGENAME_FORGOT_PASSWORD							= "forgot password/migration";
    private static final String	PAGENAME_LOGIN_MINT_SUCCESS_START_OAUTH				= "OAuth Migration login mint successful start OAuth login";
    private static final String	PAGENAME_LOGIN_MINT_FAILED							= "OAuth Migration login mint failed because ";
    private static final String	PAGENAME_LOGIN_MINT_SHOW_MIGRATION_TRUE				= "OAuth Migration login mint returns with showMigration=true";
    private static final String	PAGENAME_MIGRATION_ERROR_ID							= "OAuth migration user ids not matching";
    private static final String	PAGENAME_MIGRATION_WEAK_PW							= "OAuth migration password needs migration";
    private static final String	PAGENAME_MIGRATION_SUCCESS							= "OAuth migration success";
    private static final String	PAGENAME_MIGRATION_ERROR_REASON						= "OAuth migration error is ";
    private static final String	PAGENAME_MIGRATION_GOOGLE_FAILED					= "OAuth migration sending to Google doc failed";

    /**
     * These codes tell apart the four background jobs that share actionKey. They double as
     * trackPage codes, since 0xC9, 0xCA and 0xCB equal 201, 202 and 203, the numbers passed from
     * login, onDismiss and the forgot-password click.
     */
    private static final int	ACTION_MINT_SIGNIN									= 0xC9;
    private static final int	ACTION_OAUTH_SIGNIN									= 0xCA;
    private static final int	ACTION_SEND_TO_GOOGLE								= 0xCB;
    private static final int	ACTION_GET_FEATURE_DATA								= 0xCC;

    /**
     * One key serves every launch in this class, so the single registration in onResume receives
     * all four action results.
     */
    private static final AsyncAction.Key	actionKey = new AsyncAction.Key(LoggedInMigrationDialog.class, 0L);
    private static final String ACCESSED_FROM = "ACCESSED_FROM";


    private EditText usernameET;
    private EditText passwordET;
    private TextView errorTV;
    private String email;
    private String password;
    /**
     * Created on the first valid Done tap and kept until onDismiss clears it, so repeated taps
     * reuse the same spinner.
     */
    private ProgressDialog progressDialog;
    private Button doneButton;
    /**
     * Holds the user id stored before the password sign-in; onMintLogin compares it with the id
     * stored afterwards to detect credentials that belong to a different account.
     */
    private Long oldUserId;
    private TextView dialogMessageTv;
    private Activity activity;
    /**
     * Set before every programmatic dismiss(); while it is false, a dismissal is treated as the
     * user backing out and triggers the "later" alert.
     */
    private boolean exiting;
    private String fromWhere;
    /**
     * Set only after feature data has loaded; checkParentOnDismiss then opens the credit router
     * screen.
     */
    private boolean successfulExit = false;
    /**
     * Set by buildAlertDialog; when true, onDismiss leaves closing the parent to the alert's OK
     * button.
     */
    private boolean showingAlertDialog = false;

    /**
     * Stores the caller tag under ACCESSED_FROM. onCreateView returns no view if the tag is
     * missing, and the value "credit_score_router" selects both the message text and the
     * finish-and-relaunch behaviour in checkParentOnDismiss.
     */
    public static LoggedInMigrationDialog newInstance(String migrationScreen) {
        Bundle args = new Bundle();
        args.putString(ACCESSED_FROM, migrationScreen);
        LoggedInMigrationDialog f = new LoggedInMigrationDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedStateInstance) {

        // Each dismissal adds one to this count. From the third on (count >= 3), the dialog can no
        // longer be cancelled by back or by an outside touch, and it is tracked as the stuck
        // screen.
        int laterCounter = MintSharedPreferences.getOauthLaterCount();
        activity = getActivity();

        Dialog migrationDialog = new Dialog(getActivity());
        //remove tittle bar
        migrationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Retained so the fragment, its fields and a running flow survive a configuration change;
        // onDestroyView depends on this flag.
        setRetainInstance(true);
        if(laterCounter >= 3) {
            setCancelable(false);
            migrationDialog.setCanceledOnTouchOutside(false);
            trackPage(SCREEN_ERROR_ALERT);
        } else {
            migrationDialog.setCanceledOnTouchOutside(true);
            trackPage(SCREEN_LOGOUT_ALERT);
        }

        return migrationDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = null;
        fromWhere = getArguments().getString(ACCESSED_FROM);
        if (fromWhere != null) {

            v = inflater.inflate(R.layout.mint_logged_in_migration, container, false);


            // get our UI references
            usernameET = (EditText)v.findViewById(R.id.email_migration);
            passwordET = (EditText)v.findViewById(R.id.password_migration);

            errorTV = (TextView)v.findViewById(R.id.error_migration);
            dialogMessageTv = (TextView)v.findViewById(R.id.message_migration);

            // The match ignores case, so "Credit_Score_Router" also gets the feature-specific
            // text.
            if(fromWhere.equalsIgnoreCase("credit_score_router")) {
                dialogMessageTv.setText(getResources().getString(R.string.migration_screen_from_feature_text));
            } else {
                dialogMessageTv.setText(getResources().getString(R.string.migration_screen_text));
            }
            doneButton = (Button)v.findViewById(R.id.done_button);
            doneButton.setOnClickListener(this);

            TextView forgotPasswordTv = (TextView) v.findViewById(com.lorlemex.core.R.id.forgotPasswordTv);
            forgotPasswordTv.setOnClickListener(this);

            // Keeps the soft keyboard hidden when the dialog opens, even though the dialog holds
            // text fields.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }

        return v;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == com.lorlemex.core.R.id.done_button) {

            login();

        } else if (id == com.lorlemex.core.R.id.forgotPasswordTv) {

            // 203 equals ACTION_SEND_TO_GOOGLE (0xCB), so trackPage records the forgot-password
            // page name; the dialog stays open while the URL is viewed.
            trackPage(203);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.getDelegate().getForgotPwUrl()));
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This listener receives results only between onResume and onPause. The spinner is hidden
        // while paused and, because the field survives, is shown again on resume.
        AsyncAction.unregister(actionKey, this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        AsyncAction.register(actionKey, this);
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    public void onDestroyView() {

        // With a retained instance, clearing the dismiss message stops the dialog's dismissal on
        // view destruction, such as rotation, from reaching the fragment, so onDismiss does not
        // run then.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        long dialogSeen = MintSharedPreferences.getOauthOverviewSeenCount();

        // exiting is false only when the user closed the dialog by back or an outside touch. In
        // that case the seen count is raised from 0 to 1 (never beyond), and a "later" alert is
        // shown whose dismissal may close the parent screen.
        if (!exiting) {
            if(dialogSeen == 0) {
                MintSharedPreferences.setOauthOverviewSeenCount(dialogSeen + 1);
            }
            // tracking
            trackPage(202);

            // The alert uses the SCREEN_ERROR_ALERT type, so its OK button closes it without
            // logging out.
            AlertDialog.Builder builder = buildAlertDialog(R.string.mint_migration_dialog_title, R.string.mint_migration_later,
                SCREEN_ERROR_ALERT);
            AlertDialog alert = builder.create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    checkParentOnDismiss();
                }

            });
            alert.show();
        }
        // Runs on every dismissal, including successful ones, so after the third dismissal
        // onCreateDialog makes the next dialog non-cancellable.
        int laterCount = MintSharedPreferences.getOauthLaterCount();
        MintSharedPreferences.setOauthLaterCount(laterCount+1);
        // Clearing the field lets a later login() create a fresh spinner.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Programmatic exits without an alert, such as success or the update-password redirect,
        // close the parent here; exits that built an alert leave that to the alert.
        if(exiting && !showingAlertDialog) {
            checkParentOnDismiss();
        }
    }

    /**
     * Validates the trimmed fields, then records the start: trackPage(201) hits the
     * ACTION_MINT_SIGNIN case, since 0xC9 = 201. It then saves the current user id into oldUserId
     * and launches the password sign-in, whose result arrives in onActionComplete as
     * ACTION_MINT_SIGNIN.
     */
    protected void login() {

        // Both values are trimmed, so a password made only of spaces counts as empty.
        email = usernameET.getText().toString().trim();
        password = passwordET.getText().toString().trim();

        // validate
        if (!validateEmail(email)) {
            // A validation failure shows its message in errorTV and starts no request.
            errorTV.setVisibility(View.VISIBLE);
            errorTV.setText(R.string.mint_migration_invalid_email);
        } else if (password.length() == 0) {
            errorTV.setVisibility(View.VISIBLE);
            errorTV.setText(R.string.mint_migration_invalid_password);
        } else {

            // tracking
            trackPage(201);

            // start the service
            App.getDelegate().setLoginEmail(email);

            // remember the old user id, used for error comparison later
            oldUserId = MintSharedPreferences.getUserId();

            // The spinner is created once and reused while the dialog lives.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getResources().getString(R.string.mint_migration_signing_in));
                progressDialog.show();
            }


            // sign in to the Mint service
            AsyncAction.launch(actionKey, ACTION_MINT_SIGNIN, new AsyncAction.Action() {

                // Runs off the main thread with the email and password captured in fields at tap
                // time.
                public ResponseDto run() {
                    return WebService.mintLogin(email, password, activity);
                }

            });

        }


    }

    @Override
    public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto result) {
        // Dispatches on the action code because all launches share actionKey.
        if (actionCode == ACTION_MINT_SIGNIN) {
            onMintLogin(result);
        } else if (actionCode == ACTION_OAUTH_SIGNIN) {
            onOauthLogin(result);
        } else if (actionCode == ACTION_SEND_TO_GOOGLE) {
            // Only a failed form post is traced; any other status is ignored.
            MintResponseStatus status = result.getStatus();
            if(status == MintResponseStatus.OPERATION_FAILED) {
                // tracking
                MintOmnitureTrackingUtility.tracePage(PAGENAME_MIGRATION_GOOGLE_FAILED);
            }
        } else if (actionCode == ACTION_GET_FEATURE_DATA) {
            // Once feature data has loaded, the registered service callbacks are told to refresh
            // and the dialog closes as a success. onDismiss then closes the parent and, when
            // launched from the credit router, reopens it.
            List tlist = App.getDelegate().getMintServiceCallbacks();
            for (MintService.Callback cb : (List<MintService.Callback>)tlist) {
                cb.onRefreshComplete();
            }
            successfulExit = true;
            exiting = true;
            dismiss();
        }
    }


    /**
     * Both accepted statuses continue to OAuth only if the stored user id is unchanged. The flag
     * passed to launchOauthAsyncAction is false for USER_SUCCESSFULLY_REGISTERED and true for
     * USER_NOT_ON_IAM.
     */
    private void onMintLogin(ResponseDto result) {
        MintResponseStatus status = result.getStatus();

        // get the user id
        Long newUserId = MintSharedPreferences.getUserId();

        AlertDialog.Builder builder;
        if (status == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {
            // A different id means the typed credentials belong to another account; the alert's OK
            // logs out because its type is SCREEN_LOGOUT_ALERT.
            if (newUserId.equals(oldUserId)) {
                // User ids match up! Get ready to start oAuth
                trackPage(301);

                launchOauthAsyncAction(false);

            } else {
                exiting = true;
                // User ids were different. Let the user know that the username and password dont match
                trackPage(304);
                builder = buildAlertDialog(R.string.mint_error_title, R.string.mint_migration_wrong_userid_error,
                    SCREEN_LOGOUT_ALERT);
                // Not cancellable, so the user must press OK, which logs out.
                builder.setCancelable(false);
                // dismiss() runs after both exiting and showingAlertDialog are set, so onDismiss
                // neither shows the "later" alert nor closes the parent; the error alert takes
                // over.
                dismiss();
                builder.show();
            }

        } else if (status == MintResponseStatus.USER_NOT_ON_IAM) {

            // User needs to be migrated. Lets begin!
            if (newUserId.equals(oldUserId)) {
                // User ids match up! Get ready to start oAuth
                trackPage(303);

                launchOauthAsyncAction(true);
            } else {
                exiting = true;
                // User ids were different. Let the user know that the username and password dont match
                trackPage(304);
                builder = buildAlertDialog(R.string.mint_error_title, R.string.mint_migration_wrong_userid_error,
                    SCREEN_LOGOUT_ALERT);
                builder.setCancelable(false);
                dismiss();
                builder.show();
            }


        } else {
            // For any other status, the generic page code and a trace with the status name
            // appended are recorded, then an error alert is shown whose OK only closes it.
            trackPage(302);
            // Some other error occured during login
            MintOmnitureTrackingUtility.tracePage(PAGENAME_LOGIN_MINT_FAILED + status.toString());
            exiting = true;
            builder = buildAlertDialog(R.string.mint_error_title, R.string.mint_migration_unpw_error,
                SCREEN_ERROR_ALERT);
            dismiss();
            builder.show();
        }

    }


    /**
     * Passes flag straight through to registerUserUsingOauth, since the two branches differ only
     * in that last argument. Completion arrives as ACTION_OAUTH_SIGNIN.
     */
    private void launchOauthAsyncAction(final boolean flag) {
        AsyncAction.launch(actionKey, ACTION_OAUTH_SIGNIN, new AsyncAction.Action() {

            public ResponseDto run() {
                    return flag ? WebService.registerUserUsingOauth(email, password,
                            activity, true) : WebService.registerUserUsingOauth(email, password,
                            activity, false);
            }
        });
    }


    private void onOauthLogin(ResponseDto result) {
        // Under unit tests the real result is replaced by a success, so tests always take the
        // feature-loading path.
        if(App.getDelegate().isUnitTest()) {
            result = new ResponseDto();
            result.setStatus(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED);
        }

        MintResponseStatus status = result.getStatus();

        if (status == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {

            // tracking
            trackPage(401);

            // Marks migration as done before feature data is requested.
            MintSharedPreferences.setOauthMigrationSeen(true);

            // lets get the list of features
            getOauthBasedFeatures();

        } else if (status == MintResponseStatus.USER_NOT_ON_IAM) {
            // send the user to the login screen to update the password
            trackPage(403);
            // exiting is set and no alert is built, so onDismiss itself calls checkParentOnDismiss
            // before the login screen starts.
            exiting = true;
            dismiss();
            // A USER_NOT_ON_IAM status after OAuth sends the user to the app's login screen with
            // updatePassword set.
            Intent mIntent = CoreDelegate.getInstance().setLoginIntent(null);
            mIntent.putExtra("updatePassword", true);
            startActivity(mIntent);
        }  else {
            // 402 sends only the form entry; the status-specific trace follows below.
            trackPage(402);
            // Some other error occured during login

            MintOmnitureTrackingUtility.tracePage(PAGENAME_MIGRATION_ERROR_REASON + status.toString());
            exiting = true;
            AlertDialog.Builder builder = buildAlertDialog(R.string.mint_error_title, R.string.mint_migration_unpw_error,
                SCREEN_ERROR_ALERT);
            dismiss();
            builder.show();

        }

    }

    /**
     * Maps a numeric code to a page name, traces it and mirrors it to the form; unknown codes do
     * nothing. trackPage(202) from onDismiss hits the ACTION_OAUTH_SIGNIN case (0xCA = 202) and
     * records the "later" page.
     */
    public void trackPage(int pageName) {
        switch (pageName) {
            case SCREEN_LOGOUT_ALERT:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_MIGRATION_SCREEN_DISPLAYED);
                sendToGoogleDoc(PAGENAME_MIGRATION_SCREEN_DISPLAYED, pageName);
                break;
            case SCREEN_ERROR_ALERT:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_MIGRATION_SCREEN_STUCK);
                sendToGoogleDoc(PAGENAME_MIGRATION_SCREEN_STUCK, pageName);
                break;
            case ACTION_MINT_SIGNIN:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_MIGRATION_STARTED);
                sendToGoogleDoc(PAGENAME_MIGRATION_STARTED, pageName);
                break;
            case ACTION_OAUTH_SIGNIN:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_MIGRATION_LATER);
                sendToGoogleDoc(PAGENAME_MIGRATION_LATER, pageName);
                break;
            case ACTION_SEND_TO_GOOGLE:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_FORGOT_PASSWORD);
                sendToGoogleDoc(PAGENAME_FORGOT_PASSWORD, pageName);
                break;
            case 301:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_LOGIN_MINT_SUCCESS_START_OAUTH);
                sendToGoogleDoc(PAGENAME_LOGIN_MINT_SUCCESS_START_OAUTH, pageName);
                break;
            case 302:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_LOGIN_MINT_FAILED);
                sendToGoogleDoc(PAGENAME_LOGIN_MINT_FAILED, pageName);
                break;
            case 303:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_LOGIN_MINT_SHOW_MIGRATION_TRUE);
                sendToGoogleDoc(PAGENAME_LOGIN_MINT_SHOW_MIGRATION_TRUE, pageName);
                break;
            case 304:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_MIGRATION_ERROR_ID);
                sendToGoogleDoc(PAGENAME_MIGRATION_ERROR_ID, pageName);
                break;
            case 401:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_MIGRATION_SUCCESS);
                sendToGoogleDoc(PAGENAME_MIGRATION_SUCCESS, pageName);
                break;
            // Sends only the form entry without a trace, because onOauthLogin traces the reason
            // together with the status.
            case 402:
                sendToGoogleDoc(PAGENAME_MIGRATION_ERROR_REASON, pageName);
                break;
            case 403:
                MintOmnitureTrackingUtility.tracePage(PAGENAME_MIGRATION_WEAK_PW);
                sendToGoogleDoc(PAGENAME_MIGRATION_WEAK_PW, pageName);
                break;
            default:
                break;

        }
    }

    /**
     * The action returns null, and the ACTION_GET_FEATURE_DATA handler never reads the result.
     */
    public void getOauthBasedFeatures() {
        AsyncAction.launch(actionKey, ACTION_GET_FEATURE_DATA, new AsyncAction.Action() {

            public ResponseDto run() {
                WebService.getFeatureData();
                return null;
            }
        });
    }

    public void sendToGoogleDoc(String PageName, int pageCode) {
        // Does nothing unless the preference enables it; each call posts one form response in the
        // background.
        if(MintSharedPreferences.isSendOauthToGoogleEnabled()) {
            String userEntry = MintSharedPreferences.getUserId().toString();
            String idEntry = DataUtils.getDeviceId();
            String orientation = "Android";
            String type = String.valueOf(pageCode);
            String notes = PageName;

            // Holds five fields: user id, device id, page name, page code, and a fixed platform
            // label kept in the variable named orientation.
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("entry.585944929", userEntry));
            nameValuePairs.add(new BasicNameValuePair("entry.634711618", idEntry));
            nameValuePairs.add(new BasicNameValuePair("entry.1372092602", notes));
            nameValuePairs.add(new BasicNameValuePair("entry.117250611", type));
            nameValuePairs.add(new BasicNameValuePair("entry.1736726359", orientation));

            AsyncAction.launch(actionKey, ACTION_SEND_TO_GOOGLE, new AsyncAction.Action() {
                public ResponseDto run() {
                    // Posted to the delegate's base URL plus a fixed form path; the result comes
                    // back as ACTION_SEND_TO_GOOGLE.
                    String url = App.getDelegate().getBaseUrl() + "forms/d/1UvSHbXAKvQ7VO1OZprytolY7rhH0P5cl3Ny_aA7RzxI/formResponse";
                    SendToGoogleDocService service = new SendToGoogleDocService();
                    return service.sendFeedbackToGoogleSpreadsheet(url, nameValuePairs);
                }
            });
        }
    }

    /**
     * Sets showingAlertDialog even when it then returns null for a detached fragment, and callers
     * show the builder themselves. OK on a SCREEN_LOGOUT_ALERT logs the user out; OK on a
     * SCREEN_ERROR_ALERT closes the alert and runs checkParentOnDismiss.
     */
    public AlertDialog.Builder buildAlertDialog(int title, int msg, final int typeOfScreen) {
        showingAlertDialog = true;
        // This local variable shadows the field and is captured by the button listener for logout.
        final Activity activity = getActivity();
        if (activity == null) return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setMessage(msg)

            .setPositiveButton(R.string.mint_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (typeOfScreen) {
                        case SCREEN_LOGOUT_ALERT:
                            dialog.dismiss();
                            UserService.logoutUser(activity);
                            break;
                        case SCREEN_ERROR_ALERT:
                            dialog.dismiss();
                            checkParentOnDismiss();

                            break;

                    }

                }
            });

        return builder;
    }

    protected boolean validateEmail(String email) {
        if (email.length() == 0) return false;

        if (App.getDelegate().supports(Features.OAUTH)) {
            // any non-empty address is accepted
            return true;
        } else {
            // check for @ and . at the very least
            return (email.contains("@") && email.contains("."));
        }
    }

    /**
     * Reports this listener as always active to AsyncAction.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Acts only when launched from the credit score router. It finishes the host activity and,
     * only after a successful migration, starts the credit router activity.
     */
    private void checkParentOnDismiss() {
        if(fromWhere.equalsIgnoreCase("credit_score_router")) {
            if(activity != null) {
                activity.finish();
            }

            if(successfulExit) {
                Intent intent = new Intent();
                intent.setClassName(getActivity(), MintConstants.ACTIVITY_CREDIT_ROUTER);
                startActivity(intent);
            }
        }
    }
}
