/*
 * Runs the sign-in flow in an activity that flips between a welcome screen, a login form, a signup
 * form and a password-update form; createScreen builds each one, and onInflateScreen,
 * onResumeScreen and onTextChanged wire up its views. Button clicks go through onClick to login,
 * signup or updatePassword, which validate input, show a progress dialog and launch background
 * work under the shared actionKey. Results come back to onActionComplete, which branches on the
 * action code. A login first calls the web login and then, in most cases, an OAuth registration;
 * its status either completes the login, forces the update screen, or opens a failure dialog.
 * Successful login and update paths both go through loginSuccess, a user-data fetch and
 * getDataSuccess, which leaves the activity.
 */
package com.lorlemex.core.overview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.AbstractFlipperActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Login host activity: it is also the listener for every background action it launches. onResume
 * registers it under actionKey and onPause unregisters it.
 */
public class LoginActivity extends AbstractFlipperActivity implements
        AsyncAction.Listener {

    /**
     * Screen names passed to the Screen constructors. getOmnitureName reports the active screen's
     * name, and the terms and privacy names label the pages opened through viewUrl.
     */
    protected static final String NAME_SIGNUP = "signup";
    protected static final String NAME_LOGIN = "login";
    protected static final String NAME_WELCOME = "welcome";
    protected static final String NAME_CREATE_TERMS = "create_terms";
    protected static final String NAME_TRUSTE = "truste";
    protected static final String NAME_UPDATE_PASSWORD = "update_password";

    /**
     * Tracking page names for the signup outcome, the forgot-password link and the update screen
     * being shown or its result.
     */
    protected static final String PAGENAME_SIGNUP_FAILED = "signup/signup failed";
    protected static final String PAGENAME_SIGNUP_SUCCESS = "signup/signup succeeded";
    protected static final String PAGENAME_FORGOT_PASSWORD = "forgot password/login";
    protected static final String PAGENAME_UPDATE_SHOWN = "IAM Password migration";
    protected static final String PAGENAME_UPDATE_SUCCESS = "update_password/update succeeded";
    protected static final String PAGENAME_UPDATE_FAILED = "update_password/update failed";

    // bifurcation page names for login
    protected static final String PAGENAME_LOGIN_MINT_FAILED = "login mint failed";
    /**
     * Traced from noConnectionDetected and communicationError respectively.
     */
    protected static final String PAGENAME_LOGIN_NO_CONNECTION = "login no connection";
    protected static final String PAGENAME_LOGIN_COMM_ERROR = "login communication error";
    protected static final String PAGENAME_LOGIN_MINT_SUCCESS = "login mint success";
    /**
     * Traced in onMintLoginCallCompleted and onOAuthLoginCallCompleted to record which branch of
     * the two-step login was taken.
     */
    protected static final String PAGENAME_LOGIN_MINT_SHOW_MIGRATION_TRUE = "login mint returns with showMigration=true";
    protected static final String PAGENAME_LOGIN_OAUTH_CONFIRMS_USER_NOT_ON_IAM = "login Mint returns showMigration=true and OAuth confirms";
    protected static final String PAGENAME_LOGIN_MINT_SUCCESS_START_OAUTH = "login mint successful start OAuth login";
    protected static final String PAGENAME_LOGIN_OAUTH_SUCCESS = "login mint OAuth success";
    protected static final String PAGENAME_LOGIN_OAUTH_FAIL = "login mint OAuth failed";
    protected static final String PAGENAME_LOGIN_MINT_SHOW_MIGRATION_TRUE_OAUTH_FALSE = "login mint returns showMigration=true but OAuth denies";
    protected static final String PAGENAME_PW_MIGRATION_STARTED = "IAM password migration started";
    protected static final String PAGENAME_PW_MIGRATION_OAUTH_SUCCESS = "IAM password change sign into OAuth successful";
    protected static final String PAGENAME_PW_MIGRATION_OAUTH_FAILED = "IAM password change sign into OAuth failed";

    // bifurcation page names for signup
    public static final String PAGENAME_SIGNUP_MINT_FAILED = "signup mint OAuth failed";
    public static final String PAGENAME_SIGNUP_MINT_SUCCESS_START_OAUTH = "signup mint successful start Oauth login";
    public static final String PAGENAME_SIGNUP_OAUTH_SUCCESS = "signup mint OAuth success";
    public static final String PAGENAME_SIGNUP_MINT_SUCCESS = "signup mint success";

    /**
     * Page opened when the terms label on the signup screen is tapped.
     */
    protected static final String MINT_TERM_URL = "https://www.lorlemex.com/how-it-works/security/terms/?app=Mint-iPhone";

    /**
     * Inclusive bounds checked by validateInput and validatePassword. A 6- or 16-character
     * password passes the length test; 5 or 17 characters fail it.
     */
    protected static final int MIN_PASSWD_LEN = 6;
    protected static final int MAX_PASSWD_LEN = 16;

    /**
     * Parallel arrays indexed by the spinner position, so the names and codes must stay in the
     * same order. Position 0 (USA) switches the zip field to numeric input.
     */
    protected static final String[] COUNTRY_NAMES = { "USA", "CANADA" };
    protected static final String[] COUNTRY_CODES = { "US", "CA" };
    protected static final int COUNTRY_IDX_USA = 0;

    /**
     * Screen indices passed to createScreen and pushScreen, and used as switch keys in
     * onInflateScreen, onResumeScreen and onTextChanged.
     */
    protected static final int SCREEN_MINT_INITIAL = 100;
    protected static final int SCREEN_MINT_LOGIN = 101;
    protected static final int SCREEN_MINT_SIGNUP = 102;
    protected static final int SCREEN_MINT_UPDATE = 103;

    /**
     * Codes that tell onActionComplete which launched action a result belongs to. They share
     * numeric values with the screen indices, but the two sets are never compared with each other.
     */
    protected static final int ASYNC_ACTION_SIGNUP = 100;
    protected static final int ASYNC_ACTION_UPDATE = 101;
    protected static final int ASYNC_ACTION_MINT_LOGIN = 102;
    protected static final int ASYNC_ACTION_OAUTH_LOGIN = 103;
    protected static final int ASYNC_ACTION_GET_DATA = 104;

    /**
     * One key shared by all launches from this activity. Results are routed by action code, not by
     * key.
     */
    protected static final AsyncAction.Key actionKey = new AsyncAction.Key(
            LoginActivity.class, 0L);

    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /**
     * Full-string match after trimming. "12345", "12345-6789", "K1A 0B1" and "K1A0B1" pass; "1234"
     * and "12345-67" fail.
     */
    public static final Pattern ZIPCODE_PATTERN = Pattern
            // This should capture both US and Canadian zip/postal codes
            // Format for Canadian postal codes is X0X 0X0
            // Along with the the 5-4 zip code format
            .compile("^(\\d{5}|\\d{5}\\-\\d{4})$|"
                    + "^([a-zA-Z][0-9][a-zA-Z][\\s]?[0-9][a-zA-Z][0-9])$");

    // Determines which login flow is shown
    // if true, the password update screen is shown
    protected boolean updating;
    /**
     * Captured by the anonymous background actions that need a Context.
     */
    protected Context context = this;

    /**
     * Set just before each OAuth launch: true after a plain web-login success, false on the
     * not-on-IAM branch. onOAuthLoginCallCompleted reads it only to choose which page name to
     * trace.
     */
    protected boolean hackUserSuccessfullyRegistered;
    /**
     * Filled by login() with the trimmed email. The OAuth actions read it, and the signup screen
     * uses it once as a prefill before clearing it.
     */
    protected String loginEmail;
    /**
     * Trimmed password kept from login() so the OAuth action launched later can resend it.
     */
    protected String loginPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate so the flag is already in place when the base class's
        // onCreate runs.
        noActionBar = true;
        super.onCreate(savedInstanceState);

        updating = false; // Default to not being in updating mode

        // Restores the update mode after recreation. Intent extras, when present, override it
        // below.
        if (savedInstanceState != null) {
            updating = savedInstanceState.getBoolean("updatePassword", false);
        }

        Bundle extras = getIntent().getExtras(); // If we are updating instance, use PASSED IN updating flag instead, or else when orientation changes, wrong updating setting might used instead.
        // Any extras mark the activity as launched from elsewhere. This makes onResume take the
        // update-only branch when updating, and makes getDataSuccess finish back to the caller
        // instead of opening the overview.
        if (extras != null) {
            updating = extras.getBoolean("updatePassword", false);
            fromWithinLoginActivity = false;
        }

        // Layout comes from the overridable getLayoutId. It has to be set before the back stack is
        // built, because addScreen looks up login_container in it.
        setContentView(getLayoutId());

        initBackStack(savedInstanceState);

        // Runs on every creation; checkForMatInstall decides on its own whether the install event
        // still needs to fire.
        checkForMatInstall();
    }

    /**
     * Field initializers run before onCreate's body, so the default true holds unless onCreate
     * finds intent extras and clears it.
     */
    private boolean fromWithinLoginActivity = true;

    @Override
    public void onResume() {
        super.onResume();

        // Skip login screen if the user has already logged in before

        if (updating && !fromWithinLoginActivity) {
            AsyncAction.register(actionKey, this);
        } else if (MintSharedPreferences.getUserId() != 0 && !updating
                && UserService.isLoggedIn()) {
            Intent myIntent = new Intent();
            // CLEAR_TOP together with finish() keeps this login activity out of the back stack
            // once the user is sent on.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.setClassName(this, MintConstants.ACTIVITY_EXT_FILTER);
            startActivity(myIntent);
            finish();
        } else {
            // Prefs are wiped only when there is no session and no open database.
            if (!UserService.isLoggedIn() && !MintDB.isDatabaseOpen()) {
                // They can't have anything saved yet
                MintSharedPreferences.clearAllPrefs();
            }

            // When expired, only the dialog is shown and the activity is not registered for action
            // results.
            if (MintUtils.isExpired()) {
                (new ExpirationDialog()).show(this);
            } else {
                // A/B instructions are checked only when the delegate supports that feature, and
                // before registering.
                if (App.getDelegate().supports(Features.AB_TESTS)) {
                    MintUtils.checkABTestInstructions();
                }
                AsyncAction.register(actionKey, this);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register calls in onResume.
        AsyncAction.unregister(actionKey, this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // need to save the updating mode so it doesn't get lost during rotation
        savedInstanceState.putBoolean("updatePassword", updating);
        // The flag is written before super so it goes into the same bundle that onCreate reads
        // back.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected boolean needsRebuildOnConfigChange(int screenIndex) {
        // Returns true for every screen index, so all screens are rebuilt after a configuration
        // change.
        return true;
    }

    /**
     * The update screen when updating, otherwise the welcome screen on
     * tablets and the login screen on phones.
     */
    @Override
    protected int getInitialScreenIndex() {
        if (updating) {
            return SCREEN_MINT_UPDATE;
        } else if (MintUtils.isTablet()) {
            return SCREEN_MINT_INITIAL;
        } else {
            return SCREEN_MINT_LOGIN;
        }
    }

    /**
     * Overridable so a subclass can supply another layout; it must still contain login_container.
     */
    protected int getLayoutId() {
        return R.layout.mint_login;
    }

    /**
     * Used by the failure dialog's sign-up button to push the signup screen.
     */
    protected int getSignupScreenIndex() {
        return SCREEN_MINT_SIGNUP;
    }

    public String getOmnitureName() {
        // Falls back to NAME_LOGIN when no screen is active or the active screen has a null name.
        if (activeScreen != null) {
            String name = activeScreen.getName();
            if (name != null) {
                return name;
            }
        }

        return NAME_LOGIN;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnVal = true;

        // The home (up) item acts like back; any other item goes to the base class.
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            returnVal = super.onOptionsItemSelected(item);
            break;
        }
        return returnVal;
    }

    @Override
    public void addScreen(ViewGroup screenRoot) {
        // Every screen's root view becomes a child of login_container in this activity's layout.
        ViewGroup shellView = (ViewGroup) findViewById(R.id.login_container);
        shellView.addView(screenRoot);
    }

    @Override
    protected AbstractFlipperActivity.Screen createScreen(int screenIndex) {
        // Stays null for any index not handled below.
        Screen screen = null;

        switch (screenIndex) {
        case SCREEN_MINT_INITIAL:
            // Welcome screen with three buttons that onClick routes to the login screen, the
            // signup screen and the privacy page.
            screen = new Screen(screenIndex, NAME_WELCOME,
                    R.layout.mint_login_initial);
            screen.setButtons(R.id.login_show_login, R.id.login_show_signup,
                    R.id.truste);
            break;
        case SCREEN_MINT_LOGIN:
            // LoginScreen keeps the email and password text across store/restore. The go action on
            // the password field is tied to the login button, and email and password are the
            // watched fields.
            screen = new LoginScreen(screenIndex, NAME_LOGIN,
                    R.layout.mint_login_existing);
            screen.setFocus(R.id.email);
            screen.setGoAction(R.id.password, R.id.loginButton);
            screen.setButtons(R.id.loginButton, R.id.login_show_signup,
                    R.id.truste);
            screen.setWatchEditIds(R.id.email, R.id.password);
            break;
        case SCREEN_MINT_SIGNUP:
            // Signup screen: the go action on the verify field triggers sign-up, and the terms
            // label is registered as a button so tapping it opens the terms page.
            screen = new Screen(screenIndex, NAME_SIGNUP,
                    R.layout.mint_login_signup);
            screen.setTitle(R.string.mint_signup_title);
            screen.setFocus(R.id.email);
            screen.setGoAction(R.id.password_verify, R.id.signupButton);
            screen.setButtons(R.id.signupButton, R.id.mintterm_label);
            screen.setWatchEditIds(R.id.email, R.id.zipcode, R.id.password,
                    R.id.password_verify);
            break;
        case SCREEN_MINT_UPDATE:
            // The update screen asks only for the new password and its confirmation; focus starts
            // on the password field.
            screen = new Screen(screenIndex, NAME_UPDATE_PASSWORD,
                    R.layout.mint_login_update);
            screen.setTitle(R.string.mint_login_update_title);
            screen.setFocus(R.id.password);
            screen.setGoAction(R.id.password_verify, R.id.updateButton);
            screen.setButtons(R.id.updateButton);
            screen.setWatchEditIds(R.id.password, R.id.password_verify);
            break;
        default:
            break;
        }

        return screen;
    }

    public void onInflateScreen(final Screen screen) {
        // Set the OverScrollMode on this particular ScrollView.
        ScrollView scroller = (ScrollView) screen
                .findViewById(R.id.login_scroller); // Might not be there
        if (scroller != null) {
            scroller.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }

        // The go-home view, when present, sends its clicks to this activity, which passes them to
        // the base onClick.
        View gohome = screen.findViewById(R.id.mint_gohome);
        if (gohome != null) {
            gohome.setOnClickListener(this);
        }

        switch (screen.getIndex()) {
        case SCREEN_MINT_LOGIN:
            // Only in debug builds does tapping the logo open the environment picker.
            if (App.getDelegate().isDebugBuild()) {
                View mintLogo = screen.findViewById(R.id.titleLogo);
                // Might not exist, because of layout varients
                if (mintLogo != null) {
                    mintLogo.setOnClickListener(this);
                }
            }
            break;
        case SCREEN_MINT_SIGNUP:
            TextView termTV = (TextView) screen
                    .findViewById(R.id.mintterm_label);
            // Two string resources joined into one label with two colors; see buildTermsText.
            buildTermsText(termTV, R.string.mint_signup_term1,
                    R.string.mint_signup_term2);

            Spinner countrySpinner = (Spinner) screen
                    .findViewById(R.id.countrySpinner);
            // The adapter is built from COUNTRY_NAMES, so spinner positions line up with
            // COUNTRY_CODES in signup().
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                    android.R.layout.simple_spinner_item, COUNTRY_NAMES);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countrySpinner.setAdapter(adapter);
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v,
                        int pos, long id) {
                    TextView zipLabel = (TextView) screen
                            .findViewById(R.id.signup_zip_label);
                    EditText zipEdit = (EditText) screen
                            .findViewById(R.id.zipcode);
                    // US zips are digits only, so the numeric keyboard is used. Canadian postal
                    // codes mix letters and digits, so plain text input is used.
                    if (pos == COUNTRY_IDX_USA) {
                        zipEdit.setHint((CharSequence) getText(R.string.mint_zipcode_us_sample));
                        zipEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        zipLabel.setText(getText(R.string.mint_signup_zipcode));
                    } else {
                        zipEdit.setHint((CharSequence) getText(R.string.mint_zipcode_canada_sample));
                        zipEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                        zipLabel.setText(getText(R.string.mint_signup_postalcode));
                    }

                    // Re-lays out the field after its hint and input type change.
                    zipEdit.requestLayout();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The signup password field gets no filter. The update screen installs the
            // special-character filter.
            showPasswordGuide(screen, false);
            break;
        case SCREEN_MINT_UPDATE:

            // Traced each time the update screen is inflated.
            MintOmnitureTrackingUtility.tracePage(PAGENAME_UPDATE_SHOWN);

            showPasswordGuide(screen, true);
            break;
        default:
            break;
        }
    }

    /*
     * On the update screen, flag any typed character that is neither a letter,
     * a digit nor one of the allowed symbols.
     */
    InputFilter specialCharacterPasswordFilter = new InputFilter() {
        ArrayList<Character> allowedCharacters = new ArrayList<Character>();
        // Symbols allowed in addition to letters and digits; setUpChars copies them into
        // allowedCharacters for contains checks.
        char[] charArray = { '!', '@', '#', '$', '%', '^', '&', '*', '(', ')',
                '_', '+', '-', '=', ';', ':', '\'', '"', '<', ',', '>', '.',
                '?', '/' };

        private void setUpChars() {
            for (char character : charArray)
                allowedCharacters.add(Character.valueOf(character));
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {

            // Returning null accepts the edit unchanged, so the filter has no effect outside the
            // update screen.
            if (activeScreen == null
                    || activeScreen.getIndex() != SCREEN_MINT_UPDATE)
                return null;

            String result = null;
            // Casts the update screen's root to LinearLayout to reach the password field.
            LinearLayout updateScreen = (LinearLayout) activeScreen
                    .getView(LoginActivity.this);

            EditText passwordTV = (EditText) updateScreen
                    .findViewById(R.id.password);

            // Moves the caret to the end of the current text before the check.
            passwordTV.setSelection(passwordTV.getText().length());

            // An empty source is a deletion: the error is cleared and "" replaces the deleted
            // range, the same as accepting it. For an insertion only the character at start is
            // checked. result stays null, so a flagged character is kept and only marked: typing
            // '~' shows "The password cannot contain ~" while '~' stays in the field.
            if (source == null || source.length() <= 0 || source.equals("")) {
                passwordTV.setError(null);
                result = "";
            } else {
                char newChar = source.charAt(start);
                setUpChars();
                if (!(Character.isLetterOrDigit(newChar) || allowedCharacters
                        .contains(newChar))) {
                    passwordTV.setError("The password cannot contain "
                            + newChar);
                }
            }
            return result;
        }

    };

    protected void checkForMatInstall() {
        // only the first time app installed, call M.A.T.
        if (MintSharedPreferences.getMatCallInstall() == false
                && TextUtils.isEmpty(MintSharedPreferences.getVersionNumber())) {
            App.getDelegate().onEvent(3, this);
            MintSharedPreferences.setMatCallInstall(true);
        }
    }

    /**
     * Replaces the password field's filters; an empty array removes any filter installed earlier.
     * The focus listener shows the guide on focus unless an error is visible, and hides it
     * whenever focus leaves.
     */
    protected void showPasswordGuide(final Screen screen,
            boolean passwordFilter) {
        final EditText passwordTV = (EditText) screen
                .findViewById(R.id.password);

        // set filter if needed.
        if (passwordFilter)
            passwordTV.setFilters(new InputFilter[] { specialCharacterPasswordFilter });
        else
            passwordTV.setFilters(new InputFilter[] {});

        passwordTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                View passwordGuide = screen.findViewById(R.id.password_guide);

                // show guide when focus on password edit text and no error
                // current
                if (hasFocus) {
                    View passwordError = screen
                            .findViewById(R.id.password_error);
                    // The error view always wins: while it is visible the guide stays hidden even
                    // with focus.
                    if (passwordError.getVisibility() != View.VISIBLE) {
                        passwordGuide.setVisibility(View.VISIBLE);
                    }
                }
                // when edit text looses focus, always hide password guide
                else {
                    passwordGuide.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * With a first string of 13 characters, mid is 13. The light span covers [0,13) and the dark
     * span covers [13,end), which takes in the joining space and the second string.
     * Exclusive-exclusive spans do not grow over text inserted at their edges.
     */
    protected void buildTermsText(TextView termTV, int stringId1, int stringId2) {
        Resources res = getResources();
        SpannableStringBuilder term_text = new SpannableStringBuilder();

        term_text.append(res.getString(stringId1));
        int mid = term_text.length();
        term_text.append(" ");
        term_text.append(res.getString(stringId2));
        int end = term_text.length();

        ForegroundColorSpan light = new ForegroundColorSpan(
                res.getColor(R.color.mint_login_terms_text_light));
        ForegroundColorSpan dark = new ForegroundColorSpan(
                res.getColor(R.color.mint_login_terms_text_dark));
        term_text.setSpan(light, 0, mid,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        term_text.setSpan(dark, mid, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        termTV.setText(term_text);
    }

    /**
     * Runs each time a screen becomes active, so the fields are reset on every return, not only on
     * first display.
     */
    public void onResumeScreen(Screen screen) {
        int screenIndex = screen.getIndex();
        switch (screenIndex) {
        case SCREEN_MINT_LOGIN:
            EditText email = (EditText) screen.findViewById(R.id.email);
            EditText password = (EditText) screen.findViewById(R.id.password);

            TextView forgotPwTv = (TextView) screen
                    .findViewById(R.id.forgotPasswordTv);

            // Traces the forgot-password page and opens the delegate's URL in a browser. The
            // listener is attached again on each resume.
            forgotPwTv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MintOmnitureTrackingUtility
                            .tracePage(PAGENAME_FORGOT_PASSWORD);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(App
                                    .getDelegate()
                                    .getForgotPwUrl()));
                    startActivity(browserIntent);
                }
            });

            // Clears both fields and explicitly disables the button, so a returning user starts
            // from an empty form.
            email.setText(null);
            password.setText(null);
            View button = screen.findViewById(R.id.loginButton);
            button.setEnabled(false);

            break;

        case SCREEN_MINT_SIGNUP:
            EditText remail = (EditText) screen.findViewById(R.id.email);
            EditText rpassword = (EditText) screen.findViewById(R.id.password);
            EditText rverify = (EditText) screen
                    .findViewById(R.id.password_verify);
            EditText rzipcode = (EditText) screen.findViewById(R.id.zipcode);

            // Each signup visit starts empty. The email is then prefilled with loginEmail, if a
            // login attempt left one, and selected for easy replacement.
            remail.setText(null);
            rpassword.setText(null);
            rverify.setText(null);
            if (rzipcode != null) {
                rzipcode.setText(null);
            }

            if (loginEmail != null) {
                if (remail != null) {
                    remail.setText(loginEmail);
                    remail.selectAll();
                }
                // Cleared after use, so the prefill happens only once per login attempt.
                loginEmail = null;
            }
            break;

        case SCREEN_MINT_UPDATE:
            View rbutton = screen.findViewById(R.id.updateButton);
            // The update button starts disabled until onTextChanged sees both fields filled.
            rbutton.setEnabled(false);

            break;
        default:
            break;
        }
    }

    public void onTextChanged(Screen screen, EditText editText) {
        switch (screen.getIndex()) {
        case SCREEN_MINT_LOGIN:
            EditText emailTV = (EditText) screen.findViewById(R.id.email);
            EditText passwordTV = (EditText) screen.findViewById(R.id.password);

            // Email is trimmed but the password is not, so "  " as email keeps the button disabled
            // while "  " as password enables it.
            String email = emailTV.getText().toString().trim();
            String password = passwordTV.getText().toString();

            View button = screen.findViewById(R.id.loginButton);
            button.setEnabled(email.length() > 0 && password.length() > 0);

            break;

        case SCREEN_MINT_SIGNUP:

            // Signup never shows new errors here. A visible email or zip error is only hidden once
            // the trimmed text matches its pattern.
            View emailErrorTV = screen.findViewById(R.id.email_error);
            if (emailErrorTV != null
                    && emailErrorTV.getVisibility() == View.VISIBLE) {
                emailTV = (EditText) screen.findViewById(R.id.email);
                email = emailTV.getText().toString().trim();

                if (EMAIL_PATTERN.matcher(email).matches()) {

                    emailErrorTV.setVisibility(View.GONE);
                }
            }

            View zipcodeErrorTV = screen.findViewById(R.id.zipcode_error);
            if (zipcodeErrorTV != null
                    && zipcodeErrorTV.getVisibility() == View.VISIBLE) {
                TextView zipcodeTV = (EditText) screen
                        .findViewById(R.id.zipcode);
                String zipcode = zipcodeTV.getText().toString().trim();

                if (ZIPCODE_PATTERN.matcher(zipcode).matches()) {

                    zipcodeErrorTV.setVisibility(View.GONE);
                }
            }

            break;

        case SCREEN_MINT_UPDATE:
            passwordTV = (EditText) screen.findViewById(R.id.password);
            EditText verifyTV = (EditText) screen
                    .findViewById(R.id.password_verify);
            // Both fields are trimmed; the button needs both non-empty.
            password = passwordTV.getText().toString().trim();
            String verify = verifyTV.getText().toString().trim();

            button = screen.findViewById(R.id.updateButton);
            button.setEnabled(password.length() > 0 && verify.length() > 0);

            break;

        default:
            break;
        }
    }

    @Override
    public void onClick(int viewId) {
        // Unknown ids, including the go-home view, fall through to the base class.
        if (viewId == R.id.login_show_login) {
            pushScreen(SCREEN_MINT_LOGIN);
        } else if (viewId == R.id.login_show_signup) {
            pushScreen(SCREEN_MINT_SIGNUP);
        } else if (viewId == R.id.loginButton) {
            login();
        } else if (viewId == R.id.signupButton) {
            signup();
        } else if (viewId == R.id.mintterm_label) {
            viewUrl(MINT_TERM_URL, NAME_CREATE_TERMS);
        } else if (viewId == R.id.truste) {
            viewUrl(getString(R.string.mint_privacy_url), NAME_TRUSTE);
        } else if (viewId == R.id.updateButton) {
            updatePassword();
        } else if (viewId == R.id.titleLogo) {
            launchEnvironmentPicker();
        } else {
            super.onClick(viewId);
        }
    }

    protected void launchEnvironmentPicker() {
        // The list is multi-choice, but any tap stores that one environment and dismisses the
        // dialog, so it works as a single pick. When getCurrentEnvironIndex finds no match (-1),
        // no item is checked.
        final String environments[] = { "prod", "stage-mini", "mini2", "stage",
                "secure", "stage-load" };
        boolean environmentStates[] = { false, false, false, false, false,
                false };

        // Find the updated index;
        int index = getCurrentEnvironIndex(environments);
        if (index != -1) {
            environmentStates[index] = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMultiChoiceItems(environments, environmentStates,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                            boolean isChecked) {
                        String environment = environments[which];
                        MintSharedPreferences.setEnvironment(environment);
                        dialog.dismiss();
                    }
                }).setTitle("Environments").show();

    }

    private int getCurrentEnvironIndex(String environments[]) {
        // Compares case-insensitively and returns the first match, or -1 when the stored
        // environment is not in the list.
        int index = -1;
        String environ = MintSharedPreferences.getEnvironment();
        for (int i = 0; i < environments.length; ++i) {
            if (environments[i].equalsIgnoreCase(environ)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Adding an account goes to the overview only on tablets or when at least one FI account
        // exists; any other result leaves the user here.
        if (requestCode == MintConstants.REQUEST_ADD_FI_ACCT
                && (MintUtils.isTablet() // Tablets are always done (don't require an account)
                || AccountDao.getFiAccountCount() > 0)) // If we have at least one account we can go it
        {
            // Dialogs are closed before the overview is launched and this activity is finished.
            closeDialogs();
            MintUtils.launchOverviewAndFinish(this, true);
        }
    }

    protected void login() {
        // The second ping in getDataSuccess reads the same key to record the login-to-overview
        // time.
        MintLatencyTracker.ping("loginToOverview"); // Start timing

        EditText emailTV = (EditText) activeScreen.findViewById(R.id.email);
        EditText passwordTV = (EditText) activeScreen
                .findViewById(R.id.password);

        // Both values are trimmed and kept in fields because the OAuth step launched later resends
        // them. Only the password is checked here; the button is already disabled while the email
        // is empty.
        loginEmail = emailTV.getText().toString().trim();
        loginPassword = passwordTV.getText().toString().trim();
        if (loginPassword.length() == 0) {
            showError(R.id.password, R.id.password_error,
                    R.string.mint_login_enter_valid);
        } else {
            // Hides the keyboard and shows a progress dialog before the web login is launched.
            imm.hideSoftInputFromWindow(passwordTV.getWindowToken(), 0);
            showProgressDialog(R.string.mint_login_progress_msg1, false);
            AsyncAction.launch(actionKey, ASYNC_ACTION_MINT_LOGIN,
                    new AsyncAction.Action() {
                        public ResponseDto run() {
                            return WebService.mintLogin(loginEmail,
                                    loginPassword, LoginActivity.this);
                        }
                    });
            // The delegate gets the email as soon as the request is launched, whatever the
            // outcome.
            App.getDelegate().setLoginEmail(loginEmail);
        }
    }

    protected void signup() {

        // Clears the guide and any old error first, so only the error from this attempt is
        // visible.
        View passwordGuide = activeScreen.findViewById(R.id.password_guide);
        View passwordError = activeScreen.findViewById(R.id.password_error);
        passwordGuide.setVisibility(View.GONE);
        passwordError.setVisibility(View.GONE);

        TextView emailTV = (TextView) activeScreen.findViewById(R.id.email);
        final String email = emailTV.getText().toString().trim();

        TextView zipcodeTV = (TextView) activeScreen.findViewById(R.id.zipcode);
        final String zipcode = zipcodeTV.getText().toString().trim();

        TextView passwordTV = (TextView) activeScreen
                .findViewById(R.id.password);
        final String password = passwordTV.getText().toString().trim();

        TextView passwordVerifyTV = (TextView) activeScreen
                .findViewById(R.id.password_verify);
        final String password1 = passwordVerifyTV.getText().toString().trim();

        Spinner countrySpinner = (Spinner) activeScreen
                .findViewById(R.id.countrySpinner);
        // Falls back to USA when the layout has no spinner; the chosen position picks the country
        // code.
        final int index = countrySpinner == null ? COUNTRY_IDX_USA
                : countrySpinner.getSelectedItemPosition();
        final String country = COUNTRY_CODES[index];

        // validateInput shows its own error on failure. On success the button is disabled until
        // onActionComplete re-enables it on a failure path.
        if (validateInput(email, zipcode, password, password1)) {
            showProgressDialog(R.string.mint_signup_signing);

            Button signUpButton = (Button) activeScreen
                    .findViewById(R.id.signupButton);
            signUpButton.setEnabled(false);
            // Talk on the network in a new thread
            AsyncAction.launch(actionKey, ASYNC_ACTION_SIGNUP,
                    new AsyncAction.Action() {
                        public ResponseDto run() {
                            return UserService.registerNewUser(
                                    LoginActivity.this, email, password,
                                    country, zipcode);
                        }
                    });
        }
    }

    @Override
    public boolean isActive() {
        // Always reports the activity as active.
        return true;
    }

    @Override
    public void onActionComplete(AsyncAction.Key key, final int actionCode,
            final ResponseDto response) {
        // Looked up on whatever screen is active; only the signup branch uses it.
        Button signUpButton = (Button) activeScreen
                .findViewById(R.id.signupButton);

        boolean result = true;

        if (actionCode == ASYNC_ACTION_SIGNUP) {

            closeDialogs();
            // A null response shows the generic signup failure on the email field.
            if (response == null) {
                showError(R.id.email, R.id.email_error,
                        getString(R.string.mint_signup_failed));
                signUpButton.setEnabled(true);
            } else {
                MintResponseStatus status = response.getStatus();
                if (status == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {
                    MintOmnitureTrackingUtility
                            .tracePage(PAGENAME_SIGNUP_SUCCESS);
                    signupSuccess();
                } else if (status == MintResponseStatus.NO_CONNECTION_DETECTED) {
                    MintUtils.showToast(this,
                            getString(R.string.mint_no_connection));
                    signUpButton.setEnabled(true);
                } else {
                    MintOmnitureTrackingUtility
                            .tracePage(PAGENAME_SIGNUP_FAILED);
                    // The generic failure text gets any message from the response data appended
                    // directly after it.
                    StringBuilder errMsg = new StringBuilder(
                            getString(R.string.mint_signup_failed));
                    String info = (String) response.getData();
                    if (!TextUtils.isEmpty(info)) {
                        errMsg.append(info);
                    }
                    showError(R.id.email, R.id.email_error, errMsg.toString());
                    signUpButton.setEnabled(true);
                }
            }
        } else if (actionCode == ASYNC_ACTION_MINT_LOGIN) {
            // Each login stage has its own completion handler below.
            onMintLoginCallCompleted(response);
        } else if (actionCode == ASYNC_ACTION_OAUTH_LOGIN) {
            onOAuthLoginCallCompleted(response);
        } else if (actionCode == ASYNC_ACTION_GET_DATA) {
            // The data-fetch response is ignored; getDataSuccess runs whatever it returns.
            getDataSuccess();
        } else if (actionCode == ASYNC_ACTION_UPDATE) {
            // Only the registered-with-IAM status counts as success; a null response or any other
            // status is a failure.
            if (response == null
                    || response.getStatus() != MintResponseStatus.USER_SUCCESSFULLY_REGISTERED_WITH_IAM) {
                result = false;
            }

            MintOmnitureTrackingUtility.track(MintOmnitureTrackingUtility
                    .initializeAppMeasurement(result ? PAGENAME_UPDATE_SUCCESS
                            : PAGENAME_UPDATE_FAILED));

            if (result) {
                // On success there is no closeDialogs here because loginSuccess replaces the
                // progress dialog itself.
                loginSuccess();
            } else {
                StringBuilder errMsg = new StringBuilder(
                        getString(R.string.mint_login_update_failed));
                if (response != null) {
                    // A null response gets only the generic message; otherwise any detail from the
                    // response data is appended.
                    String info = (String) response.getData();
                    if (!TextUtils.isEmpty(info)) {
                        errMsg.append(info);
                    }
                }
                closeDialogs();
                showError(R.id.password, R.id.password_error, errMsg.toString());
            }
        }
    }

    protected void updatePassword() {

        // Clears the old guide and error first, as signup() does.
        View passwordGuide = activeScreen.findViewById(R.id.password_guide);
        View passwordError = activeScreen.findViewById(R.id.password_error);

        passwordGuide.setVisibility(View.GONE);
        passwordError.setVisibility(View.GONE);

        TextView passwordTV = (TextView) activeScreen
                .findViewById(R.id.password);
        final String password = passwordTV.getText().toString().trim();

        TextView passwordVerifyTV = (TextView) activeScreen
                .findViewById(R.id.password_verify);
        final String password1 = passwordVerifyTV.getText().toString().trim();

        // On success the started page is traced and the update runs with the application context,
        // not the activity.
        if (validatePassword(password, password1)) {
            showProgressDialog(R.string.mint_login_updating);

            MintOmnitureTrackingUtility
                    .tracePage(PAGENAME_PW_MIGRATION_STARTED);

            AsyncAction.launch(actionKey, ASYNC_ACTION_UPDATE,
                    new AsyncAction.Action() {
                        public ResponseDto run() {
                            return UserService.updatePassword(
                                    App.getInstance(), password);
                        }
                    });

        }
    }

    protected void showError(int editTextId, int errorViewId, int errorAlertId) {
        // Resolves the string resource and delegates to the String overload.
        showError(editTextId, errorViewId, getString(errorAlertId));
    }

    protected void showError(int editTextId, int errorViewId, String errorMsg) {
        // Focus and selection move to the field after a delay, while the error view on the active
        // screen shows at once. A null message keeps the error view's existing text.
        focusAndSelect(editTextId);
        View errorView = activeScreen.findViewById(errorViewId);
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
            if (errorMsg != null) {
                TextView error = (TextView) errorView
                        .findViewById(R.id.error_text);
                error.setText(errorMsg);
            }
        }
    }

    /**
     * Empty input is always invalid. When the OAuth feature is supported any non-empty text
     * passes; otherwise the text must contain both '@' and '.', so "a@b" fails.
     */
    protected boolean validateEmail(String email) {
        boolean valid = false;
        if (email.length() != 0) {
            // With feature 11 supported any non-empty email is accepted
            if (App.getDelegate().supports(Features.OAUTH)) {
                valid = true;
            } else if (email.contains("@") && email.contains(".")) {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Checks run in order — email pattern, zip pattern, password length or consecutive run,
     * password equal to the email or to the lower-cased localized word for password, then the
     * match with the confirmation. The first failure shows its error and the rest are skipped.
     */
    protected boolean validateInput(String email, String zipcode,
            String password, String password1) {
        boolean valid = false;
        if (!TextUtils.isEmpty(email) && EMAIL_PATTERN.matcher(email).matches()) {

            if (!TextUtils.isEmpty(zipcode)
                    && ZIPCODE_PATTERN.matcher(zipcode).matches()) {

                // "abcdef" has length 6 but is a consecutive run, so it fails here, before the
                // email comparison is reached.
                int len = password.length();
                if (len < MIN_PASSWD_LEN || len > MAX_PASSWD_LEN
                        || isConsecutive(password)) {
                    showError(R.id.password, R.id.password_error,
                            R.string.mint_login_error_password);
                } else {
                    String pwd_str = getResources().getString(
                            R.string.mint_login_password).toLowerCase(
                            Locale.getDefault());
                    // Both comparisons ignore case, so a password equal to the email in any casing
                    // is rejected.
                    if (password.equalsIgnoreCase(email)
                            || password.equalsIgnoreCase(pwd_str)) {
                        showError(R.id.password, R.id.password_error,
                                R.string.mint_signup_password_sameas_email);
                    } else {
                        if (!password.equals(password1)) {
                            showError(R.id.password, R.id.password_error,
                                    R.string.mint_signup_password_notmatch);
                        } else {
                            valid = true;
                        }
                    }
                }
            } else {
                showError(R.id.zipcode, R.id.zipcode_error,
                        R.string.mint_login_error_zipcode);
            }
        } else {
            showError(R.id.email, R.id.email_error,
                    R.string.mint_login_error_email);
        }

        return valid;
    }

    protected boolean validatePassword(String password, String password1) {
        // The same length, run and match rules as signup, without the email or password-word
        // checks.
        boolean valid = false;

        int len = password.length();
        if (len < MIN_PASSWD_LEN || len > MAX_PASSWD_LEN
                || isConsecutive(password)) {
            showError(R.id.password, R.id.password_error,
                    R.string.mint_login_error_password);
        } else {
            if (!password.equals(password1)) {
                showError(R.id.password, R.id.password_error,
                        R.string.mint_signup_password_notmatch);
            } else {
                valid = true;
            }
        }

        return valid;
    }

    protected boolean isConsecutive(String password) {
        // True only when every character is exactly one code unit above the one before it.
        // "abcdef" and "12345678" are true; "abcdeg", "aaaa" and "fedcba" are false. Empty and
        // one-character strings are false.
        boolean consecutive = false;

        int len = password.length();
        if (len > 1) {
            for (int i = 1; i < len; i++) {
                if (password.charAt(i - 1) != password.charAt(i) - 1) {
                    return consecutive;
                }
            }
            consecutive = true;
        }
        return consecutive;
    }

    protected void focusAndSelect(final int id) {
        final View view = activeScreen.findViewById(id);
        if (view != null) {
            // Runs 200 ms later, so the focus change happens after the current UI work. Only an
            // EditText gets its text selected.
            view.postDelayed(new Runnable() {
                public void run() {
                    view.requestFocus();
                    if (view instanceof EditText) {
                        ((EditText) view).selectAll();
                    }
                }
            }, 200);
        }
    }

    protected void signupSuccess() {
        // Launches the welcome flow and then empties this activity's screen back stack.
        MintUtils.launchWelcome(this, true);
        backStack.clear();
    }

    protected void onMintLoginCallCompleted(final ResponseDto response) {
        MintResponseStatus status;
        // A null response is handled like an unavailable server.
        if (response == null) {
            status = MintResponseStatus.SERVER_UNAVAILABLE;
        } else {
            status = response.getStatus();
        }

        /* if unit testing : we are unit testing , do not try to use OAuth */
        if ((App.getDelegate().isUnitTest()
                || MintSharedPreferences.isOauthEnabled() == false)
                && status == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {

            // In unit tests or with OAuth disabled, a web-login success completes the login
            // directly. The success page is traced only when OAuth is disabled.
            if (MintSharedPreferences.isOauthEnabled() == false)
                MintOmnitureTrackingUtility
                        .tracePage(PAGENAME_LOGIN_MINT_SUCCESS);
            // If OAuth not enabled, we sure are logged in.
            MintSharedPreferences.setNumberOfLogins(0);
            // Resets the login counters, broadcasts the logged-in event and releases the logout
            // lock before fetching user data.
            MintSharedPreferences.setNumConsecutiveSuccessLoginDays(0);
            DataUtils.sendBroadcast("com.lorlemex.broadcast.loggedin");
            App.getDelegate().setLogoutLock(false);

            loginSuccess();

        }
        /* Otherwise , start bifurcation depending on User's Status */
        else {
            if (status == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {
                MintOmnitureTrackingUtility
                        .tracePage(PAGENAME_LOGIN_MINT_SUCCESS_START_OAUTH);

                // Plain web success: OAuth registration runs with false as its last argument.
                hackUserSuccessfullyRegistered = true;
                AsyncAction.launch(actionKey, ASYNC_ACTION_OAUTH_LOGIN,
                        new AsyncAction.Action() {
                            public ResponseDto run() {
                                return WebService.registerUserUsingOauth(
                                        loginEmail, loginPassword, context,
                                        false);
                            }
                        });
            } else if (status == MintResponseStatus.USER_NOT_ON_IAM) {
                MintOmnitureTrackingUtility
                        .tracePage(PAGENAME_LOGIN_MINT_SHOW_MIGRATION_TRUE);

                // Not-on-IAM status: OAuth registration runs with true as its last argument.
                hackUserSuccessfullyRegistered = false;
                AsyncAction.launch(actionKey, ASYNC_ACTION_OAUTH_LOGIN,
                        new AsyncAction.Action() {
                            public ResponseDto run() {
                                return WebService.registerUserUsingOauth(
                                        loginEmail, loginPassword, context, true);
                            }
                        });
            } else {
                MintOmnitureTrackingUtility.tracePage(PAGENAME_LOGIN_MINT_FAILED);
                // A failed registration clears all prefs and leaves error null, so the dialog
                // offers sign-up. Connection and server failures get messages; any other status
                // also leaves error null.
                String error = null;
                if (status == MintResponseStatus.USER_FAILED_REGISTRATION) {
                    MintSharedPreferences.clearAllPrefs();
                } else if (status == MintResponseStatus.NO_CONNECTION_DETECTED) {
                    error = getString(R.string.mint_no_connection);
                } else if (status == MintResponseStatus.SERVER_UNAVAILABLE
                        || status == MintResponseStatus.OPERATION_FAILED) {
                    error = getString(R.string.mint_service_error_connect);
                }
                loginFailure(error);
            }
        }

    }

    protected void loginSuccess() {
        // The progress-dialog swap is posted to the core handler, while the data fetch is launched
        // right away without waiting for it.
        MintUtils.coreHandler.post(new Runnable() {
            @Override
            public void run() {
                closeDialogs();
                showProgressDialog(R.string.mint_login_progress_msg2, false);
            }

        });

        AsyncAction.launch(actionKey, ASYNC_ACTION_GET_DATA,
                new AsyncAction.Action() {
                    // Fetches data for the stored user id. Its completion (ASYNC_ACTION_GET_DATA)
                    // leads to getDataSuccess.
                    public ResponseDto run() {
                        return WebService.getUserData(context,
                                MintSharedPreferences.getUserId(), NAME_LOGIN,
                                null, true);
                    }
                });
    }

    @Override
    public void loginFailure(String error) {
        // Closes any progress dialog, then shows the failure dialog through the support fragment
        // manager under the "dialog" tag.
        closeDialogs();
        LoginFailureDialogFragment dialog = LoginFailureDialogFragment
                .newInstance(error);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The error is kept in the fragment arguments, so it is still available when the dialog is
     * recreated.
     */
    public static class LoginFailureDialogFragment extends DialogFragment {

        public static LoginFailureDialogFragment newInstance(String error) {
            LoginFailureDialogFragment myFragment = new LoginFailureDialogFragment();

            Bundle args = new Bundle();
            args.putString("login_error", error);
            myFragment.setArguments(args);

            return myFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    getActivity());
            builder.setTitle(R.string.mint_login_failed);

            String error = getArguments().getString("login_error");

            // A null error shows the sign-up prompt. The sign-up button is added only when
            // MintUtils.isMint() passes, and its click closes dialogs and pushes the host
            // activity's signup screen.
            if (error == null) {
                builder.setMessage(R.string.mint_login_sign_up_now);
                if (MintUtils.isMint()) { // for FI Apps do not show signup
                    MintUtils.checkABTestInstructions();
                    builder.setPositiveButton(R.string.mint_signup_title,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    LoginActivity activity = (LoginActivity) getActivity();
                                    activity.closeDialogs();
                                    activity.pushScreen(activity
                                            .getSignupScreenIndex());
                                }
                            });
                }
            } else {
                builder.setMessage(error);
            }

            // The close button has no listener, so it only dismisses the dialog; back also
            // dismisses it because it is cancelable.
            builder.setNegativeButton(R.string.mint_close, null);
            builder.setCancelable(true);

            return builder.create();
        }

    }

    protected void onOAuthLoginCallCompleted(final ResponseDto response) {
        MintResponseStatus status;

        // A null response is handled like an unavailable server, as in the web-login handler.
        if (response == null) {
            status = MintResponseStatus.SERVER_UNAVAILABLE;
        } else {
            status = response.getStatus();
        }

        if (status == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {
            MintSharedPreferences.setNumberOfLogins(0);
            MintSharedPreferences.setNumConsecutiveSuccessLoginDays(0);
            DataUtils.sendBroadcast("com.lorlemex.broadcast.loggedin");
            App.getDelegate().setLogoutLock(false);

            // Which page name is traced depends only on which branch launched this OAuth call.
            if (hackUserSuccessfullyRegistered)
                MintOmnitureTrackingUtility
                        .tracePage(PAGENAME_LOGIN_OAUTH_SUCCESS);
            else
                MintOmnitureTrackingUtility
                        .tracePage(PAGENAME_LOGIN_MINT_SHOW_MIGRATION_TRUE_OAUTH_FALSE);

            loginSuccess();
        } else if (status == MintResponseStatus.USER_NOT_ON_IAM) {
            // The update screen is pushed with updating set, so it survives rotation through
            // onSaveInstanceState.
            updating = true;
            closeDialogs();
            pushScreen(SCREEN_MINT_UPDATE, true);
        } else {
            MintOmnitureTrackingUtility.tracePage(PAGENAME_LOGIN_OAUTH_FAIL);
            // Only no-connection and unavailable-server statuses get messages here. A failed
            // registration clears prefs, and every other status ends with a null error and the
            // sign-up prompt.
            String error = null;
            if (status == MintResponseStatus.USER_FAILED_REGISTRATION) {
                MintSharedPreferences.clearAllPrefs();
            } else if (status == MintResponseStatus.NO_CONNECTION_DETECTED) {
                error = getString(R.string.mint_no_connection);
            } else if (status == MintResponseStatus.SERVER_UNAVAILABLE) {
                error = getString(R.string.mint_service_error_connect);
            }
            loginFailure(error);
        }
    }

    protected void getDataSuccess() {
        // Records the latency measured since login() started, closes dialogs, then leaves the
        // activity.
        setForceUpdate(true);
        MintLatencyTracker.recordNRMetric("Login To Overview", "latency", MintLatencyTracker.ping("loginToOverview"));
        closeDialogs();

        // Launched with extras: finishing returns to the caller; otherwise the overview is opened
        // and this activity finished.
        if (!fromWithinLoginActivity) {// Launched with extras: finishing returns to the launching activity
            finish();
        } else {
            MintUtils.launchOverviewAndFinish(this, true);
        }
    }

    @Override
    public void onRefreshComplete() {
        // DO NOTHING
    }

    @Override
    public void noConnectionDetected() {
        // After the base handling, closes dialogs, toasts the no-connection message and traces the
        // page.
        super.noConnectionDetected();
        closeDialogs();
        String conn = getString(R.string.mint_no_connection);
        MintUtils.toastMessage(this, conn, false);
        tracePage(PAGENAME_LOGIN_NO_CONNECTION);
    }

    @Override
    public void communicationError(int reason) {
        super.communicationError(reason);
        closeDialogs();

        // Builds a resource name per reason, for example reason 5 gives
        // "<package>:string/communication_error.5". getIdentifier returns 0 when no such string
        // exists, and the generic message is used instead.
        String stringId = MintUtils.getApplicationPackage()
                + ":string/communication_error." + reason;
        int id = getResources().getIdentifier(stringId, null, null);
        if (id == 0) {
            id = R.string.mint_communication_error;
        }
        String errorStr = (String) getResources().getText(id);
        MintUtils.toastMessage(this, errorStr, false);
        tracePage(PAGENAME_LOGIN_COMM_ERROR);
    }

    /**
     * Screen that keeps the email and zip text across store/restore. The zip is read or written
     * only when the email field exists.
     */
    class ResetPasswordScreen extends Screen {
        String email;
        String zip;

        ResetPasswordScreen(int index, String name, int layout_id) {
            super(index, name, layout_id);
        }

        protected void storeState() {
            super.storeState();

            EditText temp = (EditText) findViewById(R.id.email);
            if (temp != null) {
                email = temp.getText().toString();

                EditText temp1 = (EditText) findViewById(R.id.zipcode);
                if (temp1 != null) {
                    zip = temp1.getText().toString();
                }
            }
        }

        protected void restoreState() {
            super.restoreState();

            EditText temp = (EditText) findViewById(R.id.email);
            if (temp != null) {
                temp.setText(email);

                EditText temp1 = (EditText) findViewById(R.id.zipcode);
                if (temp1 != null) {
                    temp1.setText(zip);
                }
            }
        }
    }

    class LoginScreen extends Screen {
        /**
         * Copies of the fields' text taken in storeState and written back in restoreState.
         */
        String email;
        String password;

        LoginScreen(int index, String name, int layout_id) {
            super(index, name, layout_id);
        }

        /**
         * The password is read only when the email field was found.
         */
        protected void storeState() {
            super.storeState();

            EditText temp = (EditText) findViewById(R.id.email);
            if (temp != null) {
                email = temp.getText().toString();

                EditText temp1 = (EditText) findViewById(R.id.password);
                if (temp1 != null) {
                    password = temp1.getText().toString();
                }
            }
        }

        protected void restoreState() {
            super.restoreState();

            EditText temp = (EditText) findViewById(R.id.email);
            if (temp != null) {
                temp.setText(email);

                EditText temp1 = (EditText) findViewById(R.id.password);
                if (temp1 != null) {
                    temp1.setText(password);
                }
            }
        }
    }

    /**
     * Subclass with no overrides: it behaves exactly like LoginActivity.
     */
    public static class XLarge extends LoginActivity {

    }
}
