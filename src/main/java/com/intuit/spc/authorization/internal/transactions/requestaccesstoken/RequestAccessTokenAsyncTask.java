/*
 * Runs one token request off the main thread and reports the outcome to a sign-in completion
 * handler. doInBackground copies the TaskArgs values into a RequestAccessTokenTransaction, builds
 * and sends the HTTP request, and lets the transaction store the returned tokens in SecureData,
 * all while holding args.syncLock. Any exception along the way is caught and returned in
 * Result.error rather than thrown. onPostExecute then passes the user name, granted scopes and
 * error to the handler set through setSignInCompletionHandler, if there is one.
 */
package com.intuit.spc.authorization.internal.transactions.requestaccesstoken;

import android.content.Context;
import android.net.Uri;

import com.intuit.spc.authorization.SignInCompletionHandler;
import com.intuit.spc.authorization.internal.AsyncTask;
import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.SecureData;

import java.net.URL;
import java.util.Collection;

public class RequestAccessTokenAsyncTask extends AsyncTask<RequestAccessTokenAsyncTask.TaskArgs,Void,RequestAccessTokenAsyncTask.Result>
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public nested types
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static class TaskArgs
    {
        public URL authorizationServerBaseUrl;
        public SecureData secureData;
        public Context androidContext;
        /**
         * When null, the transaction asks for a client_credentials grant instead of a password
         * grant, and the user name stored in SecureData is left as it is.
         */
        public String username;
        public String password;
        public Collection<String> scopes;
        public String realmId;
        public String namespaceId;
        /**
         * Seconds; when non-null, this replaces the server's expires_in when the transaction
         * computes the access token end time.
         */
        public Long accessTokenExpirationOverride;
        public Long refreshTokenExpirationOverride;
        /**
         * Must be non-null: doInBackground synchronizes on it, and a null lock throws
         * NullPointerException, which is caught and returned as Result.error.
         */
        public Object syncLock;
        public String authorizationCode;
        public Uri redirectUri;
    }

    /**
     * On failure only error is set; username and scopes stay null because they are assigned only
     * after handleResponse returns.
     */
    public static class Result
    {
        public String username;
        public Collection<String> scopes;
        public Exception error;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    protected SignInCompletionHandler getSignInCompletionHandler()
    {
        return mSignInCompletionHandler;
    }

    public void setSignInCompletionHandler(SignInCompletionHandler completionHandler) 
    { 
        mSignInCompletionHandler = completionHandler; 
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private non-static fields
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private SignInCompletionHandler mSignInCompletionHandler;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Protected methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPostExecute(RequestAccessTokenAsyncTask.Result result)
    {
        // With no handler set, the result is dropped.
        if (getSignInCompletionHandler() != null)
        {
            getSignInCompletionHandler().signInCompleted(result.username, result.scopes, result.error);
        }
    }

    @Override
    protected RequestAccessTokenAsyncTask.Result doInBackground(RequestAccessTokenAsyncTask.TaskArgs... params) 
    {
        Result signInResult = new Result();

        try
        {
            // Only the first argument is read; an empty params array throws
            // ArrayIndexOutOfBoundsException, which the catch turns into Result.error.
            RequestAccessTokenAsyncTask.TaskArgs args = params[0];

            // The lock is held for the whole request and response cycle, so this run is serialized
            // with any other code that locks the same object while tokens are written to
            // SecureData.
            synchronized (args.syncLock)
            {
                RequestAccessTokenTransaction requestAccessTokenTransaction =
                    new RequestAccessTokenTransaction(args.secureData, args.androidContext);

                requestAccessTokenTransaction.setUserName(args.username);
                requestAccessTokenTransaction.setPassword(args.password);
                requestAccessTokenTransaction.setScopes(args.scopes);
                requestAccessTokenTransaction.setRealmId(args.realmId);
                requestAccessTokenTransaction.setNamespaceId(args.namespaceId);
                requestAccessTokenTransaction.setAccessTokenExpirationOverride(
                    args.accessTokenExpirationOverride);
                requestAccessTokenTransaction.setRefreshTokenExpirationOverride(
                    args.refreshTokenExpirationOverride);

                HttpClient.Request httpRequest =
                    requestAccessTokenTransaction.generateRequest(args.authorizationServerBaseUrl);
                // generateRequest does not set the context on the request, so it is attached here
                // before sending.
                httpRequest.androidContext = args.androidContext;

                HttpClient.Response httpResponse = HttpClient.sendHttpRequest(httpRequest);

                // handleResponse writes tokens and expiry times into SecureData, and it throws on
                // error replies, which skips the result assignments below.
                requestAccessTokenTransaction.handleResponse(httpResponse);

                signInResult.username = args.username;
                // Read after handleResponse, which replaces the requested scopes with the ones the
                // server granted.
                signInResult.scopes = requestAccessTokenTransaction.getScopes();

                if (args.username != null)
                {
                    // Only a password-grant sign-in records the user name.
                    args.secureData.setUsername(args.username);
                }
            }
        }
        catch (Exception ex)
        {
            signInResult.error = ex;
        }

        return signInResult;
    }
}
