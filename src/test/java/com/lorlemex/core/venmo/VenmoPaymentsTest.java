/*
 * Each test signs in to the app and drives the payment screens against the payment service of the
 * stub servers. It then checks both the app's stored state (VenmoUserData, VenmoFriendDao) and the
 * balances and payments in the servers' store. connect opens the payment menu from the overview
 * and finishes the authorize page through signInOnPage. That helper fetches the page over HTTP
 * itself, posts its form, and hands the redirect to the app's web view client. pick and send fill
 * in the payment screen, and payUser reads one user back from the store. The servers are started
 * before each test and stopped after it.
 */
package com.lorlemex.core.venmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.core.settings.VenmoFragment;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.mm.dao.VenmoFriendDao;
import com.lorlemex.data.service.api.VenmoFriendsListParser;
import com.lorlemex.data.util.VenmoUserData;
import com.lorlemex.data.util.WorkerThreads;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.AppHost;
import stubs.StubServer;

/**
 * The payment service from the app's start: connecting it (overview card, menu, authorize page),
 * paying or charging a friend, a refused token, no network, and disconnecting in the settings,
 * against the payment service of the stub servers.
 */
@RunWith(RobolectricTestRunner.class)
public class VenmoPaymentsTest {

    private StubServer servers;

    @Before
    public void startServers() throws Exception {
        servers = AppHost.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /**
     * The browser's part of the web view: sends the answer (credentials or deny) with the form of the
     * page it loaded, and hands the address that the page sends it to to the app's web view client.
     */
    private static Activity signInOnPage(Activity webActivity, String answer) throws Exception {
        WebView web = (WebView) webActivity.findViewById(R.id.webview);
        // The page is fetched again from the web view's last loaded address, because the test
        // reads its HTML itself.
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        String html = new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Takes the action of the first form that posts. Checking the password field as well makes
        // sure it is the sign-in form.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        assertTrue(html.contains("name=\"password\"") && action.find());
        // The action is resolved against the page address, so a relative action works too.
        HttpURLConnection post = (HttpURLConnection) new URL(page, action.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read here rather
        // than fetched.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The body is the page's own client_id query value followed by the answer, for example
            // client_id=<id>&deny=1, sent without further encoding.
            out.write(("client_id=" + Uri.parse(page.toString()).getQueryParameter("client_id") + "&" + answer).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        // shouldOverrideUrlLoading must return true, meaning the app's client handled the redirect
        // address rather than letting the page load it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location")));
        return AppHost.follow(webActivity);
    }

    /** Signs in to the app, then connects the payment service from the overview's menu. */
    private static Activity connect() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        // The payments item must be in the overview's options menu before it can be clicked.
        assertNotNull(shadowOf(overview).getOptionsMenu().findItem(R.id.menu_payments));
        shadowOf(overview).clickMenuItem(R.id.menu_payments);
        Activity web = AppHost.follow(overview);
        assertTrue(web instanceof VenmoWebviewActivity);
        // Returns whatever screen the accepted redirect starts; the callers assert which one.
        return signInOnPage(web, "username=dana-demo&password=Pay-pass1");
    }

    private JsonObject payUser(long id) {
        // A deep copy is returned, so the caller reads a snapshot that lives outside the store's
        // with block. When no user has the id the result is null.
        return servers.getStore().with(root -> {
            for (JsonElement user : root.getAsJsonObject("venmo").getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("id").getAsLong() == id) {
                    return user.getAsJsonObject().deepCopy();
                }
            }
            return null;
        });
    }

    @Test
    public void theOverviewCardConnectsThenOpensThePaymentScreen() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        // The card is the view of the fragment whose tag is MinVenmoFragment's class name, and it
        // must be visible before it is clicked.
        View card = ((FragmentActivity) overview).getSupportFragmentManager().findFragmentByTag(MinVenmoFragment.class.getName()).getView();
        assertTrue(card.isShown());
        card.performClick();
        Activity web = AppHost.follow(overview);
        assertTrue(web instanceof VenmoWebviewActivity);
        assertTrue(signInOnPage(web, "username=dana-demo&password=Pay-pass1") instanceof VenmoPaymentActivity);
        assertEquals("Dana Demo", VenmoUserData.getString(VenmoUserData.VENMO_DISPLAY_NAME));
        // Connecting stores the display name and loads three friends into the local DAO.
        assertEquals(3, VenmoFriendDao.getInstance().getAllDtos().size());

        // Once connected, the same card goes straight to the payment screen without the authorize
        // page.
        card.performClick();
        assertTrue(AppHost.follow(overview) instanceof VenmoPaymentActivity);
    }

