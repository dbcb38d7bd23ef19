/*
 * Shows a dashboard row whose tap fires a fixed integration deep link, and handles integration
 * links in onIntegrationClick. When bill pay is enabled and no request is pending, it fetches an
 * auth code in the background. It then builds a multiply encoded referrer from the code and
 * optional query parameters, and opens the companion app if installed, or its store listing
 * otherwise. The static enabled flag blocks overlapping requests until the current one completes.
 */
package com.lorlemex.core.overview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.service.rest.AuthCodeService;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.MintSharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MinCheckAppFragment extends MintBaseFragment implements View.OnClickListener {
    /**
     * Shared by all callers. It is false while an auth code request is in flight, so further
     * integration clicks are ignored until that request completes.
     */
    private static boolean enabled = true;

    /**
     * The store listing fallback; the encoded referrer is appended directly to this prefix, as it
     * is to URI_CHECK.
     */
    private static final String URI_PLAY_STORE = "market://details?id=com" +
            ".netgate&referrer=";
    private static final String URI_CHECK = "check://interrupt/openApp?referrer=";
    private static final String PACKAGE_CHECK = "com.netgate";
    private static final String CHARSET = "utf-8";
    private static final String KEY_NAME = "billerName";
    private static final String KEY_TYPE = "billerType";
    private static final String KEY_CAMPAIGN = "campaign";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout id is passed through CoreDelegate.convertResourceId before inflating; the row
        // may be missing from that layout, hence the null check.
        int layout = CoreDelegate.getInstance().convertResourceId(
                R.layout.mint_min_check_app_fragment);
        View v = inflater.inflate(layout, container, false);
        View dashboardRow = v.findViewById(R.id.overviewRowCheckApp);
        if (dashboardRow != null) {
            dashboardRow.setOnClickListener(this);
        }

        return v;
    }

    public void onClick(View v) {
        // Fires a fixed deep link carrying billerName, billerType and campaign query parameters,
        // the same keys onIntegrationClick reads.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("mint://integrations/check?billerName=AT%26T&billerType=Phone&campaign=email"));
        startActivity(intent);
    }

    public static void onIntegrationClick(final Activity activity, final Uri uri) {
        boolean billPayEnabled = MintSharedPreferences.isBillPayEnabled();
        Log.d("com.lorlemex.core", "Check integration request: enabled=" +
                (MinCheckAppFragment.enabled && billPayEnabled)
                + ", uri=" + uri.toString());

        if (MinCheckAppFragment.enabled && billPayEnabled) {
            // Cleared before launching and set back in the listener on any completion, failed or
            // not.
            MinCheckAppFragment.enabled = false;
            final AsyncAction.Key key = new AsyncAction.Key(MinCheckAppFragment.class, 0L);
            AsyncAction.Listener listener = new AsyncAction.Listener() {
                public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto result) {
                    // Unregisters on the first result, so each listener handles exactly one
                    // completion.
                    AsyncAction.unregister(key, this);
                    MinCheckAppFragment.enabled = true;
                    // Only a non-failed result carrying a String code opens anything; otherwise
                    // the click ends silently.
                    if (result.getStatus() != MintResponseStatus.OPERATION_FAILED) {
                        Object data = result.getData();
                        if (data instanceof String) {
                            Log.d("com.lorlemex.core", "Received auth code");
                            // Defaults to the store URI. The getApplicationInfo call below throws
                            // NameNotFoundException when the package is missing, which leaves this
                            // default in place.
                            String uriPrefix = URI_PLAY_STORE;
                            try {
                                // the check app is installed: open it directly instead of the store
                                activity.getPackageManager().getApplicationInfo(PACKAGE_CHECK,
                                        PackageManager.GET_ACTIVITIES);
                                uriPrefix = URI_CHECK;
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                            StringBuffer sb = new StringBuffer();
                            try {
                                // Builds three levels of encoding: the code is encoded into the
                                // content string, the content string into utm_content of the
                                // referrer, and the referrer into the final URI. A code "a b"
                                // becomes "a+b", then "a%2Bb", then "a%252Bb".
                                sb.append("handle=");
                                sb.append(URLEncoder.encode(data.toString(), CHARSET));
                                addOptionalParam(sb, uri, KEY_NAME, "&billerName=");
                                addOptionalParam(sb, uri, KEY_TYPE, "&billerType=");
                                String contentValue =
                                        URLEncoder.encode(sb.toString(), CHARSET);
                                // The buffer is reused for the next level once its contents have
                                // been captured in contentValue.
                                sb.setLength(0);
                                sb.append("utm_source=Mint");
                                addOptionalParam(sb, uri, KEY_CAMPAIGN, "&utm_campaign=");
                                sb.append("&utm_content=");
                                sb.append(contentValue);
                                String referrerValue = URLEncoder.encode(sb.toString(), CHARSET);
                                sb.setLength(0);
                                sb.append(uriPrefix);
                                sb.append(referrerValue);
                                String finalUri = sb.toString();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(finalUri));
                                // Restricts the intent to the installed package only for the app
                                // URI; the store URI is left to any handler.
                                if (URI_CHECK.equals(uriPrefix)) {
                                    intent.setPackage(PACKAGE_CHECK);
                                }
                                activity.startActivity(intent);
                                Log.d("com.lorlemex.core", "Launching URI: " + uriPrefix);
                            } catch (UnsupportedEncodingException e) {
                                // Java always supports utf-8, so in practice this path is not
                                // reached; if it were, nothing would be launched.
                                Log.w("com.lorlemex.core", "Error encoding query parameters", e);
                            }
                        }
                    }
                }

                @Override
                public boolean isActive() {
                    return true;
                }
            };
            AsyncAction.register(key, listener);
            // Registering before launching puts the listener in place before the auth code result
            // can arrive.
            AsyncAction.launch(key, 0, new AuthCodeService());
        }
    }

    /**
     * uriKey is the query key read from uri, and keyName is the literal prefix appended before the
     * encoded value; a missing parameter appends nothing. Exceptions are swallowed, including the
     * one getQueryParameter throws for non-hierarchical URIs, so sb is left without that
     * parameter.
     */
    protected static void addOptionalParam(StringBuffer sb, Uri uri, String uriKey, String keyName) {
        try {
            String value = uri.getQueryParameter(uriKey);
            if (value != null) {
                sb.append(keyName);
                sb.append(URLEncoder.encode(value, CHARSET));
            }
        } catch (Exception ignore) {
        }
    }
}
