/*
 * Sends JSON requests to the server by HTTP POST and turns the replies into ResponseDto objects.
 * Each endpoint method builds a URL from the delegate's base URL, a parameter map (usually from
 * DataUtils.createStandardRequestParameters), an APIRequest or raw JSON string, and a BaseParser
 * subclass. It then calls a performRequest overload, and every overload ends in the five-argument
 * String form. That form posts the JSON body with the parameters in the query string, adds auth
 * headers when asked, and hands the body text from request to the parser. In unit-test mode the
 * delegate's makeRequest replaces the network call.
 */
package com.lorlemex.data.service.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.MintSharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class APIHttpService {

    public static final int AUTO_DATA_UPDATE_INTERVAL = 0x493e0;

    /**
     * updatePassword traces this page name when the sign-in after an IAM password change fails,
     * and traces the success text below when it works.
     */
    public static final String PAGENAME_IAM_SIGNIN_FAILED = "IAM password change sign into OAUTH falied";
    public static final String PAGENAME_IAM_SIGNIN_SUCCESS = "IAM password change sign into OAUTH successful";
    /**
     * updatePassword appends the failing status name to this prefix, for example the prefix
     * followed by OPERATION_FAILED.
     */
    public static final String PAGENAME_IAM_SIGNIN_FAILED_REASON = "IAM password change failed because ";
    public static final String PAGENAME_IAM_SIGNIN_FAILED_UNKNOWN = "IAM password change failed unknown";
    

    /**
     * The overloads without an auth flag pass true, so requests carry auth headers by default; the
     * APIRequest overloads serialize with toJSON first.
     */
    public static ResponseDto performRequest(String url,
            Map<String, String> parameters, APIRequest request, BaseParser parser) {
        String requestValue = request.toJSON();
     
        return performRequest(url, parameters, requestValue, parser, true);
    }

    public static ResponseDto performRequest(String url,
            Map<String, String> parameters, String requestValue,
            BaseParser parser) {
        return performRequest(url, parameters, requestValue, parser, true);
    }

    public static ResponseDto performRequest(String url,
            Map<String, String> parameters, APIRequest request,
            BaseParser parser, boolean auth) {
        String requestValue = request.toJSON();
        return performRequest(url, parameters, requestValue, parser, auth);
    }

    /**
     * The last argument decides whether auth headers are added. The result is the parser's output,
     * UNEXPECTED_CONTENT_TYPE, or NO_CONNECTION_DETECTED when there is no active network or any
     * Throwable is raised while sending or parsing.
     */
    public static ResponseDto performRequest(String url,
            Map<String, String> parameters, String requestValue,
            BaseParser parser, boolean bool) {
        ResponseDto rd = null;
        String resp;
        Context context = App.getInstance();
        App.Delegate delegate = App.getDelegate();
        // On the test path the JSON body is put into the caller's parameters map under "request",
        // the delegate supplies the reply text, and that text is parsed with status 0;
        // connectivity is not checked.
        if (delegate.isUnitTest()) {
            parameters.put("request", requestValue);
            resp = delegate.makeRequest(url, parameters);
            rd = parser.parseJSONResponse(resp, 0);
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            // Is network there?
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                HttpParams params = new BasicHttpParams();
                // The connect and read timeouts are both 60000 ms; a request that stalls longer
                // throws, is caught below and ends as NO_CONNECTION_DETECTED.
                HttpConnectionParams.setConnectionTimeout(params, 60000);
                HttpConnectionParams.setSoTimeout(params, 60000);
                HttpClient httpclient = new DefaultHttpClient(
                        params);
                // The stored pod cookie, when there is one, goes into this client's cookie store
                // so it is sent with the post.
                Cookie podCookie = MintSharedPreferences.getPodCookie();
                if (podCookie != null) {
                    CookieStore cookieStore = ((DefaultHttpClient)httpclient).getCookieStore();
                    cookieStore.addCookie(podCookie);
                }
                HttpPost post = null;
                try {
                    List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                    Iterator<Entry<String, String>> iterator = parameters
                            .entrySet().iterator();
                    Entry<String, String> pairs;
                    String key;
                    String value;
                    while (iterator.hasNext()) {
                        pairs = iterator.next();
                        key = pairs.getKey();
                        value = pairs.getValue();
                        formparams.add(
                                new BasicNameValuePair(key,
                                        value));
                    }
                    // The parameters travel in the query string and the body holds the JSON. For
                    // example {platform=ANDROID, q=a b} becomes "?platform=ANDROID&q=a+b", in the
                    // map's iteration order, and an empty map still appends a bare "?".
                    String paramString = URLEncodedUtils.format(formparams,
                            "UTF-8");
                    url = url + "?" + paramString;
                    post = new HttpPost(url);
                    // With auth on, delegate feature 11 selects the WebService OAuth header path.
                    // Otherwise an Authorization header from DataUtils is added only if a token is
                    // stored. With auth off, neither is added.
                    if (bool) {
                        if (App.getDelegate().supports(
                                11)) {
                            WebService
                                    .checkOauthAuthorizationAndAddHeaders(
                                            context,
                                            post);
                        } else if (MintSharedPreferences.getToken() != null) {
                            post.addHeader(
                                    "Authorization",
                                    DataUtils.getAuthenticationHeader());
                        }
                    }
                    List<Header> headers2Add = new ArrayList<Header>();
                    // The body is the request JSON encoded as UTF-8 and labeled application/json.
                    StringEntity entity = new StringEntity(
                            requestValue,
                            "UTF-8");
                    post.setEntity(entity);
                    post.setHeader("Content-type", "application/json");
                    HttpResponse reply = httpclient.execute(post);
                    // Only the first Content-Type header is checked; a missing header leaves
                    // contentType null, which takes the parse branch.
                    Header[] headers = reply.getHeaders("Content-Type");
                    String contentType = null;
                    if (headers == null || headers.length == 0) {
                        contentType = null;
                    } else {
                        contentType = headers[0].getValue();
                    }
                    // A reply typed exactly "text/json" is returned as UNEXPECTED_CONTENT_TYPE
                    // without reading the body. Any other type, including null or "text/json;
                    // charset=utf-8", is read and parsed together with the HTTP status code.
                    if ("text/json".equals(contentType)) {
                        Log.e("com.lorlemex.data", "Unexpected response type " );
                        rd  = new ResponseDto();
                        rd.setStatus(
                                        MintResponseStatus.UNEXPECTED_CONTENT_TYPE);
                        return rd;
                    } else {
                        int reqStatus = reply.getStatusLine()
                                .getStatusCode();
                        resp = request(reply);
                        rd = parser.parseJSONResponse(resp, reqStatus);
                        return rd;
                    }
                } catch (Throwable t) {
                    Log.e("com.lorlemex.data","Request exception: " 
                            + DataUtils.getStackTrace(t));
                } finally {
                    // abort releases the connection whether the try returned or threw; the returns
                    // inside the try still pass through here.
                    if (post != null) {
                        post.abort();
                    }
                }
            }
            Log.e("com.lorlemex.data",
                    "Error making request or getting connection - returning NO_CONNECTION_DETECTED");
            rd = new ResponseDto();
            rd.setStatus(
                    MintResponseStatus.NO_CONNECTION_DETECTED);
        }
        return rd;
    }

    /**
     * Reads the entity line by line and rejoins the lines with "\n", so every line, the last
     * included, ends in a newline. On any exception, such as a null entity, it returns "Error",
     * which BaseParser then reports as a parsing exception.
     */
    public static String request(HttpResponse response) {
        String result = "Error";
        try {
            InputStream in = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                str.append(line + "\n");
            }
            in.close();
            result = str.toString();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A plain BaseParser returns null from onSuccess, so a reply without an "error" key yields a
     * null ResponseDto here.
     */
    public static ResponseDto updateUserProfile() {
        String url = App.getDelegate().getBaseUrl()
                + "processRequest.xevent";
        APIRequest request = new GetUserProfileRequest();
        BaseParser parser = new BaseParser();
        Map<String, String> parameters = DataUtils
                .createStandardRequestParameters();
        ResponseDto response = performRequest(url, parameters, request, parser);
        return response;
    }

    public static ResponseDto getCategories() {
        String url = App.getDelegate().getBaseUrl()
                + "processRequest.xevent";
        // The stored last category update time goes into GetCategoriesRequest, and CategoryParser
        // handles the reply.
        Long lastModifiedTimeInSeconds = (MintSharedPreferences
                .getLastCategoryUpdateTime());
        APIRequest request = new GetCategoriesRequest(lastModifiedTimeInSeconds);

        final Map<String, String> parameters = DataUtils
                .createStandardRequestParameters();
        final CategoryParser categoryParser = new CategoryParser();
        return performRequest(url, parameters, request, categoryParser);
    }

    public static ResponseDto deleteFDPAttachment(long receiptId, int categoryType) {
    	// The local FDP association is removed through WebService before the delete request is
    	// sent, whatever the server later answers.
    	WebService.deleteFDPAssociation(receiptId);
    	//now set off the delete request 
    	final String url = App.getDelegate().getBaseUrl()
                + "processRequest.xevent";
    	final DeleteFDPAttachmentRequest request = new DeleteFDPAttachmentRequest(receiptId, categoryType);
    	// This request is sent as its getDeleteAttachmentsJSON text, not toJSON, through the
    	// String overload.
    	final JSONObject requestJSON = request.getDeleteAttachmentsJSON();
        final String requestString = requestJSON.toString();
    	final BaseParser parser = new DeleteFDPAttachmentParser();
    	final Map<String, String> parameters = DataUtils.createStandardRequestParameters();
        final ResponseDto response = APIHttpService.performRequest(url, parameters, requestString, parser);
        return response;
    }
    
    public static ResponseDto emailResetCode(String email, String zipCode) {
        String url = App.getDelegate().getBaseUrl()
                + "quickenResetPassword.xevent";
        PasswordResetRequest request = new PasswordResetRequest();
        request.setLoginName(email);
        request.setPostalCode(zipCode);
        ResetPasswordParser parser = new ResetPasswordParser();
        Map<String, String> parameters = DataUtils
                .createStandardRequestParameters();
        ResponseDto reply = performRequest(url, parameters, request, parser);
        return reply;
    }
    
	public static ResponseDto getABTestInstructions() throws JSONException {
		String url = App.getDelegate().getBaseUrl()
                + "testing.xevent";

		// The body is a bare APIRequest with no arguments. ABTestParser reads the "values" object
		// from the reply and stores each test in shared preferences.
		APIRequest request = new APIRequest();		
		Map<String, String> parameters = DataUtils.createStandardRequestParameters();
		ResponseDto response = APIHttpService.performRequest(url, parameters, request, new ABTestParser());		
		return response;
	}

    public static ResponseDto recoverUser(String email, String resetCode,
            String password, String passwordVerify) {
        String URL = App.getDelegate().getBaseUrl()
                + "quickenRecover.xevent";
        // The reset code is sent as the password reset token, both password fields go as given,
        // and LoginParser reads the reply.
        RecoverUserRequest request = new RecoverUserRequest();
        request.setLoginName(email);
        request.setPassword(password);
        request.setPasswordResetToken(resetCode);
        request.setPasswordConfirm(passwordVerify);

        BaseParser parser = new LoginParser();
        Map<String, String> parameters = DataUtils
                .createStandardRequestParameters();
        ResponseDto reply = performRequest(URL, parameters, request, parser);
        return reply;

    }

    public static ResponseDto deleteStandardCategories() {
        return deleteStandardCategories(null);
    }

    /**
     * A null exclusion list, as passed by the no-argument overload, reaches the request unchanged;
     * DummyParser handles the reply.
     */
    public static ResponseDto deleteStandardCategories(long[] exceptionCategoryList) {
        String url = App.getDelegate().getBaseUrl()
                + "processRequest.xevent";
        DeleteStandardCategoriesRequest request = new DeleteStandardCategoriesRequest();
        request.setListOfExcludedCategories(exceptionCategoryList);

        final Map<String, String> parameters = DataUtils
                .createStandardRequestParameters();
        final BaseParser dummyParser = new DummyParser();
        return performRequest(url, parameters, request, dummyParser, true);
    }

    public static ResponseDto performBatchRequest(List<APIRequest> requestList) {
        String url = App.getDelegate().getBaseUrl()
                + "processBatchRequest.xevent";

        final Map<String, String> parameters = DataUtils
                .createStandardRequestParameters();
         
        BatchRequest batchRequest =  new BatchRequest(requestList);
        // Every batch gets this same ID. BatchParser hands the reply JSON back unparsed with
        // status RETURNING_UNPARSED_JSON for the caller to split.
        batchRequest.setBatchID("batch007");
        ResponseDto response = APIHttpService.performRequest(url, parameters,
                batchRequest, new BatchParser(), true);
      
        return response;
    }

    /**
     * This is the generic path for any APIRequest on the processRequest endpoint, with auth on and
     * a DummyParser.
     */
    public static ResponseDto executeRequest(APIRequest apiRequest) {
        String url = App.getDelegate().getBaseUrl()
                + "processRequest.xevent";

        final Map<String, String> parameters = DataUtils
                .createStandardRequestParameters();
        ResponseDto rd = APIHttpService.performRequest(url, parameters,
                apiRequest, new DummyParser(), true);
        return rd;
    }

    public static ResponseDto getAllCategories() {
        String url = App.getDelegate().getBaseUrl()
                + "processRequest.xevent";
        final GetAllCategoriesRequest allCatReq = new GetAllCategoriesRequest();
        Map<String,String> parameters = DataUtils.createStandardRequestParameters();
        final ResponseDto r = APIHttpService.performRequest(url, parameters,
                allCatReq, new DummyParser(),true);
        return r;
    }

    
    /**
     * This is used to update IAM password. It will update password and login to
     * Oauth
     * 
     * @param newPassword the new password
     * @return ResponseDto, only returns success if logged into Oauth
     */
    public static ResponseDto updatePassword(Context context, String newPassword ) {
        App.Delegate delegate = App.getDelegate();
        String url = delegate.getBaseUrl()
                + "processRequest.xevent";
        Map<String, String> parameters = DataUtils
                .createStandardRequestParameters();
        ResponseDto response = null;
        UpdatePasswordRequest request = new UpdatePasswordRequest(newPassword);
        response = APIHttpService.performRequest(url, parameters, request,
                new UpdatePasswordParser());
        final MintResponseStatus status = response.getStatus();
        // Only USER_SUCCESSFULLY_REGISTERED_WITH_IAM moves on to the OAuth sign-in with the
        // delegate's login email and the new password. Any other status is traced by name and
        // returned as is.
        if (status.equals(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED_WITH_IAM)) {
            // user has signed into IAM, now need to transfer to OAUTH
            // now with new IAM password do Oauth sign-in
             response = WebService.registerUserUsingOauth(delegate.getLoginEmail(),
                    newPassword, context,false);
            if (response.getStatus().equals(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED)) {
        		delegate.tracePage(PAGENAME_IAM_SIGNIN_SUCCESS);
                // signed in to Oauth, mark the migration as seen
                MintSharedPreferences.setOauthMigrationSeen(true);
                // A successful sign-in is reported as USER_SUCCESSFULLY_REGISTERED_WITH_IAM, so
                // callers check a single status for full success; a failed sign-in becomes
                // USER_NOT_REGISTERED.
                response.setStatus(MintResponseStatus.USER_SUCCESSFULLY_REGISTERED_WITH_IAM);
            } else {
        		delegate.tracePage(PAGENAME_IAM_SIGNIN_FAILED);
                response.setStatus(MintResponseStatus.USER_NOT_REGISTERED);
            }
        }else{
            final String responseStr = status.toString();
            delegate.tracePage(PAGENAME_IAM_SIGNIN_FAILED_REASON+responseStr);
        }
        return response;
    }
 
    /**
     * Requests all data sets.
     * 
     * @return the parsed response
     */
    public static ResponseDto getDataSets() {
        String url = App.getDelegate().getBaseUrl()
                + "getAllDataSets.xevent";

        final DataSetsRequest request = new DataSetsRequest();
        // Unlike the other calls, this one builds its own parameter map: protocol, platform
        // (ANDROID_TABLET on tablets, else ANDROID), the request name and the full client version.
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("apiProtocol",
                App.getDelegate().getProtocol());
        parameters.put(
                "platform",
                (DataUtils.isTablet() ? "ANDROID_TABLET"
                        : "ANDROID"));
        parameters.put("request", "getAllDataSets");
        parameters.put("clientVersion", App.getDelegate()
                .getFullVersion());
        final ResponseDto response = APIHttpService.performRequest(url,
                    parameters, request, new DataSetsParser());
        return response;
    }

}
