/*
 * Runs a multi-screen onboarding, sign-in and password-reset flow on top of LoginActivity.
 * createScreen builds each screen from its index, onClick moves between screens with pushScreen,
 * and onInflateScreen, onResumeScreen and onTextChanged fill fields and turn buttons on or off.
 * Sign-in is a chain of AsyncAction calls, each returning through onActionComplete: the OAuth
 * login, then the data-set fetch, then, once one data set is confirmed, a second login call that
 * ends in loginSuccess. The reset path emails a code, then sends the code and new password in an
 * AsyncTask and signs in again; resetPasswordEmail and resetPasswordPw carry values between those
 * steps.
 */
package com.intuit.qm2014;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.core.overview.LoginActivity;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.DataSetDto;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.DataSetDao;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.service.api.APIHttpService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.List;
import java.util.Locale;

public class QkLoginActivity extends LoginActivity
{	
	/**
	 * Screen indexes for this flow. createScreen builds these itself and hands any other index to
	 * the parent, and onClick pushes them by these values.
	 */
	private static final int SCREEN_QK_WELCOME = 200;
	private static final int SCREEN_QK_INSTALLED = 202;
	private static final int SCREEN_QK_YES_INSTALLED = 203;
	private static final int SCREEN_QK_NO_INSTALLED = 204;
	private static final int SCREEN_QK_LEARN_MORE = 205;
	private static final int SCREEN_QK_STANDALONE = 206;
	private static final int SCREEN_QK_STARTED = 208;
	private static final int SCREEN_QK_RESET1 = 209;
	private static final int SCREEN_QK_RESET2 = 210;
	private static final int SCREEN_QK_COMPANION = 211;
	private static final int SCREEN_QK_DATA_SETS = 212;
	
	/**
	 * Names given to the Screen constructors in createScreen, one per screen.
	 */
	private static final String NAME_STARTED = "started";
	private static final String NAME_GET_STARTED = "get_started";
	private static final String NAME_INSTALLED = "ask_installed";
	private static final String NAME_YES_INSTALLED = "yes_installed";
	private static final String NAME_NO_INSTALLED = "no_installed";
	private static final String NAME_LEARN_MORE = "learn_more";
	private static final String NAME_STANDALONE = "standalone";
	private static final String NAME_RESET = "reset";
	private static final String NAME_RESET2 = "reset2";
	private static final String NAME_GET_DATA_SETS = "data_sets";	
	
	/**
	 * Name passed to viewUrl with the buy-now address in launchBuyNow.
	 */
	private static final String NAME_BUY_NOW = "buy_now";
	
	
    /**
     * Action codes for AsyncAction.launch. onActionComplete sends these two to the handlers in
     * this class and every other code to the parent.
     */
    protected static final int ASYNC_ACTION_QUICKEN_LOGIN = 300;
    protected static final int ASYNC_ACTION_GET_DATA_SETS = 301;
	
	/**
	 * Opened by viewUrl when the terms text on the signup screen is clicked.
	 */
	private static final String QK_TERM_URL = "https://www.lorlemex.com/how-it-works/security/terms/?app=Mint-iPhone";
	
    /**
     * Passed through QkUtils.getScidURL in launchBuyNow before it is opened.
     */
    protected static final String GOOGLE_BUY_NOW_URL = "http://quicken.intuit.com/go/desktop4";
    
	protected Context context = this;
	
	/**
	 * Set from the first reset screen in requestEmailResetCode. validateResetPasswordInput
	 * compares new passwords against it, and ResetPasswordTask uses it as the sign-in email after
	 * a reset.
	 */
	private String resetPasswordEmail;
	/**
	 * Set only once validateResetPasswordInput has accepted the new password; ResetPasswordTask
	 * uses it as the sign-in password.
	 */
	private String resetPasswordPw;
	
	/**
	 * Layout for the activity itself; each screen inflates its own layout, passed to it in
	 * createScreen.
	 */
	protected int getLayoutId(){
		return R.layout.qk_first_activity;
	}
	
    protected int getInitialScreenIndex() 
    { 
    	// The flow always opens on the welcome screen, whose three buttons lead to the companion,
    	// standalone or login screen.
    	return SCREEN_QK_WELCOME; 
    }

    /****** CUSTOMIZE SCREENS ***********/

    protected void signupSuccess()
    {
		// After signup the started screen is shown; its only button opens the FI list dialog in
		// onClick.
		this.pushScreen(SCREEN_QK_STARTED);
    }
    
