/*
 * Exchanges an authorization code for tokens on a background thread. doInBackground fills a
 * RequestAccessTokenFromAuthCodeTransaction from the task arguments, sends its POST request
 * through HttpClient and lets the inherited handleResponse process the reply, all while holding
 * the shared syncLock. onPostExecute then passes the scopes, username or caught error to the
 * sign-in completion handler, if one is set.
 */
package com.intuit.spc.authorization.internal.transactions.requestaccesstokenfromauthcode;

import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.transactions.requestaccesstoken.RequestAccessTokenAsyncTask;

/**
 * Asynchronous task used to interact with the Authorization Server to request an Access Token from an Authorization Code.
 */
public class RequestAccessTokenFromAuthorizationCodeAsyncTask extends RequestAccessTokenAsyncTask {
    @Override
    protected void onPostExecute(Result taskResult) {
        // Without a handler the task ends silently; on failure the handler gets null scopes and
        // username along with the error.
        if(this.getSignInCompletionHandler() != null) {
            this.getSignInCompletionHandler().signInCompleted(taskResult.username, taskResult.scopes, taskResult.error);
        }
    }

    @Override
    protected Result doInBackground(TaskArgs... taskParamsArr) {
        Result taskResult = new Result();

        try {
            TaskArgs taskParams = taskParamsArr[0];
            // Holding syncLock makes this wait for other tasks that share the lock, so their
            // transactions do not overlap.
            synchronized (taskParams.syncLock) {
                // Request an Access Token using the specified Authorization Code.
                RequestAccessTokenFromAuthCodeTransaction accessTokenRequest = new RequestAccessTokenFromAuthCodeTransaction(taskParams.secureData, taskParams.androidContext);
                accessTokenRequest.setUserName(taskParams.username);
                accessTokenRequest.setAuthorizationCode(taskParams.authorizationCode);
                accessTokenRequest.setRedirectUri(taskParams.redirectUri);
                accessTokenRequest.setAccessTokenExpirationOverride(taskParams.accessTokenExpirationOverride);
                accessTokenRequest.setRefreshTokenExpirationOverride(taskParams.refreshTokenExpirationOverride);
                // The redirect URI must be set above, because generateRequest calls toString on
                // it.
                HttpClient.Request httpRequest = accessTokenRequest.generateRequest(taskParams.authorizationServerBaseUrl);
                httpRequest.androidContext = taskParams.androidContext;
                HttpClient.Response httpResponse = HttpClient.sendHttpRequest(httpRequest);
                accessTokenRequest.handleResponse(httpResponse);

                // Save the authorized scopes.
                taskResult.scopes = accessTokenRequest.getScopes();
                // These are reached only if handleResponse did not throw.
                taskResult.username = taskParams.username;

                // Remember the authorized username.
                taskParams.secureData.setUsername(taskParams.username);
            }
        } catch (Exception ex) {
            // Failures are returned instead of thrown, so onPostExecute still reports them.
            taskResult.error = ex;
        }

        return taskResult;
    }
}
