/*
 * Runs a multi-page dialog for entering a manual transaction. A main page, a payment-type page, an
 * account chooser and a save page are stacked in one container and swapped by the show* and back*
 * methods, with the SHOW enum recording which page is visible. onCreateView builds a TxnDto from
 * saved state, stored payment-type details or defaults, and the pages write into it through
 * setters such as setMerchant, setCategory and setNotes. onActionComplete handles a successful
 * save: it copies the server's values into the transaction and stores it locally, then either
 * uploads an attachment or refreshes and dismisses. Activity results are copied into static fields
 * and replayed the next time a view is created.
 */
package com.lorlemex.core.txn.manual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintDialogFragment;
import com.lorlemex.core.txn.AttachmentView;
import com.lorlemex.core.txn.OnTxnChangedListener;
import com.lorlemex.core.txn.TxnDetailListener;
import com.lorlemex.core.util.MintAttachmentUtils;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.dto.TxnDetails;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TagDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.BalanceService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintSharedPreferences;
import com.lorlemex.data.util.SimpleMerchantInfo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own pages: they read the shared TxnDto and TxnDetails from it and
 * push edits back through the TxnDetailListener and OnTxnChangedListener methods.
 */
public class MtDialog extends MintDialogFragment implements TxnDetailListener, OnTxnChangedListener {

    /**
     * Also serves as the prefix of the "_save_success" and "_save_failure" page names traced in
     * onActionComplete.
     */
    static final String FRAGMENT_NAME = "create_mt";
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreateView.
     */
    private static final String STATE_SHOW = "show";
    private static final String STATE_TITLE = "title";
    private static final String STATE_DETAILS = "details";
    private static final String STATE_LOCATION = "location";
    private static final String STATE_MERCHANT = "merchant";
    private static final String STATE_DATE_POSTED = "date_posted";

    /**
     * Set in onCreateDialog; onCreateView, onActivityResult and setAttachment reach fields and
     * pages through it rather than through this.
     */
    private static MtDialog currentDialog;

    /**
     * Only mainView is created with the view; the other pages are built on first use, and
     * activeView is the page most recently swapped in, which the back* methods hide.
     */
    private MtMainPage   mainView;
    private MtBasePage   activeView;
    private MtAccountPage accountChooser;
    private MtPaymentPage payment;
    private MtSavePage saver;

    /**
     * Stays null until setMerchant is called, until showSaver creates a default, or until it is
     * restored from the Bundle.
     */
    private SimpleMerchantInfo  merchantInfo;
    private TxnDto              tranDto;
    private ViewGroup           holder;
    private TxnDetails          details;
    private Location            location;
    private LocationListener    locListener;
    private boolean             isRunning;
    /**
     * Cleared only by setMerchant; while true, paymentDone and showSaver overwrite the description
     * with generated text.
     */
    private boolean             isDefaultDescription = true;
    /**
     * Read only in onCreateView when no details are stored and isQuicken() holds, so it must be
     * set before the view is created.
     */
    private Long                currentAccountId             = null;
    String                      title;
	/**
	 * A nonzero value means a stored result exists; onCreateView then replays the request code,
	 * result code and data below through currentDialog.
	 */
	private static	long		lastActivityResultTime;
	private	static	int			staticRequestCode;
	private	static	int			staticResultCode;
	private	static	Intent		staticData;

    /**
     * The integers are what onSaveInstanceState stores; setShow(int) and navigateToState turn them
     * back into pages.
     */
    private enum SHOW {
        MAIN(0),
        PAYMENT_TYPE(1),
        ACCOUNT(2),
        SAVER(3);

        private int intValue;

        private SHOW(int x) {
            intValue = x;
        }

        public int getIntValue() {
            return intValue;
        }
    }

    private SHOW show = SHOW.MAIN;