    /**
     * Builds this app's screens; other indexes, such as 103, come from the parent.
     */
    @Override
    protected Screen createScreen(int screen_index)
    {
        Screen screen = null;
        switch (screen_index) {
            // LoginScreen keeps the typed email and password across storeState and restoreState.
            // The go action on the password field acts as the login button, and the watched fields
            // are the two that onTextChanged checks to enable that button.
            case SCREEN_MINT_LOGIN:
                screen = new LoginScreen(screen_index, "login", R.layout.qk_first_login);
                screen.setGoAction(R.id.password, R.id.loginButton);
                screen.setButtons(
                		R.id.loginButton,
                		R.id.qk_forgot_username, 
                		R.id.qk_forgot_password, 
                		R.id.qk_end_user_license);
                screen.setWatchEditIds(R.id.email, R.id.password);
                break;
            case SCREEN_MINT_SIGNUP:
                // setFocus puts the cursor in the email field; onResumeScreen may prefill that
                // field with loginEmail.
                screen = new Screen(screen_index, "signup", R.layout.qk_first_signup);
                screen.setFocus(R.id.email);
                screen.setGoAction(R.id.password_verify, R.id.signupButton);
                screen.setButtons(
                		R.id.signupButton,
                		R.id.qk_create_terms);
                screen.setWatchEditIds(R.id.password, R.id.password_verify);
                break;
                
            // Each welcome button pushes a different screen and sets the QdtSync preference to "0"
            // (see onClick).
            case SCREEN_QK_WELCOME:
            	screen = new Screen(screen_index, "welcome", R.layout.qk_first_welcome);
            	screen.setButtons(
                		R.id.qk_welcome_yes,
                		R.id.qk_welcome_no,
                		R.id.qk_welcome_skip,
                		R.id.truste);
            	break;

            case SCREEN_QK_INSTALLED:
            	screen = new Screen(screen_index, NAME_INSTALLED, R.layout.qk_first_installed);
            	screen.setButtons(
                		R.id.qk_installed_yes,
                		R.id.qk_installed_no,
                		R.id.truste);
            	break;
            	
            case SCREEN_QK_YES_INSTALLED:
            	screen = new Screen(screen_index, NAME_YES_INSTALLED, R.layout.qk_first_yes_installed);           	
            	screen.setButtons(
                		R.id.qk_goto_login,
                		R.id.truste);           	
            	break;
            	
            case SCREEN_QK_NO_INSTALLED:
            	screen = new Screen(screen_index, NAME_NO_INSTALLED, R.layout.qk_first_no_installed);
            	screen.setButtons(
                		R.id.qk_learn_more_btn,
                		R.id.qk_goto_login,
                		R.id.truste);           	
            	break;
            	
            // Shows only its layout; no button on it is registered.
            case SCREEN_QK_LEARN_MORE:
            	screen = new Screen(screen_index, NAME_LEARN_MORE, R.layout.qk_first_learn_more);
            	break;
            	
            case SCREEN_QK_STANDALONE:
            	screen = new Screen(screen_index, NAME_STANDALONE, R.layout.qk_first_standalone);
            	screen.setButtons(
                		R.id.qk_standalone_create,
                		R.id.truste);           	
            	break;
            	
            case SCREEN_QK_COMPANION:
            	screen = new Screen(screen_index, NAME_GET_STARTED, R.layout.qk_first_get_started);
            	screen.setButtons(
                		R.id.qk_gs_learn_more_btn,
                		R.id.qk_gs_goto_login);           	
            	break;

            // Pushed from signupSuccess.
            case SCREEN_QK_STARTED:
            	screen = new Screen(screen_index, NAME_STARTED, R.layout.qk_first_started);
            	screen.setButtons(
                		R.id.qk_started_button);           	
            	break;

            case SCREEN_QK_RESET1:
                // ResetPasswordScreen saves and restores the email and zip fields. The button
                // stays off until both are filled (onTextChanged).
                screen = new ResetPasswordScreen(screen_index, NAME_RESET, R.layout.qk_first_reset1);
                screen.setFocus(R.id.email);
                screen.setGoAction(R.id.zipcode, R.id.qk_reset1_button);
                screen.setButtons(
                		R.id.qk_reset1_button);
                screen.setWatchEditIds(R.id.email, R.id.zipcode);            	
            	break;
            	
            case SCREEN_QK_RESET2:
                // Reached only from the OK button of ResetPasswordWarnDialogFragment. The button
                // needs the code and both password fields filled.
                screen = new Screen(screen_index, NAME_RESET2, R.layout.qk_first_reset2);
                screen.setFocus(R.id.reset_code);
                screen.setGoAction(R.id.password_verify, R.id.qk_reset2_button);
                screen.setButtons(
                		R.id.qk_reset2_button);
                screen.setWatchEditIds(R.id.reset_code, R.id.password, R.id.password_verify);            	
            	break;

            case SCREEN_QK_DATA_SETS:
            	// DataSetsScreen reads DataSetDao when it is created, so it is pushed only after a
            	// successful data-set fetch (onGetDataSetsCallCompleted).
            	screen = new DataSetsScreen(screen_index, NAME_GET_DATA_SETS, R.layout.qk_first_get_data_sets);
            	break;

            default:
                // Screens this class does not define, including the update screen pushed on
                // USER_NOT_ON_IAM, come from the parent.
                return super.createScreen(screen_index);
    	}

    	return screen;
    }
    
