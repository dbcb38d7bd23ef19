package com.intuit.spc.authorization.internal.transactions.revoke;

import android.content.Context;

import com.intuit.spc.authorization.SignOutCompletionHandler;
import com.intuit.spc.authorization.internal.AsyncTask;
import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.SecureData;

import java.net.URL;

/**
 * Asynchronous task used to interact with the Authorization Server to revoke the stored tokens.
 */
public class RevokeAsyncTask extends AsyncTask<RevokeAsyncTask.TaskArgs, Void, RevokeAsyncTask.Result> {

    // The handler that will get executed when a signing out finishes.
    private SignOutCompletionHandler mSignOutCompletionHandler;

    public static class Result {
        /** The error that occurred operating on tokens, if any. */
        public Exception error;
    }

    public static class TaskArgs {
        /** The base URL of the authorization server. */
        public URL authorizationServerBaseUrl;

        /** A set of optional data used to configure the app. */
        public SecureData secureData;

        /** The Android application/activity context associated with the transaction. */
        public Context androidContext;

        /** A synchronization lock used to prevent multiple simultaneous low-level transactions from colliding. */
        public Object syncLock;
    }

    /** Initializes the task. */
    public RevokeAsyncTask(SignOutCompletionHandler signOutCompletionHandler) {
        this.mSignOutCompletionHandler = signOutCompletionHandler;
    }

    @Override
    protected void onPostExecute(Result taskResult) {
        // Tell the handler that sign-out completed.
        if (mSignOutCompletionHandler != null) {
            mSignOutCompletionHandler.signOutCompleted(taskResult.error);
        }
    }

    @Override
    protected Result doInBackground(TaskArgs... taskParamsArr) {
        Result taskResult = new Result();

        try {
            TaskArgs taskParams = taskParamsArr[0];
            // All of the work runs under the shared lock, so a revoke can never overlap another
            // transaction that uses the same lock.
            synchronized (taskParams.syncLock) {
                // Revoke access tokens using the specified credentials.
                RevokeTransaction revokeRequest = new RevokeTransaction(taskParams.secureData, taskParams.androidContext);
                // The request is built before the tokens are deleted because generateRequest reads
                // the refresh or access token from secure data.
                HttpClient.Request httpRequest = revokeRequest.generateRequest(taskParams.authorizationServerBaseUrl);
                httpRequest.androidContext = taskParams.androidContext;

                // Delete the local token data once the request holds the token, before sending it.
                SecureData secureData = taskParams.secureData;
                // Token data is deleted before the request is sent; even if the network call or
                // the response check fails, the user stays signed out locally.
                secureData.deleteTokenData();

                HttpClient.Response httpResponse = HttpClient.sendHttpRequest(httpRequest);
                revokeRequest.handleResponse(httpResponse);
            }
        } catch (Exception ex) {
            // Errors are not rethrown; they reach the sign-out handler, and the local tokens are
            // already gone.
            taskResult.error = ex;
        }

        return taskResult;
    }
}
