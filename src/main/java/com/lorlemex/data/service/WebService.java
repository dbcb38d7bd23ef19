/*
 * Sends the app's HTTP calls to its servers and turns each reply into a ResponseDto through
 * DataParser.parseData. Most public methods start from getLoginTokens, add their own fields, and
 * hand the map to makeRequest, which either runs performRequest on the caller's thread or queues
 * it on WorkerThreads.executors and returns null. performRequest posts a form or a multipart
 * image, attaching the stored pod cookie and, when the OAUTH feature is on, headers built from the
 * shared static mClient, webHeaders and header state. Sign-up and login fetch the pod cookie
 * before posting credentials and may then sign in with OAuth, while a refresh runs getUserData and
 * then polls FI logins until they settle. Attachment uploads and deletes go to a separate FDP base
 * URL with hand-built HttpPost, HttpPut and HttpDelete calls.
 */
package com.lorlemex.data.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.intuit.spc.authorization.AuthorizationClient;
import com.intuit.spc.authorization.AuthorizationException;
import com.intuit.spc.authorization.AuthorizationState;
import com.intuit.spc.authorization.CheckAuthorizationResult;
import com.lorlemex.data.R;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.CreditDao;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.FiLoginDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.api.APIHttpService;
import com.lorlemex.data.service.api.VenmoAPIService;
import com.lorlemex.data.service.rest.BillReminderService;
import com.lorlemex.data.service.rest.CreditMonitorService;
import com.lorlemex.data.service.rest.NextStates;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.MintSharedPreferences;
import com.lorlemex.data.util.TxnUpdate;
import com.lorlemex.data.util.VenmoUserData;
import com.lorlemex.data.util.WorkerThreads;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deals with all the Http server requests such as refresh, login, tranaction update, etc.
 * All requests return a response dto with status messages and response objects.
 */
@SuppressLint("SimpleDateFormat")
public class WebService {

    public static final int AUTO_DATA_UPDATE_INTERVAL = 300000;

    /**
     * Switches on the extra Log.d progress lines in both poll methods; it is private and starts
     * false, so those lines are skipped unless the value is changed.
     */
    private static boolean enableDebug = false;
    /**
     * Header map returned by the authorization client, overwritten by both checkOauthAuthorization
     * and oauthSignIn; it is static, so every thread that calls either method sees and replaces
     * the same map.
     */
    public static Map<String, String> webHeaders;

    // Omniture page names
    public static final String PAGENAME_SIGNUP_MINT_SUCCESS =
        "signup mint success";
    public static final String PAGENAME_SIGNUP_MINT_FAILED =
        "signup mint OAuth failed";
    public static final String PAGENAME_LOGIN_MINT_SUCCESS =
        "login mint success";
    public static final String PAGENAME_SIGNUP_OAUTH_SUCCESS =
        "signup mint OAuth success";
    public static final String PAGENAME_LOGIN_MINT_FAILED =
        "login mint falied";
    public static final String PAGENAME_LOGIN_MINT_SHOW_MIGRATION_TRUE =
        "login mint returns with showMigration=true";
    public static final String PAGENAME_LOGIN_MINT_SUCCESS_START_OAUTH =
        "login mint successful start OAuth login";
    public static final String PAGENAME_SIGNUP_MINT_SUCCESS_START_OAUTH =
        "signup mint successful start Oauth login";
    public static final String PAGENAME_LOGIN_OAUTH_SUCCESS =
        "login mint OAuth success";
    public static final String PAGENAME_LOGIN_OAUTH_FAIL =
        "login mint OAuth failed";
    public static final String PAGENAME_LOGIN_MINT_SHOW_MIGRATION_TRUE_OAUTH_FALSE =
        "login mint returns showMigration=true but OAuth denies";
    public static final String PAGENAME_LOGIN_OAUTH_CONFIRMS_USER_NOT_ON_IAM =
        "login Mint returns showMigration=true and OAuth confirms";

    /**
     * Value of the last entry seen while iterating webHeaders. With a one-entry map this is the
     * value that is saved as the OAuth token and sent by quickenLogin; with more entries the map's
     * iteration order decides which value ends up here.
     */
    public static String header;
    /**
     * Single authorization client shared by every OAuth path; it is created on first need by
     * checkOauthAuthorization, registerUserUsingOauth or isOauthSignedIn, and logoutForOauth signs
     * it out without clearing the reference.
     */
    public static AuthorizationClient mClient;

    /**
     * With dispatchSynchronously false the request runs on a worker thread through
     * RequestRunnable, its ResponseDto is discarded and the caller gets null, so fire-and-forget
     * callers such as logout, alert and advice calls must not read the result. The params map is
     * handed over as is, and performRequest may add clientType to it.
     */
    public static ResponseDto makeRequest(String url, Map<String, String> params, boolean dispatchSynchronously) {
        // performs the request in a background task thread
        // if asynch, return value is null
        ResponseDto dto = null;

        if (dispatchSynchronously) {
            dto = performRequest(url, params, null);
        } else {
            WorkerThreads.executors.execute(new RequestRunnable(url, params));
        }
        return dto;
    }

    /**
     * Overload for an ordinary form post with no file; userysId is passed through to the parser
     * unchanged.
     */
    private static ResponseDto performRequest(String url, Map<String, String> params, Long userysId) {
        return performRequest(url, params, userysId, false, null);
    }

