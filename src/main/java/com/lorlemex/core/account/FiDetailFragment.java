/*
 * Shows the detail screen for one FI login, loaded from FiLoginDao by the "fiLoginId" intent
 * extra: logo or name, last-updated text, phone and web links, and a status area of text rows and
 * action buttons. onResume calls onAccountStatusChanged, which clears both containers and then
 * builds the after-web UI when FiAddController reports a finished web flow; otherwise it builds an
 * error UI from the login's JSON error message or a frozen-account UI. Button clicks go through
 * FiDetailButtonHandler, which opens the edit flow, closes the screen or hands the action to the
 * controller. Deletion runs DeleteAction through AsyncAction, and onActionComplete reports the
 * result and finishes the activity.
 */
package com.lorlemex.core.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.FiDto;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dto.FiLoginDto;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.AsyncAction;
import com.omniture.AppMeasurement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiDetailFragment extends MintBaseFragment implements FiAddController.AddAccountObserver
{
  /**
   * Bundle key for the controller's stage; onSaveInstanceState writes it and onCreateView reads it
   * back, falling back to 0.
   */
  private static final String STATE_STAGE = "stage";
  /**
   * Action code passed to AsyncAction.launch and matched in onActionComplete to recognize the
   * delete result.
   */
  private static final int ACTION_DELETE = 462;
  protected LinearLayout actionContainer;
  protected LinearLayout buttonContainer;
  /**
   * Boxed so that null can mean no id was supplied; it is set only from the "fiLoginId" extra.
   */
  protected Long fiId;
  /**
   * Stage handed to a newly created FiAddController and to FiAddDialog.init; restored from saved
   * state, otherwise 0.
   */
  protected int stage;
  /**
   * Set when no id was found, so onResume does not load content or build the status area for a
   * null id.
   */
  protected boolean skipLaunch = false;
  protected LayoutInflater inflater;
  protected FiLoginDto fiDTO;
  /**
   * Currently shown dialog, if any; each dismiss listener resets it to null, so onPause only
   * dismisses a dialog that is still open.
   */
  protected AlertDialog alertDialog;
  /**
   * Created by the first populateContent call that finds a DTO and kept afterwards, so its stage
   * and after-web flag survive later refreshes.
   */
  protected FiAddController controller;

  /**
   * Either a tablet dimension in pixels or MATCH_PARENT; applied as the width of every button
   * added by addButtonView.
   */
  protected int buttonWidth;
  protected int buttonGap;

  /**
   * Error JSON copied from the DTO; a non-empty value makes onAccountStatusChanged build the error
   * UI from it.
   */
  protected String errHandler;
  
  /**
   * Deletes the login on the server, and removes the local row only when the status is
   * DELETE_FI_SUCCESS, so a failed call leaves the local data in place.
   */
  class DeleteAction implements AsyncAction.Action
  {
    @Override
    public ResponseDto run()
    {
      ResponseDto resp = WebService.deleteFiLogin(fiId);   
      if(resp != null && resp.getStatus().equals(MintResponseStatus.DELETE_FI_SUCCESS))
        FiLoginDao.getInstance().deleteId(fiId);  // delete from local db
      return resp;
    }
  }
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  
  {
    final Activity activity = getActivity();

    this.inflater = inflater;
    View view = inflater.inflate(R.layout.mint_fi_detail_fragment, container, false);    

    // A saved stage wins over 0, so a recreated fragment gives a new controller the stage it had
    // before.
    if (savedInstanceState == null)
      stage = 0;
    else
      stage = savedInstanceState.getInt(STATE_STAGE, 0);
    
    Resources res = getResources();
    buttonGap = res.getDimensionPixelSize(R.dimen.mint_fi_detail_button_gap);

    // Phones stretch buttons to full width; tablets use a fixed pixel width.
    if (MintUtils.isTablet())
      buttonWidth = res.getDimensionPixelSize(R.dimen.mint_fi_detail_button_width);
    else
      buttonWidth = LinearLayout.LayoutParams.MATCH_PARENT;

    actionContainer = (LinearLayout) view.findViewById(R.id.action_container);
    buttonContainer = (LinearLayout) view.findViewById(R.id.button_container);
    
    // getLong returns 0 when the extras exist but lack the key, so fiId stays null only when the
    // intent has no extras.
    Bundle bundle = activity.getIntent().getExtras();
    if (bundle != null)
      fiId = bundle.getLong("fiLoginId");
    
    // if no FI ID specified, close the activity
    if (fiId == null)
    {
      skipLaunch = true;
      Log.e("com.lorlemex.core", "Failed to launch: invalid account id!");
      activity.finish();
    }
    
    return view;
  }
  

  @Override
  public void onResume()
  {
    super.onResume();
    
    // onAccountStatusChanged must run before track(), because track() reads fiDTO, which
    // populateContent loads; if the DAO has no row for fiId, fiDTO is null and nothing is tracked.
    if (!skipLaunch)
    {
      // Rebuilds the status area and, through populateContent, creates the controller on first
      // resume.
      onAccountStatusChanged();
      if (fiDTO != null)
        track("fiacct/detail");
    }
    
    // Forwarded only once populateContent has created a controller.
    if (controller != null)
      controller.onScreenResumed();
  }

  
  @Override
  public void onPause()
  {
    super.onPause();
    
    // Closes any open dialog and hides the spinner so neither stays up while the screen is paused.
    if (alertDialog != null)
      alertDialog.dismiss();

    showProgressSpinner(false);
    
    if (controller != null)
      controller.onScreenPaused();
  }


  @Override
  public void onSaveInstanceState(Bundle bundle) 
  {
    super.onSaveInstanceState(bundle);

    // Nothing is saved before a controller exists, and onCreateView then uses stage 0.
    if (controller != null)
      bundle.putInt(STATE_STAGE, controller.getStage());
  }

  @Override
  public String getOmnitureName()
  {
    return "fi_details";
  }
  

  /**
   * Reads fiDTO, so callers must have loaded a non-null DTO first; the FI name is written to both
   * prop26 and eVar26.
   */
  protected void track(String pageName)
  {
    AppMeasurement mv = MintOmnitureTrackingUtility.initializeAppMeasurement(pageName);
    if (mv != null)
    {
      mv.prop26 = mv.eVar26 = fiDTO.getFiName();
      MintOmnitureTrackingUtility.track(mv);
    }
  }
  

  /**
   * Reloads the DTO from the DAO on each call; when no row exists the action key is cleared and
   * the detail views are left as they were.
   */
  protected void populateContent()
  {
    fiDTO = FiLoginDao.getInstance().getDto(fiId);
    if (fiDTO == null)
    {
      setActionKey(null);
    }
    else
    {
      setActionKey(fiDTO.getActionKey());
      
      // Only the first successful load creates the controller, so later refreshes keep the same
      // instance and stage.
      if (controller == null)
        controller = new FiAddController(getActivity(), stage, fiDTO);  
      
      errHandler = fiDTO.getErrorMessage();
  
      // FI logo/name
      ImageView logoIV = (ImageView) findViewById(R.id.logo);
      TextView nameTV = (TextView) findViewById(R.id.name);
      String logo = fiDTO.getLogo();
      // An empty logo shows the name text instead of the image; otherwise the name is hidden and
      // the image is fetched in the background into logoIV.
      if (TextUtils.isEmpty(logo))
      {
        nameTV.setText(fiDTO.getFiName());
        nameTV.setVisibility(View.VISIBLE);
        logoIV.setVisibility(View.GONE);
      }
      else
      {
        nameTV.setVisibility(View.GONE);
        logoIV.setVisibility(View.VISIBLE);
        MintUtils.RequestDescriptor rd = new MintUtils.RequestDescriptor();
        // Values beginning with "http" are used as full URLs; anything else is treated as a
        // relative path, so "x.png" becomes the FI image prefix followed by "x.png".
        if(logo.startsWith("http"))
        {
          rd.url = logo;
        }
        else
        {
          rd.url = MintUtils.getFIImagePrefix() + logo;
        }
        rd.consumer = logoIV;
        rd.useSrc = true;
        MintUtils.downloadBitmapInBackground(rd);        
      }
      
      // Updated date
      TextView tv = (TextView) findViewById(R.id.fi_detail_updated);
      configureFiLastUpdated(getActivity(), tv, fiDTO.getLastUpdated());
      
      // phone
      boolean hidePhone = true;
      final String phone = fiDTO.getPhone();
      if (!TextUtils.isEmpty(phone))
      {
        tv = (TextView) findViewById(R.id.fi_phone_val);
        tv.setText(phone);
        Linkify.addLinks(tv, Linkify.PHONE_NUMBERS);
        tv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
            // A phone of "555-0100" gives "tel:555-0100"; the dialer opens only when
            // MintUtils.isPhoneSupported() returns true, otherwise the tap does nothing.
            StringBuilder sb = new StringBuilder("tel:").append(phone);
            if (MintUtils.isPhoneSupported())
            {
              Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(sb.toString()));            
              startActivity(callIntent);
            }            
          }
        });
        hidePhone = false;
      }
      // The whole phone row is hidden when the DTO has no phone number.
      findViewById(R.id.fi_phone_row).setVisibility(hidePhone ? View.GONE : View.VISIBLE);
  
      // URL
      boolean hideWeb = true;
      final String url = fiDTO.getUrl();
      if (!TextUtils.isEmpty(url))
      {
        tv = (TextView) findViewById(R.id.fi_web_val);
        tv.setText(url);
        Linkify.addLinks(tv, Linkify.WEB_URLS);
        tv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
            // The stored URL is passed unchanged to an ACTION_VIEW intent.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);            
          }
        });
        hideWeb = false;
      }
      // The whole web row is hidden when the DTO has no URL.
      findViewById(R.id.fi_web_row).setVisibility(hideWeb ? View.GONE : View.VISIBLE);
    }
  }
  
  /**
   * Builds "<last-updated label> <lastUpdate> <ago label>", graying the label and its trailing
   * space and showing the time and suffix in black; with a 7-character label, mid is 8, so [0,8)
   * is gray and [8,end) is black.
   */
  public static void configureFiLastUpdated(Context ctx, TextView tv, CharSequence lastUpdate) 
  {
    SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append(ctx.getText(R.string.mint_service_lastupdated));
    ssb.append(" ");
    int mid = ssb.length();
    ssb.append(lastUpdate);
    ssb.append(" ");
    ssb.append(ctx.getText(R.string.mint_ago));
    int end = ssb.length();
    
    int gray = ctx.getResources().getColor(R.color.mint_fi_detail_updated_text);

    ssb.setSpan(new ForegroundColorSpan(gray), 0, mid, 0);
    ssb.setSpan(new ForegroundColorSpan(Color.BLACK), mid, end, 0);

    tv.setText(ssb);
  }
  
  
  // Handler for the "delete" button
  protected void showDeleteConfirmation()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(getText(R.string.mint_delete_acct_prompt));
    builder.setCancelable(true);
    builder.setPositiveButton(R.string.mint_delete, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) 
      {
        showProgressSpinner(true);
        AsyncAction.launch(actionKey, ACTION_DELETE, new DeleteAction());
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    alertDialog = builder.create();
    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog)
      {
        alertDialog = null;
      }
    });
    alertDialog.show();
    track("fiacct/detail/delete");
  }
  

  /**
   * Acts only while the fragment is attached; for ACTION_DELETE it hides the spinner, repeats
   * DeleteAction's success test to choose the toast and trace page, calls onRefreshComplete only
   * on success, and finishes the activity in both cases.
   */
  @Override
  public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto response)
  {
    Activity parent = getActivity();
    if(parent != null)
    {
      switch (actionCode)
      {
        case ACTION_DELETE:
        {
          showProgressSpinner(false);
          if(response != null && response.getStatus().equals(MintResponseStatus.DELETE_FI_SUCCESS))
          {   
            onRefreshComplete();
            Toast.makeText(parent, R.string.mint_delete_acct_succed, Toast.LENGTH_SHORT).show();
            tracePage("fi_delete_success");
          }
          else
          {
            Toast.makeText(parent, R.string.mint_delete_acct_failed, Toast.LENGTH_SHORT).show();
            tracePage("fi_delete_failure");
          }
  
          getActivity().finish();
        }
        break;
      }
    }
  }

  /**
   * Shown for buttons with an empty name and for btnErrorSiblings; this dialog is not kept in
   * alertDialog, so onPause does not dismiss it.
   */
  protected void showActionNotSupported()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getText(R.string.mint_action_not_supported_title));
    builder.setMessage(getText(R.string.mint_action_not_supported_msg));
    builder.setCancelable(true);
    builder.setPositiveButton(android.R.string.ok, null);
    AlertDialog dlg = builder.create();
    dlg.show();      
  }
  

  /**
   * Adds a headline, a subtext and one Reconnect button; the button's dialog only informs, and OK
   * simply closes it.
   */
  protected void buildFrozenUI()
  {
    addTextView(getText(R.string.mint_frozen_acct_headline), true);
    addTextView(getText(R.string.mint_frozen_acct_subtext), false);

    View bt = addButtonView(getText(R.string.mint_Reconnect_label), true);
    bt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getText(R.string.mint_Reconnect_dlg_title));
        builder.setMessage(getText(R.string.mint_Reconnect_dlg_msg));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        alertDialog = builder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          public void onDismiss(DialogInterface dialog)
          {
            alertDialog = null;
          }
        });
        alertDialog.show();

      }
    });
  }

  
  /**
   * Expects an optional "headline" plus a "screens" object with optional "text", "subtext" and
   * "buttons"; screens.text replaces the headline, and without "screens" only the background
   * changes.
   */
  protected void buildErrorUI(String jsStr)
  {
    View parent = (View) findViewById(R.id.fi_detail_parent);
    parent.setBackgroundResource(R.drawable.mint_fi_detail_error_bg);

    try {
      JSONObject jsobj = new JSONObject(jsStr);
      String headline;
      
      if (jsobj.has("headline"))
        headline = jsobj.getString("headline");
      else
        headline = "";
      
      if (jsobj.has("screens"))
      {
        JSONObject screens = jsobj.getJSONObject("screens");
        if (screens.has("text"))
          headline = screens.getString("text");
        
        addTextView(headline, true);
        
        if (screens.has("subtext"))
          addTextView(screens.getString("subtext"), false);
  
        if (screens.has("buttons"))
        {
          JSONArray buttons = screens.getJSONArray("buttons");
          // Clears existing buttons so only the JSON's buttons show; the first one is flagged
          // isFirst.
          buttonContainer.removeAllViews();
          if (buttons != null)
          {
            int size = buttons.length();
            for (int i = 0; i < size; i++)
              addButton(buttons.getJSONObject(i), i == 0);
          }
        }
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  
  /**
   * Starts from a welcome-back headline, a fix-web subtext and one edit button named btnErrorEdit;
   * the controller's after-web descriptor, when present, replaces the text, the subtext and the
   * button list.
   */
  protected void buildAfterWebUI()
  {
    String text = getString(R.string.mint_welcome_back);
    String subtext = getString(R.string.mint_addaccount_fixweb_message);
    String buttonText = getString(R.string.mint_edit);
    JSONObject[] buttonObjs = null;  // array to support parsing and displaying button descriptors as returned by web
    
    if (controller != null)
    {
      JSONObject obj = controller.getAfterWebDescriptor();
      if (obj != null)
      {
        try {
          if (obj.has("text"))
            text = obj.getString("text");

          if (obj.has("subtext"))
            subtext = obj.getString("subtext");

          if (obj.has("buttons"))
          {
            JSONArray array = obj.getJSONArray("buttons");
            int sz = array.length();
            if (sz > 0)
            {
              // buttonText matters only in the fallback path; once an array is built, each entry
              // supplies its own label.
              buttonText = array.getJSONObject(0).getString("label");
              buttonObjs = new JSONObject[sz];
              for (int i = 0; i < sz; i++)
                buttonObjs[i] = array.getJSONObject(i);
            }
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    
    addTextView(text, true);
    addTextView(subtext, false);
    buttonContainer.removeAllViews();

    // Descriptor buttons take precedence; with no usable array a single btnErrorEdit button is
    // added.
    if (buttonObjs != null)
      for (int i = 0; i < buttonObjs.length; i++)
        addButton(buttonObjs[i], i == 0);
    else
      addButton("btnErrorEdit", buttonText, true);
  }
  

  /**
   * Headlines and values use different layouts; each view is appended to actionContainer in call
   * order.
   */
  protected void addTextView(CharSequence text, boolean isHeadLine) 
  {
    int resId = isHeadLine ? R.layout.mint_fi_detail_label : R.layout.mint_fi_detail_value;
    TextView tv = ((TextView) inflater.inflate(resId, null));
    tv.setText(text);
    actionContainer.addView(tv);
  }

  
  /**
   * A missing "name" logs the error and skips reading "label", leaving both empty; an empty name
   * makes the click show the not-supported dialog.
   */
  protected void addButton(JSONObject button, boolean isFirst)
  {
    if (button != null)
    {
      String name = "";
      String label = "";
      try {
        name = button.getString("name");
        label = button.getString("label");
      }
      catch (JSONException e) {
        e.printStackTrace();
      }

      View bt = addButtonView(label, isFirst);
      bt.setOnClickListener(new FiDetailButtonHandler(name, button));
    }
  }

  
  /**
   * Button with no JSON descriptor; if its name is not handled locally, the controller receives
   * null.
   */
  protected void addButton(String name, String label, boolean isFirst)
  {
    View bt = addButtonView(label, isFirst);
    bt.setOnClickListener(new FiDetailButtonHandler(name, null));
  }
  
  
  /**
   * Each call appends a spacer 1 pixel wide and buttonGap pixels high, then the button, so a
   * spacer also precedes the first button.
   */
  protected TextView addButtonView(CharSequence label, boolean isFirst)
  {
    TextView tv = ((TextView) inflater.inflate(R.layout.mint_fi_detail_button, null));

    tv.setText(label);
    
    // Build button layout
    buttonContainer.addView(new View(getActivity()), 1, buttonGap);
    buttonContainer.addView(tv, new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
    
    return tv;
  }
  
  
  /**
   * Dispatches by button name: empty or btnErrorSiblings shows the not-supported dialog,
   * btnErrorEdit or btnErrorUpdate opens the edit flow, btnErrorIgnore closes the screen, and any
   * other name goes to the controller with its descriptor.
   */
  protected class FiDetailButtonHandler implements View.OnClickListener
  {
    String mName;
    JSONObject mButtonDescr;
    /**
     * Created on the first tablet click and reused on later clicks of the same button.
     */
    private FiAddDialog addDialog;
    
    FiDetailButtonHandler(String name, JSONObject buttonDescr)
    {
      mName = name;
      mButtonDescr = buttonDescr;
    }
    
    @Override
    public void onClick(View view)
    {
      if (TextUtils.isEmpty(mName))
      {
        showActionNotSupported();
      }
      else
      {
        Activity activity = getActivity();
        
        if (mName.equals("btnErrorEdit") || 
            mName.equals("btnErrorUpdate"))
        {
          track("fiacct/detail/edit");
          // Tablets add a FiAddDialog to this fragment manager; phones start the add activity with
          // the login's id, name, button name and credentials flag, then finish this one.
          if(MintUtils.isTablet())
          {
            if(addDialog==null)
            {
              addDialog = new FiAddDialog();
              addDialog.init(stage, new FiDto(fiDTO.getId(),fiDTO.getFiName(), fiDTO.getProvideCredentials()),mName);
            }
  
            FragmentTransaction ft = getFragmentManager().beginTransaction(); 
            ft.add(addDialog, "add_account");
            ft.commit();
          }
          else
          {
            Intent intent = new Intent();
            intent.setClassName(activity, MintConstants.ACTIVITY_FI_ADD);
            intent.putExtra("referringActivity", "updateAcct");
            intent.putExtra("fiLoginId", fiDTO.getId());
            intent.putExtra("fiLoginName", fiDTO.getFiName());
            intent.putExtra("buttonName", mName);
            intent.putExtra("provideCredentials", fiDTO.getProvideCredentials());
            startActivity(intent);
            activity.finish();       
          }
        }
        else if (mName.equals("btnErrorIgnore"))
        {
          activity.finish();
        }
        else if (mName.equals("btnErrorSiblings"))
        {
          showActionNotSupported();
        }
        else
        {
          // Delegate to controller
          controller.handleButtonAction(mName, mButtonDescr);
        }
      }
    }
  }
  
  
  /**
   * Rebuilds the status area from scratch; the after-web UI wins, and its flag is cleared so the
   * next call shows the normal state; otherwise content is reloaded and the error UI takes
   * precedence over the frozen UI.
   */
  @Override
  public void onAccountStatusChanged()
  {
    actionContainer.removeAllViews();
    buttonContainer.removeAllViews();
    
    // Giving precedence to web-finished flow
    boolean afterWeb = false;
    if (controller != null)
      afterWeb = controller.getIsAfterWeb();
    
    // This branch skips populateContent, so errHandler and fiDTO keep their previous values.
    if (afterWeb)
    {
      if (controller != null)
        controller.clearIsAfterWeb();
      
      buildAfterWebUI();
    }
    else
    {
      populateContent();
    
      if (!TextUtils.isEmpty(errHandler))
      {
        buildErrorUI(errHandler);
      }
      else if (fiDTO != null && fiDTO.isFrozenState())
      {
        buildFrozenUI();
      }
    }

    // Hide the entire row if no data to display
    View actionRow = findViewById(R.id.fi_action_row);
    // The row is hidden when neither container received views, for example when there is no error
    // and the login is not frozen.
    if (actionRow != null)
      actionRow.setVisibility(actionContainer.getChildCount() == 0 && buttonContainer.getChildCount() == 0 ? View.GONE : View.VISIBLE);
  }
  
  @Override
  public void onAddAccountResult(boolean success)
  {
  }

  /**
   * Adds no members and inherits all behavior.
   */
  public static class XLarge extends FiDetailFragment 
  {
  }
}
