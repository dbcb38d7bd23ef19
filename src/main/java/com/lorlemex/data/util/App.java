package com.lorlemex.data.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.lorlemex.data.R;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.service.MintService;
import com.lorlemex.data.service.rest.BaseService;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application object. It holds the process-wide instance and the registered {@link Delegate}
 * that supplies the app's settings and hooks.
 */
public class App extends Application {

    private static App instance;

    /**
     * Null until the application has been created.
     */
    public static App getInstance() {
        return instance;
    }

    public static Delegate getDelegate() {
        return Delegate.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The app's settings and hooks. Constructing one registers it as the single delegate of the
     * process.
     */
    public static abstract class Delegate {

        private static Delegate instance;

        protected Application app;

        private Properties properties;
        private final List<MintService.Callback> callbacks = new CopyOnWriteArrayList<MintService.Callback>();
        private volatile boolean loggedOut;
        // One lock object for the life of the delegate, so every caller locks the same monitor; it
        // equals Boolean.FALSE while signed in and Boolean.TRUE after a logout.
        private final Object logoutLock = new Object() {
            @Override
            public boolean equals(Object flag) {
                return Boolean.valueOf(loggedOut).equals(flag);
            }

            @Override
            public int hashCode() {
                return Boolean.valueOf(loggedOut).hashCode();
            }
        };
        private String loginEmail;
        private boolean restart = true;
        private boolean rmaShowing;

        public Delegate(Application app) {
            this.app = app;
            instance = this;
        }

        public static Delegate getInstance() {
            return instance;
        }

        public String getTag() {
            return "com.lorlemex.data";
        }

        /**
         * Whether the feature with the given code (see {@link Features}) is on. Off by default.
         */
        public boolean supports(int feature) {
            return false;
        }

        public int round(float f, int code) {
            return Math.round(f);
        }

        public long round(double d, int code) {
            return Math.round(d);
        }

        /**
         * The server setting, ending with "/".
         */
        public String getBaseUrl() {
            return app.getString(R.string.server_base_url);
        }

        public String getBaseUrlForRest() {
            return getBaseUrl() + "mintapi";
        }

        public URL getOAuthBaseUrl() throws MalformedURLException {
            return new URL(getBaseUrl());
        }

        public String getFDPBaseUrl() {
            return getBaseUrl() + "fdp/";
        }

        public String getForgotPwUrl() {
            return getBaseUrl() + "forgot";
        }

        public String getAppToken() {
            return getProperty("appToken");
        }

        /**
         * The client type of the chosen data set, else the app's own.
         */
        public String getClientType() {
            String clientType = MintSharedPreferences.getClientType();
            return clientType != null ? clientType : getProperty("clientType");
        }

        public String getProtocol() {
            return getProperty("protocol");
        }

        public String getBuildNumber() {
            return getProperty("buildNumber");
        }

        public String getFullVersion() {
            return getVisibleVersion();
        }

        public String getVisibleVersion() {
            PackageInfo info = getPackageInfo();
            return info != null ? info.versionName : null;
        }

        public String getMarketString() {
            return getProperty("market");
        }

        /**
         * A build property from the asset app.properties; null when absent.
         */
        public synchronized String getProperty(String key) {
            if (properties == null) {
                properties = new Properties();
                try {
                    InputStream in = app.getAssets().open("app.properties");
                    try {
                        properties.load(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.e(getTag(), "Cannot read app.properties", e);
                }
            }
            return properties.getProperty(key);
        }

        public abstract String getAttachEnableDynPropStr();

        public abstract String getAttachmentsFolderName();

        public abstract MintDB getDatabase();

        public String getLoginEmail() {
            return loginEmail;
        }

        public void setLoginEmail(String loginEmail) {
            this.loginEmail = loginEmail;
        }

        public Object getLogoutLock() {
            return logoutLock;
        }

        public void setLogoutLock(boolean loggedOut) {
            this.loggedOut = loggedOut;
        }

        public boolean isDebugBuild() {
            return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        /**
         * True only where a test serves the replies through {@link #makeRequest}.
         */
        public boolean isUnitTest() {
            return false;
        }

        public String makeRequest(String url, Map<String, String> params) {
            return null;
        }

        public String makeRequest(String url, String method, BaseService service) {
            return null;
        }

        public void log(String message) {
            Log.d(getTag(), message);
        }

        public List<MintService.Callback> getMintServiceCallbacks() {
            return callbacks;
        }

        public void registerCallback(MintService.Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        public void unregisterCallback(MintService.Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * A hook for the events DataConstants.EVENT_*; none by default.
         */
        public void onEvent(int code, Context ctx) {
        }

        public void onLogout(Context ctx) {
            loginEmail = null;
        }

        public abstract void relaunchApp(Bundle bundle);

        public void tracePage(String pageName) {
        }

        /**
         * True until reset: the process has started anew.
         */
        public boolean isRestart() {
            return restart;
        }

        public void resetRestart() {
            restart = false;
        }

        public void setRmaShowing(boolean showing) {
            rmaShowing = showing;
        }

        /**
         * The day the app was first installed.
         */
        public Date getCreationDate() {
            PackageInfo info = getPackageInfo();
            return info != null ? new Date(info.firstInstallTime) : null;
        }

        private PackageInfo getPackageInfo() {
            try {
                return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