    /**
     * The AsyncAction key for TxnDto with id 0 matches the id 0 given to every new transaction in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeMintDialog);
        setCancelable(true);
        title = getString(R.string.mint_add_transaction);
        setActionKey( new AsyncAction.Key( TxnDto.class, 0L ) );
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	// Assigned before the dialog is built, so the static paths reach the newest instance once
    	// a fragment is recreated.
    	currentDialog = this;
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(title);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            long lastPressTime = 0;

            // internal handler from the Dialog class
            // for now I am only trapping the back button.
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                boolean retVal = false;
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // ignore repeated back presses within 500 ms
                    Date now = new Date();
                    long delta = now.getTime() - lastPressTime;
                    // Example: presses at 1000 ms and 1300 ms give a delta of 300, so the second
                    // press is ignored; on the very first press lastPressTime is 0 and the delta
                    // is large.
                    if (event.getRepeatCount() == 0 && delta > 500) {
                        lastPressTime = now.getTime();
                        dispatchBack();
                    }
                    // Back is consumed even when debounced, so the Dialog's own cancel never runs
                    // and dispatchBack alone decides what happens.
                    retVal = true;
                }

                return retVal;
            }
        });
        return dialog;

    }

    @Override
    public String getOmnitureName() {
        return FRAGMENT_NAME;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View dialogRoot = inflater.inflate(R.layout.mint_mt_main_dialog,
                container, false);

        final View done = dialogRoot.findViewById(R.id.done);
        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    done(view);
                }
            });
        }

        holder = (ViewGroup) dialogRoot.findViewById(R.id.content);
        // Defaults to now and is replaced by the saved time when restoring.
        Date datePosted = new Date();

        if (savedInstanceState != null) {

            Gson gson = new Gson();

            if (savedInstanceState.containsKey(STATE_SHOW) ) {
                // Only the enum is restored here; the pages are swapped later by navigateToState,
                // once mainView exists.
                setShow(savedInstanceState.getInt(STATE_SHOW));
            }

            // Gson returns null for a missing string, which leaves details to the default branch
            // below.
            details = gson.fromJson(savedInstanceState.getString(STATE_DETAILS),
                    TxnDetails.class);

            if ( savedInstanceState.containsKey( STATE_MERCHANT ) ) {

                merchantInfo = gson.fromJson(savedInstanceState.getString(STATE_MERCHANT),
                        SimpleMerchantInfo.class);
            }
            if ( savedInstanceState.containsKey( STATE_DATE_POSTED )) {
                datePosted.setTime( savedInstanceState.getLong( STATE_DATE_POSTED ));
            }

            title = savedInstanceState.getString(STATE_TITLE);
        }
        // Stored payment-type details are reused, with the check number reset to 0 so a previous
        // check's number is not carried over.
        if (details == null) {
            String temp = MintSharedPreferences.getManualPaymentTypeDetails();
            if (temp == null) {
                details = new TxnDetails();
                if(DataUtils.isQuicken()){
		            // Type 3 is the branch that createDefaultMerchant labels as credit; the
		            // account comes from currentAccountId or else the last viewed account, and
		            // stays unset if no account is found.
		            details.setPaymentType(3);
		            
		            long accountID; 
		            if(currentAccountId!=null)
		            	accountID = currentAccountId;
		            else
		            	accountID = MintSharedPreferences.getLastViewedAccountId();
                    AccountDto aDto = AccountDao.getAccountById(accountID);
                    if(aDto != null){
                        details.setAccountId(aDto.getId());
                        details.setAccountName(aDto.getAccountName());
                    }

                }
            } else {
                Gson gson = new Gson();
                details = gson.fromJson(temp, TxnDetails.class);
                details.setCheckNumber(0);
            }

            // if account id is zero, had never been manual transaction here.
            if (details.getAccountId() == 0
                    && details.getPaymentType() != 1) {
                setDefaultAccount(details);
            }
        }

        // Id 0 marks an unsaved transaction; onActionComplete replaces it with the server's id.
        tranDto = new TxnDto();
        tranDto.setId(0L);
        tranDto.setDatePosted(datePosted);
        tranDto.setMerchant(true);
        tranDto.setAccountId(details.getAccountId());
        tranDto.setManualTxnType(details.getPaymentType());
        tranDto.setMtCheckNumber(details.getCheckNumber());
        tranDto.setMtSplit(details.isAtmSplit()); 
        // Every non-cash type starts as pending; cash does not.
        if (details.getPaymentType() != 1) {
            tranDto.setPending(true);
        }

        // merchantInfo is set here only when it was restored from the Bundle.
        if ( merchantInfo != null )
        {
            tranDto.setCategoryId(merchantInfo.getCategoryId());
            tranDto.setCategoryName(merchantInfo.getCategoryName());
            tranDto.setCategoryFamily(merchantInfo.getCategoryFamily());
        }

        // mainView receives the Bundle so it can restore the values it wrote in its own
        // onSaveInstanceState.
        mainView = new MtMainPage(getActivity(), holder, this, savedInstanceState);
        FrameLayout.LayoutParams mainLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mainLp.topMargin = 10;
        mainLp.bottomMargin = 0;
        holder.addView(mainView, mainLp);
        // Resuming the dialog. restoring to the appropriate state
        
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(STATE_LOCATION))
                this.location = (Location) savedInstanceState.getParcelable(STATE_LOCATION);
            // getInt yields 0 when the key is missing, which leaves the main page showing.
            int state = savedInstanceState.getInt( STATE_SHOW );
            navigateToState(state);
        }
        
        // replay the last stored activity result
        if(lastActivityResultTime != 0)
            currentDialog.onActivityResult(staticRequestCode, staticResultCode, staticData);
        
        return dialogRoot;
    }

    /**
     * Closes the dialog without saving.
     */
    public void done(View view) {
        dismiss();
    }

