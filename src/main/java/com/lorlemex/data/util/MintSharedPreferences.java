/*
 * Keeps the app's settings and session values in one Android SharedPreferences file and mirrors
 * them in a static in-memory map for fast reads, with every key and value except the format
 * version passed through Encryptor. The static initializer runs the version check and migration
 * first, then builds the map by reading each stored string and converting it to a Boolean,
 * Integer, Long, Date, map, cookie or status object. Each public setter updates the map under the
 * map's own monitor and then persists a string form through putString, which writes under LOCK;
 * getters read only the map. Clearing, entitlement changes and a separate decryption-error flag
 * file sit on top of this pair of stores.
 */
package com.lorlemex.data.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorlemex.data.mm.CreditVendorDataCache;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.service.rest.CreditMonitorService;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.BadPaddingException;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller in the process; the static initializer runs on
 * first use of the class, so any getter call can trigger migration and the cache build.
 */
public class MintSharedPreferences {
    /**
     * Compared with the text stored under MSPV; any other stored value, including a missing one
     * that reads as 0, makes checkAndMigrateIfNeeded run the migration.
     */
    private static final int CURRENT_PREFS_VERSION = 1;
    /**
     * Serves both as the name of a separate preferences file and as the boolean key inside it,
     * used only by setDecryptionError and isDecryptionError.
     */
    public static final String DECRYPTION = "decryption";
    /**
     * Key of the format version; unlike every other key it is written and read as plain text,
     * without Encryptor, by setMSPVersion and getMSPVersion.
     */
    private static final String MSPV = "_mspv";
    private static final String USER_ID = "_uid";
    private static final String TOKEN = "_tkn";
    private static final String GUID = "_guid";
    private static final String LAST_VIEWED_BUDGET_FAMILY = "_lastviewedbudgetfamily";
    private static final String ECTD = "_ectd";
    private static final String MTD = "_mtd";
    private static final String MT_ACC = "_mtacc";
    private static final String COACH_BALANCE_BAR = "_bbal";
    private static final String COACH_HNB_OVERVIEW = "_hnboverview";
    private static final String COACH_HNB_ICON = "_hnbicon";
    private static final String COACH_HNB_TABS = "_hnbtabs";
    private static final String LAST_UPDATE_TIME = "_lut";
    private static final String LUD = "_lud";
    private static final String POD_COOKIE = "_podc";
    private static final String PROFILE_NAME = "_profilename";
    private static final String USER_NAME = "_usrname";
    private static final String USER_MIGRATED_TO_IAM = "_usermigratedtoiam";
    private static final String INC_STATUS = "_ins";
    private static final String CLIENT_TYPE = "_clienttype";
    private static final String TLA = "_tla";
    private static final String MAT_CALL_INSTALL = "_matcallinstall";
    private static final String VERSION_NUMBER = "_versionnumber";
    private static final String CATEGORY_LUT = "_categorylut";
    private static final String ATTACHMENTS_ENABLED = "_attachmentenabled";
    private static final String FEED_ENABLED = "_feedenabled";
    private static final String BILL_PAY_ENABLED = "_billpayenabled";
    private static final String MINT_HB_ENTITLEMENT = "_minthbent";
    private static final String RMA_CONFIG = "_rmaconfig";
    private static final String RMA_SKIP_ALERT = "_rmaskipalert";
    private static final String RMA_PREV_SUCCESS_LOGIN_DATE = "_rmaprevsuccesslogindate";
    private static final String RMA_NUM_LOGINS = "_rmanumlogins";
    private static final String RMA_CONSEC_SUCCESS_LOGIN_DAYS = "_rmaconsecsuccesslogindays";
    private static final String VENMO_TOKEN = "_venmotoken";
    private static final String VENMO_SUPPORTED = "_venmosupported";
    private static final String CREDIT_MONITOR_SUPPORTED = "_creditmonitorsupported";
    private static final String CREDIT_MONITOR_SIGNUP = "_creditmonitorsignup";
    private static final String CREDIT_MONITOR_INVITED = "_creditmonitorinvited";
    private static final String CREDIT_MONITOR_STATUS = "_creditmonitorstatus";
    private static final String AUTO_REFRESH = "_ar";
    private static final String STATUS_MSG = "status_msg";
    private static final String WILL_REFRESH = "_willrefresh";
    private static final String REFRESHING = "refreshing";
    private static final String WAE = "_wae";
    private static final String NTFE = "_ntfe";
    private static final String PCE = "_pce";
    private static final String PCD = "_pcd";
    private static final String WTY = "_wty";
    private static final String CURRENT_VERSION = "_curver";
    private static final String RVU = "_rvu";
    private static final String IUV = "_iuv";
    private static final String RSTAT = "_rstat";
    private static final String PREVIEW = "_prev";
    private static final String CATEGORY_INIT = "_catinit";
    private static final String QDT_SYNC = "_qdt_sync";
    private static final String CM_REG_ID = "_cmregid";
    private static final String CM_REPORT_ID = "_cmreportid";
    private static final String ENVIRONMENT = "_environment";
    private static final String OAUTH_ENABLED = "_oauthenabled";
    private static final String OAUTH_THRESHOLD_ENABLED = "_oauththresholdenabled";
    private static final String OAUTH_THRESHOLD_NUMBER = "_oauththresholdnumber";
    private static final String OAUTH_MIGRATION_SEEN = "_oauthmigrationseen";
    private static final String OAUTH_MIGRATION_SCREEN_THRESHOLD_COUNT = "_oauthmigrationscreenthresholdcount";
    private static final String OAUTH_OVERVIEW_SEEN_COUNT = "_oauthoverviewseencount";
    private static final String OAUTH_LATER_COUNT = "_oauthlatercount";
    private static final String OAUTH_TOKEN = "_oauthtoken";
    private static final String OAUTH_GOOGLE_DOC = "_oauthgoogledoc";
    private static final String OAUTH_PERCT = "_oauthperct";
    private static final String CLIENT_LOCATION = "_userlocation";
    /**
     * When true, getAttachmentEnabled and the four coach getters report false whatever is stored.
     */
    public static boolean DEBUG_COACHES = false;
    static public Integer CREDIT_SCORE_NOT_GRANTED = 0;
    static public Integer UNREGISTERED = 1;
    static public Integer INITIAL_REG_COMPLETE = 2;
    static public Integer QUESTION_REG_COMPLETE = 3;
    private static final String OVERVIEW_SEEN_COUNT = "_overviewseencount";
    private static final String FEEDBACK_CARD_SHOWN_COUNT = "_feedbackcardshowncount";

    /**
     * Cache from key constant to typed value; populatePrefsCache fixes the type per key (Boolean
     * for WAE, Long for USER_ID, Date for LUD, a HashMap for TLA, and so on) and getters cast to
     * that type, so putting another type under a key makes its getter throw ClassCastException.
     * Null until getPreferences builds it.
     */
    private static HashMap<String, Object> preferences;

    /**
     * Held by getString, putString, removeKey, the version methods and the migration call around
     * file access; the cache uses the map itself as its monitor, and no method here takes one of
     * the two locks while holding the other.
     */
    private static final Object LOCK = new Object();

    static {
        // Migration runs before the cache is built so populatePrefsCache reads keys in the current
        // format.
        checkAndMigrateIfNeeded();
        // Without an application instance there is no Context to open the file, so the cache stays
        // null until getPreferences is called again later.
        if (App.getInstance() != null) {
            getPreferences();
        }
    }

