package com.intuit.spc.authorization.internal.transactions.requestaccesstokenfromauthcode;

import android.content.Context;
import android.net.Uri;

import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.SecureData;
import com.intuit.spc.authorization.internal.transactions.requestaccesstoken.RequestAccessTokenTransaction;

import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Supplies an authorization-code grant to the shared token request; parsing the response and
 * storing tokens are left to the base class.
 */
public class RequestAccessTokenFromAuthCodeTransaction extends RequestAccessTokenTransaction {
    private String mAuthorizationCode;
    private Uri mRedirectUri;

    public RequestAccessTokenFromAuthCodeTransaction(SecureData secureData, Context androidContext) {
        super(secureData, androidContext);
    }

    /** Gets the authorization code from the end-user's or app's resource owner. This will be used to generate an authorization grant. */
    public String getAuthorizationCode() {
        return this.mAuthorizationCode;
    }

    /** Sets the authorization code from the end-user's or app's resource owner. This will be used to generate an authorization grant. */
    public void setAuthorizationCode(String value) {
        this.mAuthorizationCode = value;
    }

    /** Gets the redirect Uri where requests with access tokens will be redirected to. */
    public Uri getRedirectUri() {
        return this.mRedirectUri;
    }

    /** Sets the redirect Uri where requests with access tokens will be redirected to. */
    public void setRedirectUri(Uri value) {
        this.mRedirectUri = value;
    }

    @Override
    public HttpClient.Request generateRequest(URL authorizationServerBaseUrl) throws Exception {
        // Initialize the request.
        HttpClient.Request httpRequest = new HttpClient.Request();
        httpRequest.transactionName = "RequestAccessTokenFromAuthCode";
        httpRequest.url = new URL(authorizationServerBaseUrl.toString() + "oauth2/v1/tokens/bearer");
        httpRequest.verb = "POST";

        // Specify the authorization header.
        httpRequest.headers.put("Authorization", this.getClientBasicAuthorizationHeader());

        // Indicate an content type of URL-encoded form parameters.
        httpRequest.headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // Put the authorization code in the form value.
        ArrayList<BasicNameValuePair> formValues = new ArrayList<>();
        formValues.add(new BasicNameValuePair("grant_type", "authorization_code"));
        formValues.add(new BasicNameValuePair("code", this.getAuthorizationCode()));
        // The redirect URI must be set before this call, otherwise toString throws a
        // NullPointerException, which the async task reports as the result error.
        formValues.add(new BasicNameValuePair("redirect_uri", this.mRedirectUri.toString()));
        // The body is built once as UTF-8 bytes and also kept as text, so both fields always hold
        // the same form string, e.g. "grant_type=authorization_code&code=abc&redirect_uri=...".
        httpRequest.content = URLEncodedUtils.format(formValues, "UTF-8").getBytes("UTF-8");
        httpRequest.contentText = new String(httpRequest.content, "UTF-8");

        return httpRequest;
    }

    // Note: The handleResponse() method is implemented in the base class.
}