    /**
     * Returns false only from the main page, after dismissing. Example: back on the account page
     * returns to payment; back on the payment page commits its choices through paymentDone.
     */
    boolean dispatchBack() {
        boolean retval = true;

        switch (show) {
        case MAIN:
            dismiss();
            retval = false;
            break;
        case ACCOUNT:
            backToPayment();
            break;
        case PAYMENT_TYPE:
            paymentDone();
            break;
        case SAVER:
            backToMain();
            break;

        default:
            retval = false;
            break;
        }
        return retval;
    }

    /**
     * State 2 calls showPayment first because showAccount swaps out the payment page, which must
     * already exist. State 3 goes straight from main to the saver.
     */
    private void navigateToState(int state) {

        switch (state) {

        case 0:
            break;
        case 1:
            showPayment();
            break;
        case 2:
            showPayment();
            showAccount();
            break;
        case 3:
            showSaver();
            break;
        default:
            break;
        }
    }

    /**
     * Prefers the first bank account, then the first credit account, then the first account of any
     * type with a non-empty list. If none is found, details keeps account id 0.
     */
    private void setDefaultAccount(TxnDetails details) {
        AccountDto account = null;

        Map<AccountDto.AccountType, List<AccountDto>> accountMap = BalanceService
                .getAccountsGroupedByType();

        // pick for default - bank account , credit card or any other account.
        List<AccountDto> accounts = accountMap.get(AccountDto.AccountType.BANK);
        if (accounts != null && accounts.size() > 0) {
            account = accounts.get(0);
        } else {
            accounts = accountMap.get(AccountDto.AccountType.CREDIT);
            if (accounts == null || accounts.size() == 0) {
                // Which type wins here follows the key order of the map BalanceService returns.
                for (AccountDto.AccountType type : accountMap.keySet()) {
                    accounts = accountMap.get(type);
                    if (accounts.size() != 0) {
                        account = accounts.get(0);
                        break;
                    }
                }
            } else {
                account = accounts.get(0);
            }
        }
        if (account != null) {
            details.setAccountId(account.getId());
            details.setAccountName(account.getAccountName());
        }
    }

