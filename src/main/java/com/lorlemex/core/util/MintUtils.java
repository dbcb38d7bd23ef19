/*
 * Static helpers for the app's screens: image downloads delivered on the main thread, activity
 * launching, a short passcode suppression window, A/B bucket selection from stored properties,
 * device and location queries, toasts, dialogs and view fades. Background work runs on
 * WorkerThreads.executors and returns to the UI only through coreHandler, a handler on the main
 * looper. Callers on any thread can therefore use downloadBitmapInBackground and showToast. The
 * passcode state is the single static passcodeDisabledUntil. startPasscodeDisableTimer and
 * handleRecents write it; getShowPasscode reads it, and verifyOnRecent through it.
 */
package com.lorlemex.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.account.FiListDialog;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.overview.BaseOverviewActivity;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintSharedPreferences;
import com.lorlemex.data.util.WorkerThreads;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Core helpers shared by the screens; the data helpers of DataUtils are inherited, as MintConstants
 * inherits DataConstants. Nothing here needs an activity at class load.
 */
public class MintUtils extends DataUtils {

    /** Message of coreHandler whose obj is a downloaded RequestDescriptor. */
    static final int MSG_BITMAP_DOWNLOADED = 101;

    /** How long the passcode prompt stays off after startPasscodeDisableTimer. */
    static final long PASSCODE_DISABLE_MS = 30 * 1000L;

    /**
     * Zero, or any past time, lets the passcode prompt show; a future time in milliseconds
     * suppresses it until then.
     */
    private static long passcodeDisabledUntil = 0;

