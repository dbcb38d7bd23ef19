/*
 * Runs the add-or-update flow for an institution login by driving a server-described form and a
 * chain of dialogs hosted in fragments. queryEditableFields runs FiLoginRunnable on a worker
 * thread to fetch field metadata, and buildUI turns the returned JSON array into views inside the
 * container given to hookupUIWidgets. startAddingAccount runs FiFirstPassRunnable, which reads
 * those views, submits them, fills in the institution details, polls the login status and stores
 * the result through FiLoginDao. Both runnables report only by posting messages to myHandler,
 * which turns them into progress text, error dialogs, the success dialog or toasts. The worker
 * threads and the UI thread share statusCode, fiLoginId and mfaRequestId, and onScreenPaused and
 * onScreenResumed gate every message through activityRunning.
 */
package com.lorlemex.core.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.AlertDialogFragment;
import com.lorlemex.core.base.AlertHandler;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.ErrorDialogFragment;
import com.lorlemex.core.base.ErrorHandler;
import com.lorlemex.core.util.GroupTextWatcher;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.AccountStatusDto;
import com.lorlemex.data.dto.FiDetailDto;
import com.lorlemex.data.dto.FiDto;
import com.lorlemex.data.dto.FiSearchResults;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dto.FiLoginDto;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.MintSharedPreferences;
import com.lorlemex.data.util.WorkerThreads;
import com.omniture.AppMeasurement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiAddController implements ErrorHandler
{
	 /**
	  * Message codes that the worker runnables post to myHandler. The runnables also post the bare
	  * codes 3, 10, 11 and 12: 10 and 12 open the error dialog, 3 sets the progress text and 11
	  * runs finalizeOnSuccess.
	  */
	 private final static int MSG_API_ERROR = 200;
	 private final static int MSG_FIRST_PASS_SUCCESS = 201;
	 private final static int MSG_LOGIN_SUCCESS = 202;
	 
	 /**
	  * Values compared against statusCode, which FiFirstPassRunnable copies from the polled login.
	  * They decide between reloading fields, asking the MFA question, clearing the form and
	  * forcing a duplicate add.
	  */
	 private final static int FI_LOGIN_STATUS_OK = 901;
	 private final static int FI_LOGIN_STATUS_MFA_CHALLENGE_READY = 181;
	 private final static int FI_LOGIN_STATUS_FAILED_INVALID_USER_CREDENTIALS = 1201;
	 private final static int FI_LOGIN_STATUS_CREDENTIALS_NEEDED = 5000;
     private final static int FI_LOGIN_STATUS_FAILED_TO_ADD_DUPLICATE_DETECTED = 1601;
 
	 /**
	  * The name of each button in the server's error JSON is matched against these values to pick
	  * its action in handleButtonAction and populateErrorDialog.
	  */
	 public final static String FI_ERRBUTTON_NAME_UPDATE = "btnErrorUpdate";
	 public final static String FI_ERRBUTTON_NAME_EDIT = "btnErrorEdit";
	 public final static String FI_ERRBUTTON_NAME_RETRY = "btnErrorRetry";
	 public final static String FI_ERRBUTTON_NAME_BANK = "btnErrorBank";
	 public final static String FI_ERRBUTTON_NAME_IGNORE = "btnErrorIgnore";
	 public final static String FI_ERRBUTTON_NAME_SIBLINGS = "btnErrorSiblings";
	 private final static boolean SHOW_OPT_IN = false;

	 private FragmentActivity activity;
	 private LinearLayout fieldContainer;
	 private Button addAccountBtn;
	 private TextView fiTitle;

 	 /**
 	  * Each dialog lives in a fragment. The matching AlertDialog or ProgressDialog field is set
 	  * only inside that fragment's handler callback, so it stays null until the fragment has built
 	  * its dialog.
 	  */
 	 private ProgressDialog progressDialog;
	 private ProgressDialogFragment progressFragment;
	 private AlertDialog successDialog;
	 private SuccessDialogFragment successFragment;
	 private AlertDialog errorDialog;
	 /**
	  * Holds the last error JSON under the key "json", so the dialog can be filled when the
	  * fragment calls back later.
	  */
	 private Bundle errorBundle;
	 private ErrorDialogFragment errorFragment;
	 private AlertDialogFragment afterWebFragment;
	 
	 /**
	  * The input views built by buildUI, in screen order. FiFirstPassRunnable takes each view's
	  * form name from its tag (a String or a SpinnerHolder).
	  */
	 private List<View> editableFields;
	 /**
	  * Values of HIDDEN items whose value is not empty, keyed by item name. They are put into
	  * every submit before the typed fields, so a typed field with the same name replaces them.
	  */
	 private HashMap<String, String> hiddenMap;

	 private MyHandler myHandler = new MyHandler();
	 /**
	  * The last status of this login read from the poll, 0 until the first poll. The worker thread
	  * writes it, and queryEditableFields and forceAddingAccount read it on the UI thread.
	  */
	 private int statusCode = 0;
	 /**
	  * Both come from the addAccount response. FiLoginRunnable sends mfaRequestId only while
	  * statusCode is FI_LOGIN_STATUS_MFA_CHALLENGE_READY.
	  */
	 private String blobCredentials;
	 private long mfaRequestId = 0;
	 /**
	  * Sent as "force" and "refresh" on each submit. Nothing shown here resets them, so once set
	  * they stay true for later submits by this controller.
	  */
	 private boolean isForceAdd = false;
	 private boolean isRetryAction = false;
	 /**
	  * Bit flags: UPDATE_VIA_EDIT is 1, UPDATE_SILENT is 16 and UPDATE_MASK is 17. After the
	  * silent constructor the value is 16, so 16 & 17 is non-zero and getIsUpdate returns true,
	  * and 16 & 16 is non-zero and getIsSilentUpdate returns true as well.
	  */
	 private int mUpdateAcct = 0; // flag whether we can update
	 private final static int UPDATE_VIA_EDIT = 1;
	 private final static int UPDATE_SILENT = UPDATE_VIA_EDIT << 4; //update account just by sending login information without showing UI

	 private final static int UPDATE_MASK = UPDATE_SILENT + UPDATE_VIA_EDIT;
	 
	 /**
	  * A value of 0 in fiLoginId or fiId means unknown. The runnables send "filoginId" or "fiId"
	  * only when the value is non-zero.
	  */
	 private long fiLoginId;
	 private long fiId;
	 private String fiName;
	 private boolean provideCredentials;
	 private String mButtonName;
	 
	 public final static int STAGE_FIRST_IN = 0;
	 public final static int STAGE_AFTER_FIX = 1;
	 /**
	  * Turns on the Log.d output in both runnables.
	  */
	 private boolean enableDebug = false;
	 private int stage;
	 private FiDetailDto fiDetail;
	 /**
	  * The "next" object of the last bank button pressed, or null. populateAfterWebDialog builds
	  * the welcome-back buttons from it.
	  */
	 private JSONObject nextDescriptor = null;
	 private boolean activityRunning = true;
	 /**
	  * These are single instances, reused by every submit and field query, so a second execute can
	  * overlap a run still in progress.
	  */
	 private FiFirstPassRunnable fiFirstPassRunnable = new FiFirstPassRunnable();
	 private FiLoginRunnable fiLoginRunnable = new FiLoginRunnable();

	 /**
	  * Add mode with no update flags set. The institution is supplied later through setFiInfo or
	  * setFiSimpleInfo.
	  */
	 public FiAddController(FragmentActivity screen)
	 {
	        commonInit(screen, STAGE_FIRST_IN);

	        if (activity == null)
	        {
	            Log.e(LOG_TAG, "MISSING ACTIVITY TO INIT CONTROLLER!");
	        }
	 }

	// silent update of an existing login, without showing the edit UI
	public FiAddController(FragmentActivity screen, int passedStage, FiLoginDto fiLoginDto)
	{
		// Silent mode: fiId is cleared, so submits identify the login by its filoginId alone.
		commonInit(screen, passedStage);
        if ((activity == null) || (fiLoginDto == null))
        {
            Log.e(LOG_TAG, "MISSING ACTIVITY or DTO TO INIT CONTROLLER!");
        }
        else
        {
            mUpdateAcct |= UPDATE_SILENT;
            this.fiLoginId = fiLoginDto.getId();
            this.fiName = fiLoginDto.getFiName();
            this.fiId = 0;
        }
	}


	/**
	 * Passes isUpdate as false, so update mode then depends only on the intent's referringActivity
	 * extra.
	 */
	public FiAddController(FragmentActivity screen, int passedStage)
	{
		this(screen, passedStage, false);
	}

	 /**
	  * Reads the starting state from the launching intent's extras. Without extras nothing is set,
	  * not even the isUpdate flag.
	  */
	 public FiAddController(FragmentActivity screen, int passedStage, boolean isUpdate)
	 {
		this.commonInit(screen, passedStage);
        if (activity == null)
        {
            Log.e(LOG_TAG, "MISSING ACTIVITY TO INIT CONTROLLER!");
        }
        else
        {
            // Get the update account preference flag.
            Bundle exra = activity.getIntent().getExtras();
            if (exra != null)
            {
                String referringActivity = exra.getString("referringActivity");

                // The extra is compared ignoring case, so "UpdateAcct" also turns on edit-update
                // mode.
                if ((referringActivity != null && referringActivity.equalsIgnoreCase("updateAcct"))
                		|| isUpdate)
                {
                    mUpdateAcct |= UPDATE_VIA_EDIT;
                }
                if (getIsUpdate())
                {
                	// Update mode reads the login fields only when the extras contain "fiLoginId",
                	// and takes the name from "fiLoginName" rather than "fiName".
                	if (exra.containsKey("fiLoginId"))
                	{
                    	fiLoginId = exra.getLong("fiLoginId");
                    	fiName = exra.getString("fiLoginName");
                        fiId = 0;
                        provideCredentials = exra.getBoolean("provideCredentials");
                        mButtonName = exra.getString("buttonName"); 
                	}
                }
                else
                {
                    // Add mode uses defaults for absent keys: 0 for the ids and false for
                    // provideCredentials. fiDetail stays null unless a parcelable was passed.
                    fiId = exra.getLong("fiId", 0);
                    fiLoginId = exra.getLong("fiLoginId", 0);
                    fiName = exra.getString("fiName");
                    provideCredentials = exra.getBoolean("provideCredentials", false);
                    fiDetail = (FiDetailDto) exra.getParcelable("fiDetail");
                }
            }
	      }
	 }


     /**
      * Shared by every constructor. It sets a fresh field list and hidden map, so each controller
      * starts with an empty form.
      */
     private void commonInit(FragmentActivity aScreen, int passedStage)
     {
         activity = aScreen;
         context = activity.getApplicationContext();
         stage = passedStage;
         hiddenMap = new HashMap<String, String>();
         editableFields = new ArrayList<View>();
     }

	 /**
	  * Only views built by later buildUI calls get this listener. Fields already on screen keep
	  * their old one.
	  */
	 public void setOnFocusChangeListener(View.OnFocusChangeListener listener)
	 {
		 focusListener = listener;
	 }
	 
	 /**
	  * The prefix for analytics page names. For example, tracePage("failed") in update mode tracks
	  * "update_account_failed".
	  */
	 public String getOmnitureName()
	 {
		 return getIsUpdate() ? "update_account" : "create_account";
	 }
	 
	 public boolean getIsUpdate()
	 {
		 return ((mUpdateAcct & UPDATE_MASK) != 0);
	 }
	 
	 public boolean getIsSilentUpdate()
	 {
		 return ((mUpdateAcct & UPDATE_SILENT) != 0);
	 }
	 
	 public int getStage() 
	 {
		 return stage;	 
	 }
	 
	 public void setStage(int passedStage) 
	 {
		this.stage = passedStage;	 
	 }
	 
	 
	 /**
	  * True from the moment the bank button launches a browser until onScreenResumed or
	  * clearIsAfterWeb sets the stage back.
	  */
	 public boolean getIsAfterWeb() {
		 return (stage == STAGE_AFTER_FIX);
	 }
	 
	 public void clearIsAfterWeb() {
		 stage = STAGE_FIRST_IN;
	 }
	 
	 /**
	  * Returns null when the last bank button had no "next" object.
	  */
	 public JSONObject getAfterWebDescriptor() {
		 return nextDescriptor;
	 }
	 
     /**
      * Runs on the UI thread after message 11, once polling saw a usable status and user data was
      * pulled. Steps in order: the delegate event, analytics tracking, observer notification, the
      * success dialog (only while the screen runs) and the refresh.
      */
     @SuppressLint("SimpleDateFormat")
    private void finalizeOnSuccess()
	 {
		 // The pattern gives year, month and day joined by '|', with no zero padding on month or
		 // day.
		 SimpleDateFormat sf = new SimpleDateFormat("yyyy|M|d");
		 String tracePageName = getOmnitureName();
		 tracePageName = getIsUpdate() ?  (tracePageName + "_success") : (tracePageName + "_success");		 
		 
		 // track users conversion
         sendEventToFacebookAndMat();

         // Tracking Omniture
         AppMeasurement s = MintOmnitureTrackingUtility.initializeAppMeasurement(tracePageName);
         if (s!=null)
         {
			// The final page name is "<create|update>_account_success|<product name>:" followed by
			// "android" or "android_tablet", and it goes into four analytics slots.
			tracePageName = getOmnitureName() + "_success" + "|";
			tracePageName += MintUtils.getOmnitureProductName();
			tracePageName += ":" + (MintUtils.isTablet() ? "android_tablet" : "android");
			 
			 // Assign static vars with certain values.
			String guid = MintSharedPreferences.getGuid();
			 
			 // setting page name
			s.eVar4 = tracePageName;
			s.prop4 = tracePageName;
			 
			// setting page name
			s.eVar26 = tracePageName;
			s.prop26 = tracePageName;
			 
			// setting local time
			String localTime = sf.format(new Date());
			s.eVar15 = localTime;
			s.prop15 = localTime;
			
			s.eVar17 = null;
			s.prop17 = null;
			 
			// setting guid
			s.eVar43 = guid;
			s.prop43 = guid;

			// Passing values to omniture			
			if (MintUtils.isToday(CoreDelegate.getInstance().getCreationDate()))
			{
				s.events = "event9:" + guid + ",event10:" + guid + ",event11";
			}
			else
			{
				s.events = "event10:" + guid + ",event11";			
			}
			
			MintOmnitureTrackingUtility.track(s);
		 }		 
		 
		 
		 
		 if (getObserver() != null)
		 {
			getObserver().onAddAccountResult(true);
		 }
         if (activityRunning)
         {
        	 showSuccessDialog();
         }
		 
		 // Called even when the screen is paused, so the refresh starts whether or not the dialog
		 // was shown.
		 MintUtils.initiateRefresh(activity);
	 }
	 
     /**
      * Sends delegate event 2 only when exactly one good login exists. For example, 3 stored
      * logins with 2 bad ones give 3 - 2 = 1, so the event fires.
      */
     private void sendEventToFacebookAndMat()
     {
		int badFiCount = FiLoginDao.getInstance().getBadFiLoginCount();
        int fiCount = FiLoginDao.getInstance().getCount();

		// if this is their first account - they are a new user.
        if (fiCount - badFiCount == 1)
        {
           App.getDelegate().onEvent(2, activity);
        }
    }
	
	 
	 /**
	  * Handles message 3. It needs progressDialog to have been set by the progress fragment's
	  * callback.
	  */
	 private void updateProgress(String progress)
	 {
		 progressDialog.setMessage(progress);
	 }

	 /**
	  * Only TextView subclasses are emptied, such as the EditText fields. Spinners keep their
	  * selection.
	  */
	 private void clearEditableFields()
	 {
		 for (View v : editableFields)
		 {
			 if (v instanceof TextView)
			 {
				 TextView tv = (TextView) v;
				 tv.setText("");
			 }
		 }
	 }
	 
	 

	 /**
	  * Decides what happens when the form has to be shown again. Silent updates do nothing. A
	  * wrong-credentials status only clears the fields, with no network call. A duplicate in add
	  * mode forces a resubmit. Any other status reloads the fields from the server, showing the
	  * security-question text when an MFA challenge is ready.
	  */
	 public void queryEditableFields()
	 {
		 if (getIsSilentUpdate())
		 {
			 //do nothing it will update account data without UI
		 }
        else if (statusCode == FI_LOGIN_STATUS_FAILED_INVALID_USER_CREDENTIALS)
        {
            // login failed by incorrect creds, lets clear form fields!
            clearEditableFields();
        }
		 else if (!forceAddingAccount())
		 {
			 // query metadata of fields
			 createProgressDialog();
			 if (statusCode == FI_LOGIN_STATUS_MFA_CHALLENGE_READY)
			 {
				 setProgressMessage(activity.getText(R.string.mint_fimeta_secq));
			 }
			 else
			 {
				 setProgressMessage(activity.getText(R.string.mint_fimeta_load));
			 }
			 showProgressDialog();
			 WorkerThreads.executors.execute(fiLoginRunnable);
		 }
	 }

	 private ProgressDialog getProgressDialog()
	 {
		if (progressDialog == null)
		{
			createProgressDialog();
		}
		return progressDialog;
	 }

	 private AlertDialog getErrorDialog()
	 {
		 if (errorDialog == null)
		 {
			createErrorDialog();
		 }
		 return errorDialog;
	 }

	 /**
	  * Only in add mode with a duplicate-detected status: it sets isForceAdd and submits again, so
	  * this and later submits send force=true. Returning true tells callers to skip the metadata
	  * query.
	  */
	 private boolean forceAddingAccount()
	 {
		boolean ret = false;
		if (!getIsUpdate() && (statusCode == FI_LOGIN_STATUS_FAILED_TO_ADD_DUPLICATE_DETECTED))
		{
	      isForceAdd = true;
	      startAddingAccount();
		  ret = true;
		}
		return ret;
	 }

	 /**
	  * Used by the Enter key on the last password field, so it behaves like pressing the add
	  * button.
	  */
	 private void autoSubmit()
	 {
		// emulate clicking on addAccountBtn button
		addAccountBtn.requestFocus();
		startAddingAccount();
	 }

    /**
     * The first call creates and shows the fragment; its handleError callback fills the content
     * later. A later call refills the existing dialog, unless the user closed it (Back), when a
     * new one is shown. Returns true only when the fragment was just created.
     */
    private boolean showErrorDialog()
    {
        boolean created = false;
        if (errorFragment == null || !errorFragment.isAdded())
        {
			 errorFragment = ErrorDialogFragment.newInstance();
			 errorFragment.show(activity);
			 errorFragment.setErrorHandler(this);
			 created = true;
		 }
		 else
		 {
			 // Tracks "failure" only when an existing dialog is refilled. A new fragment fills
			 // itself through handleError() with no tracking.
			 tracePage("failure");
			 populateErrorDialog(errorBundle);
		 }
		 return created;
	 }

	 /**
	  * Tells the observer about the failure, then shows the error dialog. Type 12 comes from
	  * sendEmptyMessage and carries no JSON, so the dialog shows the current errorBundle, or the
	  * generic message with a closing OK when that is null. Type 10 stores the new JSON first.
	  */
	 private void handleError(int msgType, JSONObject js)
	 {
		 if (activityRunning)
		 {
			 dismissProgressDialog();
			 if (getObserver() != null)
			 {
				getObserver().onAddAccountResult(false);
			 }
    		
			 if (msgType == 12)
    		 {
 				// a no-op to provide a simple way to drop back to generic error
    			showErrorDialog();
    		 }
    		 else
    		 {
    			 Bundle b = new Bundle();
    			 b.putString("json", js.toString());
    			 errorBundle = b;
                 // Only when the dialog already existed and was just refilled: if any button label
                 // is longer than 8 characters, every present button is set to 90 pixels high. For
                 // example, an 11-character label like "Update info" triggers it.
                 if (!showErrorDialog())
                 {
                    // enlarge the buttons when a label is long
                    int buttons[] = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};               
                    int maxIndex = 0;
                    Button btn;
                    int curIndex;
                    for(int i=0;i < buttons.length;i++)
                    {
                        btn = getErrorDialog().getButton(buttons[i]);
                        if (btn == null) continue;
                        curIndex = btn.getText().toString().length();
                        if (maxIndex < curIndex)
                        {
                            maxIndex = curIndex;
                        }
                    }
                    if (maxIndex > 8)
                    {
                        for(int i=0;i < buttons.length;i++)
                        {
                            btn = errorDialog.getButton(buttons[i]);
                            if (btn == null) continue;
                            btn.setHeight(90);
                        }
                    }                
                 }
    		 }
		 }
	 }

	 /**
	  * Expects {headline, screens: {text, subtext, buttons: [{name, label, importance}]}}. Any
	  * parse error is logged, and the dialog keeps whatever was set before the failing step.
	  */
	 private void populateErrorDialog(Bundle b)
	 {
		 if (b != null)
		 {
			String js = b.getString("json");
			try
			{
				JSONObject jobj = new JSONObject(js);
				String title = "";				
				if (jobj.has("headline"))
				{			
					title = jobj.getString("headline");
				}
				errorDialog.setTitle(title);
				String txt = "";
				JSONObject jscreens = jobj.getJSONObject("screens");
				if (jscreens.has("text"))
				{			
					// A newline follows the text only when text exists, so a dialog with only
					// subtext has no leading blank line.
					txt = jscreens.getString("text") + "\n";
				}
				if (jscreens.has("subtext"))
				{
					txt += jscreens.getString("subtext");
				}
				errorDialog.setMessage(txt);
				JSONArray jbuttons = jscreens.getJSONArray("buttons");
				if (jbuttons != null)
				{
					int len = jbuttons.length();
					JSONObject jobutton;
					for(int i=0;i < len;i++)
					{
						jobutton = jbuttons.getJSONObject(i);
						String name = jobutton.getString("name");
						String label = jobutton.getString("label");
						
						// In a silent update no edit form exists, so the edit button is dropped
						// and the ignore button is relabelled with the OK string.
						if (getIsSilentUpdate())
						{
							 if (name.equals(FI_ERRBUTTON_NAME_EDIT))
							 {
								// skip this button
								 continue;
							 }
							 if (name.equals(FI_ERRBUTTON_NAME_IGNORE))
							 {
								// change canonical message
								label = activity.getResources().getString(R.string.mint_ok);
							 }
						}
						
						int importance = jobutton.getInt("importance");
						getErrorDialog();
						// Importance 1, 2 and 3 map to the positive, negative and neutral buttons.
						// Other values are dropped, and a later button with the same importance
						// replaces the earlier one.
						if (importance == 1)
						{
							errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, label, new AddAcctButtonHandler(name, jobutton));
						}
						else if (importance == 2)
						{
							errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, label, new AddAcctButtonHandler(name, jobutton));
						}
						else if (importance == 3)
						{
							errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, label, new AddAcctButtonHandler(name, jobutton));
						}
					}
				}
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "parsing error"+MintUtils.getStackTrace(ex));
			}			
		 }
		 else
		 {
			// With no stored JSON, a generic error with one OK button is shown. The button closes
			// the screen unless this is a silent update.
			getErrorDialog();
			errorDialog.setMessage(activity.getText(R.string.mint_addaccount_error));
			errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getText(R.string.mint_ok), new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					finishIfNotSilentUpdate();
				}
			});
	 	 }
	 }

	 /**
	  * Silent updates have no screen of their own to close. Tablets pop the framework fragment
	  * back stack, and phones finish the activity.
	  */
	 private void finishIfNotSilentUpdate()
	 {
		if (!getIsSilentUpdate())
		{
			if (MintUtils.isTablet())
			{
				activity.getFragmentManager().popBackStack();
			}
			else
			{
				activity.finish();			
			}
		}
	 }


	 /**
	  * Replays the button name passed in through the intent or setButtonName. With no descriptor,
	  * the bank branch cannot find a url and does nothing.
	  */
	 public void handleButtonAction()
	 {
		handleButtonAction(mButtonName, null);
	 }

	 
	 public void handleButtonAction(String buttonName, JSONObject buttonDescr)
	 {
		 dismissErrorDialog();
		 // An empty or null name shows the not-supported alert with no action on OK, so the screen
		 // stays open.
		 if (TextUtils.isEmpty(buttonName))
		 {
			 showNotSupportedAlert(false);
		 }
		 else if (buttonName.equals(FI_ERRBUTTON_NAME_EDIT) || buttonName.equals(FI_ERRBUTTON_NAME_UPDATE))
		 {
			 if (!forceAddingAccount())
			 {
				 queryEditableFields();
			 }
		 }
		 else if (buttonName.equals(FI_ERRBUTTON_NAME_RETRY))
		 {
		      // Resubmits the current form with refresh=true.
		      isRetryAction = true;
		      startAddingAccount();
		 }
		 else if (buttonName.equals(FI_ERRBUTTON_NAME_BANK))
		 {
			 // go to website
			 if (buttonDescr!= null && buttonDescr.has("url"))
			 {
				 String url = null;
				 try 
				 { 
					url = buttonDescr.getString("url");
					if (!TextUtils.isEmpty(url))
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// The stage is set before startActivity, so when this screen pauses and
						// resumes, onScreenResumed already sees STAGE_AFTER_FIX and shows the
						// welcome-back dialog.
						stage = STAGE_AFTER_FIX;
						if (buttonDescr.has("next"))
						{
							nextDescriptor = buttonDescr.getJSONObject("next");							
						}
						else 
						{
							nextDescriptor = null;
						}
						
						tracePage("switchtobrowser");
						activity.startActivity(i);
					}
				 }
				 catch (Throwable t)
				 {
					 Log.e(LOG_TAG, "error while launching url:"+url);
				 }
			 }
		 }
		 else if (buttonName.equals(FI_ERRBUTTON_NAME_IGNORE))
		 {
			// Cancel
			 tracePage("failed");
			 // Tablets pop the back stack in a silent update or else go to settings. Phones set
			 // result 272 before the screen is finished.
			 if (MintUtils.isTablet())
			 {
				if (getIsSilentUpdate())
				{
					activity.getFragmentManager().popBackStack();
				}
				else
				{
					gotoSettings();
				}
			 }
			 else
			 {
				activity.setResult(272);
				finishIfNotSilentUpdate();
			 }
		 }
		 else
		 {
			// unsupported button
	        showNotSupportedAlert(true);
		 }
	 }

	 /**
	  * Must be called before the field metadata arrives. Without the container or button, buildUI
	  * logs and builds nothing.
	  */
	 public void hookupUIWidgets(LinearLayout container, TextView title, Button addbtn)
	 {
		  fieldContainer = container;
		  fiTitle = title;
		  addAccountBtn = addbtn;
	 }
	 
	 
	 Context context;
	 View.OnFocusChangeListener focusListener;

	/**
	 * The progress and success fragments are kept for reuse. The error and after-web dismissers
	 * drop their fragments, so the next show makes a new one.
	 */
	private void dismissProgressDialog()
	{
		if (progressFragment != null)
		{
			progressFragment.dismiss(activity);
		}		
	}

	private void dismissAfterWebDialog()
	{
		if (afterWebFragment != null)
		{
			afterWebFragment.dismiss(activity);
			afterWebFragment = null;
		}		
	}
	
	private void dismissErrorDialog()
	{
		if (errorFragment != null)
		{
			errorFragment.dismiss(activity);
			errorFragment = null;
			// Dropping errorDialog with its fragment keeps the next populateErrorDialog from
			// writing into a dialog that has closed.
			errorDialog = null;
		}
	}
	
	private void dismissSuccessDialog()
	{
		if (successFragment != null)
		{
			successFragment.dismiss(activity);
		}
	}
	
	/**
	 * Rebuilds the form from an array of items typed label, TEXT, IF_PASSWORD, image, select or
	 * HIDDEN; other types are skipped. Any JSONException is rethrown as a RuntimeException on the
	 * UI thread.
	 */
	private void buildUI(JSONArray screenArray)
	{
		// free resources
		if (fieldContainer != null && addAccountBtn != null)
		{
			fieldContainer.removeAllViews();
			hiddenMap.clear();
			editableFields.clear();
		}
		else 
		{
			Log.e(LOG_TAG, "MISSING FIELD CONTAINER or BUTTON!!");
			return;
		}

		// This local shadows the fiName field. Only label items set it, so a field placed before
		// any label gets the hint "for ".
		String fiName = "";
		try 
		{
			int len = screenArray.length();
			
			// create UI according JSON
			JSONObject item = null;
			String type = "";
			String fillerText = "";
			String name;
			
			
			JSONArray optsArray;
			JSONObject optObj;
			String optValue, optLabel; 
	        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        
			for(int i=0;i < len;i++) 
			{
				item = screenArray.getJSONObject(i);
				type = item.getString("type");

				// to construct hidden map
				// and find out which views to query for data later
				name = "";
				if (item.has("name"))
				{
					name = item.getString("name");
				}
				
				if (type.equals("label"))
				{
					View labelView = inflater.inflate(R.layout.mint_fi_label, null);  
					TextView txtFiName = (TextView)labelView.findViewById(R.id.label);
					fillerText = item.getString("label");
					txtFiName.setText(fillerText);
					// getString throws when a label item has no "fiName", which ends the whole
					// build with a RuntimeException.
					fiName = item.getString("fiName");
					   
					if (fiName != null && fiTitle != null)
					{
						fiTitle.setText(fiName);
					}
					fieldContainer.addView(labelView);
				}
				else if (type.equals("TEXT"))
				{
					   View labelView = inflater.inflate(R.layout.mint_fi_text, null);
					   EditText editText = (EditText)labelView.findViewById(R.id.text);
					   editText.setHint("for "+ fiName);
					   // Every TEXT field asks for focus as it is built, so the last TEXT field in
					   // the array ends up focused.
					   editText.requestFocus();
					   editText.setTag(name);
					   if (focusListener != null)
					   {
						   editText.setOnFocusChangeListener(focusListener);
					   }
					   editableFields.add(editText);
					   fieldContainer.addView(labelView);
				}
				else if (type.equals("IF_PASSWORD")) 
				{
					   View labelView = inflater.inflate(R.layout.mint_fi_password, null);
					   EditText editText = (EditText)labelView.findViewById(R.id.text);
					   editText.setTransformationMethod(new PasswordTransformationMethod());
					   editText.setHint("for "+ fiName);
					   editText.setTag(name);
					   if (focusListener != null)
					   {
						   editText.setOnFocusChangeListener(focusListener);
					   }
					   editableFields.add(editText);
					   fieldContainer.addView(labelView);
					   
					   // The Enter hook is added only when the password is the very last item. For
					   // 3 items, the password must be at index 2.
					   if (i == len - 1)
					   {
						  // last element!!... put action hook
						  editText.setOnKeyListener(new View.OnKeyListener()
						  {		
							  @Override
							  public boolean onKey(View v, int keyCode, KeyEvent event)
							  {
							    // If the event is a key-up event on the "enter" button
								boolean handled = false;
								// Only the key-up of Enter submits. Other keys, and the key-down,
								// return false and go on to the default handling.
								int keyaction = event.getKeyCode();
						        if ((event.getAction() == KeyEvent.ACTION_UP) &&
						            (keyaction == KeyEvent.KEYCODE_ENTER)) 
						        {
						    		InputMethodManager imm = (InputMethodManager)activity.getSystemService(
						    			      Context.INPUT_METHOD_SERVICE);
						    			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						    		autoSubmit();
						    		handled = true;
						        }
							    return handled;
							  }
						  });
					   }					   
				}
				else if (type.equals("image")) 
				{
					String imgStr = item.getString("image");
					
					View labelView = inflater.inflate(R.layout.mint_fi_image, null);
					ImageView imageView = (ImageView)labelView.findViewById(R.id.image);
					// The image item carries Base64 data, which is decoded to a bitmap for the
					// ImageView.
					byte[] imgBytes = Base64.decode(imgStr, Base64.DEFAULT);
					Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
					imageView.setImageBitmap(bmp);
					fieldContainer.addView(labelView);
				}
				else if (type.equals("select"))
				{
					View labelView = inflater.inflate(R.layout.mint_fi_select,null);
					Spinner editText = (Spinner)labelView.findViewById(R.id.select);
					
					optsArray = item.getJSONArray("options");
					int optslen = optsArray.length();
					List<String> optList = new ArrayList<String>();
					List<String> valList = new ArrayList<String>();
					// Labels go to the adapter and values to a parallel list at the same index, so
					// the selected position later maps back to the value to send.
					for(int g=0;g < optslen;g++) 
					{
						optObj = optsArray.getJSONObject(g);
						optValue = optObj.getString("value");
						optLabel = optObj.getString("label");
						optList.add(optLabel);
						valList.add(optValue);
					}
					
					ArrayAdapter<String> adp = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, optList);
					editText.setAdapter(adp);
					SpinnerHolder holder = new SpinnerHolder();
					holder.name = name;
					holder.values = valList;

					editText.setTag(holder);
					editableFields.add(editText);
					fieldContainer.addView(labelView);
				}
				else if (type.equals("HIDDEN"))
				{
					String value = item.getString("value");
					// An empty value is not stored, so that name is left out of the submit.
					if (!TextUtils.isEmpty(value))
					{
					  hiddenMap.put(name, value);
					}
				
				}				
			}
		
			new GroupTextWatcher(addAccountBtn, editableFields);
		}
		catch (JSONException jse)
		{
			Log.e(LOG_TAG, jse.toString());
			throw new RuntimeException("wrong data", jse);
		}
	}

	private void updateUI(boolean isChecked, int diff)
	{  	
    	int visible = View.VISIBLE;
    	int gone = View.GONE;
    	int state1 = visible;
    	int state2 = gone;
    	
    	if (isChecked == false)
    	{
    		state1 = gone;
    		state2 = visible;
    	}
    	
    	for(int i=0; i < diff;i++)
    	{
    		View v = fieldContainer.getChildAt(i);
    		v.setVisibility(state1);	
    	}

    	for(int i=diff; i < diff+2;i++)
		{
			View v = fieldContainer.getChildAt(i);
			v.setVisibility(state2);	
		}

    }

	/**
	 * Focusing the button first moves focus out of the current field. Then the progress dialog
	 * appears and the first pass starts on a worker thread.
	 */
	public void startAddingAccount()
	{
		if (addAccountBtn != null)
		{
      		addAccountBtn.requestFocus();
		}
		showProgressDialog();
		setProgressMessage(activity.getText(R.string.mint_checking_creds));
		WorkerThreads.executors.execute(fiFirstPassRunnable);
	}

	/**
	 * Closes every dialog and stops myHandler. Messages that arrive while paused are consumed and
	 * lost, not queued.
	 */
	public void onScreenPaused()
	{
		dismissProgressDialog();
		dismissSuccessDialog();
		dismissErrorDialog();
		dismissAfterWebDialog();
		activityRunning = false;
	}
	
	/**
	 * Shown only if no after-web fragment exists. The buttons are filled by the alert callback
	 * once the fragment has its dialog.
	 */
	private void showAfterWebDialog()
	{
		 if (afterWebFragment == null)
		 {
			 afterWebFragment = new AlertDialogFragment();
			 afterWebFragment.setAlertHandler(new AlertHandler() {
				  @Override
				  public void handleAlert()
				  {
					  AlertDialog alertDialog = afterWebFragment.getAlertDialog();
					  populateAfterWebDialog(alertDialog);
				  }
			 });
			 afterWebFragment.show(activity);
		  }
	}
	
	public void onScreenResumed()
	{
		// The welcome-back dialog is shown once, because the stage goes back to STAGE_FIRST_IN at
		// once. Silent updates never show it.
		if (stage == STAGE_AFTER_FIX && !getIsSilentUpdate())
		{
			showAfterWebDialog();
			stage = STAGE_FIRST_IN;
		}
		activityRunning = true;
	}

	/**
	 * closeFi true goes to the overview and finishes. false opens the institution list dialog, and
	 * tablets first remove the "add_account" fragment.
	 */
	private DialogInterface.OnClickListener getOnSuccessHandler(final boolean closeFi)
    {
    	return new DialogInterface.OnClickListener()
    	{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismissSuccessDialog();
				// In a silent update the observer also hears that the account status changed.
				if (getIsSilentUpdate())
				{
					if (getObserver() != null)
					{
						getObserver().onAccountStatusChanged();
					}
				}
				if (closeFi)
				{
				   MintUtils.launchOverviewAndFinish(activity, false);	
				}
				else if (MintUtils.isTablet())
				{
				  gotoFiList();
				  MintUtils.launchFiListDialog(activity, true);
				}
				else
				{
				  MintUtils.launchFiListDialog(activity, true);					
				}
			}
		};
    } 

	/**
	 * Removes the fragment tagged "add_account" from the support manager, if present, through a
	 * new committed transaction.
	 */
	private void gotoFiList()
	{
		Context ctx = activity;
		if (ctx instanceof FragmentActivity)
		{
			FragmentActivity frmactivity = (FragmentActivity)ctx;
			FragmentManager frmgr = frmactivity.getSupportFragmentManager();
			Fragment curFragment = frmgr.findFragmentByTag("add_account");
			if (curFragment != null)
			{
				FragmentTransaction fts = frmgr.beginTransaction();
			    fts.remove(curFragment);  
			    fts.commit();
			}
		}
	}

	/**
	 * The activity is finished before settings start, with the extra select=act_mgmt.
	 */
	private void gotoSettings()
	{
        Intent intent = new Intent();
        intent.putExtra("select", "act_mgmt");
        intent.setClassName(activity, MintConstants.ACTIVITY_SETTINGS);
        activity.finish();
        activity.startActivity(intent);
	}
	
	
	/**
	 * finishScreen closes the flow: tablets go to the overview, and phones finish, with result 272
	 * when the button was the ignore button. Otherwise queryFields reloads the edit form.
	 */
	private DialogInterface.OnClickListener getAfterWebsHandler(final String name, final boolean finishScreen, final boolean queryFields)
    {
    	return new DialogInterface.OnClickListener()
    	{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismissAfterWebDialog();
				if (finishScreen)
				{
					if (MintUtils.isTablet())
					{
						MintUtils.launchOverviewAndFinish(activity, false);						
					}
					else
					{
						if (name.equalsIgnoreCase(FI_ERRBUTTON_NAME_IGNORE))
						{
							activity.setResult(272);
						}
						finishIfNotSilentUpdate();
					}
				}
				else if (queryFields)
				{
					queryEditableFields();
				}
			}
		};
    }

	/**
	 * For an after-web button whose action this code cannot perform: it closes the dialog and
	 * shows the not-supported alert.
	 */
	private DialogInterface.OnClickListener getUnknownHandler(final String name)
    {
    	return new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
     		 dismissAfterWebDialog();
       		  showNotSupportedAlert(false);				
			}
		};
    }

	/**
	 * The content is set in the fragment's callback once its dialog exists. A null listener makes
	 * OK just close the alert.
	 */
	void showNotSupportedAlert(final boolean finishOnOk)
	{
		final ErrorDialogFragment fragment = new ErrorDialogFragment();		 
		fragment.setErrorHandler(new ErrorHandler()
		{			
			 @Override
			 public void handleError()
			{
				 DialogInterface.OnClickListener onClickListener = null;
				 if (finishOnOk != false)
				 {
				    onClickListener = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which)
					   {
						finishIfNotSilentUpdate();
					   }
					};			
				 }
				   
				   AlertDialog ed = fragment.getAlertDialog();
				   final Resources resources = activity.getResources();  
				   ed.setTitle(resources.getString(R.string.mint_action_not_supported_title));
				   ed.setMessage(resources.getString(R.string.mint_action_not_supported_msg));
				   ed.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.mint_ok), onClickListener);
			}
		});

		fragment.show(activity);
	}
    
    
    private void createProgressDialog()
    {
        if (progressFragment == null)
        {
        	progressFragment = new ProgressDialogFragment();
        }
        
    }
	 
    /**
     * A new handler is set on every show. progressDialog is refreshed only when the fragment calls
     * it back.
     */
    private void showProgressDialog()
    {
    	createProgressDialog();
	    progressFragment.setProgressHandler(new ProgressHandler()
        {  
           @Override
           public void handleProgress()
           {
        	   progressDialog = progressFragment.getProgressDialog();
           }
        });
	    progressFragment.show(activity);		
    }    
 
    private void showSuccessDialog()
    {
    	createSuccessDialog();
    	if (successFragment != null)
    	{
    	   successFragment.show(activity);
    	}     
    }
       
    /**
     * The message goes through the fragment, so it applies even before the fragment's
     * ProgressDialog exists.
     */
    private void setProgressMessage(CharSequence message)
    {
		getProgressDialog();
		progressFragment.setMessage(message);
    }
    
    private void createErrorDialog()
    {
    	if (errorFragment != null)
    	{
    	   errorFragment = new ErrorDialogFragment();
    	}
    	populateErrorDialog(errorBundle);
    }    
    
    /**
     * Creates one non-cancelable fragment. Its content is built in createSuccessContent when the
     * fragment calls back.
     */
    private void createSuccessDialog()
    {
        if (successFragment == null)
        {
           successFragment = new SuccessDialogFragment();
           successFragment.setCancelable(false);
           successFragment.setSuccessHandler(new SuccessHandler()
           {
		   		 @Override
		  	     public void handleSuccess()
		   		 {
                    successDialog = successFragment.getAlertDialog();   
                    createSuccessContent();
		  	     }
           });
        }
    }    

    /**
     * Update mode has only Done, which goes to the overview. Add mode has Later, which goes to the
     * overview, and Sure, which opens the institution list.
     */
    private void createSuccessContent()
    {
		boolean isUpdate = getIsUpdate();
        successDialog.setCanceledOnTouchOutside(false);

        successDialog.setTitle("Congratulations");
        successDialog.setMessage(activity.getText(isUpdate ? R.string.mint_update_account_success : R.string.mint_add_account_success));
        if (isUpdate)
        {
           successDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getText(R.string.mint_done), getOnSuccessHandler(true));
        }
        else
        {
           successDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getText(R.string.mint_later), getOnSuccessHandler(true));
           successDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getText(R.string.mint_sure), getOnSuccessHandler(false));
             
        }

    }

	/**
	 * With no "next" descriptor, the dialog offers Edit, which reloads the form, and Ignore, which
	 * closes the flow.
	 */
	private void populateAfterWebDialog(AlertDialog alertDialog)
    {
       alertDialog.setTitle("Welcome back");
       alertDialog.setMessage(activity.getText(R.string.mint_addaccount_fixweb_message));

	   if (nextDescriptor == null)
	   {
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getText(R.string.mint_edit), getAfterWebsHandler(FI_ERRBUTTON_NAME_EDIT, false, true));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getText(R.string.mint_ignore), getAfterWebsHandler(FI_ERRBUTTON_NAME_IGNORE, true, false));
	   }
	   else
	   {
		  try {
			    // The descriptor's subtext replaces the default message. If it or "buttons" is
			    // missing, the exception is logged and the dialog keeps what was set so far.
			    alertDialog.setMessage(nextDescriptor.getString("subtext"));
		        JSONArray jbuttons = nextDescriptor.getJSONArray("buttons");
		        JSONObject jobj;
		        String label, name;
		        for(int i=0;i < jbuttons.length();i++)
		        {
		        	jobj = jbuttons.getJSONObject(i);
		        	label = jobj.getString("label");
		        	name = jobj.getString("name");
		        	// Buttons at index 0, 1 and 2 go to positive (reload the form), neutral and
		        	// negative (close). Any further buttons are ignored. At index 1 a label
		        	// containing "ignore" in any case closes the flow, and any other label gives
		        	// the not-supported alert.
		        	if (i == 0)
		        	{
 		        	  alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, label,  getAfterWebsHandler(name, false, true));
		        	}

		        	if (i == 2)
		        	{
 		        	  alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, label,  getAfterWebsHandler(name, true, false));
		        	}
		        	if (i == 1)
		        	{
		        		if (label.toUpperCase().contains("IGNORE"))
 		        	    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, label, getAfterWebsHandler(name, true, false));
		        		else
 		        		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, label, getUnknownHandler(name));
		        	}
		        }
		    } 
	        catch (JSONException e)
		    {
		    	Log.e(LOG_TAG, "Unable to parse:"+ nextDescriptor);
		    }									 
	  }    
	}
        
	 /**
	  * The ErrorDialogFragment calls this once its AlertDialog exists. Only then can errorDialog
	  * be taken and filled from errorBundle.
	  */
	 @Override
	 public void handleError()
	 {
		 errorDialog = errorFragment.getAlertDialog();
		 populateErrorDialog(errorBundle);
	 }
	 
	 /**
	  * Also stores the full detail when given one, which lets FiFirstPassRunnable skip its
	  * institution search.
	  */
	 public void setFiInfo(FiDto fiDto)
	 {
		 fiId = fiDto.getFiId();
		 fiName = fiDto.getFiName();
		 provideCredentials = fiDto.getProvideCredentials();
		 if (fiDto instanceof FiDetailDto)
		 {
           this.fiDetail = (FiDetailDto)fiDto;
		 }
	 }

	 /**
	  * Leaves fiDetail as it was, so a detail set earlier still stops the search.
	  */
	 public void setFiSimpleInfo(FiDto fiDto)
	 {
		 fiId = fiDto.getFiId();
		 fiName = fiDto.getFiName();
		 provideCredentials = fiDto.getProvideCredentials();
	 }	 

	 public void setFiLoginId(long fiLoginId)
	 {
		 this.fiLoginId = fiLoginId;
	 }

	 public void setButtonName(String buttonName)
	 {
		 mButtonName = buttonName;
	 }
	        
    private final static String LOG_TAG = "com.lorlemex.core";
    
	
    /**
     * Runs on a worker thread. It builds the form map, calls addAccount, fills in the institution
     * details in add mode, polls once and posts the outcome to myHandler. Each failure path posts
     * 12 and then MSG_API_ERROR, which shows the generic error dialog and the network toast.
     */
    class FiFirstPassRunnable implements Runnable
    {
		@Override
		public void run()
		{
			Map<String, String> map = new HashMap<String, String>();
			
			// iterate editable field, check the contents and put to the hashmap
			String name, value;
			Spinner spinner;
			EditText editText;
			
			// Hidden values go in first, so a typed field with the same name replaces them.
			map.putAll(hiddenMap);
			for(View view : editableFields)
			{
				name = "";
				value = "";
				if (view instanceof EditText)
				{
					name = view.getTag().toString();
					editText = (EditText)view;
					value = editText.getText().toString();
				}
				else if (view instanceof Spinner)
				{
					spinner = ((Spinner)view);
					SpinnerHolder holder = (SpinnerHolder)view.getTag();
					name = holder.name;
					int valueIdx = spinner.getSelectedItemPosition();
					// Turns the spinner's selected position into the value stored at that index by
					// buildUI.
					value = holder.values.get(valueIdx);
				}				
				map.put(name, value);
                if (enableDebug)
                {
                	Log.d("response", " Name:"+name);
                }
			}
			map.put("force", isForceAdd?"true":"false");
			map.put("refresh", isRetryAction?"true":"false");
			// "isAdd" is the inverse of update mode, so it is "false" for both edit and silent
			// updates.
			map.put("isAdd", getIsUpdate()?"false":"true");
			
			if (fiId != 0)
			{
				map.put("fiId", String.valueOf(fiId));
			}
			if (fiLoginId != 0)
			{
				map.put("filoginId", String.valueOf(fiLoginId));
			}
			
			ResponseDto res = WebService.addAccount(map);
			MintResponseStatus status = res.getStatus();
			if (!status.equals(MintResponseStatus.OPERATION_SUCCESS))
			{
				myHandler.sendEmptyMessage(12);
				myHandler.sendEmptyMessage(MSG_API_ERROR);
			}
			else
			{
				AccountStatusDto accountStatusDto = (AccountStatusDto)res.getData();
				JSONObject js = accountStatusDto.getErrorContent();
				// Error content in an accepted response is sent as message 10, which fills the
				// error dialog from that JSON.
				if (js != null)
				{
					myHandler.sendMessage(myHandler.obtainMessage(10, js));			
				}
				else
				{
					fiLoginId = accountStatusDto.getFiLoginId();
					blobCredentials = accountStatusDto.getBlobCredentials();
					mfaRequestId = accountStatusDto.getMfaRequestId();
					
					// query fi for this item!					
					if (!getIsUpdate())
					{					
						// we have to query fiId, fiLoginId, fiName.
						// fastest way is to query fiDetail				
						if (fiDetail == null)
						{
							res = WebService.queryByPattern(fiName, 0);
							status = res.getStatus();
							if (!status.equals(MintResponseStatus.OPERATION_SUCCESS))
							{
								myHandler.sendEmptyMessage(12);
								myHandler.sendEmptyMessage(MSG_API_ERROR);
								return;
							}
							else
							{
								final FiSearchResults fiSearchResults = (FiSearchResults)res.getData();
								
								final List<FiDetailDto> commons = fiSearchResults.getCommonList();
								final List<FiDetailDto> fis = fiSearchResults.getFiList();
	
								if (commons != null)
								{
									// the common list takes priority
									for(FiDetailDto item : commons)
									{
										if (fiId != 0 && item.getFiId() == fiId)
										{
											fiDetail = item;
											break;
										}
										else 
										{
											if (fiName.equals(item.getFiName()))
											{
												fiDetail = item;
												break;
											}
										}
									}
								}
								
								if (fiDetail == null)
								{
									if (fis != null)
									{
										for(FiDetailDto item : fis)
										{
											if (fiId != 0 && item.getFiId() == fiId)
											{
												fiDetail = item;
												break;
											}						
											else 
											{
												if (fiName.equals(item.getFiName()))
												{
													fiDetail = item;
													break;
												}
											}
										}
									}
								}					
							}
						}
						
						if (fiDetail == null)
						{
							myHandler.sendEmptyMessage(12);
							myHandler.sendEmptyMessage(MSG_API_ERROR);
							return;
						}
						else
						{
							// at this point we really know everything about FI.. lets constuct FiLoginDto
							FiLoginDto fiLoginDao = new FiLoginDto();
							String aFiName = fiDetail.getFiName();
							fiLoginDao.setId(fiLoginId);
							fiLoginDao.setFiName(aFiName);
							fiLoginDao.setLogo(fiDetail.getLogo());
							fiLoginDao.setUrl(fiDetail.getUrl());
							fiLoginDao.setPhone(fiDetail.getPhone());
							fiLoginDao.setCsMessage(fiDetail.getSupplementalText());
							fiLoginDao.setCsMessageLink(fiDetail.getSupplementalLink());
							fiLoginDao.setLastUpdated(activity.getString(R.string.mint_recently_updated));
							fiLoginDao.setProvideCredentials(provideCredentials);
							fiLoginDao.setBlobCredentials(provideCredentials ? blobCredentials : null);
							
							FiLoginDao.getInstance().replaceDto(fiLoginDao);					
						}
					}
					
					
					// Query polling service for this id
					res = WebService.poll(fiLoginId);
					status = res.getStatus();
					if (status.equals(MintResponseStatus.OPERATION_SUCCESS))
					{
			    		@SuppressWarnings("unchecked")
			    		List<FiLoginDto> fiLoginList = (List<FiLoginDto>)res.getData();
			    		
			    		// Only the polled entry with this fiLoginId matters. If none matches,
			    		// control reaches MSG_FIRST_PASS_SUCCESS, which only closes the progress.
			    		for (FiLoginDto fiLogin : fiLoginList)
			    		{
			    			if ( fiLogin.getId() == fiLoginId )
			    			{
								statusCode = fiLogin.getMintStatus();
								if (enableDebug) Log.d("response", "Status Code:"+ statusCode);
								fiLogin.setProvideCredentials(provideCredentials);
								fiLogin.setBlobCredentials(provideCredentials ? blobCredentials : null);
								
								FiLoginDao.getInstance().replaceDto(fiLogin);
					                	
								String errorMsg = fiLogin.getErrorMessage();

								// A non-empty error message that parses as JSON is shown as the
								// error dialog, except when credentials are needed. Unparsable
								// text is logged and the status checks below still run.
								if (!TextUtils.isEmpty(errorMsg) && statusCode != FI_LOGIN_STATUS_CREDENTIALS_NEEDED)
								{
									try
									{
			                            JSONObject errorJs = new JSONObject(errorMsg);
			                            myHandler.sendMessage(myHandler.obtainMessage(10, errorJs));
			                            return;
									}
									catch (Exception ex)
									{
										Log.e(LOG_TAG, "error parsing json:"+errorMsg);
									}
								}

								// For OK or credentials-needed, the progress text changes, user
								// data is pulled on this worker thread, and then message 11
								// finalizes success. Other statuses, including an MFA challenge,
								// only close the progress.
								if (statusCode == FI_LOGIN_STATUS_OK || statusCode == FI_LOGIN_STATUS_CREDENTIALS_NEEDED)
			                	{
		                		// signal over to next level... tell it to download
			                		Message noti = myHandler.obtainMessage(3, activity.getString(R.string.mint_download_trans));
			    			        myHandler.sendMessage(noti);
		
		    			            // pull transactions (if any)
		                            WebService.pullUserData(activity, myHandler);
		                            myHandler.sendEmptyMessage(11);
		                            
		                            return;
			                	}
								else if (enableDebug)
			                	{
			                		Log.d(LOG_TAG, "Status Code:"+ statusCode + " was not served");
			                	}		                	                
			    			}
			    		}
			    		
			    		myHandler.sendEmptyMessage(MSG_FIRST_PASS_SUCCESS);
					}
					else
					{
						myHandler.sendEmptyMessage(12);
						myHandler.sendEmptyMessage(MSG_API_ERROR);
					}					
				}
			}
		}
    }
 
    
    
	 /**
	  * Fetches the form description on a worker thread. When an MFA challenge is ready it asks by
	  * login and request id with task=false. Otherwise it asks by institution and login ids with
	  * task=true. A success goes to buildUI through MSG_LOGIN_SUCCESS.
	  */
	 class FiLoginRunnable implements Runnable
	 {
		@Override
		public void run()
		{
			HashMap<String, String> params = new HashMap<String, String>();
	        if (statusCode == FI_LOGIN_STATUS_MFA_CHALLENGE_READY)
	        {
	        	params.put("filoginId", String.valueOf(fiLoginId));
	    		params.put("mfaRequestId", String.valueOf(mfaRequestId));
	    		params.put("force", "false");
	    		params.put("task", "false");
    		
	    		if (enableDebug)Log.d("response", " "+ fiLoginId+" "+ mfaRequestId);
	        } 
	        else
	        {
			    if (fiId != 0)
			    {
					params.put("fiId", String.valueOf(fiId));
			    }
			    
			    if (fiLoginId != 0)
			    {			 
					params.put("filoginId", String.valueOf(fiLoginId));
			    }
			    params.put("task", "true");
	        }
		    
			ResponseDto res = WebService.getFiMetadata(params);
			MintResponseStatus status = res.getStatus();
			if (status.equals(MintResponseStatus.OPERATION_SUCCESS))
			{
				myHandler.sendMessage(myHandler.obtainMessage(MSG_LOGIN_SUCCESS, (JSONArray)res.getData()));			
			}
			else
			{
				// The dismiss is posted so it runs on the handler's thread, because the worker
				// must not touch the dialog fragment.
				myHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						dismissProgressDialog();
					}
				});
				myHandler.sendEmptyMessage(MSG_API_ERROR);
			}
		}
     }
	    

    /**
     * Handler() binds to the looper of the thread that builds the controller. Because
     * dispatchMessage is overridden, every message is dropped while the screen is paused, posted
     * runnables included. Posted runnables and unknown codes fall through to the default handling.
     */
    private class MyHandler extends Handler
    {
		@Override
		public void dispatchMessage(Message msg)
		{
			if (activityRunning)
			{
			switch (msg.what)
			{
				case 10:
				case 12:
					handleError(msg.what, (JSONObject)msg.obj);
					return;
					
				case 3:
					updateProgress((String)msg.obj);
					return;
					
	            case 11:
	                dismissProgressDialog();
	                finalizeOnSuccess();
	                return;
	                
	            case MSG_LOGIN_SUCCESS:
	            	dismissProgressDialog();
	    			// Any non-array payload shows the error dialog instead of a form.
	    			if (msg.obj instanceof JSONArray)
	    			{
	    				buildUI((JSONArray)msg.obj);				
	    			}
	    			else
	    			{
	    				showErrorDialog();
	    			}
	    			return;
	            	
	            case MSG_FIRST_PASS_SUCCESS:
	            	dismissProgressDialog();
	            	return;
	            
		         case MSG_API_ERROR:
		            MintUtils.showToast(activity, activity.getText(R.string.mint_network_down), true);
		            return;
				default:
					super.dispatchMessage(msg);
					break;
				}
			}
		}
		
    };

    /**
     * Tracks a page named after the mode plus a suffix, for example
     * "create_account_switchtobrowser".
     */
    private void tracePage(String statPage)
    {
    	String omniturePageName = getOmnitureName();
    	omniturePageName += "_" + statPage;
    	AppMeasurement pageView = MintOmnitureTrackingUtility.initializeAppMeasurement(omniturePageName);
    	MintOmnitureTrackingUtility.track(pageView);    	
    }
    
    // auxiliary data structure to extract data from Spinners
    class SpinnerHolder
    {
    	/**
    	 * name is the form key, and values runs parallel to the adapter's labels, so position i
    	 * sends values.get(i).
    	 */
    	String name;
    	List<String> values;
    }
    
  	// auxiliary data structure to extract which button was pressed //
	 class AddAcctButtonHandler implements DialogInterface.OnClickListener
	 {
		 /**
		  * Keeps the whole button JSON, so the bank action can read its "url" and "next".
		  */
		 String name;
		 JSONObject buttonDescr;
		 
		 AddAcctButtonHandler(String buttonName, JSONObject descr)
		 {
			 name = buttonName;
			 buttonDescr = descr;
		 }
		 
		@Override
		public void onClick(DialogInterface dialog, int which) {
			handleButtonAction(name, buttonDescr);
		}
	 }	
	 
	/**
	 * The screen that follows the results: the activity when it observes them, else its fragment
	 * that does (the add, update and detail fragments).
	 */
	private AddAccountObserver getObserver()
	{
		if (activity instanceof AddAccountObserver)
		{
			return (AddAccountObserver) activity;
		}
		// When the activity does not observe, the first observing fragment in the support
		// manager's list is used.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
		{
			if (fragment instanceof AddAccountObserver)
			{
				return (AddAccountObserver) fragment;
			}
		}
		return null;
	}

	/**
	 * onAddAccountResult gets true from finalizeOnSuccess and false from handleError.
	 * onAccountStatusChanged is called only when the success button is pressed in a silent update.
	 */
	public interface AddAccountObserver
	{
		void onAddAccountResult(boolean success);
		void onAccountStatusChanged();
	}
	 
}