    /**
     * Create custom initialization for some screens in here
     */
    public void onInflateScreen(Screen screen)
    {
		switch (screen.getIndex()) 
		{
		    case SCREEN_MINT_SIGNUP:
		    {
		        // The terms text is built from two string resources. Clicking it reaches onClick
		        // as R.id.qk_create_terms, which opens QK_TERM_URL.
		        TextView termTV = (TextView)screen.findViewById(R.id.qk_create_terms);
		        buildTermsText(termTV, R.string.qk_signup_term1, R.string.qk_signup_term2);
		        break;
		    }
		
		    case SCREEN_QK_WELCOME:
		    	// Only in debug builds is the logo made clickable; the click reaches onClick as
		    	// R.id.quicken_logo and opens the environment picker.
		    	if (App.getDelegate().isDebugBuild())
		    	{
			        View quickenLogo = screen.findViewById(R.id.quicken_logo);
			        if (quickenLogo != null) {
			        	quickenLogo.setOnClickListener(this);
		    		}    			
		    	}
		    	break;
		}		

		// The parent's inflate handling runs after the custom setup above, for every screen.
		super.onInflateScreen(screen);
    }

    /**
     * 
     * Called every time the screen is flipped to.  The screen index will be passed in
     */
    @Override
    public void onResumeScreen(Screen screen)
    {
        int screenIndex = screen.getIndex();
        switch (screenIndex)
        {
        	case SCREEN_MINT_SIGNUP: 
            {
                EditText email = (EditText)screen.findViewById(R.id.email);
                EditText password = (EditText)screen.findViewById(R.id.password);
                EditText verify = (EditText)screen.findViewById(R.id.password_verify);
                EditText zipcode = (EditText)screen.findViewById(R.id.zipcode);
                
                // clear old password information
                email.setText(null);
                password.setText(null);
                verify.setText(null);
                if (zipcode != null) {
                    zipcode.setText(null);
                }
                
                // loginEmail can still hold the email typed on the login screen. It is copied into
                // the signup email field and selected, then set to null so a later visit starts
                // blank.
                if (loginEmail != null) 
                {
                	if (email != null) {
	                    email.setText(loginEmail);
                    	email.selectAll();
                	}
	                loginEmail = null;
            	}
            }            
            break;

        	case SCREEN_MINT_LOGIN:
            {
                EditText email = (EditText)screen.findViewById(R.id.email);
                EditText password = (EditText)screen.findViewById(R.id.password);
                
                // clear old password information
                email.setText(null);
                password.setText(null);
                
                final View button = screen.findViewById(R.id.loginButton);
                // The login button starts off and is turned on only by onTextChanged once both
                // fields hold text.
                button.setEnabled(false);

                // Showing the login screen logs out any user still signed in, so each login starts
                // without a session.
                if (UserService.isLoggedIn())
                {
                	UserService.logoutUser(this);
                }
            }
        	break;
        	
        	case SCREEN_QK_RESET1:
            {
                EditText email = (EditText)screen.findViewById(R.id.email);
                EditText zipcode = (EditText)screen.findViewById(R.id.zipcode);
                
                // clear old input
                email.setText(null);
                zipcode.setText(null);
                
                final View button = screen.findViewById(R.id.qk_reset1_button);
                // Off until onTextChanged sees both email and zip filled.
                button.setEnabled(false);
            }
        	break;

        	case SCREEN_QK_RESET2:
            {
                EditText password = (EditText)screen.findViewById(R.id.password);
                EditText verify = (EditText)screen.findViewById(R.id.password_verify);
                
                // clear old password information
                password.setText(null);
                verify.setText(null);
                
                final View button = screen.findViewById(R.id.qk_reset2_button);
                // Off until the code and both password fields are filled.
                button.setEnabled(false);
            }
        	break;
        }
    }

    public void onTextChanged(Screen screen, EditText v)
    {
    	// enable the screen's button once its required fields are filled
        switch (screen.getIndex())
        {
            case SCREEN_MINT_LOGIN:
            	
            {
                EditText emailTV = (EditText)screen.findViewById(R.id.email);
	            EditText passwordTV = (EditText)screen.findViewById(R.id.password);
                
	            // Email is trimmed but password is not, so a password of only spaces enables the
	            // button; login() trims it and then shows an error.
	            String email = emailTV.getText().toString().trim();
	            String password = passwordTV.getText().toString();
	                
	            final View button = screen.findViewById(R.id.loginButton);
	            button.setEnabled(email.length() > 0 && password.length() > 0);
            }
			break;
			
            case SCREEN_QK_RESET1:
            	
            {
                EditText emailTV = (EditText)screen.findViewById(R.id.email);
	            EditText zipcodeTV = (EditText)screen.findViewById(R.id.zipcode);
                
	            // Both fields are trimmed, so a field holding only spaces keeps the button off.
	            String email = emailTV.getText().toString().trim();
	            String zipcode = zipcodeTV.getText().toString().trim();
	                
	            final View button = screen.findViewById(R.id.qk_reset1_button);
	            button.setEnabled(email.length() > 0 && zipcode.length() > 0);
            }
			break;
			
            case SCREEN_QK_RESET2:
            	
            {
                EditText resetCodeTV = (EditText)screen.findViewById(R.id.reset_code);
	            EditText passwordTV = (EditText)screen.findViewById(R.id.password);
	            EditText passwordVerifyTV = (EditText)screen.findViewById(R.id.password_verify);
                
	            // Only the reset code is trimmed; the length and match checks come later in
	            // validateResetPasswordInput.
	            String resetCode = resetCodeTV.getText().toString().trim();
	            String password = passwordTV.getText().toString();
	            String passwordVerify = passwordVerifyTV.getText().toString();
	                
	            final View button = screen.findViewById(R.id.qk_reset2_button);
	            button.setEnabled(resetCode.length() > 0 && password.length() > 0 && passwordVerify.length() > 0);
            }
			break;
        }
    }    
    
    

