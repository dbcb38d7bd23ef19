/*
 * Runs a Venmo authorization page in a WebView, catches the redirect that carries the
 * authorization code, and then, on a worker thread, loads the user's primary data and friends
 * before opening the payment screen. The code is written on the UI thread by handleVenmoCallback
 * and read by VenmoPrimaryDataRunnable. Any failure clears stored Venmo data and offers to
 * relaunch this same screen.
 */
package com.lorlemex.core.venmo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.service.api.VenmoAPIService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.VenmoUserData;
import com.lorlemex.data.util.WorkerThreads;

public class VenmoWebviewActivity extends MintBaseActivity {

    /**
     * Relative path, appended to the delegate's base URL in onCreate; the scope parameter lists
     * the requested permissions, separated by encoded spaces.
     */
    private static final String VENMO_URL = "venmo/v1/oauth/authorize?" +
            "client_id=YOUR_CLIENT_ID&scope=make_payments%20access_profile%20access_email%20" +
            "access_phone%20access_balance%20access_friends&response_type=code";
    /**
     * Holds this activity so that posted runnables and dialog listeners can start, finish or
     * update it.
     */
    private MintBaseActivity activity;
    /**
     * Assigned before the runnable is submitted to the executor, so the worker thread reads the
     * value from the current callback.
     */
    private String authorizationCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mint_venmo_login_webview);
        activity = this;

        WebView venmoLogin = (WebView) findViewById(R.id.webview);
        venmoLogin.setWebViewClient(new HelloWebViewClient());
        venmoLogin.loadUrl(App.getDelegate().getBaseUrl() + VENMO_URL);
    }

    class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the matched redirect; every other URL
            // loads normally because false is returned.
            if (url.contains("venmoYOUR_CLIENT_ID")) {
                handleVenmoCallback(url);
                return true;
            }
            return false;
        }
    }

    /**
     * Extracts the authorization code from the return values
     *
     * @param url The string containing the authorization code to be extracted for making the
     *            Venmo API calls
     */
    private void handleVenmoCallback(String url) {
        // The error check comes first, so a URL that holds both "error" and "=" counts as a
        // failure.
        if (url.contains("error")) {
            tracePage("Venmo Authentication Failure");
            MintUtils.launchOverviewAndFinish(this, false);
        } else if (url.contains("=")) {
            tracePage("Venmo Authentication Success");
            // Splits on every "=" and keeps the text between the first and second one, e.g.
            // "...?code=abc" yields "abc".
            String[] split = url.split("=");
            authorizationCode = split[1];
            // The spinner is hidden only in the success runnable, just before this activity
            // finishes.
            showProgressSpinner(true);
            WorkerThreads.executors.execute(new VenmoPrimaryDataRunnable());
        }
        else tracePage("Venmo Authentication Failure");
    }

    class VenmoPrimaryDataRunnable implements Runnable {
        @Override
        public void run() {
            // Network calls run here, off the UI thread; the primary data must succeed before the
            // friends list is requested, and all UI work is posted to coreHandler.
            ResponseDto response = VenmoAPIService.getVenmoPrimaryData(authorizationCode);
            if (response.getStatus() == MintResponseStatus.OPERATION_SUCCESS) {
                if (VenmoAPIService.getVenmoFriends().getStatus() == MintResponseStatus.OPERATION_SUCCESS) {
                    MintUtils.coreHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClassName(activity, MintConstants.ACTIVITY_VENMO_PAYMENT);
                            // Finishing after the start leaves the payment screen in place of this
                            // login page.
                            startActivity(intent);
                            activity.showProgressSpinner(false);
                            activity.finish();
                        }
                    });
                } else {
                    MintUtils.coreHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleVenmoOAuthFailure();
                        }
                    });
                }
            } else {
                MintUtils.coreHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleVenmoOAuthFailure();
                    }
                });
            }
        }

    }

    public void handleVenmoOAuthFailure() {
        // Clearing the stored Venmo data first means the relaunched page starts a fresh
        // authorization.
        VenmoUserData.clearAllPrefs();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Venmo Authentication Failed");
        builder.setMessage("Sorry, your Venmo authentication expired. Please log into Venmo again to continue.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClassName(activity, MintConstants.ACTIVITY_VENMO_WEBVIEW);
                activity.startActivity(intent);
                activity.finish();

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPostCreateActionBarMenu(Menu menu) {
    }

    @Override
    protected void adjustActionBarMenu(Menu menu) {
        // Items that are absent from the overflow menu are removed from the main menu instead; the
        // search item uses a different id in each branch.
        menu.removeItem(R.id.menu_error);
        menu.removeItem(R.id.menu_refresh);
        Menu overflowMenu = getOverflowMenu();
        if (overflowMenu != null) {
            overflowMenu.removeItem(R.id.menu_accounts);
            overflowMenu.removeItem(R.id.menu_newtxn);
            overflowMenu.removeItem(R.id.menu_search);
        } else {
            menu.removeItem(R.id.menu_accounts);
            menu.removeItem(R.id.menu_newtxn);
            menu.removeItem(R.id.search);
        }
    }

    public String getOmnitureName() {
        return "Venmo Authentication";
    }

}