    @Test
    public void aShortFriendsListWithoutPagesIsALoad() throws Exception {
        connect();
        // The parser is called directly with a one-friend reply that has no paging data. Since
        // connect had loaded more friends, a count of one shows that the list replaces the stored
        // friends rather than adding to them.
        JSONObject reply = new JSONObject("{data:[{id:4103,username:'carla-nguyen',display_name:'Carla Nguyen'}]}");
        assertEquals(MintResponseStatus.OPERATION_SUCCESS, new VenmoFriendsListParser().onSuccess(reply).getStatus());
        assertEquals(1, VenmoFriendDao.getInstance().getAllDtos().size());
    }

    @Test
    public void denyingAccessOnThePageReturnsToTheOverview() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        shadowOf(overview).clickMenuItem(R.id.menu_payments);
        // Denying on the page sends the app back to a screen of the overview's class, and no
        // access token is stored.
        Activity back = signInOnPage(AppHost.follow(overview), "deny=1");
        assertEquals(overview.getClass(), back.getClass());
        assertNull(VenmoUserData.getString(VenmoUserData.VENMO_ACCESS_TOKEN));
    }

    /** Picks the one friend whose name the search text matches, as the recipient. */
    private static void pick(Activity payment, String search) throws Exception {
        payment.findViewById(R.id.recipient).performClick();
        // The main looper is idled so the friend dialog fragment tagged "dialog" exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        VenmoFriendDialog dialog = (VenmoFriendDialog) ((VenmoPaymentActivity) payment).getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.venmo_friend_search_et)).setText(search);
        ListView list = (ListView) dialog.getView().findViewById(R.id.venmo_friends_list);
        // The search text must narrow the list to exactly one friend, which is then picked at
        // position 0.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(Activity payment, String amount, String note) throws Exception {
        ((EditText) payment.findViewById(R.id.note)).setText(note);
        ((EditText) payment.findViewById(R.id.venmo_transaction_amount)).setText(amount);
        // The note is set before the amount, and send must be enabled before it is clicked; settle
        // waits for the request and its reply.
        assertTrue(payment.findViewById(R.id.send).isEnabled());
        payment.findViewById(R.id.send).performClick();
        AppHost.settle();
    }

    @Test
    public void payAndChargeAFriendPickedBySearch() throws Exception {
        Activity payment = connect();
        pick(payment, "car");
        assertEquals("Carla Nguyen", ((TextView) payment.findViewById(R.id.mint_venmo_friends)).getText().toString());

        ((EditText) payment.findViewById(R.id.note)).setText("Lunch");
        // A note with no amount keeps send disabled.
        assertFalse(payment.findViewById(R.id.send).isEnabled());
        EditText amount = (EditText) payment.findViewById(R.id.venmo_transaction_amount);
        amount.setText("12345");
        // Five digits without a decimal point are flagged with an error and keep send disabled.
        assertNotNull(amount.getError());
        assertFalse(payment.findViewById(R.id.send).isEnabled());
        send(payment, "0", "Lunch");
        // A zero amount can be sent but is refused with the amount-zero alert, and the payer's
        // balance stays 250.
        assertEquals(payment.getString(R.string.mint_venmo_amount_zero), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(250.0, payUser(4101).get("balance").getAsDouble(), 0.001);

        send(payment, "12.5", "Lunch");
        // Paying 12.5: the payer goes from 250 to 237.5, the recipient 4103 ends at 88.0, and the
        // new balance is also stored locally as the string "237.5".
        assertEquals(237.5, payUser(4101).get("balance").getAsDouble(), 0.001);
        assertEquals(88.0, payUser(4103).get("balance").getAsDouble(), 0.001);
        assertEquals("237.5", VenmoUserData.getString(VenmoUserData.VENMO_BALANCE));
        // Leaving the field pads ".125" with its leading zero and cuts it to two decimals.
        amount.requestFocus();
        amount.setText(".125");
        payment.findViewById(R.id.note).requestFocus();
        assertEquals("0.12", amount.getText().toString());

        pick(payment, "eli");
        // Switches the screen to charging. The charge is recorded as pending, so the payer's
        // balance stays at 237.5.
        payment.findViewById(R.id.venmo_payment_option_toggle_charge).performClick();
        send(payment, "20", "Tickets");
        JsonObject charge = servers.getStore().with(root -> {
            JsonArray payments = root.getAsJsonObject("venmo").getAsJsonArray("payments");
            // The last payment in the store is the one just sent.
            return payments.get(payments.size() - 1).getAsJsonObject().deepCopy();
        });
        assertEquals("charge", charge.get("action").getAsString());
        assertEquals("pending", charge.get("status").getAsString());
        assertEquals("4104", charge.getAsJsonObject("target").get("id").getAsString());
        assertEquals(237.5, payUser(4101).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void aRefusedTokenSendsTheUserToConnectAgain() throws Exception {
        Activity payment = connect();
        servers.getStore().with(root -> {
            // Removes all access and refresh tokens in the store, so the server refuses the token
            // the app holds. The lambda returns the result of the second remove only because with
            // must return something.
            root.getAsJsonObject("venmo").remove("tokens");
            return root.getAsJsonObject("venmo").remove("refreshTokens");
        });
        pick(payment, "ben");
        send(payment, "5", "Coffee");
        // A refused token is cleared locally. The alert's positive button then reopens the
        // authorize page, and no money moves.
        assertNull(VenmoUserData.getString(VenmoUserData.VENMO_ACCESS_TOKEN));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(payment.getString(R.string.mint_venmo_auth_error_text), shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.follow(payment) instanceof VenmoWebviewActivity);
        assertEquals(250.0, payUser(4101).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeThePaymentIsSent() throws Exception {
        Activity payment = connect();
        servers.getStore().with(root -> {
            // Every token in the store is marked as expired, and the app's own expiry time is set
            // to 0 as well.
            for (Map.Entry<String, JsonElement> token : root.getAsJsonObject("venmo").getAsJsonObject("tokens").entrySet()) {
                token.getValue().getAsJsonObject().addProperty("expires_at", 0);
            }
            return null;
        });
        VenmoUserData.putLong(VenmoUserData.VENMO_EXPIRY_TIME, 0);
        pick(payment, "ben");
        send(payment, "5", "Coffee");
        // The payment still lands, 250 − 5 = 245, so the token was refreshed before sending.
        assertEquals(245.0, payUser(4101).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void leavingTheScreenBeforeTheReplyKeepsThePayment() throws Exception {
        connect();
        // A second payment screen is built through a controller so that the test can destroy it
        // mid-request.
        ActivityController<VenmoPaymentActivity> screen = Robolectric.buildActivity(VenmoPaymentActivity.class).setup();
        Activity payment = screen.get();
        pick(payment, "ben");
        ((EditText) payment.findViewById(R.id.note)).setText("Coffee");
        ((EditText) payment.findViewById(R.id.venmo_transaction_amount)).setText("5");
        payment.findViewById(R.id.send).performClick();
        // Polls every 10 ms until the worker pool is idle, so the request has run before the
        // screen is torn down.
        while (AppHost.busy((ThreadPoolExecutor) WorkerThreads.executors)) {
            Thread.sleep(10);
        }
        screen.pause().stop().destroy();
        AppHost.settle();
        // With the screen destroyed before its reply was handled, the server still shows the 5
        // paid.
        assertEquals(245.0, payUser(4101).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void paymentWithoutANetworkSaysSoAndKeepsTheConnection() throws Exception {
        Activity payment = connect();
        pick(payment, "ben");
        ConnectivityManager network = (ConnectivityManager) payment.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, sending shows the no-connection toast, keeps the stored token
        // and sends nothing.
        shadowOf(network).setActiveNetworkInfo(null);
        send(payment, "5", "Coffee");
        assertEquals(payment.getString(R.string.mint_no_connection), ShadowToast.getTextOfLatestToast());
        assertNotNull(VenmoUserData.getString(VenmoUserData.VENMO_ACCESS_TOKEN));
        assertEquals(250.0, payUser(4101).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void disconnectingInTheSettingsClearsTheConnection() throws Exception {
        Activity payment = connect();
        shadowOf(payment).clickMenuItem(R.id.menu_settings);
        PreferenceActivity settings = (PreferenceActivity) AppHost.follow(payment);
        // Walks the settings headers and opens the one whose fragment is VenmoFragment; idling the
        // looper lets that pane attach.
        for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) settings.getListAdapter().getItem(i);
            if (VenmoFragment.class.getName().equals(header.fragment)) {
                settings.onHeaderClick(header, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Preference connection = null;
        for (android.app.Fragment pane : settings.getFragmentManager().getFragments()) {
            // When a pane is not a VenmoFragment the earlier match is kept, so the preference
            // found in the last VenmoFragment is used.
            connection = pane instanceof VenmoFragment ? ((VenmoFragment) pane).findPreference("venmo_preference") : connection;
        }
        assertEquals("Dana Demo", connection.getSummary());
        // The listener is called directly; confirming the dialog clears the token and turns the
        // summary back into the connect message.
        connection.getOnPreferenceClickListener().onPreferenceClick(connection);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(VenmoUserData.getString(VenmoUserData.VENMO_ACCESS_TOKEN));
        assertEquals(settings.getString(R.string.mint_venmo_auth_button_msg), connection.getSummary());
    }
}