	/****** HANDLE BUTTON CLICKS ***********/
	
	@Override
	public void onClick(int id) 
	{
		// qk specific handling first
		// intercept any qk pages
		switch (id)
		{
			case R.id.qk_gs_learn_more_btn:
			{
				// Same action as R.id.qk_learn_more_btn: opens the buy-now page.
				launchBuyNow();
				break;
			}
				
			case R.id.qk_gs_goto_login:
			{
				this.pushScreen(SCREEN_MINT_LOGIN);
				break;
			}

			case R.id.qk_installed_yes:
			{
				this.pushScreen(SCREEN_QK_YES_INSTALLED);
				break;
			}

			case R.id.qk_installed_no:
			{
				this.pushScreen(SCREEN_QK_NO_INSTALLED);
				break;
			}
			
			case R.id.qk_forgot_username:
			{
				// Opens an external page and passes the name "forgot_username" to viewUrl.
				this.viewUrl("https://accounts.intuit.com/username-recovery.html", "forgot_username");
				break;
			}

			case R.id.qk_forgot_password:
			{
				// The password is reset in the app (screens 209 and 210) against this app's server.
				this.pushScreen(SCREEN_QK_RESET1);
				break;
			}
			
			case R.id.qk_end_user_license:
			{
				// Shows the license text from the file "eula.txt" in an alert, with the license
				// title and the "license_pref" key.
				MintUtils.displayAlertFromFile(this, "eula.txt", R.string.mint_eula_pref_title, "license_pref");
				break;
			}
			
			case R.id.qk_learn_more_btn:
			{
				launchBuyNow();
				break;
			}
			
			case R.id.qk_goto_login:
			{
				this.pushScreen(SCREEN_MINT_LOGIN);		
				break;
			}
			
			case R.id.qk_reset1_button:
			{
				// Shows the reset warning and sends the reset-code request at the same time
				// (requestEmailResetCode).
				requestEmailResetCode();
				break;
			}
			
			case R.id.qk_reset2_button:
			{
				// Reads the code and passwords and starts the reset only if validation passes.
				resetPassword();
				break;
			}
			
			case R.id.qk_create_terms:
			{
				viewUrl(QK_TERM_URL, "create_terms");
				break;
			}
			
			case R.id.qk_standalone_create:
			{
				this.pushScreen(SCREEN_MINT_SIGNUP);
				break;
			}

			case R.id.qk_started_button:
			{
				// Opens the FI list dialog, passing true.
				MintUtils.launchFiListDialog(this, true);
				break;
			}
			
			case R.id.quicken_logo:
			{
				// Reachable only in debug builds, where onInflateScreen registers the logo's click
				// listener.
				launchEnvironmentPicker();
				break;
			}
			
			case R.id.qk_welcome_yes:
			{
				// Each welcome choice pushes its screen first, then sets the QdtSync preference to
				// "0"; the three branches differ only in which screen they push.
				this.pushScreen(SCREEN_QK_COMPANION);
				MintSharedPreferences.setQdtSync("0");				
				break;
			}
			
			case R.id.qk_welcome_no:
			{
				this.pushScreen(SCREEN_QK_STANDALONE);
				MintSharedPreferences.setQdtSync("0");				
				break;
			}
			
			case R.id.qk_welcome_skip:
			{
				this.pushScreen(SCREEN_MINT_LOGIN);
				MintSharedPreferences.setQdtSync("0");				
				break;
			}

			// Any id not matched above, such as loginButton or signupButton, goes to the parent.
			default:
			{
				// not, a qk specific button here
				super.onClick(id);
				break;
			}
		}
	}	
	
	/****** WEB API CALL BACKS ***********/