    /** Handler on the main looper; message 101 delivers a downloaded bitmap. */
    public static Handler coreHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so the ImageView can be changed here.
            if (msg.what == MSG_BITMAP_DOWNLOADED) {
                RequestDescriptor rd = (RequestDescriptor) msg.obj;
                // A listener takes precedence over the ImageView and is called even when the
                // download failed and bitmap is null; the ImageView is only changed for a non-null
                // bitmap.
                if (rd.listener != null) {
                    rd.listener.onBitmapDownloaded(rd.txnId, rd.bitmap);
                } else if (rd.consumer != null && rd.bitmap != null) {
                    // useSrc sets the image content; otherwise the bitmap is wrapped as the view's
                    // background.
                    if (rd.useSrc) {
                        rd.consumer.setImageBitmap(rd.bitmap);
                    } else {
                        rd.consumer.setBackground(new BitmapDrawable(rd.consumer.getResources(), rd.bitmap));
                    }
                }
            }
        }
    };

    /**
     * Receives a finished download with the transaction id the request carried.
     */
    public interface RDListener {
        void onBitmapDownloaded(long txnId, Bitmap bm);
    }

    /** One image download: where from, where to, and what came back. */
    public static class RequestDescriptor {
        public String url;
        public ImageView consumer;
        /**
         * With cache on, the default, the URL is the key into the shared memory cache for both
         * lookup and store.
         */
        public boolean cache = true;
        /**
         * Chooses setImageBitmap over a background drawable on the consumer.
         */
        public boolean useSrc;
        public long txnId;
        public RDListener listener;
        /**
         * Filled in by the worker thread before the descriptor is posted to coreHandler.
         */
        public Bitmap bitmap;
    }

    public static void downloadBitmapInBackground(final RequestDescriptor rd) {
        // The cache lookup, the download and the cache store all run on a worker thread; only the
        // finished descriptor crosses to the main thread.
        WorkerThreads.executors.execute(new Runnable() {
            public void run() {
                MintBitmapCache cache = MintBitmapCache.getInstance();
                // A null URL skips the cache, and downloadImage then returns null for it.
                Bitmap bm = rd.cache && rd.url != null ? cache.getBitmapFromMemCache(rd.url) : null;
                if (bm == null) {
                    bm = downloadImage(App.getInstance(), rd.url, false);
                    if (rd.cache && rd.url != null) {
                        cache.addBitmapToMemoryCache(rd.url, bm);
                    }
                }
                rd.bitmap = bm;
                // The same descriptor object travels in the message, so the fields the caller set
                // reach handleMessage unchanged.
                coreHandler.sendMessage(coreHandler.obtainMessage(MSG_BITMAP_DOWNLOADED, rd));
            }
        });
    }

    /**
     * Blocking GET and decode; null on any failure. With shrink the image is sampled down to at
     * most the screen size.
     */
    public static Bitmap downloadImage(Context ctx, String url, boolean shrink) {
        if (url == null) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second limits on connecting and on each read keep a stalled server from holding
            // the worker thread.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            in.close();
            byte[] data = bos.toByteArray();
            BitmapFactory.Options o = new BitmapFactory.Options();
            if (shrink) {
                // The first pass reads only the image size into o, without decoding pixels.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, o);
                int sample = 1;
                // Doubles the sample size while the next halving still leaves both sides at least
                // screen size. For example, 4000x3000 on a 1000x800 screen: at sample 2 the image
                // is 2000x1500, at 4 the height 750 falls under 800, so 2 is used.
                while (o.outWidth / (sample * 2) >= getScreenWidth() && o.outHeight / (sample * 2) >= getScreenHeight()) {
                    sample *= 2;
                }
                // New options are needed because the first set still asks for bounds only, which
                // would decode no bitmap.
                o = new BitmapFactory.Options();
                o.inSampleSize = sample;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, o);
        } catch (Exception e) {
            // Malformed URLs and network errors end here as null; undecodable data already gets
            // null back from decodeByteArray.
            return null;
        } finally {
            // Runs on every path, including the early returns.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * On extra-large tablets the nested XLarge variant of the activity, where the class has one.
     */
    public static String getActivityName(String className) {
        if (isXLTablet()) {
            try {
                // The nested class's binary name uses $; forName also loads and initializes the
                // class when it exists.
                Class.forName(className + "$XLarge");
                return className + "$XLarge";
            } catch (ClassNotFoundException e) {
                // no variant: keep the plain class
            }
        }
        return className;
    }

    public static void launchRouter(Context ctx, Bundle extras) {
        Intent intent = new Intent();
        intent.setClassName(ctx, MintConstants.ACTIVITY_ROUTER);
        // NEW_TASK lets any Context start the router, not only an activity; CLEAR_TOP removes
        // activities above a running router.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ctx.startActivity(intent);
    }

    /**
     * Opens the login screen, on its password update screen for the flag. The login screen
     * finishes instead of opening the overview when it is started with extras, so extras are added
     * only for the flag.
     */
    public static void launchLogin(Activity activity, boolean updatePassword) {
        Intent intent = CoreDelegate.getInstance().setLoginIntent(null);
        if (updatePassword) {
            intent.putExtra(MintConstants.BUNDLE_UPDATE_PASSWORD, true);
        }
        activity.startActivity(intent);
    }

    public static void setOverviewClass(Activity activity, Intent intent, boolean refreshData) {
        intent.setClassName(activity, MintConstants.ACTIVITY_OVERVIEW);
        // CLEAR_TOP closes the activities above a running overview; the refresh flag is always
        // put, true or false.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MintConstants.BUNDLE_LAUNCHER_NEED_REFRESH, refreshData);
    }

    public static void launchOverviewAndFinish(Activity activity, boolean refreshData) {
        Intent intent = new Intent();
        setOverviewClass(activity, intent, refreshData);
        activity.startActivity(intent);
        // The caller is finished after the start, so it is not left under the overview.
        activity.finish();
    }

    /** After signup: the welcome screen on phones; tablets show the empty overview. */
    public static void launchWelcome(Activity activity, boolean refreshData) {
        if (isTablet()) {
            launchOverviewAndFinish(activity, refreshData);
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, "com.lorlemex.core.overview.WelcomePostSignupPhoneActivity");
        activity.startActivity(intent);
        activity.finish();
    }

    /** Shows the institution chooser; a PreferenceActivity host gets the platform dialog. */
    public static void launchFiListDialog(Activity activity, boolean useRequestCode) {
        // Both dialog kinds are shown under the tag fi_list, each in its own fragment manager.
        if (activity instanceof FragmentActivity) {
            FiListDialog.newInstance(useRequestCode).show(((FragmentActivity) activity).getSupportFragmentManager(), "fi_list");
        } else {
            FiListDialog.Platform.newInstance(useRequestCode).show(activity.getFragmentManager(), "fi_list");
        }
    }

    public static void closeOverview() {
        // Null when no overview is recorded, and then nothing happens.
        BaseOverviewActivity overview = BaseOverviewActivity.getLastOverviewActivity();
        if (overview != null) {
            overview.finish();
        }
    }

    /**
     * The intent that asks for the passcode when the activity comes back from the recent apps (it
     * was the last screen seen), or null.
     */
    public static Intent verifyOnRecent(Activity activity) {
        // All four must hold: passcode enabled, no suppression window running, a logged-in user,
        // and a return from the recent apps. Any one failing gives null.
        if (!MintSharedPreferences.isPasscodeEnabled() || !getShowPasscode() || !UserService.isLoggedIn()
                || !CoreDelegate.getInstance().isReturnedFromRecents(activity)) {
            return null;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, MintConstants.ACTIVITY_EXT_FILTER);
        // AFTER_RECENT tells the filter activity that handles this intent that the passcode check
        // comes from a return to the app.
        intent.putExtra(MintConstants.AFTER_RECENT, true);
        return intent;
    }

    /** A normal resume: a pending passcode suppression has served its return. */
    public static void handleRecents(Activity activity) {
        // Setting zero ends any window at once, so the next return from the recent apps asks
        // again.
        passcodeDisabledUntil = 0;
    }

    public static boolean getShowPasscode() {
        // True once the clock reaches the stored time; with zero stored, it holds for any current
        // time.
        return System.currentTimeMillis() >= passcodeDisabledUntil;
    }

    /** Keeps the passcode prompt off for a short time, e.g. on return from the camera. */
    public static void startPasscodeDisableTimer() {
        // A second call restarts the 30 seconds from now rather than adding to them.
        passcodeDisabledUntil = System.currentTimeMillis() + PASSCODE_DISABLE_MS;
    }

    /**
     * True once the current date is past the expiry date of the build's properties (key
     * "expiryDate", yyyy-MM-dd). A missing or unreadable date counts as expired.
     */
    public static boolean isExpired() {
        String expiry = App.getDelegate().getProperty("expiryDate");
        try {
            // Strict parsing in a fixed locale keeps a malformed property from being rolled over
            // into a valid date.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            // A missing property makes trim throw, which lands in the catch and counts as expired.
            Date end = format.parse(expiry.trim());
            // Both sides are formatted as zero-padded year-month-day, so text order is date order
            // and the time of day drops out. The expiry day itself is not yet expired.
            return format.format(new Date()).compareTo(format.format(end)) > 0;
        } catch (Exception e) {
            return true;
        }
    }

    public static String getOmnitureProductName() {
        return CoreDelegate.getInstance().getOmnitureProductName();
    }

    public static String getDynamicPropertyValue(String name) {
        // Reads a private preferences file; names that are absent give null.
        return App.getInstance().getSharedPreferences("AB_TESTING_PREFS", Context.MODE_PRIVATE).getString(name, null);
    }

    /**
     * The A/B bucket (0..3) of this user. The configuration property holds the bucket percentages
     * ("25,25,25,25"); a new value of the reassignment property draws the user anew.
     */
    public static int getUserBucket(String configProp, String reassignProp) {
        String config = getDynamicPropertyValue(configProp);
        // With no configuration, every user is in bucket 0.
        if (config == null) return 0;
        String reassign = getDynamicPropertyValue(reassignProp);
        // The seed is taken for the configuration name joined with the reassignment value, or with
        // nothing when that value is missing.
        int seed = getRandomSeedForDynamicProperty(configProp + (reassign != null ? reassign : ""));
        int sum = 0;
        String[] parts = config.split(",");
        for (int i = 0; i < parts.length; i++) {
            try {
                sum += Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            // Returns the first part whose running total reaches the seed. With 25,25,25,25 and
            // seed 30, the totals are 25 then 50, so the bucket is 1. A seed above the total, or a
            // part that is not a number, gives 0.
            if (seed <= sum) return i;
        }
        return 0;
    }

    public static boolean isCreditScoreEnabled() {
        return MintSharedPreferences.getCreditMonitorSupported();
    }

    public static int getScreenWidth() {
        return App.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return App.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isPortrait(Activity activity) {
        // Every orientation other than landscape, including undefined, counts as portrait.
        return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPhoneSupported() {
        return App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** Whether the maps services are installed; works before any activity exists. */
    public static boolean isGoogleMapAvailable() {
        try {
            // Flags 0 asks only whether the package is installed; its version is not checked.
            App.getInstance().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The newest last known fix of any provider, or null. */
    public static Location getLastKnownLocation(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (lm == null) return null;
        // Only enabled providers are asked, and each provider's SecurityException is caught on its
        // own, so the other providers are still read.
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        return best;
    }

    public static String getFilePathFromImageUri(Uri uri, Context ctx) {
        String path = null;
        // Asks the media store for the image's file path column; the result is null when there is
        // no cursor or no row.
        Cursor cursor = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /** Relative institution logo paths are served under the main server. */
    public static String getFIImagePrefix() {
        return App.getDelegate().getBaseUrl() + "img/fi/";
    }

    public static String getAppPageInAppStore(Context ctx) {
        // Each branch builds a store link from this app's package name.
        if (isAmazonMarket()) {
            return "amzn://apps/android?p=" + ctx.getPackageName();
        }
        return "market://details?id=" + ctx.getPackageName();
    }

    public static void showToast(Context ctx, CharSequence text) {
        showToast(ctx, text, false);
    }

    public static void showToast(final Context ctx, final CharSequence text, final boolean longDuration) {
        // Posted to the main looper, so callers on worker threads can show toasts.
        coreHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(ctx, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void toastMessage(Context ctx, String text, boolean longDuration) {
        showToast(ctx, text, longDuration);
    }

    /** Toast for a failed response: the given text, else one by the response status. */
    public static void reportFailure(ResponseDto response, int stringRes) {
        Context ctx = App.getInstance();
        // Zero means no text was given. A no-connection status then picks the connection message;
        // anything else, including a null response, picks the generic failure.
        if (stringRes == 0) {
            stringRes = (response != null && response.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED)
                    ? R.string.mint_no_connection : R.string.mint_operation_failed;
        }
        showToast(ctx, ctx.getString(stringRes));
    }

    public static boolean checkNetworkForFeature(Context ctx) {
        // When there is no connection, the user is told here and false is returned, so callers
        // only need to stop.
        boolean connected = checkNetworkConnection();
        if (!connected) {
            showToast(ctx, ctx.getString(R.string.mint_no_connection));
        }
        return connected;
    }

    /** An alert with the text of an asset file. */
    public static void displayAlertFromFile(Activity activity, String assetName, int titleRes, String pageName) {
        MintOmnitureTrackingUtility.tracePage(pageName);
        String text;
        try {
            InputStream in = activity.getAssets().open(assetName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            in.close();
            text = bos.toString("UTF-8");
        } catch (java.io.IOException e) {
            // A missing or unreadable asset shows an empty message rather than failing.
            text = "";
        }
        new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static Intent createEmailIntent(String subject, String body, String to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // EXTRA_EMAIL takes an array, hence the one-element array for the single recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /** Tells the user that the business features are now on. */
    public static void showEntitlingDialog(Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.mint_entitlement_on_title)
                .setMessage(R.string.mint_entitlement_on_message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * A coach-mark overlay over the root view, dismissed by a tap. The coach text sits below the
     * target view (looked up in the fragment view, else the root) when an id is given.
     */
    public static void showCoach(Context ctx, int layoutRes, final View anchorRoot, View fragmentView, int targetViewId,
            final boolean animate) {
        final View coach = LayoutInflater.from(ctx).inflate(layoutRes, null);
        View target = null;
        if (targetViewId != 0) {
            // The fragment view is searched first, then the root view when the fragment view is
            // missing or lacks the id.
            target = fragmentView != null ? fragmentView.findViewById(targetViewId) : null;
            if (target == null) target = anchorRoot.findViewById(targetViewId);
        }
        final View anchorTarget = target;
        // Posted so that layout has run and the target's window position is known when it is read.
        anchorRoot.post(new Runnable() {
            public void run() {
                // A root no longer attached to a window has no token, and the popup is then not
                // shown.
                if (anchorRoot.getWindowToken() == null) return;
                if (anchorTarget != null) {
                    int[] loc = new int[2];
                    anchorTarget.getLocationInWindow(loc);
                    // The top padding equals the target's window y plus its height, so the coach
                    // content starts just below the target; a target at y 200 that is 48 tall
                    // gives padding 248.
                    coach.setPadding(coach.getPaddingLeft(), loc[1] + anchorTarget.getHeight(), coach.getPaddingRight(),
                            coach.getPaddingBottom());
                }
                // Full-screen and focusable, so the overlay takes the touches until a tap
                // dismisses it.
                final PopupWindow popup = new PopupWindow(coach, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, true);
                coach.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                popup.showAtLocation(anchorRoot, android.view.Gravity.NO_GRAVITY, 0, 0);
                if (animate) {
                    showHideWithAnimation(coach, true);
                }
            }
        });
    }

    public static void showHideWithAnimation(View view, boolean show) {
        // Default fade of 300 ms with no start delay.
        showHideWithAnimation(view, 300, 0, show);
    }

    /** Fades the view in or out and sets its visibility. */
    public static void showHideWithAnimation(View view, long durationMs, long startOffsetMs, boolean show) {
        AlphaAnimation anim = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        anim.setDuration(durationMs);
        anim.setStartOffset(startOffsetMs);
        view.startAnimation(anim);
        // Visibility is set at once, not when the fade ends.
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void showHideZeroState(View dataView, View zeroView, boolean hasData) {
        // Either view may be null and is then left alone; when both are given, exactly one of them
        // is visible.
        if (dataView != null) dataView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        if (zeroView != null) zeroView.setVisibility(hasData ? View.GONE : View.VISIBLE);
    }

    /**
     * Spending of the family (all families when null) in the range (-1: this month), without
     * income and the categories excluded from trends.
     */
    public static FilterSpec createSpendingFilterSpec(CategoryDao catDao, CategoryDto.CategoryFamily family, int range) {
        FilterSpec spec = new FilterSpec();
        spec.setWithSubcategoriesExcluded(true);
        // With a family, only that family's trend exclusions apply, otherwise those of all
        // families; income categories are added on top.
        spec.setCategoriesExcluded(family != null ? CategoryDao.getExcludedForTrending(family) : CategoryDao.getExcludedForTrending());
        List<Long> income = catDao.getIncomeCategoryIds();
        long[] incomeIds = new long[income.size()];
        for (int i = 0; i < incomeIds.length; i++) {
            incomeIds[i] = income.get(i);
        }
        spec.addCategoriesExcluded(incomeIds);
        spec.setObeyTrendExclusionFlags(true);
        spec.setCategoryFamily(family);
        // A range of -1 is stored as 1; any other value passes through unchanged.
        spec.setRange(range == -1 ? 1 : range);
        return spec;
    }

    public static boolean nullHandlingEquals(Object a, Object b) {
        // Two nulls count as equal; otherwise a's equals decides.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isToday(Date date) {
        if (date == null) return false;
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Year and day of year are compared in the default time zone, so any hour of the same
        // local day matches.
        return now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
    }

    public static void addTime(Calendar cal, int amount, int field) {
        // The arguments come amount first, the reverse of Calendar.add.
        cal.add(field, amount);
    }
}
