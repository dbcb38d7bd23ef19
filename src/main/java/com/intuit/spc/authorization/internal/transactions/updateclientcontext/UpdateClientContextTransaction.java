package com.intuit.spc.authorization.internal.transactions.updateclientcontext;

import android.content.Context;

import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.SecureData;
import com.intuit.spc.authorization.internal.transactions.HttpTransaction;

import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Transaction used to update a client's context.
 */
public class UpdateClientContextTransaction extends HttpTransaction {

    private String mClientContext;

    /**
     * Constructs an UpdateClientContextTransaction.
     * @param secureData secure data used by the transaction.
     * @param androidContext Android application context.
     */
    public UpdateClientContextTransaction(final SecureData secureData, final Context androidContext) {
        super(secureData, androidContext);
    }

    /**
     * Gets the client context to be associated with the client making this transaction.
     * @return client context to be associated with the client making this transaction.
     */
    public String getClientContext() {
        return mClientContext;
    }

    /**
     * Sets the client context to be associated with the client making this transaction.
     * @param clientContext client context to be associated with the client making this transaction.
     */
    public void setClientContext(final String clientContext) {
        mClientContext = clientContext;
    }

    /**
     * Generates the HTTP request to be sent to the authorization server.
     * @param baseUrl base URL of the authorization server.
     * @throws Exception
     */
    @Override
    public HttpClient.Request generateRequest(final URL baseUrl) throws Exception {
        final HttpClient.Request httpRequest = new HttpClient.Request();
        httpRequest.transactionName = "UpdateClientContext";
        // The base URL must already end with a slash, since the path is appended by plain string
        // concatenation.
        httpRequest.url = new URL(baseUrl.toString() + "oauth2/v1/clients");
        httpRequest.verb = "PUT";
        // The client authenticates with its own Basic credentials rather than a user token.
        httpRequest.headers.put("Authorization", getClientBasicAuthorizationHeader());
        httpRequest.headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        final ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        // The context is sent as the single form field "x_client_context"; a null context reaches
        // the encoder as a null value.
        nameValuePairs.add(new BasicNameValuePair("x_client_context", getClientContext()));
        // The body is form-encoded and then turned into UTF-8 bytes, matching the charset declared
        // in the Content-Type header.
        httpRequest.content = URLEncodedUtils.format(nameValuePairs, "UTF-8").getBytes("UTF-8");
        // The text form is decoded from the same bytes, so it always matches what is sent.
        httpRequest.contentText = new String(httpRequest.content, "UTF-8");
        return httpRequest;
    }

    /**
     * Handles the response received from the authorization server.
     * @param response response received from the authorization server.
     * @throws Exception
     */
    @Override
    public void handleResponse(final HttpClient.Response response) throws Exception {
        // Only 204 No Content counts as success; any other status, even another 2xx, is treated as
        // an error.
        if (response.error != null || response.statusCode != 204) {
            handleResponseError(response);
        }
    }
}