	@Override
	public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto result) 
	{
		// customize success cases first
		if (actionCode == ASYNC_ACTION_GET_DATA_SETS)
		{
			// Picks the single data set or shows the list; see onGetDataSetsCallCompleted.
			onGetDataSetsCallCompleted(result);
		}
		else if (actionCode == ASYNC_ACTION_QUICKEN_LOGIN)
		{
			// The last step of the sign-in chain, started by confirmDataSet.
			onQuickenLoginCallCompleted(result);
		}
		else
		{
			// let parent class handle other cases
			super.onActionComplete(key, actionCode, result);
		}
	}
	
	
	/**
	 * Overrides the parent's login to run the OAuth sign-in chain in this class through signIn.
	 */
	@Override 
    protected void login()
    {
        EditText emailTV = (EditText)activeScreen.findViewById(R.id.email);
        EditText passwordTV = (EditText)activeScreen.findViewById(R.id.password);

        // Both values are trimmed here and stored in the shared loginEmail and loginPassword
        // fields, which signIn reads from the background action.
        loginEmail = emailTV.getText().toString().trim();
        loginPassword = passwordTV.getText().toString().trim();
        
        // Only the password is checked here. The login button needs a trimmed email that is not
        // empty, so a click always has an email; a password of only spaces passes the button check
        // but fails here.
        if (loginPassword.length() == 0) {
            showError(R.id.password, R.id.password_error, R.string.mint_login_enter_valid);
        } 
        else {
            // Hides the keyboard before the modal progress dialog appears.
            imm.hideSoftInputFromWindow(passwordTV.getWindowToken(), 0);
            
            showProgressDialog(R.string.mint_login_progress_msg1, false);

            signIn();
        }
    }

    /**
     * Signs in with loginEmail and loginPassword; onOAuthLoginCallCompleted goes on with the data
     * sets, the data-set login, the first sync and the overview. Also used after a password reset.
     */
    private void signIn()
    {
        // The parent routes this action code to onOAuthLoginCallCompleted.
        AsyncAction.launch(actionKey, ASYNC_ACTION_OAUTH_LOGIN, new AsyncAction.Action() {
                @Override
                public ResponseDto run() {
                    return WebService.registerUserUsingOauth(loginEmail, loginPassword, QkLoginActivity.this, false);
                }
            }
        );
        
        App.getDelegate().setLoginEmail(loginEmail);
    }
    
	@Override	
    protected void onOAuthLoginCallCompleted(ResponseDto result)
    {
        // A null result counts as SERVER_UNAVAILABLE, so it ends in loginFailure with the connect
        // error.
        MintResponseStatus status = (result == null) ?
            MintResponseStatus.SERVER_UNAVAILABLE : result.getStatus();
            
        if (status == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED)
        {
        	// reset failed login information
            MintSharedPreferences.setNumberOfLogins(0L);
            MintSharedPreferences.setNumConsecutiveSuccessLoginDays(0);

            // login success            
            DataUtils.sendBroadcast("com.lorlemex.broadcast.loggedin");
            App.getDelegate().setLogoutLock(false);
            
        	MintOmnitureTrackingUtility.tracePage("login mint OAuth success");
        	
        	// Read later in onQuickenLoginCallCompleted to choose which tracking page it records.
        	this.hackUserSuccessfullyRegistered = true;
            
            // The dialog change is posted through MintUtils.coreHandler, not done inline in this
            // callback. Any open dialog closes first, then the third progress message is shown
            // while the data sets load.
            MintUtils.coreHandler.post(new Runnable() {
                @Override
                public void run() {
                	QkLoginActivity.this.closeDialogs();
                    showProgressDialog(R.string.mint_login_progress_msg3, false);
                }
            });            

            // login success, go ahead and fetch the data sets
            AsyncAction.launch(actionKey, ASYNC_ACTION_GET_DATA_SETS, new AsyncAction.Action() {
                @Override
                public ResponseDto run() {
                	return APIHttpService.getDataSets();
                }
            });            
        }
        else if (status == MintResponseStatus.USER_NOT_ON_IAM)
        {
           	// USER_NOT_ON_IAM does not count as a failure: the updating flag is set, dialogs close
           	// and the parent's update screen is pushed with true.
           	updating = true;
           	closeDialogs();
		    pushScreen(SCREEN_MINT_UPDATE, true);
		}
		else 
		{
        	MintOmnitureTrackingUtility.tracePage("login mint OAuth failed");
            
			// error stays null for USER_FAILED_REGISTRATION and any status not listed below, so
			// loginFailure gets no message for them.
			String error = null;
			if (status == MintResponseStatus.USER_FAILED_REGISTRATION)
			{
				// A failed registration clears every stored preference before the failure is
				// reported.
				MintSharedPreferences.clearAllPrefs();
			}
			else if(status == MintResponseStatus.NO_CONNECTION_DETECTED){
			    error = this.getString(R.string.mint_no_connection);
			} 
			else if(status == MintResponseStatus.SERVER_UNAVAILABLE) {
			    error = this.getString(R.string.mint_service_error_connect);
			}

			loginFailure(error);
		}
	}
	
	protected void onQuickenLoginCallCompleted(ResponseDto result)
    {
        // Same null handling as onOAuthLoginCallCompleted: a null result becomes
        // SERVER_UNAVAILABLE.
        MintResponseStatus status = (result == null) ?
            MintResponseStatus.SERVER_UNAVAILABLE : result.getStatus();
            
        if (status == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED)
        {
        	// true only when the OAuth step in this activity succeeded; otherwise a separate
        	// tracking page is recorded, but the login still goes on.
        	if (hackUserSuccessfullyRegistered) {
            	MintOmnitureTrackingUtility.tracePage("login mint OAuth success");
        	} else {
            	MintOmnitureTrackingUtility.tracePage("login mint returns showMigration=true but OAuth denies");
        	}
        	
        	// reset failed login information
            MintSharedPreferences.setNumberOfLogins(0L);
            MintSharedPreferences.setNumConsecutiveSuccessLoginDays(0);

            // login success            
            DataUtils.sendBroadcast("com.lorlemex.broadcast.loggedin");
            App.getDelegate().setLogoutLock(false);

            
            // Ends the chain. The counters, broadcast and logout lock are set here as in the OAuth
            // step.
            loginSuccess();
        }
		else 
		{
        	MintOmnitureTrackingUtility.tracePage("login mint failed");
            
			// Same error mapping as the OAuth handler: only no connection and server unavailable
			// get a message.
			String error = null;
			if (status == MintResponseStatus.USER_FAILED_REGISTRATION)
			{
				MintSharedPreferences.clearAllPrefs();
			}
			else if(status == MintResponseStatus.NO_CONNECTION_DETECTED){
			    error = this.getString(R.string.mint_no_connection);
			} 
			else if(status == MintResponseStatus.SERVER_UNAVAILABLE) {
			    error = this.getString(R.string.mint_service_error_connect);
			}

			loginFailure(error);
		}
	}	
	
	protected void onGetDataSetsCallCompleted(ResponseDto result)
	{		
	    // A null result is treated as a failed fetch and reported as a login failure.
	    if (result != null && result.getStatus() == MintResponseStatus.OPERATION_SUCCESS) 
	    {
	    	// Exactly one data set is confirmed at once with no list shown. With zero or two or
	    	// more (say 3) the list screen is pushed, so with zero the list is empty and nothing
	    	// can be picked.
	    	if (DataSetDao.getInstance().getCount() == 1)
	    	{
	    		confirmDataSet(DataSetDao.getInstance().getDataSet(0));
	    	}
	    	else
	    	{
	    		closeDialogs();
	    		pushScreen(SCREEN_QK_DATA_SETS);
	    	}
	    }
        else 
        {
            // Any other status is reported with no message.
            loginFailure(null);
        }
	}
	
	@Override
	public void onResume()
	{
		// Adds nothing to the parent's onResume.
		super.onResume();
	}
    
    private void launchBuyNow()
    {
        // The buy-now address and the label "Buy Now" pass through QkUtils.getScidURL, and the
        // result opens under the name NAME_BUY_NOW.
        viewUrl(QkUtils.getScidURL(GOOGLE_BUY_NOW_URL, "Buy Now"), NAME_BUY_NOW);
    }
    
    private void confirmDataSet(DataSetDto dataSet)
    {
		// The chosen set's user id, client type and profile name are stored before the login call
		// is launched.
		MintSharedPreferences.setUserId(dataSet.getUserID());
		MintSharedPreferences.setClientType(dataSet.getClientType());
		MintSharedPreferences.setProfileName(dataSet.getProfileName());
		
		// go ahead and make quicken API login call
        AsyncAction.launch(actionKey, ASYNC_ACTION_QUICKEN_LOGIN, new AsyncAction.Action() {
            @Override
            public ResponseDto run() {
            	return WebService.quickenLogin(QkLoginActivity.this);
            }
        });            

    }
	
    /**
     * Empty subclass; it behaves the same as QkLoginActivity.
     */
    public static class XLarge extends QkLoginActivity {}


	/**
	 * Keeps the email and password text while the screen is stored and puts it back on restore.
	 */
	class LoginScreen extends Screen
	{
		String email;
		String password;
		
		LoginScreen(int screen_index, String name, int layout_id)
		{
			super(screen_index, name, layout_id);
		}
		
		protected void storeState()
		{
			super.storeState();
			
		    // The password is saved only when the email field exists; restoreState follows the
		    // same nesting.
		    EditText temp = (EditText)findViewById(R.id.email);
		    if (temp != null) {
		    	this.email = temp.getText().toString();
		    	
			    temp = (EditText)findViewById(R.id.password);
			    if (temp != null) {
			    	this.password = temp.getText().toString();
			    }
		    }
		}
		
		protected void restoreState()
		{
			super.restoreState();
			
		    EditText temp = (EditText)findViewById(R.id.email);
		    if (temp != null) {
		    	temp.setText(this.email);
		    	
			    temp = (EditText)findViewById(R.id.password);
			    if (temp != null) {
			    	temp.setText(this.password);
			    }
		    }
		}
	}

	/**
	 * Same store and restore pattern as LoginScreen, for the email and zip fields.
	 */
	class ResetPasswordScreen extends Screen
	{
		String email;
		String zip;
		
		ResetPasswordScreen(int screen_index, String name, int layout_id)
		{
			super(screen_index, name, layout_id);
		}
		
		protected void storeState()
		{
			super.storeState();
			
		    EditText temp = (EditText)findViewById(R.id.email);
		    if (temp != null) {
		    	this.email = temp.getText().toString();
		    	
			    temp = (EditText)findViewById(R.id.zipcode);
			    if (temp != null) {
			    	this.zip = temp.getText().toString();
			    }
		    }
		}
		
		protected void restoreState()
		{
			super.restoreState();
			
		    EditText temp = (EditText)findViewById(R.id.email);
		    if (temp != null) {
		    	temp.setText(this.email);
		    	
			    temp = (EditText)findViewById(R.id.zipcode);
			    if (temp != null) {
			    	temp.setText(this.zip);
			    }
		    }
		}
	}
	
	/**
	 * Lists the fetched data sets; tapping a row confirms that set and starts the next login call.
	 */
	class DataSetsScreen extends Screen implements AdapterView.OnItemClickListener
	{
		ListView dataSetsLV;
		
		DataSetAdapter adapter;
		
		DataSetsScreen(int screen_index, String name, int layout_id)
		{
			super(screen_index, name, layout_id);
		}
		
		protected void onCreate()
		{
			super.onCreate();

			// The adapter reads DataSetDao when the screen is created, after the fetch has filled
			// it.
			this.dataSetsLV = (ListView)findViewById(R.id.qk_ds_lv);
			this.adapter = new DataSetAdapter();
			dataSetsLV.setAdapter(adapter);
			dataSetsLV.setOnItemClickListener(this);
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position maps straight into the adapter's list, which is the DAO list read when
			// the adapter was built.
			DataSetDto dataSet = (DataSetDto)adapter.getItem(position);
	    	confirmDataSet(dataSet);
		}

	    // data set adapter
	    public class DataSetAdapter extends BaseAdapter
	    {
	    	/**
	    	 * Read once when the adapter is built; the rows show this list.
	    	 */
	    	private List<DataSetDto> dataSetList = DataSetDao.getInstance().getDataSetsList();
	    	
		    public int getCount() {
		        return dataSetList.size();
		    }

		    public Object getItem(int index) {
		        return dataSetList.get(index);
		    }

		    public long getItemId(int index) {
		        // The row id is the data set's user id, the same value confirmDataSet stores.
		        return dataSetList.get(index).getUserID();
		    }

		    public View getView(int position, View convertView, ViewGroup parent)
		    {
		    	final DataSetDto row = (DataSetDto)getItem(position);
		    	
		        // A recycled row view is reused; a new one is inflated only when none is passed
		        // in.
		        if (convertView == null) {
		    		convertView = inflater.inflate(R.layout.qk_first_data_set_row, null);
		        }
		        		
		        TextView fileNameTV = (TextView)convertView.findViewById(R.id.qk_data_set_file_name);
		        TextView clientTypeTV = (TextView)convertView.findViewById(R.id.qk_data_set_client_type);
		        
		        fileNameTV.setText(row.getQuickenFileName());
		        
		        // show a readable platform name for the client type
		        String clientType = row.getClientType();
				// "Quicken" is shown as "Windows" and "QMAC" as "Mac", ignoring case; any other
				// client type is shown as it is.
				if(clientType.equalsIgnoreCase("Quicken")) {
					clientType = "Windows";
				} else if(clientType.equalsIgnoreCase("QMAC")) {
					clientType = "Mac";
				}
				
				clientTypeTV.setText(clientType);		        
		        
		        return convertView;
		    }
	    }

	}	
	
	/**
	 * Calls its activity's closeDialogs and pushScreen. Public and static, as the fragment
	 * manager requires of a fragment it shows.
	 */
	public static class ResetPasswordWarnDialogFragment extends DialogFragment
	{
		/**
		 * Builds the warning shown when a reset code is requested. Only the OK button moves on;
		 * cancelling leaves the user on the first reset screen.
		 */
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(R.string.mint_reset_warning);

	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int id) {
	            	// getActivity is cast to QkLoginActivity, so the fragment works only when
	            	// shown by this activity.
	            	QkLoginActivity activity = (QkLoginActivity) getActivity();
        	    	activity.closeDialogs();
        	    	// After the warning is confirmed, the user moves to entering the code and new
        	    	// password.
        	    	activity.pushScreen(SCREEN_QK_RESET2);
	            }
	        });
	
	        // Create the AlertDialog object and return it
	        builder.setCancelable(true);
	        return builder.create();
	    }
	}

	/**
	 * Sends the reset code and new password in the background and handles the reply on the UI
	 * thread.
	 */
	private class ResetPasswordTask extends AsyncTask<String, Void, Object>
	{
		@Override
		protected Object doInBackground(String... args)
		{		
			// recovery info: email, resetCode, password, passwordVerify
			ResponseDto result = APIHttpService.recoverUser(args[0], args[1], args[2], args[3]);
			// Args come in the order email, reset code, password, verify password, as passed in
			// validateResetPasswordInput.
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// The result is taken as a ResponseDto as returned by doInBackground.
			ResponseDto response = (ResponseDto)result;
			// The not-authorized exception shows as an invalid code; other failures show the
			// server's message. Either alert ends the progress dialog.
			if (response.getStatus() == MintResponseStatus.OPERATION_FAILED)
			{
				// The exception name is compared ignoring case.
				if (response.getException().equalsIgnoreCase("MintUserDataServiceNotAuthorizedException"))
				{
					// invalid code error
					showErrorAlert(R.string.mint_reset_invalid_code);
				}
				else
				{
					showErrorAlert(response.getMessage());
				}
			}
			else if (response.getData() != null)
			{
				// password reset was successful!
				setForceUpdate(true);
				// After a successful reset, the user is signed in as from the login screen, with the
				// email from the reset request and the new password.
				loginEmail = resetPasswordEmail;
				// A non-failed reply without data takes neither branch and signs nobody in.
				loginPassword = resetPasswordPw;
				// Same sign-in path as the login button, so the data-set fetch and the later login
				// steps follow.
				signIn();
			}
		}
	}
	
	/**
	 * Asks the server to email a reset code for the given email and zip; the reply is not used.
	 */
	private class EmailResetCodeTask extends AsyncTask<String, Void, Object>
	{
		@Override
		protected Object doInBackground(String... args)
		{			
			// reset info: email, zip
			ResponseDto result = APIHttpService.emailResetCode(args[0], args[1]);
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// don't need to do anything
		}
	}

	private void requestEmailResetCode()
	{
		// The warning shows at once, before the request completes; its OK button pushes the second
		// reset screen whatever the request returns.
		showDialog(new ResetPasswordWarnDialogFragment());

	    TextView tv = (TextView)activeScreen.findViewById(R.id.email);
	    final String email = tv.getText().toString().trim();
	    
	    // Saved so the second reset screen can check the new password against it and sign in with
	    // it.
	    this.resetPasswordEmail = email;

	    tv = (TextView)activeScreen.findViewById(R.id.zipcode);
	    final String zipcode = tv.getText().toString().trim();
	    
		// request the reset code email here
		new EmailResetCodeTask().execute(email, zipcode);
	}
	 
	private void resetPassword()
	{
		// find validationCode, password (and verify password)
	    TextView tv = (TextView)activeScreen.findViewById(R.id.reset_code);
	    // The code is trimmed, while both passwords are kept exactly as typed.
	    String resetCode = tv.getText().toString().trim();
	    
	    tv = (TextView)activeScreen.findViewById(R.id.password);
	    String password = tv.getText().toString();
	    
	    tv = (TextView)activeScreen.findViewById(R.id.password_verify);
	    String passwordVerify = tv.getText().toString();

	    // validate and call API in here
	    validateResetPasswordInput(resetCode, password, passwordVerify);
	}
    
    /**
     * Checks in order: length from 6 to 16, not equal (ignoring case) to the reset email or to the
     * password label string, then equal to the verify field. On the first failure the password
     * field is focused and an alert shown. Returns true only when the reset task has started.
     */
    private boolean validateResetPasswordInput(String resetCode, String password, String passwordVerify)
    {
    	boolean started = false;
    	
        int len = password.length();
        // Example: "abc12" has length 5 and fails here; a 17-character password also fails.
        if (len < 6 || len > 16) {
            focusAndSelect(R.id.password);
            showErrorAlert(R.string.mint_signup_invalid_password_length);
        }
        else
        {
            // The label string is lowercased, but equalsIgnoreCase ignores case anyway.
            String pwd_str = getResources().getString(R.string.mint_login_password).toLowerCase(Locale.getDefault());
            if(password.equalsIgnoreCase(this.resetPasswordEmail) || password.equalsIgnoreCase(pwd_str)) {
                focusAndSelect(R.id.password);
                showErrorAlert(R.string.mint_signup_password_sameas_email);
            }
            else
            {
            	// This match is case-sensitive: "Secret99" against "secret99" fails here.
            	if (!password.equals(passwordVerify)) {
		        	focusAndSelect(R.id.password);
		        	showErrorAlert(R.string.mint_signup_password_notmatch);
		        }
		        else
		        {
		        	// all good, call reset password API
		        	this.resetPasswordPw = password;
		        	
		        	this.showProgressDialog(R.string.mint_generic_loading_msg);
		        	
		    		// Argument order matches the order doInBackground passes to
		    		// APIHttpService.recoverUser.
		    		new ResetPasswordTask().execute(this.resetPasswordEmail, resetCode, password, passwordVerify);		    		
		    		started = true;
		    	}
            }
        } 
        
        return started;
    }

}
