/*
 * Builds tagged links by adding a campaign query parameter to a given URL.
 */
package com.intuit.qm2014;

import android.net.Uri;

/**
 * Helpers of the app package.
 */
public class QkUtils {

    /**
     * The URL with the campaign id ("scid") of the link that opened it, so the page can tell
     * where the visit came from; e.g. "Buy Now" adds scid=android_buy_now.
     */
    public static String getScidURL(String url, String label) {
        // The label is trimmed, lowercased in the US locale so the result does not depend on the
        // device language, and spaces become underscores: " Learn More " gives android_learn_more.
        // A null label throws.
        String scid = "android_" + label.trim().toLowerCase(java.util.Locale.US).replace(' ', '_');
        // appendQueryParameter encodes the value and keeps any query the URL already has.
        return Uri.parse(url).buildUpon().appendQueryParameter("scid", scid).build().toString();
    }
}
