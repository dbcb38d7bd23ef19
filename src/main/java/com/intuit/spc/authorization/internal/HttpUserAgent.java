/*
 * Builds the User-Agent string once per process and serves it from a static singleton. initialize
 * creates the instance from the first Context it receives and ignores later calls; getInstance
 * returns null until then. The text is computed once in the constructor, so getText always returns
 * that same string.
 */
package com.intuit.spc.authorization.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.intuit.spc.authorization.AuthorizationClient;
import com.intuit.spc.authorization.LibraryVersion;
import com.intuit.spc.authorization.Logger;

import java.util.Locale;

public class HttpUserAgent
{
    private static HttpUserAgent sHttpUserAgent = null;

    private Context mAndroidContext;
    private String mText;

    /**
     * Synchronized so concurrent first calls create only one instance; the first caller's Context
     * is the one kept.
     */
    public static synchronized void initialize(final Context androidContext)
    {
        if (sHttpUserAgent == null)
        {
            sHttpUserAgent = new HttpUserAgent(androidContext);
        }
    }

    public static HttpUserAgent getInstance()
    {
        return sHttpUserAgent;
    }

    private HttpUserAgent(final Context androidContext)
    {
        mAndroidContext = androidContext;
        mText = generateText();
    }

    /**
     * Joins library package and version, app package, version name and build code, then the
     * platform and SDK level, e.g. ending "(7) Android/21" for build 7 on SDK level 21. If any
     * step throws, the exception is logged and an error text is returned instead, and Request then
     * sends that text as its User-Agent header.
     */
    private String generateText()
    {
        final String userAgentFormat = "%s/%s %s/%s (%d) %s/%d";

        String text;

        try
        {
            final String libraryPackage = AuthorizationClient.class.getPackage().getName();
            final String libraryVersion = LibraryVersion.getVersion();
            final PackageInfo packageInfo = mAndroidContext.getPackageManager().getPackageInfo(mAndroidContext.getPackageName(), 0);
            final String applicationName = mAndroidContext.getPackageName();
            final String applicationVersion = packageInfo.versionName;
            final int applicationBuild = packageInfo.versionCode;
            final String platform = "Android";
            final int platformVersion = Build.VERSION.SDK_INT;

            text = String.format(Locale.US,
                                 userAgentFormat,
                                 libraryPackage,
                                 libraryVersion,
                                 applicationName,
                                 applicationVersion,
                                 applicationBuild,
                                 platform,
                                 platformVersion);
        }
        catch (Exception e)
        {
            Logger.getInstance().log(e);
            text = String.format("Error generating user-agent: %s", e.getMessage());
        }

        return text;
    }

    public String getText()
    {
        return mText;
    }
}
