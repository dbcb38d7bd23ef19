/*
 * Turns taps and long-press menu choices on feed items (alerts and advice) into navigation,
 * analytics tracking and deletions. An advice click marks the item viewed and queues click
 * tracking on a worker thread. It then goes through handleAdviceLinkUri, which picks an offer link
 * and either starts an intent for its scheme or declines it. An alert click builds a
 * transaction-list, settings or summary intent from the alert's account or category, then clears
 * its new flag locally and, for stored alerts, in the background. onCreateContextMenu adds the
 * menu ids with the list position as group id, and onContextItemSelected reads that position back
 * to find the first selected item.
 */
package com.lorlemex.core.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dao.AlertDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.AdviceDto;
import com.lorlemex.data.mm.dto.AlertDto;
import com.lorlemex.data.service.AdviceService;
import com.lorlemex.data.service.AlertService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.WorkerThreads;
import com.omniture.AppMeasurement;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Static helpers only; the class holds no state of its own.
 */
public class FeedUtils {

    // Constants for context menu items
    public static final int ID_DELETE_ONE_ALERT = 1;
    public static final int ID_DELETE_ALL_ALERTS = 2;
    public static final int ID_DELETE_ONE_ADVICE = 3;
    public static final int ID_DELETE_ALL_ADVICE = 4;
    public static final int ID_DELETE_ALL_BOTH = 5;
    /**
     * The id values double as the menu order argument, so items appear in id order;
     * ID_CALL_TO_ACTION is only added for advice with non-empty call-to-action text.
     */
    public static final int ID_CALL_TO_ACTION = 6;

    /**
     * Tablets get the large image URL, every other device the extra-large one.
     */
    public static URI getAdviceImageUri(AdviceDto advice) {
        URI imgURI;
        if (MintUtils.isTablet()) {
            imgURI = advice.getLargeImageUrl();
        } else {
            imgURI = advice.getExtraLargeImageUrl();
        }
        return imgURI;
    }

    /**
     * Returns true if intent was fired else no intent fired
     */
    public static boolean onClickAdvice(Activity activity, final AdviceDto advice) {
        // Only the in-memory DTO is changed here; nothing in this method persists the viewed flag.
        if (!advice.isViewed()) {
            advice.setViewed(true);
        }
        // This triggers the client click tracking
        WorkerThreads.executors.execute(new Runnable() {
            @Override
            public void run() {
                // The advice is wrapped in a one-item list because trackAdvice takes a list.
                List<AdviceDto> alist = new ArrayList<AdviceDto>();
                alist.add(advice);
                AdviceService.trackAdvice(alist, AdviceService.kAdviceClickEventType);
            }
        });

        return handleAdviceLinkUri(activity, advice);
    }

