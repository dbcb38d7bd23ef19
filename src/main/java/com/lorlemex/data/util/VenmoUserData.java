package com.lorlemex.data.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage storage of user data from Venmo to an
 * appropriate local storage mechanism that supports
 * basic JSON information.
 */
public class VenmoUserData {

    /** Keys for accessing the user information */
    // Member of an access structure
    public static final String VENMO_ACCESS_TOKEN = "_venmoaccesstoken";
    public static final String VENMO_REFRESH_TOKEN = "_venmorefreshtoken";
    public static final String VENMO_BALANCE = "_venmobalance";
    public static final String VENMO_EXPIRY_TIME = "venmoexpiresin";
    // Member of a user structure
    public static final String VENMO_USERNAME = "_venmousername";
    public static final String VENMO_EMAIL = "_venmoemail";
    public static final String VENMO_PHONE = "_venmophone";
    public static final String VENMO_FIRST_NAME = "_venmofirstname";
    public static final String VENMO_LAST_NAME = "_venmolastname";
    public static final String VENMO_DATE_JOINED = "_venmodatejoined";
    public static final String VENMO_PF_PIC_URL = "_venmopfpicurl";
    public static final String VENMO_ABOUT = "_venmoabout";
    public static final String VENMO_FRIENDS_COUNT = "_venmofriendscount";
    public static final String VENMO_ID = "venmoid";
    public static final String VENMO_DISPLAY_NAME = "_venmodisplayname";

    /** Shared preferences file name */
    private static final String VENMO_DATA_FILE = "com.lorlemex.venmo.data";

    /** Venmo lock */
    private final static Object LOCK = new Object();