    /**
     * Runs one blocking POST and returns a ResponseDto in every path: parsed data on success, or a
     * status-only DTO for no network, timeout, unexpected content type or any other throwable.
     * userysId goes straight to DataParser.parseData. When filePost is true the params are moved
     * into the URL and the file at imagePath becomes the body instead of a form.
     */
    private static ResponseDto performRequest(String url, Map<String, String> params, Long userysId, boolean filePost, String imagePath) {

        ResponseDto response;

        Context context = App.getInstance();
        App.Delegate delegate = App.getDelegate();

        // In unit tests the delegate supplies the raw reply text, skipping the network check,
        // headers, cookies and clientType, but the text still goes through the same parser as a
        // live reply.
        if (delegate.isUnitTest()) {
            String responseData = delegate.makeRequest(url, params);
            return DataParser.parseData(responseData, context, userysId);
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        // With no active network nothing is sent and the method falls through to return
        // NO_CONNECTION_DETECTED.
        if (ni != null && ni.isConnectedOrConnecting()) {

            // clientType is added only when the caller left it out, and it is written into the
            // caller's own map, which callers may still hold.
            if (!params.containsKey("clientType")) {
                params.put("clientType", delegate.getClientType());
            }

            HttpParams httpParams = new BasicHttpParams();
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // The pod cookie saved by getCookie during sign-up or login is copied into this
            // client's new cookie store; each call builds a fresh client, so without this the
            // request would carry no cookie at all.
            Cookie podCookie = MintSharedPreferences.getPodCookie();
            if (podCookie != null) {
                httpClient.getCookieStore().addCookie(podCookie);
            }

            HttpPost request = new HttpPost(url);

            // The client was built with this same httpParams object, so these 60-second connect
            // and read timeouts still reach it even though they are set after construction.
            HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);

            HttpParams postParams = new BasicHttpParams();

            // set oauth header
            if (delegate.supports(Features.OAUTH)) {
                // Refreshes authorization through the shared client first, then adds the
                // Authorization, profileName and mint-userId headers that apply; the headers stay
                // on the request in both the file and the form branch.
                checkOauthAuthorizationAndAddHeaders(context, request);
            }

            try {
                if (filePost) {
                    // Each pair is appended raw as &key=value in map iteration order; for example
                    // a URL ending in ?task=c with params {token=t, userid=5} becomes
                    // ...?task=c&token=t&userid=5, in whatever order the map yields.
                    String postURL="";
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        postURL = postURL + "&" + param.getKey()+ "=" + param.getValue();
                    }
                    url = url+ postURL;
                    File receiptFile = new File(imagePath);
                    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    FileBody bin = new FileBody(receiptFile, "image/jpeg");
                    reqEntity.addPart("file", bin);
                    // The request keeps its headers and takes the longer URL and the multipart
                    // body. The file part is named "file" and sent as image/jpeg.
                    request.setURI(java.net.URI.create(url));
                    request.setEntity(reqEntity);
                } else {
                    // Normal path: every param becomes a UTF-8 URL-encoded form field in the POST
                    // body, so a value such as a b is sent as a+b.
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    for (Map.Entry<String, String> me : params.entrySet()) {
                        postParams.setParameter(me.getKey(), me.getValue());
                        nvps.add(new BasicNameValuePair(me.getKey(), me.getValue()));
                    }

                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
                    request.setEntity(entity);
                }

                HttpResponse resp = httpClient.execute(request);
                String contentType = null;
                // Only the first Content-Type header is looked at; with none, contentType stays
                // null and the body is read normally.
                Header headers[] = resp.getHeaders("Content-Type");
                if (headers != null && headers.length != 0) {
                    // Use the first one
                    contentType = headers[0].getValue();
                }

                // A reply whose Content-Type is exactly text/json is turned into
                // UNEXPECTED_CONTENT_TYPE without reading the body; any other type, including a
                // missing one, is read and parsed.
                if ("text/json".equals(contentType)) {
                    Log.e("com.lorlemex.data", "Unexpected response type ");
                    response = new ResponseDto();
                    response.setStatus(MintResponseStatus.UNEXPECTED_CONTENT_TYPE);
                } else {
                    // The HTTP status is not checked, so an error page is read and handed to the
                    // parser like any other body and its status comes from DataParser.
                    resp.getStatusLine().getStatusCode();
                    String responseData = request(resp);
                    if (responseData == null) {
                        response = new ResponseDto();
                        response.setStatus(MintResponseStatus.UNEXPECTED_CONTENT_TYPE);
                    } else {
                        if (App.getDelegate().isDebugBuild()) {
                            Log.d("response","Response:\n" + responseData);
                        }
                        response = DataParser.parseData(responseData, context, userysId);
                    }
                }

            } catch (SocketTimeoutException e) {
                // A connect or read timeout maps to SERVER_UNAVAILABLE, while every other
                // throwable, including failures inside DataParser.parseData, maps to
                // OPERATION_FAILED after logging the stack trace.
                response = new ResponseDto();
                response.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
            } catch (Throwable e) {
                Log.e("com.lorlemex.data", "Request exception: " + DataUtils.getStackTrace(e));
                response = new ResponseDto();
                response.setStatus(MintResponseStatus.OPERATION_FAILED);
            } finally {
                // abort in finally releases the connection whatever happened; on success the body
                // has already been read in full, so aborting does not cut the reply short.
                request.abort();
            }

        } else {
            Log.e("com.lorlemex.data", "Returning NO_CONNECTION_DETECTED for " + url);
            response = new ResponseDto();
            response.setStatus(MintResponseStatus.NO_CONNECTION_DETECTED);
        }
        return response;
    }

    /**
     * Reads the whole entity as text line by line with the platform default charset, so every line
     * ending becomes \n and a final \n is always added: a body a\r\nb comes back as a\nb\n. Any
     * exception while reading leaves the result as the literal text Error, which the caller then
     * parses.
     */
    public static String request(HttpResponse response) {
        String result = "Error";
        try {
            InputStream in = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                str.append(line + "\n");
            }
            in.close();
            result = str.toString();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Refreshes OAuth state, then adds up to three headers: the stored token as Authorization when
     * one exists, profileName only when DataUtils.isQuicken() is true, and mint-userId only for a
     * user id that is neither null nor 0. The token is read from preferences after the refresh, so
     * a value just obtained is the one that is sent.
     */
    public static void checkOauthAuthorizationAndAddHeaders(Context context, HttpUriRequest request) {
        WebService.checkOauthAuthorization(context);
        if (MintSharedPreferences.getOauthToken() != null) {
            request.addHeader("Authorization", MintSharedPreferences.getOauthToken());
        }
        if (DataUtils.isQuicken()) {
            request.addHeader("profileName", MintSharedPreferences.getProfileName());
        }
        Long userId = MintSharedPreferences.getUserId();
        if (userId != null) {
            // Null and 0 both mean no stored user; checking null first keeps the comparison with 0
            // from unboxing a null Long.
            if (userId != 0) {
                request.addHeader("mint-userId", Long.toString(userId));
            }
        }
    }

    /**
     * Creates the shared client on first use, asks it for the current authorization and stores the
     * resulting header value as the OAuth token. Every failure is only logged, so the previously
     * stored token stays in place and the caller goes on to send whatever token is already saved.
     */
    public static void checkOauthAuthorization(Context context) {
        try {
            if (mClient == null) {
                mClient = createAuthorizationClient(context);
            }
            CheckAuthorizationResult checkAuthorization = mClient.checkAuthorization();
            webHeaders = checkAuthorization.getWebRequestAuthorizationHeaders();
            // With several entries only the last one iterated survives in header; with an empty
            // map header keeps its old value, and that old value is saved again below.
            for (Map.Entry<String, String> theHeader : webHeaders.entrySet()) {
                header = theHeader.getValue();
            }
            MintSharedPreferences.setOauthToken(header);
        } catch (AuthorizationException e) {
            Log.w("com.lorlemex.data", "Error in Authorizing OAuth client: " + e.getStackTrace());
        } catch (MalformedURLException e) {
            Log.w("com.lorlemex.data", "MalformedURL: " + e.getStackTrace());
        } catch (Exception e) {
            Log.w("com.lorlemex.data", "Exception in getting headers: " + e.getStackTrace());
        }
    }

    /**
     * Signs up a new user: fetches a pod cookie for the username value new, posts the sign-up form
     * to mobileLogin.xevent with task S and terms accepted, and, when OAuth is enabled in
     * preferences and sign-up succeeded, signs the same credentials in with OAuth and returns that
     * result instead. Page-trace calls record which branch was taken.
     */
    public static ResponseDto registerNewUser(
        final String username,
        final String password,
        final String country,
        final String zip,
        final Context context) {

        App.Delegate delegate = App.getDelegate();

        WebService.addDebugPrefs(context, username);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        // Username and password are each sent twice, once as the confirmation field, so the
        // confirmation always matches what was entered.
        params.put("username-confirm", username);
        params.put("password-confirm", password);
        params.put("country", country);
        params.put("zipcode", zip);
        params.put("task", "S");
        params.put("terms", "true");
        params.put("clientType", delegate.getClientType());
        addDeviceInfo(context, params);
        // The cookie has to be fetched before the sign-up post, because performRequest attaches
        // whatever pod cookie getCookie has stored; if fetching fails the post goes ahead without
        // one.
        getCookie(context, delegate.getBaseUrl() + "getUserPod.xevent", "new");

        App.getDelegate().setLogoutLock(false);
        ResponseDto registrationResponse = makeRequest(delegate.getBaseUrl() + "mobileLogin.xevent", params, true);
        // Without OAuth the sign-up reply is final and is traced only on success. With OAuth, a
        // successful sign-up chains into registerUserUsingOauth with showMigrationPage false, so
        // an OAuth rejection comes back as USER_FAILED_REGISTRATION; any other sign-up status is
        // traced as failed and returned unchanged.
        if (!MintSharedPreferences.isOauthEnabled()) {
            omnitureSignInSuccess(registrationResponse, PAGENAME_SIGNUP_MINT_SUCCESS);
        } else if (registrationResponse.getStatus() == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {
            omnitureTracePage(PAGENAME_SIGNUP_MINT_SUCCESS_START_OAUTH);
            ResponseDto oauthResponse = WebService.registerUserUsingOauth(username, password, context, false);
            omnitureSignInSuccess(oauthResponse, PAGENAME_SIGNUP_OAUTH_SUCCESS);
            registrationResponse = oauthResponse;
        } else {
            omnitureTracePage(PAGENAME_SIGNUP_MINT_FAILED);
        }
        return registrationResponse;
    }

    /**
     * Logs in with username and password: stores the username in debug builds, fetches the pod
     * cookie for that username, adds device details and posts synchronously to mobileLogin.xevent.
     * Unlike registerNewUser it makes no page-trace call and no OAuth sign-in, and it returns the
     * parsed login reply as is.
     */
    public static ResponseDto mintLogin(final String username, final String password, final Context context) {
        App.getDelegate().setLogoutLock(false);
        App.Delegate delegate = App.getDelegate();
        addDebugPrefs(context, username);
        delegate.setLogoutLock(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("clientType", delegate.getClientType());
        getCookie(context, delegate.getBaseUrl() + "getUserPod.xevent", username);
        addDeviceInfo(context, params);
        final ResponseDto loginResponse = makeRequest(delegate.getBaseUrl() + "mobileLogin.xevent", params, true);
        return loginResponse;
    }

    /**
     * Traces the given page only when the status is USER_SUCCESSFULLY_REGISTERED; every other
     * status is ignored without a trace.
     */
    public static void omnitureSignInSuccess(final ResponseDto loginResponse, final String personalizationTrigger) {
        // omniture tracing
        if (loginResponse.getStatus() == MintResponseStatus.USER_SUCCESSFULLY_REGISTERED) {
            omnitureTracePage(personalizationTrigger);
        }
    }

    public static void omnitureTracePage(final String tag) {
        App.getDelegate().tracePage(tag);
    }

    /**
     * Sends the same login post as mintLogin but skips the pod cookie fetch, the debug username
     * and the logout-lock reset, so it relies on whatever cookie is already stored.
     */
    public static ResponseDto registerUserForForgotPw(String username, String password, Context context) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("clientType", App.getDelegate().getClientType());
        addDeviceInfo(context, params);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileLogin.xevent", params, true);
    }

    /**
     * Prepares the shared authorization client and signs in with OAuth. The order matters: check
     * the network, create mClient if needed, activate it when its state is ACTIVATION_REQUIRED,
     * and only then call oauthSignIn. A failure to create or activate returns
     * USER_FAILED_REGISTRATION without attempting the sign-in.
     */
    public static ResponseDto registerUserUsingOauth(String username, String password, Context context, final boolean showMigrationPage) {
        // signs the user in with the OAuth service

        ResponseDto responseDto = new ResponseDto();


        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        // A missing or disconnected network returns NO_CONNECTION_DETECTED before the client is
        // touched, so no OAuth state changes.
        if(ni == null || !ni.isConnectedOrConnecting()) {
            responseDto.setStatus(MintResponseStatus.NO_CONNECTION_DETECTED);
            return responseDto;
        }

        try {
            // create the client if we don't hold it in a static
            if (mClient == null) {
                mClient = createAuthorizationClient(context);
            }
        } catch (Exception ex) {
            Log.w("com.lorlemex.data", "Failed to initialize the client with error: " + ex.getMessage() + ". Aborting...");
            responseDto.setStatus(MintResponseStatus.USER_FAILED_REGISTRATION);
            return responseDto;
        }

        // Activation runs only in the ACTIVATION_REQUIRED state; clients in any other state go
        // straight to sign-in.
        if (mClient.getAuthorizationState() == AuthorizationState.ACTIVATION_REQUIRED) {
            try {
                mClient.activate();
            } catch (AuthorizationException e) {
                Log.w("com.lorlemex.data", "Failed to activate client error: " + e.getMessage() + ". Aborting...");
                responseDto.setStatus(MintResponseStatus.USER_FAILED_REGISTRATION);
                return responseDto;
            }
        }

        responseDto = oauthSignIn(mClient, username, password, context, showMigrationPage);
        return responseDto;
    }

    /**
     * Signs in with the given client and saves the resulting header value as the OAuth token,
     * reporting USER_SUCCESSFULLY_REGISTERED. An AuthorizationException becomes
     * USER_FAILED_REGISTRATION, or USER_NOT_ON_IAM when showMigrationPage is true, each with its
     * own page trace. Other runtime exceptions are not caught here and reach the caller.
     */
    public static ResponseDto oauthSignIn(AuthorizationClient client, final String username, final String password, final Context context, final boolean showMigrationPage) {
        ResponseDto responseDto = new ResponseDto();

        if(App.getDelegate().isUnitTest()) {
            responseDto.setStatus(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED);
            return responseDto;
        }
        // When DataUtils.isMint() is true the sign-in passes both ids joined by one space as the
        // scope; otherwise the two-argument signIn is used with no scope.
        String mint = "50000026";
        String quicken = "50000003";
        String scope = mint + " " + quicken;
        try {
            if (DataUtils.isMint()) {
                client.signIn(username, password, null, null, scope);
            }
            else {
                client.signIn(username, password);
            }
            // The headers are read right after sign-in and, as in checkOauthAuthorization, the
            // last map entry becomes header before it is saved as the token.
            webHeaders = client.getWebRequestAuthorizationHeaders();
            for(Map.Entry<String, String> theHeader : webHeaders.entrySet()) {
                header = theHeader.getValue();
            }

            MintSharedPreferences.setOauthToken(header);
            responseDto.setStatus(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED);

        } catch (AuthorizationException e) {
            // The showMigrationPage flag only changes which status and page trace a rejected
            // sign-in produces; the client state is left as the library left it.
            if(!showMigrationPage) {
                // make omniture call
                WebService.omnitureTracePage(PAGENAME_LOGIN_OAUTH_FAIL);
                responseDto.setStatus(MintResponseStatus.USER_FAILED_REGISTRATION);
            } else {
                // make omniture call
                WebService.omnitureTracePage(PAGENAME_LOGIN_OAUTH_CONFIRMS_USER_NOT_ON_IAM);
                responseDto.setStatus(MintResponseStatus.USER_NOT_ON_IAM);
            }

        }
        return responseDto;
    }

    /**
     * Exchanges the current OAuth header for a guid by posting a small JSON body to
     * quickenLogin.xevent, with the standard parameters in the query string. A reply containing
     * successfulLogin saves its guid and reports success; any other JSON reply signs out of OAuth
     * and reports failure. Unparseable JSON gives SERVER_UNAVAILABLE without signing out, while
     * any other throwable signs out and also gives SERVER_UNAVAILABLE.
     */
    public static ResponseDto quickenLogin(Context context) {
        App.Delegate delegate = App.getDelegate();
        final String QUICKEN_LOGIN_URL = delegate.getBaseUrl() + "quickenLogin.xevent?";

        ResponseDto responseDto = new ResponseDto();

        Map<String, String> params = DataUtils.createStandardRequestParameters();
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> me : params.entrySet()) {
                nvps.add(new BasicNameValuePair(me.getKey(), me.getValue()));
            }
            // The base URL already ends with ?, so the encoded pairs are appended directly: params
            // {a=1, b=2} give ...quickenLogin.xevent?a=1&b=2, in map iteration order.
            String queryStringFormattedExtraParams = URLEncodedUtils.format(nvps, "UTF-8");

        String currentQuickenLoginURL = QUICKEN_LOGIN_URL + queryStringFormattedExtraParams;
        HttpPost request = new HttpPost(currentQuickenLoginURL);

        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            // Uses the static header left by the last sign-in or authorization check, not the copy
            // in preferences, so one of those must have run earlier in this process or the header
            // value is still null.
            request.addHeader("Authorization", header);
            request.addHeader("profileName", MintSharedPreferences.getProfileName());
            JSONObject loginJSON = new JSONObject();
            loginJSON.put("loginQuickenUser", "");
            StringEntity se = new StringEntity(loginJSON.toString());
            se.setContentType("application/json");
            request.setEntity(se);
            HttpResponse resp = httpClient.execute(request);
            String responseData = request(resp);
            JSONObject outputJSON = new JSONObject(responseData);
            //parse obj and get guid
            if (outputJSON.has("successfulLogin")) {
                JSONObject myJSON = outputJSON.getJSONObject("successfulLogin");
                // getString throws JSONException when guid is missing, which lands in the
                // SERVER_UNAVAILABLE branch below without signing out.
                String guid = myJSON.getString("guid");
                MintSharedPreferences.setGuid(guid);
                responseDto.setStatus(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED);
            } else {
                logoutForOauth();
                responseDto.setStatus(MintResponseStatus.USER_FAILED_REGISTRATION);

            }
        } catch (JSONException ex) {
            // A JSON error covers both an unparseable reply and a successfulLogin object without a
            // guid.
            Log.e("com.lorlemex.data", "Error in JSON parsing: " + ex.getMessage());
            responseDto.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
        } catch (Throwable e) {
            Log.e("com.lorlemex.data", "Request Exception: " + DataUtils.getStackTrace(e));
            logoutForOauth();
            responseDto.setStatus(MintResponseStatus.SERVER_UNAVAILABLE);
            return responseDto;

        } finally {
            request.abort();
        }
        return responseDto;
    }

    /**
     * Builds a new client from the delegate's OAuth base URL and app token with a null SecretKey.
     * A null context falls back to the application instance, which is how isOauthSignedIn calls
     * it.
     */
    public static AuthorizationClient createAuthorizationClient(Context aContext) throws MalformedURLException, Exception {

        Context context = (aContext == null) ? App.getInstance() : aContext;
        final SecretKey key = null;
        final String appToken = App.getDelegate().getAppToken();

        AuthorizationClient mintOauthClient = new AuthorizationClient(context, App.getDelegate().getOAuthBaseUrl(), appToken, key);
        return mintOauthClient;
    }

    /**
     * Counts both SIGNED_IN and REFRESH_ACCESS_TOKEN_REQUIRED as signed in, so a session whose
     * access token only needs refreshing still returns true; every other state returns false.
     */
    public static boolean isOauthSignedIn() {
        if(mClient == null) {
            try {
                mClient = createAuthorizationClient(null);
            } catch (MalformedURLException e) {
                Log.d("com.lorlemex.data", "URL excpetion in isOauthSignedIn");
            } catch (Exception e) {
                Log.d("com.lorlemex.data", "Excpetion in isOauthSignedIn " + e.getMessage());
            }
        }
        AuthorizationState state = mClient.getAuthorizationState();
        if (state == AuthorizationState.REFRESH_ACCESS_TOKEN_REQUIRED || state == AuthorizationState.SIGNED_IN) {
            return true;

        }
        return false;
    }

    /**
     * Adds build and device identifiers plus protocol, version and build number to params in
     * place, overwriting any keys already there. Tablets get advicePlatform APAD with platform
     * android_tablet, and all other devices get APHONE with android.
     */
    private static void addDeviceInfo(Context context, Map<String, String> params) {
        App.Delegate delegate = App.getDelegate();

        params.put("deviceName", android.os.Build.DEVICE);
        params.put("deviceModel", android.os.Build.MODEL);
        params.put("deviceLocalModel", android.os.Build.PRODUCT);
        params.put("deviceSysName", android.os.Build.DISPLAY);
        params.put("deviceSysVersion", android.os.Build.VERSION.RELEASE);
        params.put("deviceUniq", DataUtils.getDeviceId());
        params.put("protocol", delegate.getProtocol());
        params.put("version", delegate.getFullVersion());
        params.put("buildNumber", delegate.getBuildNumber());
        if (DataUtils.isTablet()) {
            params.put("advicePlatform", "APAD");
            params.put("platform", "android_tablet");
        } else {
            params.put("platform", "android");
            params.put("advicePlatform", "APHONE");
        }
    }

    /**
     * Full refresh: re-sends any pending FI credential blobs, stamps the last update time,
     * broadcasts refresh_started and posts progress code 3, then runs getUserData, which may start
     * transaction download and polling on a worker thread. The returned status chooses one
     * reaction from the chain below, and that status is what the caller gets back.
     */
    public static MintResponseStatus refreshUserData(Context context, Handler handler, Long userId, final String refreshType, final boolean isPullToRefresh) {
        sendBlobCredentials();
        // The time is recorded before the request, so even a failed refresh updates it;
        // setLastUpdateDate further down runs only on full success.
        MintSharedPreferences.setLastUpdateTime(System.currentTimeMillis());

        ResponseDto response;
        DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_started");

        sendHandlerMessage(handler, 3, context.getResources().getString(R.string.mint_service_refresh_accounts), true);
        response = getUserData(context, userId, refreshType, handler);

        // Invalid token signs out of OAuth and clears local data without a failure broadcast;
        // connection, version, server and operation failures post their handler code and broadcast
        // refresh_failed; versionStatus 1 posts code 6 with refresh_done; anything else counts as
        // success.
        MintResponseStatus responseStatus = response.getStatus();

        // check the error
        if (responseStatus == MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED) {
            //for invalid token, log user out
            WebService.logoutForOauth();
            UserService.logoutUserLocally(context);
        } else if (responseStatus == MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED) {
            sendHandlerMessage(handler, 8, null, false);
            DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_failed");
        } else if (responseStatus == MintResponseStatus.NO_CONNECTION_DETECTED) {
            sendHandlerMessage(handler, 4, null, false);
            DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_failed");
        } else if (responseStatus == MintResponseStatus.VERSION_OBSOLETE) {
            sendHandlerMessage(handler, 5, null, false);
            DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_failed");
        } else if (responseStatus == MintResponseStatus.SERVER_UNAVAILABLE) {
            sendHandlerMessage(handler, 7, null, false);
            DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_failed");
        } else if (responseStatus == MintResponseStatus.OPERATION_FAILED) {
            sendHandlerMessage(handler, 7, null, false);
            DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_failed");
        } else if (response.getVersionStatus() != null && (response.getVersionStatus() == 1)) {
            //Send the status of the version as a message object using the handler
            sendHandlerMessage(handler, 6, null, false);
            DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_done");
        } else {
            // Only the success branch stores a new last-update date, and only it and the
            // versionStatus branch broadcast refresh_done.
            MintSharedPreferences.setLastUpdateDate(new Date());
            DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_done");
        }

        return responseStatus;
    }

    /**
     * Re-sends credential blobs and calls getUserData with refreshType login and the stored user
     * id, sending no broadcasts and no handler codes of its own. Only an invalid token is acted on
     * here, by logging out; every other status is returned to the caller untouched.
     */
    public static MintResponseStatus pullUserData(Context context, Handler handler) {
        sendBlobCredentials();

        ResponseDto response;
        response = getUserData(context, MintSharedPreferences.getUserId(), "login", handler, true);
        MintResponseStatus responseStatus = response.getStatus();

        // check the error
        if (responseStatus == MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED) {
            //for invalid token, log user out
            WebService.logoutForOauth();
            UserService.logoutUserLocally(context);
        }
        return responseStatus;
    }

    /**
     * Builds a new mutable map with the identity and client fields the authenticated endpoints
     * here start from; each call returns a fresh HashMap, so callers may add to it freely.
     */
    public static Map<String, String> getLoginTokens() {
        App.Delegate delegate = App.getDelegate();

        HashMap<String, String> params = new HashMap<String, String>();
        // String concatenation turns a null user id into the text null rather than throwing.
        params.put("userid", "" + MintSharedPreferences.getUserId());
        params.put("clientType", delegate.getClientType());
        params.put("token", MintSharedPreferences.getToken());
        params.put("protocol", delegate.getProtocol());
        params.put("version", delegate.getFullVersion());
        params.put("buildNumber", delegate.getBuildNumber());
        params.put("deviceSysVersion", android.os.Build.VERSION.RELEASE);
        if (DataUtils.isTablet()) {
            params.put("advicePlatform", "APAD");
            params.put("platform", "android_tablet");
        } else {
            params.put("platform", "android");
            params.put("advicePlatform", "APHONE");
        }
        return params;
    }

    /**
     * Overload that always goes on to download transactions after a secondary-success reply.
     */
    public static ResponseDto getUserData(final Context context, final Long userId, final String refreshType, final Handler handler) {
        return getUserData(context,userId,refreshType,handler,true);
    }

    /**
     * Posts dataType primary to mobileData.xevent and, on DOWNLOADED_COMPLETE_PRIMARY_SUCCESS,
     * replaces the response with the category download from APIHttpService. Feature data is then
     * fetched synchronously whatever the outcome. Transaction download starts only when the status
     * is now DOWNLOADED_COMPLETE_SECONDARY_SUCCESS and refreshTransactions is true; in every other
     * case DataUtils.updateDone is not called from here.
     */
    public static ResponseDto getUserData(final Context context, final Long userId, final String refreshType, final Handler handler, final boolean refreshTransactions)    {
        Map<String, String> params = getLoginTokens();
        params.put("refreshType", refreshType);

        // isGuidRequest is sent only while no guid is stored in preferences.
        String guid = MintSharedPreferences.getGuid();
        if (guid == null) {
            params.put("isGuidRequest", "true");

        }
        params.put("dataType", "primary");

        App.Delegate delegate = App.getDelegate();

        ResponseDto response = performRequest(delegate.getBaseUrl() + "mobileData.xevent", params, userId);
        MintResponseStatus responseStatus = response.getStatus();
        // After this reassignment the secondary-success check below sees the category call's
        // status, or the primary call's own status when this branch did not run.
        if (responseStatus.equals(MintResponseStatus.DOWNLOADED_COMPLETE_PRIMARY_SUCCESS)) {
            response = APIHttpService.getCategories();
            responseStatus = response.getStatus();
        }

        WebService.getFeatureData();

        // download transactions
        if (responseStatus.equals(MintResponseStatus.DOWNLOADED_COMPLETE_SECONDARY_SUCCESS) && refreshTransactions) {
            // The account id list is captured before the worker starts; the worker refreshes
            // transactions for those ids, polls FI logins only on DownloadCompleted, and always
            // marks the update done. With no accounts the update is marked done straight away on
            // the calling thread.
            final List<Long> list = AccountDao.getInstance().getAllAccountIds();
            if (list.size() != 0) {
                WorkerThreads.executors.execute(new Runnable() {
                    @Override
                    public void run() {
                        MintResponseStatus responseStatus = SyncTxnTask.refreshTransactions(handler, list);
                        if (responseStatus.equals(MintResponseStatus.DownloadCompleted)) {
                            WebService.poll(context,handler);
                        }
                        DataUtils.updateDone(context, handler);
                    } });
            } else {
                // no account
                DataUtils.updateDone(context, handler);
            }
        }
        return response;
    }

    /**
     * Runs the optional feature calls synchronously on the caller's thread. Credit monitor and
     * bill reminder calls need both a stored OAuth token and support for the feature; the
     * VenmoAPIService friends call depends only on its feature flag and a stored access token.
     */
    public static void getFeatureData(){

        if (!TextUtils.isEmpty(MintSharedPreferences.getOauthToken())) {
            if (App.getDelegate().supports(Features.CREDIT_MONITOR)) {
                CreditMonitorService cmService = new CreditMonitorService();
                // fetch vendor data before checking the credit monitor status
                cmService.getVendorData("getVendorData");
                CreditMonitorService.CreditMonitorStatus cmStatus = MintSharedPreferences.getCreditMonitorStatus();
                // Completed registration looks up the next state for that status and sends the
                // matching request; an unregistered user gets a location lookup instead; any other
                // status makes no further credit monitor call.
                if (cmStatus == CreditMonitorService.CreditMonitorStatus.REGISTRATION_COMPLETED) {
                    NextStates.NextState nextState = CreditDao.getInstance().getCMNextStates().getNextStateForCMStatus(cmStatus);
                    cmService.makeCreditMonitorRequest(nextState, null);
                } else if (cmStatus == CreditMonitorService.CreditMonitorStatus.USER_NOT_REGISTERED) {
                    cmService.getUserLocationInfo("getUserLoc");
                }
            }
            if (App.getDelegate().supports(Features.BILL_REMINDERS))
                new BillReminderService().makeBillReminderRequest();
        }

        // check if user logged in with venmo
        if (App.getDelegate().supports(Features.VENMO) && VenmoUserData.getString("_venmoaccesstoken") != null) {
            VenmoAPIService.getVenmoFriends();
        }
    }


    /**
     * For each stored FI login whose provideCredentials flag is set, sends its blob credentials
     * with force, refresh and isAdd all false through addAccount, one synchronous request per
     * login before the refresh continues. The replies are ignored and the flag is not changed
     * here.
     */
    private static void sendBlobCredentials() {
        //Looks for the filogins of the user stored in the local DB
        List<FiLoginDto> fiLoginList = FiLoginDao.getInstance().getAllDtos();
        for (FiLoginDto fiLogin : fiLoginList) {
            long fiLoginId = fiLogin.getId();
            fiLogin.getFiName();

            // Checks if static accounts have updated blob credentials. If so, the blob credentials are sent along with the FI login id.
            if (fiLogin.getProvideCredentials()) {
                // addAccount merges the login tokens into this map, so accMetadata ends up holding
                // the full request.
                Map<String, String> accMetadata = new HashMap<String, String>();
                accMetadata.put("force", "false");
                accMetadata.put("refresh", "false");
                accMetadata.put("isAdd", "false");
                accMetadata.put("filoginId", String.valueOf(fiLoginId));
                accMetadata.put("blobCredentials", fiLogin.getBlobCredentials());
                addAccount(accMetadata);
            }
        }
    }

    /**
     * Polls mobilePoll.xevent every 5 seconds until the server reports done equal to total and
     * every returned FI login is terminal, or until 60 polls pass while the counts still differ,
     * which is at most 59 sleeps, about 5 minutes. Invalid token, logout, no connection or server
     * unavailable stop at once, post code 3 with a matching message and return that status. A
     * normal finish returns null.
     */
    public static MintResponseStatus poll(final Context context, final Handler handler) {
        final int maxNumberOfPolls = 60;

        Map<String, String> params = getLoginTokens();
        params.put("dataType", "pollFiLogin");
        MintResponseStatus responseStatus;
        boolean continuePolling = true;
        int lastNumFiLoginsDoneRefreshing = 0;
        int count = 0;
        while (continuePolling) {
            count++;
            List<FiLoginDto> fiLogins = null;
            App.Delegate delegate = App.getDelegate();
            ResponseDto response = makeRequest(delegate.getBaseUrl() + "mobilePoll.xevent", params, true);
            responseStatus = response.getStatus();

            // Any other status, including OPERATION_FAILED, is not a stop condition and falls
            // through to the counter checks below.
            if (responseStatus == MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED ||
                responseStatus== MintResponseStatus.NO_CONNECTION_DETECTED ||
                responseStatus== MintResponseStatus.SERVER_UNAVAILABLE ||
                responseStatus== MintResponseStatus.USER_HAS_LOGGED_OUT) {
                String msg = "";
                switch (responseStatus) {
                    case USER_HAS_LOGGED_OUT:
                    case USER_HAS_INVALID_TOKEN_DATA_DELETED:
                        msg = context.getString(R.string.mint_invalid_token);
                        break;
                    case NO_CONNECTION_DETECTED:
                        msg = context.getString(R.string.mint_no_connection);
                        break;
                    case SERVER_UNAVAILABLE:
                        msg = context.getString(R.string.mint_server_not_available);
                        break;
                }
                sendHandlerMessage(handler, 3, msg, false);
                return responseStatus;
            }

            // Both counts are boxed Integers compared with equals, so a null done count never
            // matches and the round is treated as still in progress.
            final Integer numFiLoginsDoneRefreshing = response.getNumFiLoginsDoneRefreshing();
            final Integer numTotalFiLoginsRefreshing = response.getNumTotalFiLoginsRefreshing();

            if (numFiLoginsDoneRefreshing != null && numFiLoginsDoneRefreshing.equals(numTotalFiLoginsRefreshing)) {
                // When the counts match but any login is not terminal, polling continues, and the
                // 60-poll cap in the else branch does not apply to these rounds.
                fiLogins = (List<FiLoginDto>) response.getData();

                continuePolling = false;

                // Loop through all fiLogins to see if they're done
                for (Iterator iterator = fiLogins.iterator(); iterator.hasNext();) {
                    FiLoginDto fiLogin = (FiLoginDto) iterator.next();
                    if (!fiLogin.isTerminal()) {
                        continuePolling = true;
                        if (enableDebug) {
                            Log.d("com.lorlemex.data", "Not all fis are in a terminal state");
                        }
                        break;
                    }
                }
                if (enableDebug && !continuePolling) {
                    Log.d("com.lorlemex.data", "All fiLogins are done refreshing");
                }

            } else {

                if (count >= maxNumberOfPolls) {
                    continuePolling = false;

                    if (enableDebug) {
                        Log.d("com.lorlemex.data", "Reached max # of polls (" + count + "), no longer polling");
                    }
                } else {
                    // Example: done 2 of total 5 gives the text 2 out of 5 accounts updated... and
                    // a null count prints as null. The text is posted every round, and posted a
                    // second time when done has changed since the last round.
                    String progressStatus = response.getNumFiLoginsDoneRefreshing() + " out of " + response.getNumTotalFiLoginsRefreshing() + " accounts updated...";
                    sendHandlerMessage(handler, 3, progressStatus, true);
                    if (enableDebug) {
                        Log.d("com.lorlemex.data", progressStatus);
                    }

                    // lastNumFiLoginsDoneRefreshing starts at 0, so the extra post happens the
                    // first time done is non-zero and again on each later change.
                    if (response.getNumFiLoginsDoneRefreshing() != null && !response.getNumFiLoginsDoneRefreshing().equals(lastNumFiLoginsDoneRefreshing)) {
                        lastNumFiLoginsDoneRefreshing = response.getNumFiLoginsDoneRefreshing();
                        sendHandlerMessage(handler, 3, progressStatus, true);
                    }
                }
            }

            // The sleep runs only when another poll follows, so the last reply is acted on
            // immediately.
            if (continuePolling) {
                // Sleep 5 seconds
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    Log.e("com.lorlemex.data", "Error sleeping ???");
                }
            } else {
                // fis in tree needs to be refreshed
                if (fiLogins != null) {
                    // The final list replaces the stored FI logins; fiLogins is reset each round
                    // and set only in the done-equals-total branch, so a stop at the 60-poll cap
                    // stores nothing.
                    FiLoginDao.getInstance().replaceDtos(fiLogins, false);
                }
            }
        }
        responseStatus = null;
        // When more than one poll was needed, user data is fetched again on a worker thread, and
        // that getUserData can start another transaction download and poll. With a single poll the
        // last-update date is set and the refresh is marked done directly.
        if (count > 1) {
            WorkerThreads.executors.execute(new Runnable() {
                @Override
                public void run() {
                    ResponseDto response = getUserData(context, MintSharedPreferences.getUserId(), "login", handler);
                    response.getStatus();
                } } );
        } else {
            MintSharedPreferences.setLastUpdateDate(new Date());
            DataUtils.updateDone(context,handler);
        }
        return responseStatus;
    }

    /**
     * Polls the same endpoint for one FI login and returns the first reply in which that login is
     * terminal. It also stops after 60 polls, on the four stop statuses, or when a reply carries
     * no data list, returning the last reply in each case, so callers tell outcomes apart by
     * status and data. Each round that continues sleeps 5 seconds.
     */
    public static ResponseDto poll(long fiLoginId) {
        final int maxNumberOfPolls = 60;

        Map<String, String> params = getLoginTokens();
        params.put("dataType", "pollFiLogin");
        boolean continuePolling = true;
        int count = 0;
        ResponseDto response = null;
        while (continuePolling) {
            count++;

            response = makeRequest(App.getDelegate().getBaseUrl() + "mobilePoll.xevent", params, true);

            MintResponseStatus responseStatus = response.getStatus();
            if (responseStatus == MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED ||
                    responseStatus== MintResponseStatus.NO_CONNECTION_DETECTED ||
                    responseStatus== MintResponseStatus.SERVER_UNAVAILABLE ||
					responseStatus== MintResponseStatus.USER_HAS_LOGGED_OUT) {
                response.setStatus(responseStatus);
                break;
            }

            // The reply data is cast to a list of FI logins; a null list ends polling and returns
            // the reply as is.
            List<FiLoginDto> fiLogins = (List<FiLoginDto>) response.getData();

            if (fiLogins == null) {
                break;
            }

            // continuePolling is set from the count before the scan, so the 60th reply is still
            // checked for the target login before the loop ends.
            continuePolling = count < maxNumberOfPolls;

            for (FiLoginDto fiLogin : fiLogins) {

                // we're looking for a single fi login per completion
                if (fiLogin.getId() == fiLoginId) {
                    // Ids are compared as primitives; a matching login that is not yet terminal
                    // keeps the loop going.
                    if (fiLogin.isTerminal()) {
                        return response;
                    }
                }
                // This check runs once per listed login rather than once per poll, and only
                // switches polling off and logs on the final round; a reply with an empty list
                // skips it entirely.
                if (count >= maxNumberOfPolls) {
                    continuePolling = false;

                    if (enableDebug) {
                        Log.d("com.lorlemex.data", "Reached max # of polls (" + count + "), no longer polling");
                    }
                } else {
                    if (enableDebug) {
                        String progressStatus = response.getNumFiLoginsDoneRefreshing() + " out of " +
                            response.getNumTotalFiLoginsRefreshing() + " accounts updated...";
                        Log.d("com.lorlemex.data", progressStatus);
                    }
                }
            }

            if (continuePolling) {
                // Sleep 5 seconds
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    Log.e("com.lorlemex.data", "Error sleeping ???");
                }
            }
        }

        return response;
    }

    //Sends message to the handler, which is the additonal listener from the UI thread
    public static void sendHandlerMessage(Handler handler, int which, String value, boolean isProgress) {
        // A null handler makes this a no-op, so background callers can pass null; otherwise the
        // message is built by MintService.createMessage from the code, text and progress flag.
        if (handler != null) {
            Message m = MintService.createMessage(which, value, isProgress);
            handler.sendMessage(m);
        }
    }

    /**
     * Logs out without waiting for the server reply.
     */
    public static void logout() {
        logout(false);
    }

    /**
     * With the OAUTH feature logout goes through logoutForOauth, whose server call is always
     * asynchronous, so synchronousMode has no effect there; otherwise it posts mobileLogout.xevent
     * and blocks only when synchronousMode is true.
     */
    public static void logout(boolean synchronousMode) {
        App.Delegate delegate = App.getDelegate();
        if (delegate.supports(Features.OAUTH)) {
            logoutForOauth();
        } else {
            Map<String, String> params = getLoginTokens();
            WebService.makeRequest(delegate.getBaseUrl() + "mobileLogout.xevent", params, synchronousMode);
        }
    }

    /**
     * Queues the server logout and the OAuth sign-out as two separate background tasks, so it
     * returns at once and their order is not fixed. Local user data is cleared only after a
     * successful signOut on an existing client; without mClient or on AuthorizationException
     * nothing is cleared here. Nothing happens when the OAUTH feature is off.
     */
    public static void logoutForOauth() {
        App.Delegate delegate = App.getDelegate();
        if (delegate.supports(Features.OAUTH)) {
            Map<String, String> params = getLoginTokens();
            WebService.makeRequest(App.getDelegate().getBaseUrl() + "mobileLogout.xevent", params, false);
            // The sign-out runs on a worker thread, so this method can be called from the UI
            // thread without blocking on the authorization client.
            WorkerThreads.executors.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mClient != null) {
                            mClient.signOut();
                            UserService.logoutUserLocally(App.getInstance());
                        }
                    } catch (AuthorizationException e) {
                        Log.d("com.lorlemex.data", "Error in signing out from OAuth: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Each id is followed by one space, so ids 4 and 9 become the text 4 9 with a trailing space,
     * and an empty list sends an empty string. The post does not wait for the reply.
     */
    public static void deleteAlerts(List<Long> in_alertIds) {
        Map<String, String> params = getLoginTokens();
        StringBuffer alertIds = new StringBuffer();
        for (Long id : in_alertIds) {
            alertIds.append(id + " ");
        }
        params.put("alertIds", alertIds.toString());
        WebService.makeRequest(App.getDelegate().getBaseUrl() + "mobileDismissAlert.xevent", params, false);
    }


    /**
     * Caller fields are merged over the login tokens, so a caller key with the same name replaces
     * the token value.
     */
    public static ResponseDto updateTransaction(Map<String, String> in_params) {
        Map<String, String> params = getLoginTokens();
        params.putAll(in_params);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileUpdateTransaction.xevent", params, true);
    }

    /**
     * Deletes the transaction passed in from the server through a POST.
     */
    public static ResponseDto deleteTransaction(TxnDto txnDto) {
        // Builds a one-element JSON array of the form [{service, task, id, args:{txnId:{type,
        // id}}}] and sends it as the form field input to mobileBundledService.xevent.
        JSONObject txnId;
        JSONArray request;
        JSONObject deleteTxnCall;
        JSONObject args;
        String inputData = "";
        // Create the JSON objects for the delete request form
        try {
            txnId = new JSONObject();
            txnId.put("type", txnDto.getTxnTypeString());
            txnId.put("id", txnDto.getServerId());
            args = new JSONObject();
            args.put("txnId", txnId);
            deleteTxnCall = new JSONObject();
            deleteTxnCall.put("service", "MintTransactionService");
            deleteTxnCall.put("task", "deleteTransaction");
            // The call id is the current time in milliseconds as text; every bundled-service call
            // in this class builds its id the same way. If building the JSON fails, inputData
            // stays empty and the request is still sent.
            deleteTxnCall.put("id", String.valueOf(new Date().getTime()));
            deleteTxnCall.put("args", args);
            request = new JSONArray();
            request.put(deleteTxnCall);
            inputData = request.toString();
        } catch (JSONException jsone) {
            // Nothing to do here...
        }
        Map<String, String> params = getLoginTokens();
        params.put("input", inputData);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileBundledService.xevent", params, true);
    }

    /**
     * Activates or deactivates the user's entitlement on the server.
     * @param entitled whether to activate the entitlement.
     */
    public static ResponseDto setEntitlement(boolean entitled) {
        // The body has the same bundled-service shape as the other calls but carries no args
        // object.
        JSONArray request;
        JSONObject entitleCall;
        String inputData = "";
        
        // Create the JSON objects for the entitlement request
        try {
            entitleCall = new JSONObject();
            entitleCall.put("service", "MintUserService");
            // Only the task name differs between turning the entitlement on and off.
            entitleCall.put("task", entitled ? "activateMintHB" : "deactivateMintHB");
            entitleCall.put("id", String.valueOf(new Date().getTime()));
            request = new JSONArray();
            request.put(entitleCall);
            inputData = request.toString();
            
        } catch (JSONException jsone) {
            // Nothing to do here...
        }
        
        Map<String, String> params = getLoginTokens();
        params.put("input", inputData);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileBundledService.xevent", params, true);
    }

    /**
     * Sets up the necessary JSON array to split a transaction on the server.
     * @param parentDto Parent TxnDto object.
     * @param childDtos Child TxnDto objects.
     * @return
     */
    public static ResponseDto splitTransaction(TxnDto parentDto, TxnDto[] childDtos) {
        // Builds {parent:{transactionType, id}, children:[...]} inside the usual bundled-service
        // array; a JSON error leaves the input empty and still sends the request.
        JSONObject txnSplitObj;
        JSONObject parent;
        JSONArray children;
        JSONObject splitCall;
        JSONObject args;
        JSONArray request;
        String inputData = "";
        // Create the JSON objects for the split request
        try {
            txnSplitObj = new JSONObject();
            // Set up the parent
            parent = new JSONObject();
            parent.put("transactionType", parentDto.getTxnTypeString());
            parent.put("id", parentDto.getServerId());
            txnSplitObj.put("parent", parent);
            // Set up the children
            children = new JSONArray();
            // Children are sent only when there are at least two; with null, none or one child the
            // children array goes out empty.
            if (childDtos != null && childDtos.length > 1) {
            	String parentDesc = parentDto.getDescription();
            	for (TxnDto childDto : childDtos) {
                    JSONObject child = new JSONObject();
                    // Each child is a percent or an amount split, chosen per child by isPercent; a
                    // null or zero value drops that child, so amounts 30, 0 and 70 send only two
                    // children.
                    if (childDto.isPercent()) {
                        BigDecimal tmp = childDto.getPercentage();
                        // The value is put as a float widened to double, so a percentage of 0.1 is
                        // sent as 0.10000000149011612.
                        float percent = tmp == null ? 0 : tmp.floatValue();
                    	if (percent == 0) {
                    		continue;
                    	}
                        // This is a percent split
                    	child.put("percent", percent);
                    } else {
                    	BigDecimal tmp = childDto.getAmount();
                        float amount = tmp == null ? 0 : tmp.floatValue();
                    	if (amount == 0) {
                    		continue;
                    	}
                        // This is an amount split
                    	child.put("amount", amount);
                    }
                    // Every child takes the parent's description rather than its own.
                    child.put("description", parentDesc);
                    child.put("categoryId", childDto.getCategoryId());
                    // A zero server id leaves the id field out of that child; any other value is
                    // sent so the child carries its existing id.
                    long serverId = childDto.getServerId();
                    if (serverId != 0) {
                        child.put("id", serverId);
                    }
                    children.put(child);
                }
            }
            txnSplitObj.put("children", children);
            args = new JSONObject();
            args.put("splitDto", txnSplitObj);
            
            // Set up the service call
            splitCall = new JSONObject();
            splitCall.put("service", "MintTransactionService");
            splitCall.put("task", "updateTransactionSplitForMobile");
            splitCall.put("id", String.valueOf(new Date().getTime()));
            splitCall.put("args", args);
                        
            request = new JSONArray();
            request.put(splitCall);
            inputData = request.toString();
            
        } catch (JSONException jsone) {
            // Nothing to do here...
        }
        Map<String, String> params = getLoginTokens();
        params.put("input", inputData);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileBundledService.xevent", params, true);
    }

    /**
     * Merges the caller's fields over the login tokens and posts them synchronously to the
     * bundled-service endpoint.
     */
    public static ResponseDto pullAsyncTransaction(Map<String, String> in_params) {
        Map<String, String> params = getLoginTokens();
        params.putAll(in_params);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileBundledService.xevent", params, true);
    }

    /**
     * This and the two advice calls below post without waiting; makeRequest returns null and their
     * replies are dropped.
     */
    public static void markAlertsViewed(String alertIds) {
        Map<String, String> params = getLoginTokens();
        params.put("alertIds", alertIds);
        WebService.makeRequest(App.getDelegate().getBaseUrl() + "mobileAlertsViewed.xevent", params, false);
    }

    public static void markAdviceDismissed(String id) {
        Map<String, String> params = getLoginTokens();
        params.put("userAdviceId", id);
        WebService.makeRequest(App.getDelegate().getBaseUrl() + "mobileDismissAdvice.xevent", params, false);
    }

    public static void markAdviceViewed(Map<String, String> in_httpParams) {
        Map<String, String> httpParams = getLoginTokens();
        httpParams.putAll(in_httpParams);
        WebService.makeRequest(App.getDelegate().getBaseUrl() + "mobileAdviceTracking.xevent", httpParams, false);
    }

    /**
     * The endpoint depends on the FDP_DOCUMENTS feature: processRequest.xevent when it is
     * supported, mobileDocument.xevent otherwise; caller params override the login tokens.
     */
    public static ResponseDto deleteAttachment(Map<String, String> params) {

        String xeventURL= "";
        if (App.getDelegate().supports(Features.FDP_DOCUMENTS)) {
            xeventURL = "processRequest.xevent";
        } else {
            xeventURL= "mobileDocument.xevent";
        }
        Map<String, String> httpParams = getLoginTokens();
        httpParams.putAll(params);
        return makeRequest(App.getDelegate().getBaseUrl() + xeventURL, httpParams, true);

    }

    public static ResponseDto getMoreTransactions(Context context, Date curDate, Long accountId, Long userId) {
        // go back a day so we don't miss transactions that happen to occur at the same
        // date and time as the oldest transaction we have
        Calendar gCurDate = Calendar.getInstance();
        gCurDate.setTime(curDate);

        // Calendar.add moves across month and year boundaries, so the first day of a month steps
        // back to the last day of the previous month before being formatted with formatDateForDB.
        gCurDate.add(Calendar.DAY_OF_MONTH, -1);
        Map<String, String> params = getLoginTokens();
        params.put("dataType", "moreTxns");
        // A null, zero or negative accountId leaves the field out of the request.
        if (accountId != null && accountId > 0) {
            params.put("accountId", "" + accountId);
        }
        params.put("untilDate", MintFormatUtils.formatDateForDB(gCurDate.getTime()));
        ResponseDto response = performRequest(App.getDelegate().getBaseUrl() + "mobileData.xevent", params, userId);
        return response;
    }

    /**
     * Sends device details with the email but none of the login tokens; performRequest still adds
     * clientType because the map does not contain it. The call is synchronous, so a status is
     * always returned.
     */
    public static MintResponseStatus submitUserEmail(String userEmail) {
        App.Delegate delegate = App.getDelegate();
        Map<String, String> params = new HashMap<String, String>();
        params.put("protocol", delegate.getProtocol());
        params.put("version", delegate.getFullVersion());
        params.put("buildNumber", delegate.getBuildNumber());
        params.put("deviceSysVersion", android.os.Build.VERSION.RELEASE);
        params.put("email", userEmail);
        params.put("deviceUniq", DataUtils.getDeviceId());
        params.put("deviceName", android.os.Build.DEVICE);
        params.put("deviceModel", android.os.Build.MODEL);
        params.put("deviceLocalModel", android.os.Build.PRODUCT);
        if (DataUtils.isTablet()) {
            params.put("advicePlatform", "APAD");
            params.put("platform", "android_tablet");
        } else {
            params.put("platform", "android");
            params.put("advicePlatform", "APHONE");
        }
        ResponseDto response = makeRequest(delegate.getBaseUrl() + "mobileSubmitEmail.xevent", params, true);
        return response.getStatus();
    }

    /**
     * Posts only the login tokens and returns the parsed reply.
     */
    public static ResponseDto getFis() {
        Map<String, String> params = getLoginTokens();
        return makeRequest(App.getDelegate().getBaseUrl() + "mobilePopularFi.xevent", params, true);
    }

    public static ResponseDto getFiMetadata(Map<String, String> in_params) {
        Map<String, String> params = getLoginTokens();
        params.putAll(in_params);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileAccount.xevent", params, true);
    }

    /**
     * accountType is always sent as 0, and the offset is sent as decimal text.
     */
    public static ResponseDto queryByPattern(String query, int offset) {
        Map<String, String> params = getLoginTokens();
        params.put("offset", String.valueOf(offset));
        params.put("accountType", "0");
        params.put("query", query);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileFiSearch.xevent", params, true);
    }

    /**
     * Unlike most methods here the tokens are merged into the caller's map, so token values win
     * over caller keys with the same name and the caller's map is changed.
     */
    public static ResponseDto addAccount(Map<String, String> params) {
        params.putAll(getLoginTokens());
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileAddAccount.xevent", params, true);
    }

    /**
     * Same merge direction as addAccount: the caller's map is modified and token values take
     * precedence.
     */
    public static ResponseDto getFiForm(Map<String, String> params) {
        params.putAll(getLoginTokens());
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileAccount.xevent", params, true);
    }

    /**
     * A null fiLoginId is sent as the text null, because String.valueOf takes the Object overload
     * for a Long.
     */
    public static ResponseDto deleteFiLogin(Long fiLoginId) {
        Map<String, String> params = new HashMap<String, String>();
        params.putAll(getLoginTokens());
        params.put("filoginId", String.valueOf(fiLoginId));
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileDeleteFILogin.xevent", params, true);
    }

    /**
     * A null account returns null without any request; otherwise the simple update sends id, name,
     * type and status as text.
     */
    public static ResponseDto updateAccountMetaData(AccountDto accountDto) {
        ResponseDto responseDto = null;
        // sending account to server when it is editable
        if (accountDto == null) {
            return null;
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.putAll(getLoginTokens());
            params.put("isSimple", "true");
            params.put("accountId", String.valueOf(accountDto.getId()));
            params.put("accountName", accountDto.getAccountName());
            params.put("type", String.valueOf(accountDto.getAccountType()));
            params.put("accountStatus", String.valueOf(accountDto.getStatus()));
            responseDto = makeRequest(App.getDelegate().getBaseUrl() + "mobileUpdateAccount.xevent", params, true);
        }
        return responseDto;
    }

    /**
     * Builds the usual bundled-service array with a budget dto and analyzeUser false. A null
     * budget amount throws out of this method, because only JSONException is caught.
     */
    public static ResponseDto createOrUpdateBudget(BudgetCatDto dto) {
        JSONObject budget;
        JSONArray request;
        JSONObject budgetCall;
        JSONObject args;
        String inputData = "";
        // Create the JSON objects for the budget request
        try {
        	Date pd = dto.getPaymentDate();
        	// A missing payment date or month is sent as 0 rather than left out.
        	long paymentDate = pd == null ? 0 : pd.getTime();
        	Date dm = dto.getDateMonth();
        	long dateMonth = dm == null ? 0 : dm.getTime();
            budget = new JSONObject();
            budget.put("type", dto.getApiType());
            budget.put("rollover", dto.isRollover());
            // longValue drops the fraction, so a budget amount of 149.99 is sent as 149, while
            // totalAmount is put as returned.
            budget.put("budgetAmount", dto.getBudgetAmount().longValue());
            budget.put("category", dto.getCategoryId());
            budget.put("totalAmount", dto.getTotalAmount());
            budget.put("paymentDate", paymentDate);
            budget.put("period", dto.getPeriod());
            budget.put("budgetDate", dateMonth);
            args = new JSONObject();
            args.put("dto", budget);
            args.put("analyzeUser", false);
            budgetCall = new JSONObject();
            budgetCall.put("service", "MintBudgetService");
            budgetCall.put("task", "createOrUpdateBudget");
            budgetCall.put("id", String.valueOf(new Date().getTime()));
            budgetCall.put("args", args);
            request = new JSONArray();
            request.put(budgetCall);
            inputData = request.toString();
        } catch (JSONException jsone) {
            // Nothing to do here...
        }
        Map<String, String> params = getLoginTokens();
        params.put("input", inputData);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileBundledService.xevent", params, true);
    }

    /**
     * The budget to delete is identified only by its category id.
     */
    public static ResponseDto deleteBudget(long catId) {
        JSONObject category;
        JSONArray request;
        JSONObject budgetCall;
        JSONObject args;
        String inputData = "";
        // Create the JSON objects for the delete request form 
        try {
            category = new JSONObject();
            category.put("id", catId);
            args = new JSONObject();
            args.put("category", category);
            budgetCall = new JSONObject();
            budgetCall.put("service", "MintBudgetService");
            budgetCall.put("task", "deleteBudget");
            budgetCall.put("id", String.valueOf(new Date().getTime()));
            budgetCall.put("args", args);
            request = new JSONArray();
            request.put(budgetCall);
            inputData = request.toString();
        } catch (JSONException jsone) {
            // Nothing to do here...
        }
        Map<String, String> params = getLoginTokens();
        params.put("input", inputData);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileBundledService.xevent", params, true);
    }

    /**
     * Tokens are merged into the caller's transaction map, so they override same-named caller keys
     * and the map is changed.
     */
    public static ResponseDto createManualTransaction(Map<String, String> txn) {
        txn.putAll(getLoginTokens());
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileCreateTransaction.xevent", txn, true);
    }

    /**
     * Serialises a one-element array of UpdateRequest with Gson, giving [{args:{...}, service,
     * task, id}] as the input field on top of the login tokens.
     */
    public static ResponseDto updateTransaction(TxnUpdate tup) {
        Map<String, String> params = getLoginTokens();
        Gson gson = new Gson();
        UpdateRequest r = new UpdateRequest();
        r.args = tup;
        String postBody = gson.toJson(new UpdateRequest[] { r });
        params.put("input", postBody);
        return makeRequest(App.getDelegate().getBaseUrl() + "mobileBundledService.xevent", params, true);
    }

    /**
     * Copies each entry over the login tokens, with the same effect as putAll.
     */
    public static ResponseDto getCityAndState(Map<String, String> args) {
        Map<String, String> params = WebService.getLoginTokens();

        for (Map.Entry<String, String> e : args.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }

        return WebService.makeRequest(App.getDelegate().getBaseUrl() + "mobileGeoSearchZipcode.xevent", params, true);
    }

    /**
     * The task is fixed in the URL query while the merged fields go in the form body.
     */
    public static ResponseDto getAttachmentUrls(Map<String, String> params) {
        Map<String, String> httpParams = getLoginTokens();
        httpParams.putAll(params);
        return WebService.makeRequest(App.getDelegate().getBaseUrl() + "mobileDocument.xevent?task=s", httpParams, true);
    }

    /**
     * Goes through performRequest's file branch, so every merged field, tokens included, is
     * appended to the URL after ?task=c and the image is sent as a multipart part.
     */
    public static ResponseDto uploadMintAttachmentImage(String imagePath, Map<String, String> m_params) {
        Map<String, String> httpParams = getLoginTokens();
        httpParams.putAll(m_params);
        return performRequest(App.getDelegate().getBaseUrl() + "mobileDocument.xevent?task=c", httpParams, null, true, imagePath);
    }

    /**
     * Three-step upload to the FDP base URL: POST the document attributes and read the new
     * document's Location, PUT the JPEG bytes to Location/documentFragments/1, and on 201 PUT an
     * external association. On 204 the fragment URI is saved on the local transaction through
     * TxnService and that result is returned. Every early exit, failure or exception returns the
     * preset NO_CONNECTION_DETECTED DTO.
     */
    public static ResponseDto uploadFDPAttachmentImage(String imagePath, long parentTxnId) {
        ResponseDto response;
        String FDPServerUrl = App.getDelegate().getFDPBaseUrl();
        Context context = App.getInstance();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        ResponseDto responseDto = new ResponseDto();
        // This one preset DTO is the failure result for no network, bad content type, HTTP errors,
        // unexpected codes and exceptions alike.
        responseDto.setStatus(MintResponseStatus.NO_CONNECTION_DETECTED);

        if (ni != null && ni.isConnectedOrConnecting()) {
            // Connect to FDP.  Perform post and push
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 60*1000);
            HttpConnectionParams.setSoTimeout(httpParams, 60*1000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            Cookie podCookie = MintSharedPreferences.getPodCookie();
            if (podCookie !=null) {
                httpClient.getCookieStore().addCookie(podCookie);
            }

            HttpPost postRequest = new HttpPost(FDPServerUrl);
            // Created up front so the finally block can always abort something; it is replaced by
            // the real PUT requests as they are built.
            HttpPut putRequest = new HttpPut(FDPServerUrl);

            // set oauth header
            if (App.getDelegate().supports(Features.OAUTH)) {
                // addHeadersForLoggedInUsers may log the user out instead of adding headers, and
                // the POST is still sent either way.
                addHeadersForLoggedInUsers(context, postRequest);
            }

            postRequest.addHeader("Content-type", "application/json");
            postRequest.addHeader("Accept", "application/json");

            try {
                // Construct JSON

                JSONObject docAttr = new JSONObject();
                docAttr.put("documentType", "receipt");
                docAttr.put("name", "testDocument");

                JSONObject entity = new JSONObject();
                entity.put("documentAttributes", docAttr);

                // The attributes are sent as UTF-8 JSON with fixed documentType and name values.
                StringEntity se = new StringEntity(entity.toString(), "UTF-8");
                postRequest.setEntity(se);

                // Execute

                HttpResponse resp = httpClient.execute(postRequest);

                String contentType = null;
                Header headers[] = resp.getHeaders("Content-Type");
                if (headers != null && headers.length != 0) {
                    // Use the first one
                    contentType = headers[0].getValue();
                }

                if ("text/json".equals(contentType)) {
                    Log.e("com.lorlemex.data", "Unexpected response type ");
                    return responseDto;
                }

                // Any status of 400 or above returns the preset DTO; the log text says Timeout for
                // all of them.
                if (resp.getStatusLine().getStatusCode() >= 400) {
                    Log.e("com.lorlemex.data", "Timeout ");
                    return responseDto;
                }


                // getFirstHeader returns null when there is no Location header, and the resulting
                // exception is caught below and ends in the preset DTO.
                String documentPOSTResponseHeader = resp.getFirstHeader("Location").getValue();
                // A Location that contains http but not https has every occurrence of http
                // replaced with https; one already containing https is left alone.
                if ((!documentPOSTResponseHeader.contains("https")) && documentPOSTResponseHeader.contains("http")) {
                    documentPOSTResponseHeader = documentPOSTResponseHeader.replace("http","https");
                }

                String documentURI = documentPOSTResponseHeader + "/documentFragments/1";
                HttpPut documentPUTRequest = new HttpPut(documentURI);
                // putRequest is pointed at the request in flight so the finally block aborts the
                // PUT that was actually sent.
                putRequest = documentPUTRequest;

                // set oauth header
                if (App.getDelegate().supports(Features.OAUTH)) {
                    addHeadersForLoggedInUsers(context, documentPUTRequest);
                }

                // Push the image to FDP
                documentPUTRequest.addHeader("Content-type", "image/jpeg");

                InputStream is;
                is = App.getInstance().getContentResolver().openInputStream(Uri.fromFile(new File(imagePath)));
                // The whole image is read into memory in 1024-byte chunks and sent as one byte
                // array entity.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                  bos.write(buffer, 0, len);
                }
                byte[] jpegBytes = bos.toByteArray();
                ByteArrayEntity binEntity = new ByteArrayEntity (jpegBytes);

                documentPUTRequest.setEntity(binEntity);
                HttpResponse documentPUTResponse = httpClient.execute(documentPUTRequest);

                // Only exactly 201 for the fragment PUT and exactly 204 for the association PUT
                // count as success; any other code returns the preset DTO.
                if (documentPUTResponse.getStatusLine().getStatusCode() == 201) {
                    // The association PUT goes to the document's Location URI and carries no body.
                    String documentAttrURI = documentPOSTResponseHeader+"/externalAssociations/urn:quicken:txn";
                    putRequest = new HttpPut(documentAttrURI);
                    // set oauth header
                    if (App.getDelegate().supports(Features.OAUTH)) {
                        addHeadersForLoggedInUsers(context, putRequest);
                    }
                     HttpResponse externalAssoc = httpClient.execute(putRequest);
                     if (externalAssoc.getStatusLine().getStatusCode() == 204) {

                         // record document URI in txn table
                         TxnDto txnDto = TxnDao.getInstance().getDto(parentTxnId);
                         response = TxnService.updateTransactionAttachmentURI(txnDto, documentURI);
                         return response;

                     }
                }
                return responseDto;
            } catch (Throwable e) {
                Log.e("com.lorlemex.data", "Request exception: " + DataUtils.getStackTrace(e));
            } finally {
                // Both aborts run on every exit; putRequest holds whichever PUT was last assigned,
                // or the unused initial one.
                postRequest.abort();
                putRequest.abort();
            }
        }
        Log.e("com.lorlemex.data", "Error making request or getting connection - returning NO_CONNECTION_DETECTED");
        return responseDto;
    }

    /**
     * Derives the association URL from the saved attachment URI by swapping the
     * documentFragments/1 suffix for the association path used at upload, and sends a DELETE with
     * If-Unmodified-Since set to now. The reply is ignored, errors are only logged, and the local
     * attachment URI is left as is. A transaction with no attachment URI throws before any
     * request.
     */
    public static void deleteFDPAssociation(long txnId) {

        // delete document
        TxnDto txnDto = TxnDao.getInstance().getDto(txnId);
        // The string replacement only changes the URL when the stored URI contains the fragment
        // suffix that uploadFDPAttachmentImage appended.
        String documentDeleteUrl = txnDto.getAttachmentUri().replace("/documentFragments/1", "/externalAssociations/urn:quicken:txn");
        HttpDelete httpdelete = new HttpDelete(documentDeleteUrl);
        App.Delegate delegate = App.getDelegate();

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 60*1000);
        HttpConnectionParams.setSoTimeout(httpParams, 60*1000);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

        Cookie podCookie = MintSharedPreferences.getPodCookie();
        if (podCookie !=null) {
            httpClient.getCookieStore().addCookie(podCookie);
        }

        // set oauth header
        if (delegate.supports(Features.OAUTH)) {
            addHeadersForLoggedInUsers(App.getInstance(), httpdelete);
        }

        // Add appropriate headers
        httpdelete.addHeader("Content-type", "application/json");
        httpdelete.addHeader("Accept", "application/json");
        // SimpleDateFormat uses the device's default locale and time zone here, so day and month
        // names and the zone follow the device settings.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
        String dateStr = sdf.format(new Date());
        httpdelete.addHeader("If-Unmodified-Since", dateStr);
        try {
            httpClient.execute(httpdelete);
        } catch (Throwable e) {
            Log.e("com.lorlemex.data", "Request exception: " + DataUtils.getStackTrace(e));
        }
    }

    /**
     * With no stored user id, null or 0, and no OAuth session, the user is logged out and the
     * request goes on without auth headers; otherwise the usual OAuth headers are added.
     */
    private static void addHeadersForLoggedInUsers(Context context, HttpRequestBase request) {
        // case where the user is not logged in
        Long userId = MintSharedPreferences.getUserId();
        if ((userId == null || userId == 0) && !isOauthSignedIn()) {
            UserService.logoutUser(context);
        } else {
            WebService.checkOauthAuthorizationAndAddHeaders(context, request);
        }
    }

    /**
     * GETs the pod endpoint with the URL-encoded username, using 20-second timeouts, and adds a
     * fixed clientType parameter when DataUtils.isMint() is false. On HTTP 200 the first cookie
     * named mintPN is saved for performRequest; any other status or error leaves the stored cookie
     * unchanged.
     */
    private static void getCookie(Context context, String baseURL, String username) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20*1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20*1000);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

        // URLEncoder turns spaces into + and @ into %40, so a username a b@c gives
        // ?username=a+b%40c.
        baseURL = baseURL + "?username=";
        try {
            baseURL = baseURL + URLEncoder.encode(username, "UTF-8");
            if (!DataUtils.isMint()) {
                baseURL +=  "&clientType=Quicken";
            }
            HttpGet request = new HttpGet(baseURL);
            HttpResponse resps = httpClient.execute(request);
            int retCodes = resps.getStatusLine().getStatusCode();
            // Only a 200 reply is searched for the cookie; redirects that the client did not
            // follow, and all error codes, leave the stored cookie untouched.
            if (retCodes == 200) {        //Status Ok
                CookieStore cookieStore = httpClient.getCookieStore();
                List<Cookie> cookies = cookieStore.getCookies();
                for (Cookie c : cookies) {
                    if (c.getName().equals("mintPN")) {
                        MintSharedPreferences.setPodCookie(c);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("com.lorlemex.data", "Failed to obtain pod Cookie");
        }
    }

    /**
     * Stores the username in preferences only in debug builds; release builds skip it.
     */
    private static void addDebugPrefs(Context context, String username) {
        if (App.getDelegate().isDebugBuild()) {
            MintSharedPreferences.setUsername(username);
        }
    }

    /**
     * Carries one asynchronous makeRequest call to a worker thread; the ResponseDto from
     * performRequest is discarded once the call finishes.
     */
    private static class RequestRunnable implements Runnable {

        private String url;
        private Map<String, String> params;

        RequestRunnable(String url, Map<String, String> params) {
            this.url = url;
            this.params = params;
        }

        @Override
        public void run() {
            WebService.performRequest(url, params, null);
        }
    }

    /**
     * Gson body element for updateTransaction with fixed service and task values; id is the time
     * of construction in milliseconds, so each instance carries the timestamp of its own creation.
     */
    static class UpdateRequest {
        TxnUpdate args;
        String service = "MintTransactionService";
        String task = "updateTransactionsWithCoordinates";
        String id = String.valueOf(new Date().getTime());
    }
}