    /**
     * Fills the empty map with one entry per cached key. Each value comes from getString and goes
     * through a converter: a missing key gives false, 0 or 0L, so Dates built from missing
     * timestamps are the epoch. A stored string a converter cannot parse, such as "abc" for an
     * Integer key, throws NumberFormatException out of this method and into the catch in
     * getPreferences.
     */
    private static void populatePrefsCache() {
        // LUD is stored as milliseconds since the epoch in decimal text; "1000" becomes a Date one
        // second after the epoch, and a missing value becomes the epoch itself.
        preferences.put(LUD, new Date(getLong(getString(LUD))));
        preferences.put(WTY, getString(WTY));
        preferences.put(CURRENT_VERSION, getString(CURRENT_VERSION));
        preferences.put(WAE, getBoolean(getString(WAE)));
        preferences.put(NTFE, getBoolean(getString(NTFE)));
        preferences.put(PCE, getBoolean(getString(PCE)));
        preferences.put(PCD, getString(PCD));
        preferences.put(RVU, getBoolean(getString(RVU)));
        preferences.put(IUV, getString(IUV));
        preferences.put(RSTAT, getInteger(getString(RSTAT)));
        preferences.put(USER_ID, getLong(getString(USER_ID)));
        preferences.put(TOKEN, getString(TOKEN));
        preferences.put(GUID, getString(GUID));
        preferences.put(ECTD, getString(ECTD));
        preferences.put(MTD, getString(MTD));
        preferences.put(MT_ACC, getLong(getString(MT_ACC))); // Last accessed account
        preferences.put(COACH_BALANCE_BAR, getBoolean(getString(COACH_BALANCE_BAR)));
        // TLA holds JSON object text that is decoded into a map from account id to flag; bad JSON
        // yields a partial or empty map rather than an exception.
        preferences.put(TLA, getTransactionListAvailableDefault(getString(TLA)));
        preferences.put(LAST_UPDATE_TIME, getLong(getString(LAST_UPDATE_TIME)));
        // Null when no cookie is stored; otherwise rebuilt from the JSON text written by
        // setPodCookie.
        preferences.put(POD_COOKIE, getPodCookie(getString(POD_COOKIE)));
        // Unlike the numeric converters, a parse failure here yields null and does not abort the
        // cache build.
        preferences.put(INC_STATUS, getIncrementalStatus(getString(INC_STATUS)));
        preferences.put(PREVIEW, getBoolean(getString(PREVIEW)));
        preferences.put(CATEGORY_INIT, getInteger(getString(CATEGORY_INIT)));
        preferences.put(QDT_SYNC, getString(QDT_SYNC));
        preferences.put(CATEGORY_LUT, getLong(getString(CATEGORY_LUT)));
        preferences.put(MINT_HB_ENTITLEMENT, getBoolean(getString(MINT_HB_ENTITLEMENT)));
        preferences.put(AUTO_REFRESH, getBoolean(getString(AUTO_REFRESH)));
        preferences.put(RMA_CONFIG, getString(RMA_CONFIG));
        preferences.put(RMA_SKIP_ALERT, getBoolean(getString(RMA_SKIP_ALERT)));
        preferences.put(RMA_PREV_SUCCESS_LOGIN_DATE, new Date(getLong(getString(RMA_PREV_SUCCESS_LOGIN_DATE))));
        preferences.put(RMA_NUM_LOGINS, getLong(getString(RMA_NUM_LOGINS)));
        preferences.put(RMA_CONSEC_SUCCESS_LOGIN_DAYS, getInteger(getString(RMA_CONSEC_SUCCESS_LOGIN_DAYS)));

        // On-boarding coaches
        preferences.put(COACH_HNB_OVERVIEW, getBoolean(getString(COACH_HNB_OVERVIEW)));
        preferences.put(COACH_HNB_ICON, getBoolean(getString(COACH_HNB_ICON)));
        preferences.put(COACH_HNB_TABS, getBoolean(getString(COACH_HNB_TABS)));

        preferences.put(USER_NAME, getString(USER_NAME));
        preferences.put(LAST_VIEWED_BUDGET_FAMILY, getBoolean(getString(LAST_VIEWED_BUDGET_FAMILY)));

        preferences.put(ATTACHMENTS_ENABLED, getBoolean(getString(ATTACHMENTS_ENABLED)));

        preferences.put(USER_MIGRATED_TO_IAM, getBoolean(getString(USER_MIGRATED_TO_IAM)));

        preferences.put(MAT_CALL_INSTALL, getBoolean(getString(MAT_CALL_INSTALL)));
        preferences.put(VERSION_NUMBER, getString(VERSION_NUMBER));

        preferences.put(OAUTH_TOKEN, getString(OAUTH_TOKEN));
        preferences.put(OAUTH_ENABLED, getBoolean(getString(OAUTH_ENABLED)));
        preferences.put(OAUTH_THRESHOLD_ENABLED, getBoolean(getString(OAUTH_THRESHOLD_ENABLED)));
        preferences.put(OAUTH_THRESHOLD_NUMBER, getInteger(getString(OAUTH_THRESHOLD_NUMBER)));
        preferences.put(OAUTH_MIGRATION_SEEN, getBoolean(getString(OAUTH_MIGRATION_SEEN)));
        preferences.put(OAUTH_MIGRATION_SCREEN_THRESHOLD_COUNT, getInteger(getString(OAUTH_MIGRATION_SCREEN_THRESHOLD_COUNT)));
        preferences.put(OAUTH_OVERVIEW_SEEN_COUNT, getLong(getString(OAUTH_OVERVIEW_SEEN_COUNT)));
        preferences.put(OAUTH_LATER_COUNT, getInteger(getString(OAUTH_LATER_COUNT)));
        preferences.put(VENMO_SUPPORTED, getBoolean(getString(VENMO_SUPPORTED)));

        preferences.put(CREDIT_MONITOR_SUPPORTED, getBoolean(getString(CREDIT_MONITOR_SUPPORTED)));
        preferences.put(CREDIT_MONITOR_SIGNUP, getBoolean(getString(CREDIT_MONITOR_SIGNUP)));
        preferences.put(CREDIT_MONITOR_INVITED, getBoolean(getString(CREDIT_MONITOR_INVITED)));

        preferences.put(WILL_REFRESH, getBoolean(getString(WILL_REFRESH)));
        preferences.put(REFRESHING, getBoolean(getString(REFRESHING)));
        preferences.put(STATUS_MSG, getString(STATUS_MSG));
        preferences.put(CREDIT_MONITOR_STATUS, getString(CREDIT_MONITOR_STATUS));

        preferences.put(ENVIRONMENT, getString(ENVIRONMENT));
        preferences.put(CLIENT_TYPE, getString(CLIENT_TYPE));
        preferences.put(CLIENT_LOCATION, getString(CLIENT_LOCATION));

        preferences.put(CM_REG_ID, getString(CM_REG_ID));
        preferences.put(CM_REPORT_ID, getString(CM_REPORT_ID));

        preferences.put(OAUTH_GOOGLE_DOC, getBoolean(getString(OAUTH_GOOGLE_DOC)));
        preferences.put(OAUTH_PERCT, getInteger(getString(OAUTH_PERCT)));

        preferences.put(FEED_ENABLED, getBoolean(getString(FEED_ENABLED)));
        preferences.put(BILL_PAY_ENABLED, getBoolean(getString(BILL_PAY_ENABLED)));
        preferences.put(PROFILE_NAME, getString(PROFILE_NAME));

        preferences.put(OVERVIEW_SEEN_COUNT, getInteger(getString(OVERVIEW_SEEN_COUNT)));
        preferences.put(FEEDBACK_CARD_SHOWN_COUNT, getInteger(getString(FEEDBACK_CARD_SHOWN_COUNT)));
    }

    /**
     * Every read and write goes to this one private file, "com.lorlemex.sharedpreferences". The
     * decryption flag uses a separate file, so clearing this one leaves that flag alone.
     */
    private static SharedPreferences getSharedPreferences() {
        return App.getInstance().getSharedPreferences(
                "com.lorlemex.sharedpreferences", Context.MODE_PRIVATE);
    }

