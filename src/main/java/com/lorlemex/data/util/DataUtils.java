/*
 * Static helpers shared across the data layer. Clearing all data takes two steps: setClearAllData
 * records a request, and checkClearAllData consumes it and calls clearAllData, which deletes the
 * databases, resets the update timestamps and relaunches the app. Other helpers convert id lists
 * to and from comma-separated strings, format dates for the server, start MintService actions and
 * broadcast when a refresh is done, and query the device, screen and build. State lives outside
 * the class, in MintSharedPreferences and the SharedPreferences files "device_id",
 * "AB_TESTING_PREFS" and "AB_TESTING_PREFS_BUCKETS". A/B work runs on WorkerThreads.executors: the
 * instructions are fetched first, then flags are computed from the stored property values and a
 * lasting per-device seed.
 */
package com.lorlemex.data.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lorlemex.data.R;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.AbstractDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.service.MintService;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.service.api.APIHttpService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class DataUtils {
    /**
     * Serves as both the SharedPreferences file name and the key inside that file in getDeviceId.
     */
    private static final String PREF_DEVICE_ID = "device_id";

    /** Handler bound to the main looper, used for scheduling runnables on the UI thread. */
    public static DataHandler dataHandler = new DataHandler();

    /**
     * Exists only to fix the looper to the main one, so anything posted through dataHandler runs
     * on the UI thread whichever thread posts it.
     */
    public static class DataHandler extends Handler
    {
        public DataHandler()
        {
            super( Looper.getMainLooper() );
        }
    }

    /**
     * Sets the indicator to clear all data. The clear itself is performed by the next
     * call to checkClearAllData.
     * @param type
     *            value passed on as the "hnbEntitling" extra when the app is relaunched
     */
    public static Boolean clearLock;
    /**
     * The flag is boxed so that null means no pending request; passing false still counts as a
     * request, and its value only chooses the "hnbEntitling" extra.
     */
    public static void setClearAllData(boolean type) {clearLock = type;}

    /**
     * Checks whether a clear all data was requested. If so, performs the delete and
     * relaunches the app.
     * @return whether the data was cleared
     */
    public static boolean checkClearAllData(Context ctx)
    {
        boolean rv = false;

        // Any non-null value triggers a clear, including false.
        if (clearLock != null)
        {
            rv = true;
            boolean clear = clearLock;
            // The flag is reset before clearAllData runs, so each request causes at most one clear
            // and later checks return false.
            clearLock = null;
            DataUtils.clearAllData(ctx, clear);
        }
        return rv;
    }

    /**
     * Removes cached categories and zeroes the stored times, so the next refresh starts over
     * instead of continuing an incremental update.
     */
    public static void resetUpdateTimes()
    {
        // Empty out the category table
        CategoryDao catDao = (CategoryDao)CategoryDao.getDao(CategoryDao.class);
        // getDao can return null; the preference resets below still run in that case.
        if (catDao != null) catDao.clear();

        MintSharedPreferences.setLastCategoryUpdateTime(0L);
        MintSharedPreferences.setLastUpdateTime(0); // needed for refresh data on first load
        // Clear out the incremental update status
        MintSharedPreferences.removeIncrementalStatus();
    }
    
    /**
     * The databases are deleted and the timestamps reset before relaunchApp, so the relaunched app
     * finds no stored data and a last update time of 0.
     */
    public static void clearAllData(Context ctx, boolean type) {
        UserService.deleteDatabases(ctx);
        resetUpdateTimes();

        Bundle to = new Bundle();
        to.putBoolean("hnbEntitling", type);
        to.putBoolean("closeOverview", true);
        to.putBoolean("noPasscode", true);
        App.getDelegate().relaunchApp(to);
    }
    
    public static boolean checkNetworkConnection() {
        // Unit tests always report a connection, so code under test never takes the offline path.
        if (App.getDelegate().isUnitTest()) { // connectivity isn't checked in unit tests
            return true;
        }
        ConnectivityManager connService = (ConnectivityManager)App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connService.getActiveNetworkInfo();

        // A network that is still connecting counts as connected; no active network gives false.
        return info != null && info.isConnectedOrConnecting();
    }
    
    /**
     * Joins the values with commas and no spaces, so {3, 7, 42} gives "3,7,42"; null or empty
     * input returns null, not "".
     */
    public static String longsToQueryString(long[] longs) {
        if (longs == null || longs.length == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (long l : longs) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(l);
        }

        return builder.toString();
    }
    
    /**
     * Same format as the array version, but null elements are skipped: [5, null, 9] gives "5,9". A
     * collection holding only nulls returns "" rather than null.
     */
    public static String longsToQueryString(Collection<Long> longs) {
        if (longs == null || longs.size() == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        Iterator<Long> iter = longs.iterator();
        while (iter.hasNext()) {
            Long l = iter.next();
            if (l == null) continue;
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(l);
        }

        return builder.toString();
    }
    
    /**
     * Unlike longsToQueryString, an empty collection gives "" and a null collection is not
     * checked; DTOs whose id is null are skipped.
     */
    public static String idsToQueryString(Collection<? extends AbstractDto> longs) {
        StringBuilder builder = new StringBuilder();
        Iterator<? extends AbstractDto> iter = longs.iterator();
        while (iter.hasNext()) {
            Long l = iter.next().getId();
            if (l == null) continue;
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(l);
        }

        return builder.toString();
    }

    /**
     * Reverses longsToQueryString: "1,x,3" gives {1, 3}. Tokens that Long.parseLong rejects,
     * including padded ones like " 2", are dropped. String.split removes trailing empty tokens, so
     * "1,2," gives {1, 2}. Null or empty input returns null.
     */
    public static long[] stringToLongArray(String commaSeparatedString) 
    {
        if (TextUtils.isEmpty(commaSeparatedString))
        {
            return null;
        }
        String[] values = commaSeparatedString.split(",");
        long[] arr = new long[values.length];
        int idx=0;
        for (String value : values)
        {
            try {
                arr[idx] = Long.parseLong(value);
                idx++;
            }
            catch (NumberFormatException e) {
                // skip values that aren't numbers
            }
        }
        // arr was sized for every token; if any were skipped it is cut down to the parsed count,
        // e.g. 3 tokens with 2 valid become a length-2 array.
        if (idx != values.length) { // array long is inappropriate sized
            long[] reply = new long[idx];
            System.arraycopy(arr, 0, reply, 0, idx);
            arr = reply;
        }
        return arr;
    }
        
    public static final String[] STRING_ARRAY_0 = new String[0];
    
    /**
     * The two arrays run in parallel: xmlSymbols[i] replaces xmlSequence[i], so their order and
     * length must match. "&amp;" comes last, so "&amp;lt;" decodes only to "&lt;" and not on to
     * "<".
     */
    private final static char[] xmlSymbols = { '<', '>', '\"', '\'', '\\',
            '&' };
    private final static String[] xmlSequence = { "&lt;", "&gt;", "&quot;",
            "&apos;", "&#92;", "&amp;" };
    
    /**
     * Replaces one occurrence at a time and rebuilds the string. For example, "a&lt;b&lt;c"
     * becomes "a<b&lt;c" and then "a<b<c". A null argument fails at indexOf.
     */
    public static String removeXmlSpecialSymbols(String xmlString) {
        for (int i = 0; i < xmlSymbols.length; i++) {
            int j = xmlString.indexOf(xmlSequence[i]);
            if (j >= 0) {
                char code = xmlSymbols[i];
                int xmlLen;
                StringBuilder str = new StringBuilder();
                if (j > 0) {
                    str.append(xmlString.substring(0, j));
                }
                str.append(code);
                xmlLen = j + xmlSequence[i].length();
                if (xmlLen < xmlString.length()) {
                    str.append(xmlString.substring(xmlLen));
                }

                xmlString = str.toString();
                // Stepping i back makes the loop search for the same entity again in the new
                // string, and it only moves on once none are left.
                i--;
            }
        }
        return xmlString;
    }
    
    /**
     * Calendar.MONTH is zero-based and not padded, so January 2020 gives "2020.0" and December
     * gives "2020.11"; the result is a key format, not display text.
     */
    public static String getYearMonthString(Date datePosted) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(datePosted);
        StringBuilder yearMonthMapKey = new StringBuilder();
        yearMonthMapKey.append(String.valueOf(calDate.get(Calendar.YEAR)))
                .append(".")
                .append(String.valueOf(calDate.get(Calendar.MONTH)));
        return yearMonthMapKey.toString();
    }
    
    /**
     * Builds yyyyMMdd in the default time zone, so 5 March 2021 gives "20210305". Adding 1
     * corrects Calendar's zero-based month, and Locale.US keeps the digits ASCII.
     */
    public static String getServerDateString(Date date) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);
        StringBuilder builder = new StringBuilder();
        builder.append(calDate.get(Calendar.YEAR))
                .append(String.format(Locale.US, "%02d", calDate.get(Calendar.MONTH) + 1))
                .append(String.format(Locale.US, "%02d", calDate.get(Calendar.DAY_OF_MONTH)));
        return builder.toString();
    }
    
    /**
     * Reads yyyyMMdd back into a Date. Because it starts from new Date(), the time of day stays
     * the current time. A null, short or non-numeric string is caught and returns null.
     */
    public static Date getServerDateFromString(String serverDateString) {
        Date startDate = null;
        try {
            int year = Integer.parseInt(serverDateString.substring(0, 4) );    
            int month = Integer.parseInt(serverDateString.substring(4, 6) );
            int day = Integer.parseInt(serverDateString.substring(6));
            startDate = new Date();
            startDate.setYear(year - 1900);
            // The day is set to 1 before the month changes, so today's day number cannot spill
            // over. On the 31st, setting February would otherwise roll into March before the real
            // day is applied.
            startDate.setDate(1);
            startDate.setMonth(month - 1);
            startDate.setDate(day);
        }
        catch (Exception e) {
            startDate = null;
        }
        return startDate;
    }
    
    /**
     * Counts month boundaries and ignores days: 31 January to 1 February of the same year gives 1,
     * and a future date gives a negative number. The 1900 offset of getYear is on both sides and
     * cancels out.
     */
    public static int getMonthsSinceDate(Date startDate)
    {
        Date currDate = new Date();
        int startYear = startDate.getYear();
        int startMonth = startDate.getMonth();
        
        int startMonths = startYear*12 + startMonth;
        int endMonths = currDate.getYear()*12 + currDate.getMonth();
        
        return endMonths - startMonths;
    }
    
    /**
     * Sends the register action to MintService, with the credentials as the "username" and
     * "password" extras.
     */
    public static void registerUser(Context ctx, String username, String password) {
        Intent i = new Intent("com.lorlemex.data.service.MintService.register");
        i.setClass(ctx, MintService.class);
        i.putExtra("username", username);
        i.putExtra("password", password);
        ctx.startService(i);
    }

    public static void initiateRefresh() {
        initiateRefresh(App.getInstance());
    }
    
    /**
     * willRefresh is cleared only after startService, which marks the pending refresh as sent.
     */
    public static void initiateRefresh(Context ctx) {
        Intent i = new Intent("com.lorlemex.data.service.MintService.refresh");
        i.setClass(ctx, MintService.class);
        ctx.startService(i);
        MintSharedPreferences.setWillRefresh(false);
    }
    
    
    /**
     * Stores the completion time, sends message code 3 to the caller's handler, and then sends
     * both refresh broadcasts.
     */
    public static void updateDone(Context ctx, Handler resultHandler) {
        MintSharedPreferences.setLastUpdateDate(new Date());
        WebService.sendHandlerMessage(resultHandler, 3, null, false);

        sendBroadcast("com.lorlemex.broadcast.refresh_done");
        sendBroadcast(DataConstants.ACTION_REFRESH);
    }
    
    
    /**
     * Returns "" when the stored time is below 364 days after the epoch, which includes the 0
     * written by resetUpdateTimes. Under a minute old it returns the "just now" string; older
     * times get the "updated" string plus a relative span at minute resolution.
     */
    public static String getLastUpdatedString(Context ctx) {
        StringBuilder builder = new StringBuilder();
        long updateTime = MintSharedPreferences.getLastUpdateTime();
        if (updateTime < 364*24*60*60*1000L) return "";

        long curTime = System.currentTimeMillis();

        if (curTime - updateTime < 60*1000) {
            return ctx.getString(R.string.mint_just_now);
        }

        CharSequence timeString = DateUtils.getRelativeTimeSpanString(updateTime, curTime, 60*1000); 
        builder.append(ctx.getString(R.string.mint_updated)).append(' ').append(timeString);
        return builder.toString();
    }
    
    /**
     * Utility method to retrieve a stack trace as a string.
     */
    public static String getStackTrace(Throwable e) {
    	Writer result = new StringWriter();
    	PrintWriter printWriter = new PrintWriter(result);
    	e.printStackTrace(printWriter);
    	return result.toString();
    }

    /**
     * Masks screenLayout down to its size bits. An undefined size (0) always fails, and because
     * the size constants increase with screen size, >= means "at least this size".
     */
    private static boolean isLayoutSizeAtLeast(int requiredSize) {
        int screenLayout = App.getInstance().getResources().getConfiguration().screenLayout;
        int screenSize = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        return (screenSize != 0 && (screenSize >= requiredSize));
    }

    public static boolean isXLTablet() {
        return isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Both large and xlarge screens count as tablets, so an xlarge device passes both checks.
     */
    public static boolean isTablet() {
        return isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static String getApplicationPackage() {
        Application app = App.getInstance();
        return app.getPackageName();
    }

    /**
     * Either substring anywhere in the delegate's base URL makes this true.
     */
    public static boolean isProd() {
    	return App.getDelegate().getBaseUrl().contains("mobile") || App.getDelegate().getBaseUrl().contains("api");
    }

    /**
     * Case-insensitive substring checks on the package name; the two checks can both be true.
     */
    public static boolean isMint() {
        return getApplicationPackage().toUpperCase(Locale.getDefault()).contains("MINT");
    }

    public static boolean isQuicken() {
        return getApplicationPackage().toUpperCase(Locale.getDefault()).contains("QM");
    }

    /**
     * The same substring check, applied to the delegate's market string.
     */
    public static boolean isGoogleMarket() {
        return App.getDelegate().getMarketString().toUpperCase(Locale.getDefault()).contains("GOOGLE");
    }

    public static boolean isAmazonMarket() {
        return App.getDelegate().getMarketString().toUpperCase(Locale.getDefault()).contains("AMAZON");
    }

    /**
     * Returns the saved id when there is one. On the first call it reads ANDROID_ID, uses the
     * literal "emulator" if that is null, and saves the result. Later calls, including Encryptor's
     * key derivation, then see the same value even if ANDROID_ID changes.
     */
    public static String getDeviceId() {
        Application app = App.getInstance();
        SharedPreferences settings = app.getSharedPreferences(PREF_DEVICE_ID, 0);
        String ret = settings.getString(PREF_DEVICE_ID, null);

        if (ret == null) {
            ret = android.provider.Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (ret == null) {
                ret = "emulator";
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_DEVICE_ID, ret);
            editor.commit();
        }

        return ret;
    }

    /**
     * For user 42 and token abc this gives the scheme word followed by ` userid=42, token="abc"`.
     * A missing id or token is written as the text "null".
     */
    public static String getAuthenticationHeader() {
        StringBuilder builder = new StringBuilder();
        builder.append("Mint");

        Long id = MintSharedPreferences.getUserId();
        builder.append(" userid=").append(id);

        String token = MintSharedPreferences.getToken();
        builder.append(", token=\"").append(token).append('\"');

        return builder.toString();
    }

    // Create a map with the generic request parameters used by all API requests
    public static Map<String, String> createStandardRequestParameters() {
       // Each call returns a new map, so callers can add request-specific entries. The platform
       // value follows isTablet, so a large screen reports ANDROID_TABLET.
       App.Delegate delegate = App.getDelegate();

       Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("clientID", getDeviceId());
        parameterMap.put("clientType", delegate.getClientType());
        parameterMap.put("platform", isTablet() ? "ANDROID_TABLET" : "ANDROID");
        parameterMap.put("clientVersion", delegate.getFullVersion());
        parameterMap.put("buildNumber", delegate.getBuildNumber());
        parameterMap.put("systemName", android.os.Build.PRODUCT);
        parameterMap.put("systemVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
        parameterMap.put("apiProtocol", delegate.getProtocol());
        parameterMap.put("deviceName", android.os.Build.DEVICE);
        parameterMap.put("deviceModel", android.os.Build.MODEL);

        return parameterMap;
    }

    /**
     * Returns a bucket from 1 to 100 for each property name. -1 means no stored value, since a
     * real seed is never -1. The seed is saved on first use, so the device stays in the same
     * bucket across launches. A percentage p enables seeds 1..p, so 25 covers about a quarter of
     * devices.
     */
    public static int getRandomSeedForDynamicProperty(String dynamicPropertyName){
        Context context = App.getInstance();
        SharedPreferences abPrefs = context.getSharedPreferences("AB_TESTING_PREFS_BUCKETS", 0);
        int dynamicPropertySeed = abPrefs.getInt(dynamicPropertyName, -1);

        if(dynamicPropertySeed == -1){
            Random randomizer = new Random();
            //generate random between 1 and 100
            dynamicPropertySeed = randomizer.nextInt(100) + 1;
            //save value
            SharedPreferences.Editor abPrefsEditor = abPrefs.edit();
            abPrefsEditor.putInt(dynamicPropertyName, dynamicPropertySeed);
            abPrefsEditor.commit();
        }

        return dynamicPropertySeed;

    }

        /**
         * Returns at once; the fetch and the flag updates run on a worker thread.
         */
        public static void checkABTestInstructions() {
            WorkerThreads.executors.execute(new GetAndParseABTestInstructionsRunnable());
        }

    public static class GetAndParseABTestInstructionsRunnable implements Runnable{

        @Override
        public void run() {
            // A network error is printed and leaves response null, so every flag keeps its
            // previous value. The flags are recalculated only when the call succeeds.
            ResponseDto response = null;
            try {
                response = APIHttpService.getABTestInstructions();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(response !=null && response.getStatus() != MintResponseStatus.OPERATION_FAILED){
                checkAttachmentEligibility();
                checkOauthEnabled();
                checkOauthThresholdEnabled();
                checkOauthThresholdNumber();
                checkSendOauthToGoogleDoc();
            }
        }
    }

    /**
     * A missing property defaults to "false", and parseBoolean treats anything other than "true"
     * (any case) as false.
     */
    private static void checkSendOauthToGoogleDoc(){
        Context context = App.getInstance();
        SharedPreferences dynamicPropertyToValueMapping = context.getSharedPreferences("AB_TESTING_PREFS", 0);
        String sendOauthToGoogleDoc = dynamicPropertyToValueMapping.getString("testing.buckets.mobile.mint.enableOAuthGoogleDoc.android", "false");
        boolean sendOauthToGoogleDocBool = Boolean.parseBoolean(sendOauthToGoogleDoc);
        MintSharedPreferences.setSendOauthToGoogle(context, sendOauthToGoogleDocBool);
    }


    /**
     * The default "0" turns OAuth off. Otherwise it is on if the user was invited or the seed is
     * at most the percentage: with 30% and seed 45 it is off, but it is on for an invited user. A
     * non-numeric value throws NumberFormatException on the worker thread.
     */
    private static void checkOauthEnabled() {
        Context context = App.getInstance();
        SharedPreferences dynamicPropertyToValueMapping = context.getSharedPreferences("AB_TESTING_PREFS", Context.MODE_PRIVATE);

        String oauthEnabledPerctDynPropStr = dynamicPropertyToValueMapping.getString("testing.buckets.mobile.mint.enableOAuthPercentage-v3.android", "0");
        int oauthEnabledPerct = Integer.parseInt(oauthEnabledPerctDynPropStr);
        MintSharedPreferences.setOauthPerct(oauthEnabledPerct);
        int oauthSeed = getRandomSeedForDynamicProperty("OAUTH_SEED");
        boolean oauthEnabled = (oauthEnabledPerct != 0 &&
                (MintSharedPreferences.getCreditMonitorInvited() || (oauthSeed <= oauthEnabledPerct)));

        MintSharedPreferences.setOauthEnabled(oauthEnabled);
    }


    /**
     * A missing value means false; the parsed result is stored as is.
     */
    private static void checkOauthThresholdEnabled(){
        Context context = App.getInstance();
        SharedPreferences dynamicPropertyToValueMapping = context.getSharedPreferences("AB_TESTING_PREFS", Context.MODE_PRIVATE);

        String oauthThresholdEnabledStr = dynamicPropertyToValueMapping.getString("testing.buckets.mobile.mint.OAuthMigrationThresholdEnabled.android", "false");
        boolean oauthThresholdEnabled = Boolean.parseBoolean(oauthThresholdEnabledStr);
       MintSharedPreferences.setOauthThresholdEnabled(oauthThresholdEnabled);
    }

    /**
     * Stored as is, with a default of 0; a non-numeric value throws NumberFormatException.
     */
    private static void checkOauthThresholdNumber(){
        Context context = App.getInstance();
        SharedPreferences dynamicPropertyToValueMapping = context.getSharedPreferences("AB_TESTING_PREFS", Context.MODE_PRIVATE);

        String oauthThresholdStr = dynamicPropertyToValueMapping.getString("testing.buckets.mobile.mint.OAuthMigrationThresholdNumber.android", "0");
        int oauthThresholdNum = Integer.parseInt(oauthThresholdStr);
        MintSharedPreferences.setOauthThresholdValue(oauthThresholdNum);
    }

    /**
     * The property key comes from the delegate. The default "100" turns attachments on for every
     * seed when the property is missing, unlike OAuth's default of 0.
     */
    private static void checkAttachmentEligibility(){

        SharedPreferences abPrefs = App.getInstance().getSharedPreferences("AB_TESTING_PREFS", 0);
        String attachDynPropValStr = abPrefs.getString(App.getDelegate().getAttachEnableDynPropStr(), "100");
        int attachEnabledPerct = Integer.parseInt(attachDynPropValStr);

        int attachSeed = getRandomSeedForDynamicProperty("ATTACHMENT_SEED");

        if (attachEnabledPerct != 0 && (attachSeed <= attachEnabledPerct)) {
            MintSharedPreferences.setAttachmentsEnabled(true);
        } else {
            MintSharedPreferences.setAttachmentsEnabled(false);
        }
    }

    /**
     * True only on the main thread; threads without a looper compare null and give false.
     */
    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void sendBroadcast(String action) {
        Application app = App.getInstance();
        // Setting both the app's package and a category named after it means only this app's
        // receivers whose filters declare that category get the broadcast.
        app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName()));
    }

    /**
     * Appends to mainJSON in place and returns it; an element whose get throws is printed and
     * skipped.
     */
    public static JSONArray concatJSONArrays(JSONArray mainJSON, JSONArray addJSON) {
        for(int index = 0; index < addJSON.length(); index++ ) {
            try
            {
                mainJSON.put(addJSON.get(index));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mainJSON;
    }
}