    /**
     * isRunning lets onSaveTransaction dismiss only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        isRunning = true;

        // Try to get an accurate location from the gps
        final LocationManager locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = locationManager.getProviders(true);
        // Among enabled providers, the first non-null last fix is kept, and a GPS fix replaces it
        // and ends the loop.
        for (String provider : providers) {
            Location tLoc = locationManager.getLastKnownLocation(provider);
            if (tLoc != null && this.location == null) {
                this.location = tLoc;
            }
            if (tLoc != null && provider.equals(LocationManager.GPS_PROVIDER)) {
                this.location = tLoc;
                break;
            }
        }
        LocationProvider loc = null;
        // Without location permission getProvider throws SecurityException; loc then stays null
        // and no GPS listener is registered.
        try {
            loc = locationManager.getProvider(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e1) {
            Log.d("com.lorlemex.core",
                    "Tried to get the GPS provider, instead exception was caught");
        }
        boolean hasGps = (loc != null);
        this.location = MintUtils.getLastKnownLocation(getActivity());
        if (hasGps) {
            // Takes the first GPS fix and then unregisters itself, so only one update is used.
            locListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    MtDialog.this.location = location;
                    disableLocationListener();
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status,
                        Bundle extras) {
                }
            };

            // A minimum time and distance of 0 ask for updates as often as the provider delivers
            // them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0, locListener);
        }
        traceFragment();
    }

    /**
     * The listener is removed so GPS is not held while paused, and clearing isRunning stops
     * onSaveTransaction from dismissing.
     */
    @Override
    public void onPause() {
        super.onPause();
        disableLocationListener();
        isRunning = false;

    }