    /**
     * Brings the stored file to CURRENT_PREFS_VERSION. A new or cleared file has no version, which
     * reads as 0, so migrate runs and setMSPVersion then records 1; later calls see 1 and do
     * nothing. The version is written only after migrate returns, so an exception from migrate
     * leaves it unset and the migration is tried again on the next call.
     */
    public static void checkAndMigrateIfNeeded() {
        if (getMSPVersion() != CURRENT_PREFS_VERSION) {
            synchronized (LOCK) {
                MintSharedPreferencesMigration.migrate(getSharedPreferences()); // synchronized
            }
            setMSPVersion();    // synchronized
        }
    }

    /**
     * The key goes through Encryptor.encryptString, so this finds an entry written by putString
     * only when that call gives the same output for the same key each time. A missing key returns
     * null without calling decryptString; whatever decryptString throws on a damaged value reaches
     * the caller, and during the cache build that ends in the catch of getPreferences.
     */
    public static String getString(String key) {
        String reply = null;
        synchronized (LOCK) {
            SharedPreferences prefs = getSharedPreferences();
            String encryotedKey = Encryptor.encryptString(key);
            String encryptedReplyedValue = prefs.getString(encryotedKey, null);
            if (encryptedReplyedValue != null)
                reply = Encryptor.decryptString(encryptedReplyedValue);
        }
        return reply;
    }

    /**
     * Writes one value with commit, which returns only after the file is written, inside LOCK so
     * concurrent writers from this class do not interleave their editors. Callers pass the string
     * form of the value, and the matching converter in populatePrefsCache must be able to parse it
     * back on the next cache build.
     */
    public static void putString(String key, String value) {
        synchronized (LOCK) {
            String encrKey = Encryptor.encryptString(key);
            String encrValue = Encryptor.encryptString(value);

            SharedPreferences prefs = getSharedPreferences();
            Editor editor = prefs.edit();
            editor.putString(encrKey, encrValue);
            editor.commit();
        }
    }

