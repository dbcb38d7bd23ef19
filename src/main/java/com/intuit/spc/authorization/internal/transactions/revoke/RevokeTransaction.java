package com.intuit.spc.authorization.internal.transactions.revoke;

import android.content.Context;

import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.SecureData;
import com.intuit.spc.authorization.internal.transactions.HttpTransaction;

import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Represents a transaction that revokes the stored refresh token, or the access token if no refresh token is stored.
 */
public class RevokeTransaction extends HttpTransaction {
    public RevokeTransaction(SecureData secureData, Context androidContext) {
        super(secureData, androidContext);
    }

    @Override
    public HttpClient.Request generateRequest(URL authorizationServerBaseUrl) throws Exception {
        // Initialize the request.
        HttpClient.Request httpRequest = new HttpClient.Request();
        httpRequest.transactionName = "RevokeTokensByClientAndUser";
        // As in the token request, the base URL must end with a slash, because the path is joined
        // by plain string concatenation.
        httpRequest.url = new URL(authorizationServerBaseUrl.toString() + "oauth2/v1/tokens/revoke");
        httpRequest.verb = "POST";

        // Specify the authorization header.
        httpRequest.headers.put("Authorization", this.getClientBasicAuthorizationHeader());

        // Indicate an content type of URL-encoded form parameters.
        httpRequest.headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // Put the token to revoke in the form value.
        ArrayList<BasicNameValuePair> formValues = new ArrayList<BasicNameValuePair>();

        // If the refresh token is absent, the access token is revoked instead.
        String valueToBeRevoked = getSecureData().getRefreshToken();

        // The access token is used only when no refresh token is stored; if both are null, the
        // form sends "token=" with an empty value.
        if (valueToBeRevoked == null)
            valueToBeRevoked = getSecureData().getAccessToken();

        formValues.add(new BasicNameValuePair("token", valueToBeRevoked));
        httpRequest.content = URLEncodedUtils.format(formValues, "UTF-8").getBytes("UTF-8");
        httpRequest.contentText = new String(httpRequest.content, "UTF-8");

        return httpRequest;
    }

    @Override
    public void handleResponse(HttpClient.Response response) throws Exception {
        // Check for errors.
        if (response.error != null || (response.statusCode != 200 && response.statusCode != 204)) {
            this.handleResponseError(response);
        }
    }
}