    /**
     * Returns true only when an intent was started. It returns false when there is no link, the
     * scheme is empty, aarki, mailto or unknown, or it is a phone link that cannot be dialled.
     * Both tracking calls still fire whenever a link exists, even if the link is then declined.
     */
    public static boolean handleAdviceLinkUri(Activity activity, AdviceDto advice) {
        // See if offer link, if not, see if we have offer link 2
        URI url = advice.getOfferLink();
        if (url == null) {
            url = advice.getOfferLink2();
        }
        // At this point true just means a link exists; it becomes the result only for schemes that
        // reach startActivity.
        final boolean fired = !(url == null);
        if (fired) {
            String adviceOfferId = Long.toString(advice.getOfferId());
            // For offer id 42 this gives ";42;1".
            String offerString = ";" + adviceOfferId + ";1";
            // Track advice offer on overview (event)
            AppMeasurement s = MintOmnitureTrackingUtility
                    .initializeAppMeasurement("advice offer clicked");
            if (s != null) {
                s.events = "event28,event29";
                s.products = offerString;
                MintOmnitureTrackingUtility.track(s);
            }

            // Track advice offer on overview (link)
            s = MintOmnitureTrackingUtility.initializeAppMeasurement("advice offer");

            if (s != null) {
                s.events = "event28,event29";
                s.products = offerString;
                s.prop6 = s.eVar6 = "android_" + adviceOfferId;

                // Lists the variables that trackLink should send with the link event.
                s.linkTrackVars = "prop2,eVar2,prop3,eVar3,prop4,eVar4" + ",prop15,eVar15,prop26,"
                        + "eVar26,prop43,eVar43,events,products";
                s.linkTrackEvents = s.events;
                s.trackLink(null, "o", "offerclick");
            }

            // URI.getScheme returns null for a URI without a scheme; TextUtils.isEmpty treats null
            // and "" alike, so both return false.
            String scheme = url.getScheme();
            if (TextUtils.isEmpty(scheme)) {
                return false;
            }
            if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                    || scheme.equalsIgnoreCase("mint")) {
                // The java.net.URI is re-parsed as an android Uri because Intent needs the android
                // type.
                Uri uri = Uri.parse(url.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                String host = uri.getAuthority();
                // Links whose host ends in this suffix are pinned to the in-app web activity
                // instead of letting the system choose a handler.
                if (host != null && host.endsWith("www.budget.example")) {
                    // Specify an activity we know about since we are intent
                    // hosting
                    intent.setClassName(activity, MintConstants.ACTIVITY_WEB);
                }
                activity.startActivity(intent);
            } else if (scheme.equalsIgnoreCase("aarki")) {
                // Aarki links are not fired as an intent
                return false;
            } else if (scheme.equalsIgnoreCase("phone") || scheme.equalsIgnoreCase("tel")) {
                if (scheme.equalsIgnoreCase("phone")) {
                    // Force scheme to 'tel'
                    String urlString = url.toString().replace("phone", "tel");
                    url = URI.create(urlString);
                }
                // Dialling is only attempted from a MintBaseActivity on a device that supports
                // phone calls; otherwise the link is declined.
                if (activity instanceof MintBaseActivity && MintUtils.isPhoneSupported()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url.toString()));
                    activity.startActivity(intent);
                } else {
                    // Ignore phone numbers for non phone devices.
                    return false;
                }
            } else if (scheme.equalsIgnoreCase("mailto")) {
                /* Ignoring MailTo for now */
                return false;
            } else {
                /* Ignore unsupported urls */
                return false;
            }
        }
        return fired;
    }

    /**
     * Routing rules: an alert with a known account opens the transaction list filtered to that
     * account for the alert's week. Id 0 opens settings on tablets or the summary screen
     * elsewhere. Type 8 with a positive category, or type 9 with a non-zero category, opens that
     * category's transactions including subcategories. Returns whether an intent was started.
     */
    public static boolean onClickAlert(Context context, AlertDto alert) {
        Intent i = null;
        Long accountId = alert.getAccountId();
        AccountDto account = null;

        // Null or 0 means no account; an id can still fail to resolve, and a null result falls
        // through to the non-account branches.
        if ((accountId != null) && (accountId != 0)) {
            account = AccountDao.getAccountById(accountId);
        }
        if (account != null) {
            // Special case for account related alerts
            String accountName = account.getAccountName();
            i = new Intent();
            FilterSpec spec = new FilterSpec();
            spec.setCategoriesExcluded(new long[] {});
            spec.setRange(Calendar.WEEK_OF_YEAR, alert.getDate());
            spec.setAccountId(accountId);
            // FilterSpec is passed as a JSON string, so the receiving screen must deserialize it
            // with Gson.
            i.putExtra("filter_spec", new Gson().toJson(spec));
            i.putExtra(".fi_name", account.getFiName());
            i.putExtra(".account_name", accountName);
            i.putExtra("breadCrumbs", accountName);
            i.setClassName(context.getPackageName(), MintConstants.ACTIVITY_TXN_LIST);
        } else {
            // no FI/account, so it's an app/non-account specific alert
            if (alert.getId() == 0) {
                i = new Intent();
                if (MintUtils.isTablet()) {
                    // Go to settings
                    i.putExtra("select", "act_mgmt");
                    // Uses the application instance rather than the passed context as the package
                    // context for the class name.
                    i.setClassName(App.getInstance(), MintConstants.ACTIVITY_SETTINGS);
                } else {
                    i.setClassName(context.getPackageName(), MintConstants.ACTIVITY_FI_SUMMARY);
                }
            } else if (alert.getIntAlertType() == 8) {
                // A null category becomes 0, which fails the cid > 0 test, so no intent is built.
                long cid = 0;
                Long cat = alert.getCategoryId();
                if (cat != null) {
                    cid = cat;
                }
                if (cid > 0) {
                    CategoryDao catDao = CategoryDao.getInstance();
                    CharSequence cname = catDao.getCategoryNameForId(cid, true);
                    // this is a single category alert
                    i = new Intent();
                    FilterSpec spec = new FilterSpec();
                    spec.setRange(Calendar.WEEK_OF_YEAR, alert.getDate());
                    spec.setCategoriesIncluded(new long[] { cid });
                    spec.setWithSubcategoriesIncluded(true);
                    i.putExtra("filter_spec", new Gson().toJson(spec));
                    if (cname != null) {
                        i.putExtra("breadCrumbs", cname.toString());
                    }
                    i.setClassName(context.getPackageName(), MintConstants.ACTIVITY_TXN_LIST);
                }
            } else if (alert.getIntAlertType() == 9) {
                // target the unclassified txn case to the specific category
                // attached to the alert
                Long cid = alert.getCategoryId();
                // Unlike the type 8 branch, this test accepts any non-zero id, negative ones
                // included.
                if (cid != null && cid != 0) {
                    i = new Intent();
                    FilterSpec spec = new FilterSpec();
                    // This branch passes 9 as the range field, where the other branches pass
                    // Calendar.WEEK_OF_YEAR.
                    spec.setRange(9,
                        alert.getDate());
                    spec.setCategoriesIncluded(new long[] { cid });
                    spec.setWithSubcategoriesIncluded(true);
                    i.putExtra("filter_spec", new Gson().toJson(spec));
                    CharSequence cname = CategoryDao.getInstance().getCategoryNameForId(cid, true);
                    if (cname != null) {
                        i.putExtra("breadCrumbs", cname.toString());
                    }
                    i.setClassName(context.getPackageName() , MintConstants.ACTIVITY_TXN_LIST);
                }
            }
        }
        // i stays null when no branch matched, for example type 8 with no category.
        if (i != null) {
            context.startActivity(i);
        }

        // whether intent was fired or not, we do need to clear a 'new' flag
        // on this alert, if true
        alert.setNewAlert(false);

        // Copied to a final local so the background Runnable can capture it.
        final long alertId = alert.getId();
        // Ids of 0 or below, such as the app-level alert, skip the store update and broadcast.
        if (alertId > 0) {
            // update data store in background thread and broadcast
            WorkerThreads.executors.execute(new Runnable() {
                @Override
                public void run() {
                    long[] alerts = new long[] { alertId };

                    AlertDao alertDao = AlertDao.getInstance();

                    // clear local 'new' flag
                    alertDao.clearNewFlag(alerts);

                    // The local flag is cleared before the service call, so the local store is
                    // updated even if marking the alert viewed does not complete.
                    AlertService.markAlertsViewed(alerts);

                    // notify listeners that the alert was clicked
                    Intent i = new Intent("com.lorlemex.notification.ALERT_CLICKED");
                    // The extra reuses the action string as its key and carries the clicked alert
                    // id.
                    i.putExtra("com.lorlemex.notification.ALERT_CLICKED", alertId);
                    // setPackage limits delivery of the broadcast to receivers in this app's
                    // package.
                    context.sendBroadcast(i.setPackage(context.getPackageName()));
                }

            });
        }

        // Refers to the outer i; the Runnable's i only shadows it inside run.
        return (i != null);
    }

    /**
     * The list position is stored as each item's group id so onContextItemSelected can find the
     * clicked row. With more than one item selected, a homogeneous selection gets the
     * type-specific delete-all and a mixed one gets the combined delete-all.
     */
    public static void onCreateContextMenu (ContextMenu menu, View firstSelectedItem,
                                   Object firstSelectedItemData, int position, int selectionCount, boolean selectionHomogenous) {
        // Strings come from the application context, not from the view's context.
        Context context = App.getInstance();
        if (firstSelectedItemData instanceof AlertDto) {
            menu.setHeaderTitle(context.getString(R.string.mint_options));
            menu.add(position, FeedUtils.ID_DELETE_ONE_ALERT, ID_DELETE_ONE_ALERT, R.string.mint_delete_one_alert);
            if (selectionCount > 1) {
                if (selectionHomogenous) {
                    menu.add(position, FeedUtils.ID_DELETE_ALL_ALERTS, ID_DELETE_ALL_ALERTS,
                            R.string.mint_delete_all_alerts);
                } else {
                    // we have a mixed selection of alerts and advice, use the combined "delete all".
                    menu.add(position, FeedUtils.ID_DELETE_ALL_BOTH, ID_DELETE_ALL_BOTH,
                            R.string.mint_delete_all_alert_advice);
                }
            }
        } else if (firstSelectedItemData instanceof AdviceDto) {

            menu.setHeaderTitle(context.getString(R.string.mint_options));
            menu.add(position, FeedUtils.ID_DELETE_ONE_ADVICE, ID_DELETE_ONE_ADVICE, R.string.mint_delete_one_advice);
            if (selectionCount > 1) {
                if (selectionHomogenous) {
                    menu.add(position, FeedUtils.ID_DELETE_ALL_ADVICE, ID_DELETE_ALL_ADVICE,
                            R.string.mint_delete_all_advice);
                } else {
                    // we have a mixed selection of alerts and advice, use the combined "delete all".
                    menu.add(position, FeedUtils.ID_DELETE_ALL_BOTH, ID_DELETE_ALL_BOTH,
                            R.string.mint_delete_all_alert_advice);
                }
            }
            // The call-to-action entry is only offered for advice; its label is the advice's own
            // text.
            AdviceDto advice = (AdviceDto) firstSelectedItemData;
            String callToActionStr = advice.getCallToAction();

            if (!TextUtils.isEmpty(callToActionStr)) {
                menu.add(position, FeedUtils.ID_CALL_TO_ACTION, ID_CALL_TO_ACTION,
                        callToActionStr);
            }

        } else {
            // Items that are neither alerts nor advice get no menu entries, only long-press haptic
            // feedback.
            firstSelectedItem.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /**
     * @param menuItem
     *            the selected item
     * @param selectedItems
     *            list of all items from which to mark for deletion
     * @return true if any alerts or advice were deleted
     */
    public static boolean onContextItemSelected(Activity activity, MenuItem menuItem,
                                                List<?> selectedItems) {

        // The group id holds the list position set in onCreateContextMenu; a position outside
        // selectedItems makes get throw.
        int firstItemPosition = menuItem.getGroupId();
        List<Long> alertIdsForDeletion = new ArrayList<Long>();
        List<AdviceDto> adviceForDeletion = new ArrayList<AdviceDto>();
        int menuItemId = menuItem.getItemId();
        Object firstSelectedItem = selectedItems.get(firstItemPosition);

        // Each single-item case checks the item type, so an id that does not match the item's type
        // deletes nothing.
        switch (menuItemId) {

        case ID_DELETE_ONE_ALERT:
            if (firstSelectedItem instanceof AlertDto) {
                AlertDto alert = (AlertDto) firstSelectedItem;
                alertIdsForDeletion.add(alert.getId());
            }
            break;

        case ID_DELETE_ONE_ADVICE:
            if (firstSelectedItem instanceof AdviceDto) {
                AdviceDto advice = (AdviceDto) firstSelectedItem;
                adviceForDeletion.add(advice);
            }
            break;

        case ID_DELETE_ALL_ALERTS:
        case ID_DELETE_ALL_ADVICE:
        case ID_DELETE_ALL_BOTH:
            // Walks the list from the end. Delete-all-alerts collects only alerts,
            // delete-all-advice only advice, and the combined id collects both. For example,
            // [alert A, advice B, alert C] with ID_DELETE_ALL_ALERTS yields ids [C, A].
            for (int i = selectedItems.size() - 1; i >= 0; i--) {
                Object firstVisibleObject = selectedItems.get(i);

                // sift through and record the alerts and advice to delete,
                // according to context menu item selected
                if (firstVisibleObject instanceof AlertDto
                        && (menuItemId != ID_DELETE_ALL_ADVICE)) {
                    AlertDto alert = (AlertDto) firstVisibleObject;
                    alertIdsForDeletion.add(alert.getId());
                } else if (firstVisibleObject instanceof AdviceDto
                        && menuItemId != ID_DELETE_ALL_ALERTS) {
                    AdviceDto advice = (AdviceDto) firstVisibleObject;
                    adviceForDeletion.add(advice);
                }
            }
            break;

        // Reuses the advice click path; nothing is queued for deletion, so this choice returns
        // false.
        case ID_CALL_TO_ACTION:
            if (firstSelectedItem instanceof AdviceDto) {
                onClickAdvice(activity, (AdviceDto) firstSelectedItem);
            }
            break;

        default:
            break;
        }

        int alertsToDeleteSize = alertIdsForDeletion.size();
        // The "one" or "all" label comes from the count, so a delete-all that matched a single
        // item is tracked as "one".
        if (alertsToDeleteSize > 0) {
            AlertService.deleteAlerts(alertIdsForDeletion);
            MintOmnitureTrackingUtility
                    .trackAdviceAlerts(
                            "alerts/edit",
                            alertsToDeleteSize == 1 ? "alerts dismiss one|"
                                    : "alerts dismiss all|");
        }
        int adviceToDeleteSize = adviceForDeletion.size();
        if (adviceToDeleteSize > 0) {
            // Each advice is dismissed through the service one at a time, then the local copies
            // are removed in a single call.
            for (AdviceDto adviceDTO : adviceForDeletion) {
                AdviceService.dismissAdvice(adviceDTO);
            }
            // Also delete any from local store so advice screen and alert does not show same advice
            AdviceDao.getInstance().deleteDtos(adviceForDeletion);
            MintOmnitureTrackingUtility
                    .trackAdviceAlerts(
                            "advice deleted",
                            adviceToDeleteSize == 1 ? "advice dismiss one|"
                                    : "advice dismiss all|");
        }
        // True if at least one alert or advice was queued for deletion, whatever the individual
        // service calls did.
        return adviceToDeleteSize > 0 || alertsToDeleteSize > 0;
    }
}