    /**
     * The key is transformed the same way as in putString so it matches the stored entry. Only the
     * file changes; callers that cache the key update the map themselves, as
     * removeIncrementalStatus does.
     */
    public static void removeKey(String key) {
        String encrKey = Encryptor.encryptString(key);

        synchronized (LOCK) {
            SharedPreferences prefs = getSharedPreferences();
            Editor editor = prefs.edit();
            editor.remove(encrKey);
            editor.commit();
        }
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case; null and any other text,
     * such as "yes" or "1", give false.
     */
    private static boolean getBoolean(String name) {
        return name == null ? false : Boolean.parseBoolean(name);
    }

    /**
     * Null gives 0; text that is not a decimal int throws NumberFormatException, which aborts
     * populatePrefsCache.
     */
    private static Integer getInteger(String name) {
        return name == null ? 0 : Integer.parseInt(name);
    }

    /**
     * Same rule for longs: "1500" gives 1500L, null gives 0L, and non-numeric text throws.
     */
    private static Long getLong(String name) {
        return name == null ? 0l : Long.parseLong(name);
    }

    /**
     * A missing or null entry counts as false. The cast assumes a Boolean was stored under the
     * key.
     */
    private static boolean readBooleanPref(String prefKey) {
        synchronized (preferences) {
            Object pref = preferences.get(prefKey);
            return pref != null && ((Boolean) pref).booleanValue();
        }
    }

    /* ********** START READ/WRITE MSPVERSION ********** */
    public static void setMSPVersion() {
        // Writes the raw key and the text "1" without Encryptor, matching the raw read in
        // getMSPVersion.
        synchronized (LOCK) {
            SharedPreferences prefs = getSharedPreferences();
            Editor editor = prefs.edit();
            editor.putString(MSPV, Integer.toString(CURRENT_PREFS_VERSION));
            editor.commit();
        }
    }

    /**
     * Returns 0 when the key is absent, which is what makes checkAndMigrateIfNeeded migrate a
     * fresh or cleared file.
     */
    public static int getMSPVersion() {
        synchronized (LOCK) {
            SharedPreferences prefs = getSharedPreferences();
            String val = prefs.getString(MSPV, null);
            return getInteger(val);
        }
    }
    /* ********** END READ/WRITE MSPVERSION ********** */

    /* ********** START LAST UPDATE DATE ********** */
    public static void setLastUpdateDate(Date lastUpdateDate) {
        // The cache keeps the Date object itself, while the file gets its millisecond count, the
        // form populatePrefsCache turns back into a Date.
        synchronized (preferences) {
            preferences.put(LUD, lastUpdateDate);
        }
        putString(LUD, String.valueOf(lastUpdateDate.getTime()));
    }

    /**
     * After a full cache build this is not null: a value never set reads as the epoch Date.
     */
    public static Date getLastUpdateDate() {
        synchronized (preferences) {
            return (Date) preferences.get(LUD);
        }
    }
    /* ********** END LAST UPDATE DATE ********** */

    public static void setWidgetType(String widgetType) {
        // Same two steps as every setter below: cache first, then file. A reader on another thread
        // can see the new cached value before commit has finished writing it.
        synchronized (preferences) {
            preferences.put(WTY, widgetType);
        }
        putString(WTY, widgetType);
    }

    public static String getWidgetType() {
        synchronized (preferences) {
            return (String) preferences.get(WTY);
        }
    }

    public static void setCurrentVersion(String currentVersion) {
        synchronized (preferences) {
            preferences.put(CURRENT_VERSION, currentVersion);
        }
        putString(CURRENT_VERSION, currentVersion);
    }

    public static String getCurrentVersion() {
        synchronized (preferences) {
            return (String) preferences.get(CURRENT_VERSION);
        }
    }

    public static void setAutoRefreshEnabled(boolean isEnabled) {
        synchronized (preferences) {
            preferences.put(AUTO_REFRESH, isEnabled);
        }
        putString(AUTO_REFRESH, String.valueOf(isEnabled));
        // The broadcast goes out only after both the cache and the file hold the new flag, so a
        // receiver that reads isAutoRefreshEnabled sees it.
        DataUtils.sendBroadcast("com.lorlemex.notification.ACTION_ENABLED");
    }

    public static boolean isAutoRefreshEnabled() {
        return readBooleanPref(AUTO_REFRESH);
    }

    public static void setWidgetAccessEnabled(boolean isEnabled) {
        synchronized (preferences) {
            preferences.put(WAE, isEnabled);
        }
        putString(WAE, String.valueOf(isEnabled));
        // Sent after the flag is stored in both places, with an action name of its own.
        DataUtils.sendBroadcast("com.lorlemex.broadcast.widget_access");
    }

    public static boolean isWidgetAccessEnabled() {
        return readBooleanPref(WAE);
    }

    public static void setNotificationsEnabled(boolean isEnabled) {
        synchronized (preferences) {
            preferences.put(NTFE, isEnabled);
        }
        putString(NTFE, String.valueOf(isEnabled));
        // Shares its action name with setAutoRefreshEnabled, so a receiver cannot tell from the
        // action alone which of the two flags changed.
        DataUtils.sendBroadcast("com.lorlemex.notification.ACTION_ENABLED");
    }

    public static boolean isNotificationsEnabled() {
        return readBooleanPref(NTFE);
    }

    public static void setPasscodeEnabled(boolean isEnabled) {
        synchronized (preferences) {
            preferences.put(PCE, isEnabled);
        }
        putString(PCE, String.valueOf(isEnabled));
    }

    public static boolean isPasscodeEnabled() {
        return readBooleanPref(PCE);
    }

    public static void setPasscode(String password) {
        synchronized (preferences) {
            preferences.put(PCD, password);
        }
        putString(PCD, password);
    }

    public static String getPasscode() {
        synchronized (preferences) {
            return (String) preferences.get(PCD);
        }
    }

    public static void setShouldRemindOfUpdate(boolean remindOfUpdate) {
        synchronized (preferences) {
            preferences.put(RVU, remindOfUpdate);
        }
        putString(RVU, String.valueOf(remindOfUpdate));
    }

    public static boolean shouldRemindOfVersionUpdate() {
        return readBooleanPref(RVU);
    }

    public static void setIgnoreVersionUpdate(String ignoreVersion) {
        synchronized (preferences) {
            preferences.put(IUV, ignoreVersion);
        }
        putString(IUV, ignoreVersion);
    }

    /**
     * Turns a missing value into the empty string, so callers can compare versions without a null
     * check.
     */
    public static String getIgnoreVersionUpdate() {
        String reply;
        synchronized (preferences) {
            reply = (String) preferences.get(IUV);
        }
        if (reply == null)
            reply = "";
        return reply;
    }

    /**
     * Stored as decimal text and read back as an Integer by populatePrefsCache.
     */
    public static void setResponseStatus(Integer status) {
        synchronized (preferences) {
            preferences.put(RSTAT, status);
        }
        putString(RSTAT, String.valueOf(status));
    }

    public static Integer getResponseStatus() {
        synchronized (preferences) {
            return (Integer) preferences.get(RSTAT);
        }
    }

    public static void setUserId(Long userId) {
        synchronized (preferences) {
            preferences.put(USER_ID, userId);
        }
        putString(USER_ID, String.valueOf(userId));
    }

    public static Long getUserId() {
        synchronized (preferences) {
            return (Long) preferences.get(USER_ID);
        }
    }

    public static void setClientType(String clientType) {
        synchronized (preferences) {
            preferences.put(CLIENT_TYPE, clientType);
        }
        putString(CLIENT_TYPE, clientType);
    }

    public static String getClientType() {
        synchronized (preferences) {
            return (String) preferences.get(CLIENT_TYPE);
        }
    }

    public static void setProfileName(String profileName) {
        synchronized (preferences) {
            preferences.put(PROFILE_NAME, profileName);
        }
        putString(PROFILE_NAME, profileName);
    }

    public static String getProfileName() {
        synchronized (preferences) {
            return (String) preferences.get(PROFILE_NAME);
        }
    }

    public static void setUsername(String uname) {
        synchronized (preferences) {
            preferences.put(USER_NAME, uname);
        }
        putString(USER_NAME, uname);
    }

    public static String getUsername() {
        synchronized (preferences) {
            return (String) preferences.get(USER_NAME);
        }
    }

    /**
     * String.valueOf turns a null token into the text "null", and that text is what the next cache
     * build loads, while the current cache keeps null.
     */
    public static void setToken(String token) {
        synchronized (preferences) {
            preferences.put(TOKEN, token);
        }
        putString(TOKEN, String.valueOf(token));
    }

    public static String getToken() {
        synchronized (preferences) {
            return (String) preferences.get(TOKEN);
        }
    }

    public static void setOauthEnabled(boolean enabled) {
        synchronized (preferences) {
            preferences.put(OAUTH_ENABLED, enabled);
        }
        putString(OAUTH_ENABLED, String.valueOf(enabled));
    }

    /**
     * The outer lock and the one taken inside readBooleanPref are the same monitor; Java monitors
     * are reentrant, so the nested entry does not block.
     */
    public static boolean isOauthEnabled() {
        synchronized (preferences) {
            return readBooleanPref(OAUTH_ENABLED);
        }
    }

    public static void setOauthToken(String oauthToken) {
        synchronized (preferences) {
            preferences.put(OAUTH_TOKEN, oauthToken);
        }
        putString(OAUTH_TOKEN, String.valueOf(oauthToken));
    }

    public static String getOauthToken() {
        synchronized (preferences) {
            return (String) preferences.get(OAUTH_TOKEN);
        }
    }

    public static void setOauthThresholdEnabled(boolean enabled) {
        synchronized (preferences) {
            preferences.put(OAUTH_THRESHOLD_ENABLED, enabled);
        }
        putString(OAUTH_THRESHOLD_ENABLED, String.valueOf(enabled));
    }

    public static boolean isOauthThresholdEnabled() {
        synchronized (preferences) {
            return readBooleanPref(OAUTH_THRESHOLD_ENABLED);
        }
    }

    public static void setOauthThresholdValue(int v) {
        synchronized (preferences) {
            preferences.put(OAUTH_THRESHOLD_NUMBER, v);
        }
        putString(OAUTH_THRESHOLD_NUMBER, String.valueOf(v));
    }

    public static Integer getOauthThresholdValue() {
        synchronized (preferences) {
            return (Integer) preferences.get(OAUTH_THRESHOLD_NUMBER);
        }
    }

    public static void setOauthMigrationSeen(boolean seen) {
        synchronized (preferences) {
            preferences.put(OAUTH_MIGRATION_SEEN, seen);
        }
        putString(OAUTH_MIGRATION_SEEN, String.valueOf(seen));
    }

    public static boolean isOauthMigrationSeen() {
        synchronized (preferences) {
            return readBooleanPref(OAUTH_MIGRATION_SEEN);
        }
    }

    public static void setOauthMigrationScreenThresholdCount(int v) {
        synchronized (preferences) {
            preferences.put(OAUTH_MIGRATION_SCREEN_THRESHOLD_COUNT, v);
        }
        putString(OAUTH_MIGRATION_SCREEN_THRESHOLD_COUNT, String.valueOf(v));
    }

    public static Integer getOauthMigrationScreenThresholdCount() {
        synchronized (preferences) {
            return (Integer) preferences.get(OAUTH_MIGRATION_SCREEN_THRESHOLD_COUNT);
        }
    }

    public static void setOauthOverviewSeenCount(long v) {
        synchronized (preferences) {
            preferences.put(OAUTH_OVERVIEW_SEEN_COUNT, v);
        }
        putString(OAUTH_OVERVIEW_SEEN_COUNT, String.valueOf(v));
    }

    public static Long getOauthOverviewSeenCount() {
        synchronized (preferences) {
            return (Long) preferences.get(OAUTH_OVERVIEW_SEEN_COUNT);
        }
    }

    public static void setOauthLaterCount(int count) {
        synchronized (preferences) {
            preferences.put(OAUTH_LATER_COUNT, count);
        }
        putString(OAUTH_LATER_COUNT, String.valueOf(count));
    }

    /**
     * The int return unboxes the cached Integer, which populatePrefsCache sets to 0 when nothing
     * is stored.
     */
    public static int getOauthLaterCount() {
        synchronized (preferences) {
            return (Integer) preferences.get(OAUTH_LATER_COUNT);
        }
    }


    public static void setSendOauthToGoogle(Context c, boolean enabled) {
        synchronized (preferences) {
            preferences.put(OAUTH_GOOGLE_DOC, enabled);
        }
        putString(OAUTH_GOOGLE_DOC, String.valueOf(enabled));
    }

    public static boolean isSendOauthToGoogleEnabled() {
        synchronized (preferences) {
            return readBooleanPref(OAUTH_GOOGLE_DOC);
        }
    }

    /**
     * Unboxes like getOauthLaterCount; 0 when never stored.
     */
    public static int getOauthPerct() {
        synchronized (preferences) {
            return (Integer) preferences.get(OAUTH_PERCT);
        }
    }

    public static void setOauthPerct(int perct) {
        synchronized (preferences) {
            preferences.put(OAUTH_PERCT, perct);
        }
        putString(OAUTH_PERCT, String.valueOf(perct));
    }

    /* ********** START GUID ********** */
    public static void setGuid(String guid) {
        synchronized (preferences) {
            preferences.put(GUID, guid);
        }
        putString(GUID, guid);
    }

    public static String getGuid() {
        synchronized (preferences) {
            return (String) preferences.get(GUID);
        }
    }
    /* ********** END GUID ********** */

    /* ********** START Earliest Contiguous Transaction Date ********** */
    public static void setEarliestContiguousTransactionDate(String earliestTxnDate) {
        synchronized (preferences) {
            preferences.put(ECTD, earliestTxnDate);
        }
        putString(ECTD, earliestTxnDate);
    }

    public static String getEarliestContiguousTransactionDate() {
        synchronized (preferences) {
            return (String) preferences.get(ECTD);
        }
    }
    /* ********** END Earliest Contiguous Transaction Date ********** */

    /* ********** START LAST Manual Payment Type ********** */
    public static void setManualPaymentTypeDetails(String str) {
        synchronized (preferences) {
            preferences.put(MTD, str);
        }
        putString(MTD, str);
    }

    public static String getManualPaymentTypeDetails() {
        synchronized (preferences) {
            return (String) preferences.get(MTD);
        }
    }

    /* ********** END LAST Manual Payment Type ********** */

    /* ********** START MAT CALL INSTALL ********** */
    public static void setMatCallInstall(boolean should) {
        synchronized (preferences) {
            preferences.put(MAT_CALL_INSTALL, should);
        }
        putString(MAT_CALL_INSTALL, String.valueOf(should));
    }

    public static boolean getMatCallInstall() {
        synchronized (preferences) {
            return readBooleanPref(MAT_CALL_INSTALL);
        }
    }
    /* ********** END MAT CALL INSTALL ********** */

    /* ********** START VERSION NUMBER ********** */
    public static void setVersionNumber(String versionNumber) {
        synchronized (preferences) {
            preferences.put(VERSION_NUMBER, versionNumber);
        }
        putString(VERSION_NUMBER, versionNumber);
    }

    public static String getVersionNumber() {
        synchronized (preferences) {
            return (String) preferences.get(VERSION_NUMBER);
        }
    }
    /* ********** END VERSION NUMBER ********** */

    /* ********** START ATTACHMENT ENABLED ********** */
    public static void setAttachmentsEnabled(boolean b) {
        synchronized (preferences) {
            preferences.put(ATTACHMENTS_ENABLED, b);
        }
        putString(ATTACHMENTS_ENABLED, String.valueOf(b));
    }

    /**
     * DEBUG_COACHES overrides the stored value; while it is true this returns false even after
     * setAttachmentsEnabled(true).
     */
    public static boolean getAttachmentEnabled() {
        return !DEBUG_COACHES && readBooleanPref(ATTACHMENTS_ENABLED);
    }
    /* ********** END ATTACHMENT ENABLED ********** */

    public static void setCoachBalanceBarShown(boolean b) {
        synchronized (preferences) {
            preferences.put(COACH_BALANCE_BAR, b);
        }
        putString(COACH_BALANCE_BAR, String.valueOf(b));
    }

    /**
     * Same override as getAttachmentEnabled; clearAllPrefs reads the coach flags through these
     * getters.
     */
    public static boolean getCoachBalanceBarShown() {
        return !DEBUG_COACHES && readBooleanPref(COACH_BALANCE_BAR);
    }

    public static void setCoachHnbOverviewShown(boolean b) {
        synchronized (preferences) {
            preferences.put(COACH_HNB_OVERVIEW, b);
        }
        putString(COACH_HNB_OVERVIEW, String.valueOf(b));
    }

    public static boolean getCoachHnbOverviewShown() {
        return !DEBUG_COACHES && readBooleanPref(COACH_HNB_OVERVIEW);
    }

    public static void setCoachHnbIconShown(boolean b) {
        synchronized (preferences) {
            preferences.put(COACH_HNB_ICON, b);
        }
        putString(COACH_HNB_ICON, String.valueOf(b));
    }

    public static boolean getCoachHnbIconShown() {
        return !DEBUG_COACHES && readBooleanPref(COACH_HNB_ICON);
    }

    public static void setCoachHnbTabsShown(boolean b) {
        synchronized (preferences) {
            preferences.put(COACH_HNB_TABS, b);
        }
        putString(COACH_HNB_TABS, String.valueOf(b));
    }

    public static boolean getCoachHnbTabsShown() {
        return !DEBUG_COACHES && readBooleanPref(COACH_HNB_TABS);
    }

    /* ********** START FEED ENABLED ********** */
    public static void setFeedsEnabled(boolean isEnabled) {
        synchronized (preferences) {
            preferences.put(FEED_ENABLED, isEnabled);
        }
        putString(FEED_ENABLED, String.valueOf(isEnabled));
    }

    public static boolean isFeedsEnabled() {
        return readBooleanPref(FEED_ENABLED);
    }
    /* ********** END FEED ENABLED ********** */

    /* ********** START BILLPAY ENABLED ********** */
    public static void setBillPayEnabled(boolean isEnabled) {
        synchronized (preferences) {
            preferences.put(BILL_PAY_ENABLED, isEnabled);
        }
        putString(BILL_PAY_ENABLED, String.valueOf(isEnabled));
    }

    public static boolean isBillPayEnabled() {
        return readBooleanPref(BILL_PAY_ENABLED);
    }
    /* ********** END BILLPAY ENABLED ********** */

    private static Object getTransactionListAvailableDefault(String temp) {
        // Builds a map from account id to flag from text like {"42":"true","7":"false"}, which
        // yields 42 to true and 7 to false. Entries are added as they are read, so if a later key
        // is not a number the map keeps the entries already added and the error is only logged.
        // Null input yields an empty map.
        HashMap<Long, Boolean> reply = new HashMap<Long, Boolean>();

        if (temp != null) {
            try {
                JSONObject obj = new JSONObject(temp);
                Iterator<?> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String vlue = obj.getString(key);
                    // Long.parseLong throws NumberFormatException for a non-numeric key; it is
                    // caught below together with JSON errors.
                    reply.put(Long.parseLong(key), Boolean.parseBoolean(vlue));
                }
            } catch (Exception e) {
                Log.e("com.lorlemex.data", "JSON parsing exception");
            }
        }
        return reply;
    }