    /** Access shared preferences */
    private static SharedPreferences getSharedPreferences() {
        return App.getInstance().getSharedPreferences(VENMO_DATA_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Get Venmo string given a key.  The key is the unencoded
     * version.  Encryption on the key and data value is handled
     * internally.
     *
     * @param key Key
     * @return Decrypted value or null if not set
     */
    public static String getString(String key) {

        // Encode the key and get the value
        String result = null;
        // Reads and writes share one lock so a read never interleaves with a put or remove made
        // through this class.
        synchronized(VenmoUserData.LOCK) {
            SharedPreferences prefs = VenmoUserData.getSharedPreferences();
            // Stored keys are encrypted too, so lookup encrypts the plain key the same way the put
            // did.
            String k = Encryptor.encryptString(key);
            String string = prefs.getString(k, null);
            if(string != null)
            {
                result = Encryptor.decryptString(string);
            }
        }
        return result;
    }

    /**
     * Store Venmo string given a key.  The key is the unencoded
     * version.  Encryption on the key and data value is handled
     * internally.
     *
     * @param key Key
     * @param value Unencrypted value
     */
    public static void putString(String key, String value) {

        synchronized(VenmoUserData.LOCK) {
            String k = Encryptor.encryptString(key);
            String v = Encryptor.encryptString(value);
            SharedPreferences prefs = VenmoUserData.getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(k, v);
            editor.commit();
        }
    }

    /**
     * Remove key
     *
     * @param key Unencrypted key
     */
    public static void removeKey(String key) {

        // Key encryption happens before taking the lock, unlike putString; only the preference
        // edit is guarded.
        String k = Encryptor.encryptString(key);
        synchronized(VenmoUserData.LOCK) {
            SharedPreferences prefs = VenmoUserData.getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(k);
            editor.commit();
        }
    }

    /**
     * Parse a boolean from the given string.
     *
     * @param name String to parse
     * @return Boolean value, false if null
     */
    public static boolean getBoolean(String name) {

        // Despite the name, the argument is the stored string value, not a key; anything but
        // "true" (ignoring case) gives false.
        return name == null ? false : Boolean.parseBoolean(name);
    }

    /**
     * Add a boolean
     *
     * @param name Key
     * @param val Value
     */
    public static void putBoolean(String name, boolean val) {

        VenmoUserData.putString(name, Boolean.toString(val));
    }

    /**
     * Parse an integer from the given string.
     *
     * @param name String to parse
     * @return Integer value, 0 if null
     */
    public static Integer getInteger(String name) {

        // Non-numeric text throws NumberFormatException; only null maps to 0.
        return name == null ? 0 : Integer.parseInt(name);
    }

    /**
     * Add an integer
     *
     * @param name Key
     * @param val Value
     */
    public static void putInteger(String name, int val) {

        VenmoUserData.putString(name, Integer.toString(val));
    }

    /**
     * Parse a long from the given string.
     *
     * @param name String to parse
     * @return Long value, 0 if null
     */
    public static Long getLong(String name) {

        return name == null ? 0 : Long.parseLong(name);
    }

    /**
     * Add a long
     *
     * @param name Key
     * @param val Value
     */
    public static void putLong(String name, long val) {

        VenmoUserData.putString(name, Long.toString(val));
    }

    /**
     * Populate data from Venmo JSON.  The access data is read
     * from the top level, the user data from the nested user
     * object.
     *
     * @param jsonObject JSON object
     * @throws JSONException
     */
    public static void fillFromJSON(JSONObject jsonObject) throws JSONException {

        // All fields are written through one editor and committed together, without taking LOCK.
        SharedPreferences prefs = VenmoUserData.getSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();

        // Top-level information
        String key = "access_token";
        if(jsonObject.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_ACCESS_TOKEN), Encryptor.encryptString(jsonObject.getString(key)));
        }
        key = "balance";
        if(jsonObject.has(key)) {
            // The balance is stored as the text of a double, e.g. 12.5 becomes "12.5".
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_BALANCE), Encryptor.encryptString(Double.toString(jsonObject.getDouble(key))));
        }

        // The expiry is given relative, in seconds; store the
        // clock time in milliseconds at which the token expires.
        key = "expires_in";
        if(jsonObject.has(key)) {
            String expiryStringMillis = jsonObject.getString(key);
            long expiryMillis = Long.parseLong(expiryStringMillis);
            long currentTimeMillis = System.currentTimeMillis();
            // Seconds to absolute milliseconds: expires_in 3600 at clock time T gives T +
            // 3,600,000.
            long expireTimeAbsoluteMillis = currentTimeMillis + 1000*expiryMillis;

            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_EXPIRY_TIME), Encryptor.encryptString(Long.toString(expireTimeAbsoluteMillis)));
        }

        // Continue with the top-level
        key = "refresh_token";
        if(jsonObject.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_REFRESH_TOKEN), Encryptor.encryptString(jsonObject.getString(key)));
        }

        // Now drop into the user structure
        key = "user";
        // getJSONObject throws JSONException when "user" is absent, so the commit at the end is
        // skipped and none of the top-level values are saved.
        JSONObject user = jsonObject.getJSONObject(key);
        key = "username";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_USERNAME), Encryptor.encryptString(user.getString(key)));
        }
        key = "first_name";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_FIRST_NAME), Encryptor.encryptString(user.getString(key)));
        }
        key = "last_name";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_LAST_NAME), Encryptor.encryptString(user.getString(key)));
        }
        key = "display_name";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_DISPLAY_NAME), Encryptor.encryptString(user.getString(key)));
        }
        key = "friends_count";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_FRIENDS_COUNT), Encryptor.encryptString(Integer.toString(user.getInt(key))));
        }
        key = "email";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_EMAIL), Encryptor.encryptString(user.getString(key)));
        }
        key = "phone";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_PHONE), Encryptor.encryptString(user.getString(key)));
        }
        key = "about";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_ABOUT), Encryptor.encryptString(user.getString(key)));
        }
        key = "profile_picture_url";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_PF_PIC_URL), Encryptor.encryptString(user.getString(key)));
        }
        key = "id";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_ID), Encryptor.encryptString(user.getString(key)));
        }
        key = "date_joined";
        if(user.has(key)) {
            edit.putString(Encryptor.encryptString(VenmoUserData.VENMO_DATE_JOINED), Encryptor.encryptString(user.getString(key)));
        }
        edit.commit();
    }

    /**
     * Clear all preferences
     */
    public static void clearAllPrefs() {

        // Clearing removes every entry in the Venmo file, encrypted or not, without taking LOCK.
        SharedPreferences prefs = App.getInstance().getSharedPreferences(VenmoUserData.VENMO_DATA_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }
}
