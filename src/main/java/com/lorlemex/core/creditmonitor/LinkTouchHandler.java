/*
 * Handles taps on a TextView whose text holds URL spans, such as the tip footers on the credit
 * cards. On a finger-up over the tracked view it takes only the first URL. Bill-reminder and goal
 * deep links get an informational alert instead of navigation. Any other link becomes an
 * ACTION_VIEW intent handed to MintExternalFilterActivity.processIntent. After handling a link it
 * records an analytics event named from the screen name and the view's text.
 */
package com.lorlemex.core.creditmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.overview.MintExternalFilterActivity;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.omniture.AppMeasurement;

public class LinkTouchHandler implements View.OnTouchListener {

    Activity activity;
    TextView tv;
    String omnitureName;

    /**
     * Package-private, so it is built only from classes in this package, which pass their own
     * screen name for analytics.
     */
    LinkTouchHandler(Activity activity, TextView tv, String omnitureName) {
        this.activity = activity;
        this.tv = tv;
        this.omnitureName = omnitureName;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a finger-up on the same view id is handled; down and move events return false, so
        // the view still gets them.
        if (v.getId() == tv.getId() && event.getAction() == MotionEvent.ACTION_UP) {
            URLSpan[] urls = tv.getUrls();
            if (urls != null && urls.length != 0) {
                // A null first span consumes the event without navigating or tracking.
                if (urls[0] == null) {
                    return true;
                }
                String urlString = urls[0].getURL();
                Uri uri = Uri.parse(urlString);
                MintExternalFilterActivity.DeepLink deepLink = MintExternalFilterActivity.DeepLink.fromUri(uri);
                // The deep link is matched by enum constant name; a URI that parses to no deep
                // link falls through to the generic intent path.
                if (deepLink != null && (deepLink.name().equals("URI_BILL_REMINDERS") 
                        || deepLink.name().equals("URI_GOALS"))){
                    buildAlert(deepLink);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    MintExternalFilterActivity.processIntent(
                            activity, intent, false);
                }
                AppMeasurement m = MintOmnitureTrackingUtility
                        .initializeAppMeasurement(omnitureName);
                if (m != null) {
                    // Both eVar26 and prop26 get the same value, e.g. "credit score/credit usage/"
                    // followed by the footer's full text.
                    m.eVar26 = m.prop26 =
                            omnitureName + "/" + tv.getText();
                    MintOmnitureTrackingUtility.track(m);
                }
            }
            // Every finger-up on the tracked view is consumed, including when it holds no links.
            return true;
        } else {
            return false;
        }
    }
    
    private void buildAlert(MintExternalFilterActivity.DeepLink deepLink) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        Resources resources = activity.getResources();
        // Start empty so a deep link outside the two handled cases gets an alert with blank title
        // and message.
        String title = "", msg = "";
        switch (deepLink) {
        case URI_BILL_REMINDERS:
            title = resources.getString(R.string.mint_bill_reminder_title);
            msg = resources.getString(R.string.mint_cs_billrmdr_alert_msg);
            break;
        case URI_GOALS:
            title = resources.getString(R.string.mint_cs_goals_alert_title);
            msg = resources.getString(R.string.mint_cs_goals_alert_msg);
            break;
        default:
            break;
        }
        alert.setTitle(title);
        alert.setMessage(msg);
        // Not cancelable, so the dialog closes only through the OK button.
        alert.setCancelable(false);

        alert.setNeutralButton(R.string.mint_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is attached only to the neutral button, so this check always passes
                // in practice.
                if (DialogInterface.BUTTON_NEUTRAL == which) {
                    dialog.dismiss();
                }
            }
        });
        alert.show();
    }
}