    /**
     * locListener is nulled after removal, so repeated calls do nothing.
     */
    private void disableLocationListener() {

        if (locListener != null) {
            final LocationManager locationManager = (LocationManager) getActivity()
                    .getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locListener);
            locListener = null;

        }

    }

    /**
     * The location and merchant are written only when non-null; the posted date is always written
     * because tranDto exists once onCreateView has run.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString(STATE_TITLE, title);
        state.putInt(STATE_SHOW, show.getIntValue());

        Gson gson = new Gson();
        state.putString(STATE_DETAILS, gson.toJson(details));

        if (merchantInfo != null) {
            state.putString(STATE_MERCHANT, gson.toJson(merchantInfo));
        }

        if (location != null) {
            state.putParcelable(STATE_LOCATION, location);
        }

        state.putLong(STATE_DATE_POSTED, tranDto.getDatePosted().getTime());

        mainView.onSaveInstanceState( state );

    }

    /**
     * Shows the dialog under the "manual_tran" tag in the fragment manager.
     */
    public void show() {
        show(getFragmentManager(), "manual_tran");
    }

    public Location getLocation() {
        return location;
    }

    /**
     * swapViewsLR and swapViewsRL both delegate to swapViews unchanged, so the direction in the
     * name does not change the animation.
     */
    public void swapViewsLR(View out, View in) {
        swapViews(out, in);
    }

    public void swapViewsRL(View out, View in) {
        swapViews(out, in);
    }

    /**
     * The incoming view must be an MtBasePage because of the cast; every page except the main one
     * is traced when it appears.
     */
    public void swapViews(View out, View in) {
        MintUtils.showHideWithAnimation(out, false);
        MintUtils.showHideWithAnimation(in, true);
        this.activeView = (MtBasePage) in;
        if (this.activeView != mainView) {
            this.activeView.tracePage();
        }
    }

    /**
     * The payment page is built once and reused, and it always replaces the main page.
     */
    public void showPayment() {

        if (payment == null) {
            payment = new MtPaymentPage(getActivity(), holder, this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            holder.addView(payment, lp);
        }
        
        swapViewsLR(mainView, payment );
        setShow(SHOW.PAYMENT_TYPE);

    }

    /**
     * Swaps out the payment page, so showPayment must have run first.
     */
    public void showAccount() {
        if (accountChooser == null) {
            accountChooser = new MtAccountPage(getActivity(), holder, this );
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.topMargin = 10;
            lp.bottomMargin = 0;
            holder.addView(accountChooser, lp);
        }
        swapViewsLR(payment, accountChooser);
        setShow(SHOW.ACCOUNT);
    }

    /**
     * Writes the chosen account into details, refreshes the payment page's account fields and
     * returns to that page.
     */
    public void setAccount(AccountDto dto) {
        details.setAccountId(dto.getId());
        details.setAccountName(dto.getAccountName());
        payment.populateAccountIdName();
        backToPayment();

    }

    public void backToPayment() {
        swapViewsRL(activeView, payment);
        setShow(SHOW.PAYMENT_TYPE);
    }

    /**
     * Commits the payment page into details, refreshes the main page, copies payment type, check
     * number and split flag into tranDto, then returns to main.
     */
    public void paymentDone() {
        payment.populateDetails();
        mainView.populateTransactionDetails();
        // ...Default Title is payment type followed by current time.
        if (tranDto != null) {
            if (isDefaultDescription) {
                SimpleMerchantInfo info = createDefaultMerchant();

                String merchantName = info.getMerchantName();
                if (merchantInfo != null) {
                    merchantInfo.setMerchantName(merchantName);
                }
                tranDto.setDescription(merchantName);
                mainView.displayMerchant();
            }
            // if account id is not set from savers page, take it from
            // transaction detail object; cash takes its cleared id.
            if (details.getAccountId() != 0 || details.getPaymentType() == 1) {
                tranDto.setAccountId(details.getAccountId());
            }
            tranDto.setManualTxnType(details.getPaymentType());
            tranDto.setMtCheckNumber(details.getCheckNumber());
            tranDto.setMtSplit(details.isAtmSplit());
        }
        backToMain();
    }

    /**
     * Hides whichever page is active and records MAIN.
     */
    public void backToMain() {
        swapViewsRL(activeView, mainView);
        setShow(SHOW.MAIN);
    }

    /**
     * Needs saver, so it is usable only after showSaver has run.
     */
    public void backToSaver() {
        swapViewsRL(activeView, saver);
        setShow(SHOW.SAVER);

    }

    private void setShow(SHOW nshow) {
        show = nshow;
    }

    /**
     * Any value other than 1, 2 or 3, including a missing key read as 0, maps to MAIN.
     */
    private void setShow(int showIntValue) {

        if ( showIntValue == 3) {
            show = SHOW.SAVER;
        } else if ( showIntValue == 2) {
            show = SHOW.ACCOUNT;
        } else if ( showIntValue == 1) {
            show = SHOW.PAYMENT_TYPE;
        } else {
            show = SHOW.MAIN;
        }
    }

    public TxnDetails getTransactionDetails() {
        return this.details;
    }

    /**
     * Example: the string "1250" parses to 1250.0, moves to 12.50, and becomes -12.50 unless
     * details marks income. An empty string gives 0; other non-numeric text makes parseDouble
     * throw NumberFormatException.
     */
    private BigDecimal getAmount() {
        String amountStr = mainView.getAmountString();

        if (amountStr.length() == 0) {
            amountStr = "0";
        }
        double amount = Double.parseDouble(amountStr);
        // The cents are shifted two places in decimal, so the result matches the value that was
        // typed.
        BigDecimal bd = BigDecimal.valueOf(amount).movePointLeft(2);

        if (!details.isIncome()) {
            bd = bd.negate();
        }
        return bd;
    }

    /**
     * Get a default merchant based on the type of transaction and time of
     * day.
     * 
     * @return the default merchant info
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleMerchantInfo createDefaultMerchant() {
        // Example: type 2 with check 105 from account "Savings" at 3:07 PM yields the check label
        // plus " 105 from Savings 3:07 PM". Other types get only the time, which begins with a
        // space.
        SimpleMerchantInfo info = new SimpleMerchantInfo();

        StringBuilder sb = new StringBuilder(80);
        switch (details.getPaymentType()) {
        case 1:
            sb.append(getResources().getString(R.string.mint_cash));
            break;
        case 2:
            StringBuffer detail = new StringBuffer(getResources().getString(
                    R.string.mint_check));
            if (details.getCheckNumber() != 0) {
                detail.append(" ").append(details.getCheckNumber());
            }
            if (details.getAccountName() != null) {
                detail.append(" from ").append(details.getAccountName());
            }
            sb.append(detail);
            break;
        case 3:
            StringBuffer detail2 = new StringBuffer(getResources().getString(
                    R.string.mint_credit));
            if (details.getAccountName() != null) {
                detail2.append(" from ").append(details.getAccountName());
            }
            sb.append(detail2);
            break;
        default:
            break;
        }

        // The default category's name, family and id are copied below, so getDefault must return a
        // category.
        CategoryDao catHandle = CategoryDao.getInstance();
        CategoryDto defCategory = catHandle.getDefault();

        SimpleDateFormat sdf = new SimpleDateFormat(" h:mm a");

        sb.append(sdf.format(new Date()));
        info.setMerchantName(sb.toString());
        info.setCategoryName(defCategory.getCategoryName());
        info.setCategoryFamily(defCategory.getCategoryFamily());
        info.setCategoryId(defCategory.getId());
        // Coordinates are attached only when a fix exists; otherwise the info keeps its unset
        // values, which showSaver copies into tranDto.
        if (location != null) {
            info.setLongitude(location.getLongitude());
            info.setLatitude(location.getLatitude());
            info.setAccuracy(location.getAccuracy());
        }
        return info;
    }

    /**
     * Applies the merchant data, recomputes the amount from the main page and shows the saver,
     * which is built once.
     */
    public void showSaver() {

        if (saver == null) {
            saver = new MtSavePage(getActivity(), holder, this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            holder.addView(saver, lp);
        }
        // An existing merchantInfo is reused rather than regenerated, so a name set by paymentDone
        // is kept.
        if (merchantInfo == null || isDefaultDescription) 
        {
            if (merchantInfo == null) {
                merchantInfo = createDefaultMerchant();
            }
            tranDto.setDescription(merchantInfo.getMerchantName());
            tranDto.setAccuracy((int)merchantInfo.getAccuracy());
            tranDto.setLatitude(merchantInfo.getLatitude());
            tranDto.setLongitude(merchantInfo.getLongitude());
            tranDto.setCategoryId(merchantInfo.getCategoryId());
            tranDto.setCategoryName(merchantInfo.getCategoryName());
            tranDto.setCategoryFamily(merchantInfo.getCategoryFamily());
            mainView.displayMerchant();
        }
        // The amount is read again on each visit, so edits made on the main page reach the saver.
        tranDto.setAmount(getAmount());
        saver.populateUI();
        swapViewsLR(mainView, saver);
        setShow(SHOW.SAVER);
    }

    /**
     * Reads merchantInfo, so it works only after a merchant has been set or showSaver has created
     * one.
     */
    public long getCategoryId() {
        return this.merchantInfo.getCategoryId();
    }

    public SimpleMerchantInfo getMerchant() {
        return merchantInfo;
    }

    @Override
    public TxnDto getTransaction() {
        return tranDto;
    }

    /**
     * Handles the result of the save action by status; success and failure take separate paths.
     */
    @Override
    public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto response) {
        Context context = App.getInstance();
    	if (response.getStatus().equals(MintResponseStatus.OPERATION_SUCCESS)) {
            traceFragmentDetails("save_mt_succeded");
            JSONObject obj = null;;
            try {

                // get the category id selected by merchant engine
                obj = (JSONObject) response.getData();

                String temp = (String) obj.getString("inferredCategoryId");
                TxnDto txn = getTransaction();
                txn.setInferredCategoryId(Long.parseLong(temp));
                
                // Have to set the field to proper default value if this is null.
                if(txn.getUserNote() == null)
                    txn.setUserNote("");
                // The original description keeps the text as it was entered when saved.
                txn.setOrigDescription(txn.getDescription());
                // The id is parsed as a long, so ids beyond the int range are kept whole.
                long transactionId = Long.parseLong(obj.getString("id"));

                txn.setId(transactionId);

                if (obj.has("yodDesc"))
                    txn.setYodDesc(obj.getString("yodDesc"));

                if (obj.has("pending"))
                    txn.setPending(obj.getBoolean("pending"));

                // Marked with txn type 0 and stored locally through TxnDao before any completion
                // step runs.
                txn.setTxnType(0);
                TxnDao.getInstance().replaceDto(txn);

                MintSharedPreferences.setLastViewedAccountId(txn.getAccountId());
                MintOmnitureTrackingUtility.tracePage(getOmnitureName() + "_save_success");
                // With an attachment, complete is not called here; setAttachment(ResponseDto,
                // long) calls it instead.
                if ( App.getDelegate().supports(Features.ATTACHMENTS) ) {
                    if ( txn.hasAttachment())
                    {
                        getAttachmentView().uploadManualTxnAttachment();
                    }
                    else {
                        complete();
                    }
                }
                else {
                    complete();
                }

            } catch (JSONException e) {

                Log.e("com.lorlemex.core",
                        "Exception while parsing json:" + obj);
            }
            MintLatencyTracker.recordNRMetric("Create Manual Transaction",
                    "latency", MintLatencyTracker.ping("manualTxn"));

        } else {
            // On failure the dialog stays open: a centred toast reports the error and the progress
            // spinner is hidden.
            MintOmnitureTrackingUtility.tracePage(getOmnitureName() + "_save_failure");

            Toast toast = Toast.makeText(context,
                    context.getString(R.string.mint_create_transaction_error),
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            showProgressSpinner(false);
        }
    }

    /**
     * Updates the transaction from the map screen, records the result in the static fields, then
     * forwards it to the save page through currentDialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == MintConstants.REQUEST_MAP)
        {
            if (resultCode == Activity.RESULT_OK)
            {        		
                // The merchant map that displayGoogleMap starts. Any coordinates it does not
                // return keep the current values.
                currentDialog.tranDto.setLatitude(data.getDoubleExtra("latitude", tranDto.getLatitudeDouble()));
                currentDialog.tranDto.setLongitude(data.getDoubleExtra("longitude", tranDto.getLongitudeDouble()));
                String merchant = data.getStringExtra("merchant");
                currentDialog.tranDto.setDescription(merchant);                
                
                // Category values change only when the extras are present, so a map result without
                // them keeps the current category.
                if (data.hasExtra("categoryId"))
                {
                    currentDialog.tranDto.setCategoryId(data.getLongExtra("categoryId", 0L));
                }
                if (data.hasExtra("categoryName"))
                {                	
                    String temp = data.getStringExtra("categoryName");
                    currentDialog.tranDto.setCategoryName(temp);
                }
                currentDialog.saver.populateUI();
            }       
        }
		// Recorded so that the next onCreateView replays this result.
		lastActivityResultTime = System.currentTimeMillis();
		staticRequestCode = requestCode;
		staticResultCode = resultCode;
		staticData = data;		        
        // Uses currentDialog.saver, so the save page must already exist when a result arrives.
        currentDialog.saver.onActivityResult(requestCode, resultCode, data);        
    }
    
    /**
     * Hides the spinner and dismisses only while resumed; when paused, the dialog stays.
     */
    public void onSaveTransaction() {
        showProgressSpinner(false);
        if (isRunning) {
	        dismiss();
        }
    }
    
    /**
     * Opens the map only when tranDto has a latitude, a location fix exists and maps are
     * available; it sends the device location rather than the transaction's coordinates.
     */
    public void displayGoogleMap()
    {
        BigDecimal latit = tranDto.getLatitude();
        
        if (    latit != null &&
                location != null &&
                MintUtils.isGoogleMapAvailable())
        {
            Activity activity = getActivity();
            Intent intent = new Intent();
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
            intent.putExtra("merchant", tranDto.getDescription());
            intent.setClassName(
                activity,
                MintConstants.ACTIVITY_MERCHANT_MAP);
            intent.putExtra("editable", true);
            startActivityForResult(intent, MintConstants.REQUEST_MAP);
        }
    }

    /**
     * Kept in title so onSaveInstanceState can store it, and applied at once if the dialog already
     * exists.
     */
    public void setTitle(String title) {
        this.title = title;
        if ( getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

	@Override
	public Fragment getFragment() {
		return this;
	}

	/**
	 * Left empty: the dialog does no background query.
	 */
	@Override
	public void backgroundQueryAndUpdate( boolean isResume, boolean showProgress ) {
	}

	/**
	 * Left empty: page tracing goes through traceFragment and the pages' own tracePage.
	 */
	@Override
	public void tracePage(String pageName) {
	}
	
	@Override
	public OnTxnChangedListener getOnTxnChangedListener() {
		return this;
	}

	/**
	 * Looks inside the saver's detail view, so the save page must exist.
	 */
	@Override
	public AttachmentView getAttachmentView() {
		return (AttachmentView)saver.findViewById( R.id.txn_detail_view).findViewById( R.id.attachment_thumbnail);
	}

	@Override
	public boolean isManualTxn() {
		return true;
	}
	
	/**
	 * Copies the chosen merchant into tranDto, refreshes both pages and clears
	 * isDefaultDescription, so generated labels no longer replace the description.
	 */
	@Override
	public void setMerchant( SimpleMerchantInfo info ) {
		merchantInfo = info;
        tranDto.setDescription(info.getMerchantName());
        tranDto.setAccuracy((int)info.getAccuracy());
        tranDto.setLatitude(info.getLatitude());
        tranDto.setLongitude(info.getLongitude());
        tranDto.setCategoryId(info.getCategoryId());
        tranDto.setCategoryName(info.getCategoryName());
        tranDto.setCategoryFamily(info.getCategoryFamily());
        mainView.displayMerchant();
        if ( saver != null) { 
        	saver.populateUI();
        }
        isDefaultDescription = false;
        MintLatencyTracker.ping("updateTxn");
	}

	/**
	 * Keeps merchantInfo in step with tranDto, so a later showSaver that reapplies merchantInfo
	 * carries the chosen category.
	 */
	@Override
	public void setCategory(String categoryName, long categoryId, CategoryDto.CategoryFamily categoryFamily) {
        tranDto.setCategoryId(categoryId);
        tranDto.setCategoryName(categoryName);
        tranDto.setCategoryFamily(categoryFamily);
        if (merchantInfo!=null)
        {
            merchantInfo.setCategoryId(categoryId);
            merchantInfo.setCategoryName(categoryName);
            merchantInfo.setCategoryFamily(categoryFamily);
        }
        if (saver != null)
        {
        	saver.populateUI();
        }	    
        MintLatencyTracker.ping("updateTxn");
	}

	/**
	 * Like the tag and note setters, this updates tranDto, refreshes the saver only if it exists,
	 * and pings the "updateTxn" latency marker.
	 */
	@Override
	public void setDatePosted( Date time ) {
        tranDto.setDatePosted( time );
        if ( saver != null){
        	saver.populateUI();
	    }
        MintLatencyTracker.ping("updateTxn");
	}

	@Override
	public void setTags( List<TagDto> tagList ) {
        tranDto.setTags(tagList);
        if ( saver != null ) {
        	saver.populateUI();
	    }
    	MintLatencyTracker.ping("updateTxn");
	}

	@Override
	public void setNotes( String notes ) {
        tranDto.setUserNote(notes);
    	if ( saver != null ) {
    		saver.populateUI();
	    }
    	MintLatencyTracker.ping("updateTxn");
	}
	
	/**
	 * The pending upload entry is removed first; tranDto is replaced only when the response is for
	 * this transaction's id. complete is posted to the handler.
	 */
	@Override
	public void setAttachment( ResponseDto response,long txnId ) {
		MintAttachmentUtils.removePendingAttachmentUpload( txnId );
        if (  response != null  && tranDto.getId() == txnId)
        {
        	currentDialog.tranDto = (TxnDto)response.getData();
        }
		MintUtils.coreHandler.post( new Runnable() { 
			public void run() {
				currentDialog.complete();
			}
		});
	}
	
	/**
	 * Starts a refresh, then hides the spinner and dismisses through onSaveTransaction.
	 */
	private void complete ()
	{
		MintUtils.initiateRefresh( App.getInstance());
	    onSaveTransaction();
	}
	
	/**
	 * Must be called before onCreateView to affect the default account.
	 */
	public void setCurrentAccountId(long accId){
		currentAccountId = accId;
	}
	
	/**
	 * Clearing the time stops onCreateView from replaying the stored result.
	 */
	public void resetLastActivityTime(){
		lastActivityResultTime = 0;
	}

	/**
	 * The saver refresh is posted to the handler instead of run directly; nothing is refreshed if
	 * the saver does not exist yet.
	 */
	@Override
	public void setAttachment( boolean attachment ) {
		tranDto.setHasAttachment( attachment );
		if ( saver != null)
		{
			MintUtils.coreHandler.post( new Runnable() { 
				public void run() {
					MtDialog.this.saver.populateUI();
				}
			});
		}
	}

}