    /**
     * A missing map or account means false; after a full cache build the map exists, possibly
     * empty.
     */
    public static boolean isTxnListAvailableDefault(long accountId) {
        synchronized (preferences) {
            HashMap<Long, Boolean> map = (HashMap<Long, Boolean>) preferences
                    .get(TLA);
            if (map != null) {
                Object obj = map.get(accountId);
                if (obj != null)
                    return (Boolean) obj;
            }
            return false;
        }
    }


    /**
     * Updates the cached map in place, then merges the single entry into the stored JSON rather
     * than serializing the whole cached map. Stored keys and values are both strings: setting
     * account 42 to false over {"7":"true"} writes an object holding 7 to "true" and 42 to
     * "false". If the stored text fails to parse, the error is logged and the file keeps its old
     * text while the cache already holds the new flag.
     */
    public static void setTxnListAvailableDefault(long accountId, boolean value) {
        synchronized (preferences) {
            HashMap<Long, Boolean> map = (HashMap<Long, Boolean>) preferences
                    .get(TLA);
            if (map == null)
                map = new HashMap<Long, Boolean>();

            map.put(accountId, value);
            preferences.put(TLA, map);
        }
        String temp = getString(TLA);

        try {
            HashMap<String, String> map = new HashMap<String, String>();
            if (temp != null) {
                JSONObject obj = new JSONObject(temp);
                Iterator<?> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String vlue = obj.getString(key);
                    map.put(key, vlue);
                }
            }

            Gson gson = new Gson();
            // Put after the old entries are copied, so it replaces any earlier value for the same
            // account.
            map.put(String.valueOf(accountId), String.valueOf(value));
            String str = gson.toJson(map);
            putString(TLA, str);
        } catch (Exception e) {
            Log.e("com.lorlemex.data", "JSON parsing exception");
        }
    }

    public static void setLastUpdateTime(long mintLastUpdateTime) {
        synchronized (preferences) {
            preferences.put(LAST_UPDATE_TIME, mintLastUpdateTime);
        }
        putString(LAST_UPDATE_TIME, String.valueOf(mintLastUpdateTime));
    }

    /**
     * Unboxes the cached Long; getPreferences calls this right after populating, so a missing or
     * wrongly typed entry surfaces there as an exception.
     */
    public static long getLastUpdateTime() {
        synchronized (preferences) {
            Object reply = preferences.get(LAST_UPDATE_TIME);
            return (Long) reply;
        }
    }

    public static Cookie getPodCookie() {
        synchronized (preferences) {
            return (Cookie) preferences.get(POD_COOKIE);
        }
    }

    /**
     * Rebuilds a cookie from the JSON written by setPodCookie; only name, value, expiry date, path
     * and domain are carried, so any other attribute of the saved cookie comes back at the
     * BasicClientCookie default.
     */
    private static Cookie getPodCookie(String temp) {
        Cookie reply;

        if (temp == null) {
            reply = null;
        } else {
            Gson gson = new Gson();
            JsonCookie jc = gson.fromJson(temp, JsonCookie.class);

            reply = new BasicClientCookie(jc.getName(), jc.getValue());
            ((BasicClientCookie) reply).setExpiryDate(jc.getExpiryDate());
            ((BasicClientCookie) reply).setPath(jc.getPath());
            ((BasicClientCookie) reply).setDomain(jc.getDomain());
        }
        return reply;
    }

    /**
     * The cache keeps the caller's Cookie object, while the file keeps only the five fields copied
     * into JsonCookie; after the next cache build getPodCookie returns a BasicClientCookie holding
     * just those fields.
     */
    public static void setPodCookie(Cookie cookie) {
        synchronized (preferences) {
            preferences.put(POD_COOKIE, cookie);
        }

        JsonCookie jc = new JsonCookie();
        jc.setName(cookie.getName());
        jc.setValue(cookie.getValue());
        jc.setExpiryDate(cookie.getExpiryDate());
        jc.setPath(cookie.getPath());
        jc.setDomain(cookie.getDomain());

        Gson gson = new Gson();
        String str = gson.toJson(jc);
        putString(POD_COOKIE, str);
    }

    /**
     * Saved as the Gson JSON of the object, while the cache holds the same instance the caller
     * passed, so later changes to it show in the cache but reach the file only when this is called
     * again.
     */
    public static void setIncrementalStatus(IncrementalStatus syncStatus) {
        synchronized (preferences) {
            preferences.put(INC_STATUS, syncStatus);
        }

        Gson gson = new Gson();
        String str = gson.toJson(syncStatus);

        putString(INC_STATUS, str);
    }

    /**
     * Leaves the key in the map with a null value; getIncrementalStatus treats that the same as a
     * missing entry.
     */
    public static void removeIncrementalStatus() {
        synchronized (preferences) {
            preferences.put(INC_STATUS, null);
        }
        removeKey(INC_STATUS);
    }

    /**
     * Never returns null: a missing status yields a new IncrementalStatus on each call, which is
     * not stored, so changes to it last only if it is passed to setIncrementalStatus.
     */
    public static IncrementalStatus getIncrementalStatus() {
        IncrementalStatus incStatus;

        synchronized (preferences) {
            incStatus = (IncrementalStatus) preferences.get(INC_STATUS);
        }
        if (incStatus == null) {
            incStatus = new IncrementalStatus();
        }
        return incStatus;
    }

    /**
     * Parse errors are printed and turned into null so a damaged status does not abort the cache
     * build.
     */
    private static IncrementalStatus getIncrementalStatus(String temp) {
        IncrementalStatus status;

        if (temp == null) {
            status = null;
        } else {
            try {
                Gson gson = new Gson();
                status = gson.fromJson(temp, IncrementalStatus.class);
            } catch (Exception e) {
                e.printStackTrace();
                status = null;
            }
        }
        return status;
    }

    /* ********* START PREVIEW ENABLED ********** */
    public static void setPreviewEnabled(boolean isEnabled) {
        synchronized (preferences) {
            preferences.put(PREVIEW, isEnabled);
        }
        putString(PREVIEW, String.valueOf(isEnabled));
    }

    public static boolean isPreviewEnabled() {
        return readBooleanPref(PREVIEW);
    }
    /* ********** END PREVIEW ENABLED ********** */

    /* ********* START CATEGORY INITIALIZE VALUE ********** */
    public static void setCategoryInitializeValue(int catInit) {
        synchronized (preferences) {
            preferences.put(CATEGORY_INIT, catInit);
        }
        putString(CATEGORY_INIT, String.valueOf(catInit));
    }

    public static Integer getCategoryInitializeValue() {
        synchronized (preferences) {
            return (Integer) preferences.get(CATEGORY_INIT);
        }
    }
    /* ********** END CATEGORY INITIALIZE VALUE ********** */

    /* ********* START QDT SYNC ********** */
    public static void setQdtSync(String qdtSync) {
        synchronized (preferences) {
            preferences.put(QDT_SYNC, qdtSync);
        }
        putString(QDT_SYNC, qdtSync);
    }

    public static String getQdtSync() {
        synchronized (preferences) {
            return (String) preferences.get(QDT_SYNC);
        }
    }
    /* ********** END QDT SYNC ********** */

    /* ********* START LAST CATEGORY UPDATE TIME ********** */
    public static void setLastCategoryUpdateTime(Long catLUT) {
        synchronized (preferences) {
            preferences.put(CATEGORY_LUT, catLUT);
        }
        putString(CATEGORY_LUT, String.valueOf(catLUT));
    }

    /**
     * The instanceof check covers a null stored by setLastCategoryUpdateTime(null) as well as a
     * missing entry, both giving 0.
     */
    public static long getLastCategoryUpdateTime() {
        synchronized (preferences) {
            Object obj = preferences.get(CATEGORY_LUT);
            if (obj instanceof Long) {
                return (Long) obj;
            } else {
                return 0;
            }
        }
    }
    /* ********** END LAST CATEGORY UPDATE TIME ********** */

    public static void checkEntitlementChange(boolean newEntitlement) {
        // Acts only when the entitlement flips. Stored false and new true saves true and calls
        // setClearAllData(true); stored true and new false calls setClearAllData(false). Because
        // populatePrefsCache always puts MINT_HB_ENTITLEMENT, containsKey is true for any fully
        // built cache, so the flag passed on then equals newEntitlement.
        boolean oldEntitlement = getEntitlement();
        if (oldEntitlement != newEntitlement) {
            // Evaluated before setEntitlement, which puts the key in the map.
            boolean justLoggedInAgain = newEntitlement && preferences.containsKey(MINT_HB_ENTITLEMENT);
            setEntitlement(newEntitlement);
            DataUtils.setClearAllData(justLoggedInAgain);
        }
    }

    public static void setEntitlement(boolean entitled) {
        synchronized (preferences) {
            preferences.put(MINT_HB_ENTITLEMENT, entitled);
        }
        putString(MINT_HB_ENTITLEMENT, String.valueOf(entitled));
    }

    public static boolean getEntitlement() {
        return readBooleanPref(MINT_HB_ENTITLEMENT);
    }

    public static boolean isSkipRateAppAlert() {
        synchronized (preferences) {
            return readBooleanPref(RMA_SKIP_ALERT);
        }
    }

    public static void setSkipRateAppAlert(boolean isSkipAlert) {
        synchronized (preferences) {
            preferences.put(RMA_SKIP_ALERT, isSkipAlert);
        }
        putString(RMA_SKIP_ALERT, String.valueOf(isSkipAlert));
    }


    /**
     * Long from the cache, 0 after a full build when nothing was stored.
     */
    public static Long getNumberOfLogins() {
        synchronized (preferences) {
            return (Long) preferences.get(RMA_NUM_LOGINS);
        }
    }

    public static void setNumberOfLogins(long numberOfLogins) {
        synchronized (preferences) {
            preferences.put(RMA_NUM_LOGINS, numberOfLogins);
        }
        putString(RMA_NUM_LOGINS, String.valueOf(numberOfLogins));
    }

    /**
     * Uses toString instead of a cast and returns null when the value is unset.
     */
    public static String getRateMyAppConfig() {
        synchronized (preferences) {
            Object temp = preferences.get(RMA_CONFIG);
            return (null == temp) ? null : temp.toString();
        }
    }


    public static void setRateMyAppConfig(String rateMyAppConfig) {
        synchronized (preferences) {
            preferences.put(RMA_CONFIG, rateMyAppConfig);
        }
        putString(RMA_CONFIG, rateMyAppConfig);
    }

    /**
     * Not null after a full cache build: a missing value loads as the epoch Date.
     */
    public static Date getPrevSuccessLoginDate() {
        synchronized (preferences) {
            return (Date) preferences.get(RMA_PREV_SUCCESS_LOGIN_DATE);
        }
    }

    public static void setPrevSuccessLoginDate(Date prevSuccessLoginDate) {
        synchronized (preferences) {
            preferences.put(RMA_PREV_SUCCESS_LOGIN_DATE, prevSuccessLoginDate);
        }
        // Stored as millisecond text, the same scheme as LUD, and turned back into a Date by
        // populatePrefsCache.
        putString(RMA_PREV_SUCCESS_LOGIN_DATE, String.valueOf(prevSuccessLoginDate.getTime()));
    }


    /**
     * Unboxes the cached Integer; 0 when never set.
     */
    public static int getNumConsecutiveSuccessLoginDays() {
        synchronized (preferences) {
            return (Integer) preferences.get(RMA_CONSEC_SUCCESS_LOGIN_DAYS);
        }
    }

    public static void setNumConsecutiveSuccessLoginDays(int numConsecutiveSuccessLoginDays) {
        synchronized (preferences) {
            preferences.put(RMA_CONSEC_SUCCESS_LOGIN_DAYS, numConsecutiveSuccessLoginDays);
        }
        putString(RMA_CONSEC_SUCCESS_LOGIN_DAYS, String.valueOf(numConsecutiveSuccessLoginDays));
    }

    public static void setLastViewedBudgetFamily(boolean lastViewedBudgetFamily) {
        synchronized (preferences) {
            preferences.put(LAST_VIEWED_BUDGET_FAMILY, lastViewedBudgetFamily);
        }
        putString(LAST_VIEWED_BUDGET_FAMILY, String.valueOf(lastViewedBudgetFamily));
    }

    /**
     * The null guard returns false when the key is absent from the map.
     */
    public static boolean getLastViewedBudgetFamily() {
        synchronized (preferences) {
            Boolean lastViewedBudgetFamily = (Boolean) preferences.get(LAST_VIEWED_BUDGET_FAMILY);
            return null != lastViewedBudgetFamily ? lastViewedBudgetFamily : false;
        }
    }

    public static Long getLastViewedAccountId() {
        synchronized (preferences) {
            return (Long) preferences.get(MT_ACC);
        }
    }

    public static void setLastViewedAccountId(long lastViewedAccountId) {
        synchronized (preferences) {
            preferences.put(MT_ACC, lastViewedAccountId);
        }
        putString(MT_ACC, String.valueOf(lastViewedAccountId));
    }

    /* ********** START User Migrated to IAM ********** */
    public static boolean getUserMigratedToIAM() {
        synchronized (preferences) {
            return readBooleanPref(USER_MIGRATED_TO_IAM);
        }
    }

    public static void setUserMigratedToIAM(boolean userMigratedToIAM) {
        synchronized (preferences) {
            preferences.put(USER_MIGRATED_TO_IAM, userMigratedToIAM);
        }
        putString(USER_MIGRATED_TO_IAM, String.valueOf(userMigratedToIAM));
    }
    /* ********** END User Migrated to IAM ********** */

    /* ********** START Venmo ********** */
    public static String getVenmoToken() {
        synchronized (preferences) {
            return (String) preferences.get(VENMO_TOKEN);
        }
    }

    /**
     * String.valueOf writes a null token as the text "null".
     */
    public static void setVenmoToken(String venmoToken) {
        synchronized (preferences) {
            preferences.put(VENMO_TOKEN, venmoToken);
        }
        putString(VENMO_TOKEN, String.valueOf(venmoToken));
    }

    public static boolean getVenmoSupported() {
        synchronized (preferences) {
            return readBooleanPref(VENMO_SUPPORTED);
        }
    }

    public static void setVenmoSupported(boolean isVenmoSupported) {
        synchronized (preferences) {
            preferences.put(VENMO_SUPPORTED, isVenmoSupported);
        }
        putString(VENMO_SUPPORTED, String.valueOf(isVenmoSupported));
    }
    /* ********** END Venmo ********** */

    /* ********** START Credit Monitor ********** */
    public static boolean getCreditMonitorSupported() {
        synchronized (preferences) {
            return readBooleanPref(CREDIT_MONITOR_SUPPORTED);
        }
    }

    public static void setCreditMonitorSupported(boolean isCreditMonitorSupported) {
        synchronized (preferences) {
            preferences.put(CREDIT_MONITOR_SUPPORTED, isCreditMonitorSupported);
        }
        putString(CREDIT_MONITOR_SUPPORTED, String.valueOf(isCreditMonitorSupported));
    }

    public static boolean getCreditMonitorRegistrationEnabled() {
        synchronized (preferences) {
            return readBooleanPref(CREDIT_MONITOR_SIGNUP);
        }
    }

    public static void setCreditMonitorRegistrationEnabled(boolean isRegistrationEnabled) {
        synchronized (preferences) {
            preferences.put(CREDIT_MONITOR_SIGNUP, isRegistrationEnabled);
        }
        putString(CREDIT_MONITOR_SIGNUP, String.valueOf(isRegistrationEnabled));
    }

    public static boolean getCreditMonitorInvited() {
        synchronized (preferences) {
            return readBooleanPref(CREDIT_MONITOR_INVITED);
        }
    }

    public static void setCreditMonitorInvited(boolean isCreditMonitorInvited) {
        synchronized (preferences) {
            preferences.put(CREDIT_MONITOR_INVITED, isCreditMonitorInvited);
        }
        putString(CREDIT_MONITOR_INVITED, String.valueOf(isCreditMonitorInvited));
    }
    /* ********** END Credit Monitor ********** */

    public static boolean getWillRefresh() {
        synchronized (preferences) {
            return readBooleanPref(WILL_REFRESH);
        }
    }

    public static void setWillRefresh(boolean willRefresh) {
        synchronized (preferences) {
            preferences.put(WILL_REFRESH, willRefresh);
        }
        putString(WILL_REFRESH, String.valueOf(willRefresh));
    }

    public static boolean isRefreshing() {
        synchronized (preferences) {
            return readBooleanPref(REFRESHING);
        }
    }

    public static void setRefreshing(boolean refreshing) {
        synchronized (preferences) {
            preferences.put(REFRESHING, refreshing);
        }
        putString(REFRESHING, String.valueOf(refreshing));
    }

    /**
     * Empty or missing text means USER_NOT_REGISTERED; otherwise the enum is looked up through
     * fromString. setCreditMonitorStatus stores the enum's toString, so a round trip works only if
     * fromString accepts that form.
     */
    public static CreditMonitorService.CreditMonitorStatus getCreditMonitorStatus() {
        synchronized (preferences) {
            String cmStatus = (String) preferences.get(CREDIT_MONITOR_STATUS);
            return TextUtils.isEmpty(cmStatus) ? CreditMonitorService.CreditMonitorStatus.USER_NOT_REGISTERED : CreditMonitorService.CreditMonitorStatus.fromString(cmStatus);
        }
    }

    public static void setCreditMonitorStatus(CreditMonitorService.CreditMonitorStatus status) {
        synchronized (preferences) {
            // A null status throws NullPointerException here, before either store changes.
            preferences.put(CREDIT_MONITOR_STATUS, status.toString());
        }
        putString(CREDIT_MONITOR_STATUS, status.toString());
    }

    public static String getStatusMsg() {
        synchronized (preferences) {
            return (String) preferences.get(STATUS_MSG);
        }
    }

    public static void setStatusMsg(String statusMsg) {
        synchronized (preferences) {
            preferences.put(STATUS_MSG, statusMsg);
        }
        putString(STATUS_MSG, statusMsg);
    }

    public static String getEnvironment() {
        synchronized (preferences) {
            Object environment = preferences.get(ENVIRONMENT);
            // Only debug builds honor a stored value; in any other build, or when unset, the
            // result is "prod". A stored "qa" gives "qa" in a debug build and "prod" otherwise.
            return ((environment == null) || !App.getDelegate().isDebugBuild()) ? "prod" : (String)preferences.get(ENVIRONMENT);
        }
    }

    public static void setEnvironment(String environment) {
        synchronized (preferences) {
            preferences.put(ENVIRONMENT, environment);
        }
        putString(ENVIRONMENT, environment);
    }

    public static String getUserLocation() {
        synchronized (preferences) {
            return (String) preferences.get(CLIENT_LOCATION);
        }
    }

    public static void setUserLocation(String stateCityAndZip) {
        synchronized (preferences) {
            preferences.put(CLIENT_LOCATION, stateCityAndZip);
        }
        putString(CLIENT_LOCATION, stateCityAndZip);
    }
    
    public static String getCmRegId() {
        synchronized (preferences) {
            return (String) preferences.get(CM_REG_ID);
        }
    }

    public static void setCmRegId(String cmRegId) {
        synchronized (preferences) {
            preferences.put(CM_REG_ID, cmRegId);
        }
        putString(CM_REG_ID, cmRegId);
    }
    
    public static String getCmReportId() {
        synchronized (preferences) {
            return (String) preferences.get(CM_REPORT_ID);
        }
    }

    public static void setCmReportId(String cmReportId) {
        synchronized (preferences) {
            preferences.put(CM_REPORT_ID, cmReportId);
        }
        putString(CM_REPORT_ID, cmReportId);
    }

    public static int getOverviewSeenCount() {
        synchronized (preferences) {
            return (Integer) preferences.get(OVERVIEW_SEEN_COUNT);
        }
    }

    public static void setOverviewSeenCount(int c) {
        synchronized (preferences) {
            preferences.put(OVERVIEW_SEEN_COUNT, c);
        }
        putString(OVERVIEW_SEEN_COUNT, String.valueOf(c));
    }

    public static Integer getFeedbackCardShownCount() {
        synchronized (preferences) {
            return (Integer) preferences.get(FEEDBACK_CARD_SHOWN_COUNT);
        }
    }

    public static void setFeedbackCardShownCount(int c) {
        synchronized (preferences) {
            preferences.put(FEEDBACK_CARD_SHOWN_COUNT, c);
        }
        putString(FEEDBACK_CARD_SHOWN_COUNT, String.valueOf(c));
    }

    /**
     * Wipes this file with no values kept, unlike clearAllPrefs. It does not call setMSPVersion,
     * so the version key is gone and the next checkAndMigrateIfNeeded runs the migration. The
     * cache is rebuilt from the empty file, so every cached value returns to its default.
     */
    public static void reallyClearAllPrefs() {
        // Credit vendor data is cleared before this file, and Venmo data after the cache rebuild.
        CreditVendorDataCache.clearAllPrefs();
        SharedPreferences prefs = App.getInstance().getSharedPreferences("com.lorlemex.sharedpreferences", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.clear();
        editor.commit();

        // Rebuilding is needed because the map would otherwise keep serving the values just
        // removed from the file.
        MintSharedPreferences.forceGetPreferences();
        VenmoUserData.clearAllPrefs();
    }


    /**
     * Writes true to the separate DECRYPTION file, which neither clearing method touches.
     */
    public static void setDecryptionError() {
        SharedPreferences prefs = App.getInstance()
                .getSharedPreferences(DECRYPTION, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(DECRYPTION, true);
        editor.commit();
    }

    /**
     * Read-once flag: when true, the file is cleared before returning, so the first call after
     * setDecryptionError returns true and the next returns false.
     */
    public static boolean isDecryptionError() {
        SharedPreferences prefs = App.getInstance()
                .getSharedPreferences(DECRYPTION, Context.MODE_PRIVATE);
        boolean error = prefs.getBoolean(DECRYPTION, false);
        if (error) {
            Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
        return error;
    }

    /**
     * Keeps eight values across a wipe: the four coach flags, the rate-app skip, the install flag,
     * the version number and the environment. They are read from the cache before the file is
     * cleared, the cache is rebuilt from the empty file, then each is written back through its
     * setter so both stores hold it again.
     */
    public static void clearAllPrefs() {
        // These getters apply DEBUG_COACHES, so while it is true the coach flags are written back
        // as false.
        boolean isToggleBalEduShown = MintSharedPreferences.getCoachBalanceBarShown();
        boolean isCoachHnbOverviewShown = MintSharedPreferences.getCoachHnbOverviewShown();
        boolean isCoachHnbIconShown = MintSharedPreferences.getCoachHnbIconShown();
        boolean isCoachHnbTabsShown = MintSharedPreferences.getCoachHnbTabsShown();
        boolean isSkipRateAppAlert = MintSharedPreferences.isSkipRateAppAlert();
        boolean isMatCalledForInstall = MintSharedPreferences.getMatCallInstall();
        String versionNumber = MintSharedPreferences.getVersionNumber();
        // getEnvironment returns "prod" outside debug builds, so that is the value written back
        // there.
        String environment = MintSharedPreferences.getEnvironment();

        CreditVendorDataCache.clearAllPrefs();
        SharedPreferences prefs = App.getInstance().getSharedPreferences("com.lorlemex.sharedpreferences", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.clear();
        editor.commit();

        // Rebuilds from the now-empty file so every other cached value drops to its default; the
        // setters below then put the kept values in both stores.
        MintSharedPreferences.forceGetPreferences();

        MintSharedPreferences.setCoachBalanceBarShown(isToggleBalEduShown);
        MintSharedPreferences.setCoachHnbOverviewShown(isCoachHnbOverviewShown);
        MintSharedPreferences.setCoachHnbIconShown(isCoachHnbIconShown);
        MintSharedPreferences.setCoachHnbTabsShown(isCoachHnbTabsShown);
        MintSharedPreferences.setSkipRateAppAlert(isSkipRateAppAlert);
        MintSharedPreferences.setMatCallInstall(isMatCalledForInstall);
        MintSharedPreferences.setVersionNumber(versionNumber);
        MintSharedPreferences.setEnvironment(environment);

        // clear removed the version key; writing it again stops the next checkAndMigrateIfNeeded
        // from migrating this freshly cleared file.
        setMSPVersion();

        VenmoUserData.clearAllPrefs();
    }

    /**
     * Dropping the map is what makes getPreferences rebuild it from the file rather than return
     * early.
     */
    public static void forceGetPreferences() {
        preferences = null;
        getPreferences();
    }

    /**
     * Builds the cache at most once while the map stays non-null; later calls do nothing. With no
     * application instance the map stays null.
     */
    public static void getPreferences() {
        if (preferences == null) {
            Context context = App.getInstance();
            if (context != null) {
                try {
                    // The map is assigned before it is filled, so if populatePrefsCache throws,
                    // the partly filled map stays in place and later calls do not retry; keys
                    // after the failing one are then absent from the map.
                    preferences = new HashMap<String, Object>();
                    populatePrefsCache();

                    // Reading a cached value back fails on a broken cache and leads to the local logout below
                    getLastUpdateTime();
                } catch (final Throwable t) {
                    // Any failure while building the cache, including a BadPaddingException from
                    // decrypting a stored value, logs the user out locally; only that exception
                    // type gets its own error log line.
                    UserService.logoutUserLocally(context);
                    if (t instanceof BadPaddingException) {
                        Log.e("com.lorlemex.data", "Bad Padding Exception");
                    }
                    Log.d("com.lorlemex.data", "Exception while initializing shared properties");
                }
            }
        }
    }
}
