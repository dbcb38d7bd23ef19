/*
 * Refreshes the access token with the stored refresh token and reports the granted scopes or the
 * error to a refresh handler. Before the refresh it may push the client context to the server.
 * doInBackground holds the TaskArgs syncLock across both exchanges, so another task sharing that
 * lock cannot interleave with them. The client context update is best effort: its failures are
 * only logged and never stop the refresh, while a refresh failure lands in Result.error. TaskArgs
 * and Result come from RequestAccessTokenAsyncTask, and both of its task methods are overridden
 * here.
 */
package com.intuit.spc.authorization.internal.transactions.refreshaccesstoken;

import com.intuit.spc.authorization.Logger;
import com.intuit.spc.authorization.RefreshAccessTokenCompletionHandler;
import com.intuit.spc.authorization.internal.AuthorizationClientContext;
import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.transactions.requestaccesstoken.RequestAccessTokenAsyncTask;
import com.intuit.spc.authorization.internal.transactions.updateclientcontext.UpdateClientContextTransaction;

public class RefreshAccessTokenAsyncTask
	extends RequestAccessTokenAsyncTask {

	//
	// Members
	//

	private RefreshAccessTokenCompletionHandler mRefreshAccessTokenCompletionHandler;
	/**
	 * When true, the context is sent even if generateAndSaveIfNeeded reports no change.
	 */
	private boolean mAlwaysSendClientContext;

	//
	// Properties
	//

	private RefreshAccessTokenCompletionHandler getRefreshAccessTokenCompletionHandler() {
		return mRefreshAccessTokenCompletionHandler;
	}

	/**
	 * Must be set before onPostExecute runs, because it calls the handler without a null check; an
	 * unset handler throws NullPointerException there.
	 */
	public void setRefreshAccessTokenCompletionHandler(
		RefreshAccessTokenCompletionHandler refreshAccessTokenCompletionHandler) {
		mRefreshAccessTokenCompletionHandler = refreshAccessTokenCompletionHandler;
	}

	private boolean getAlwaysSendClientContext() {
		return mAlwaysSendClientContext;
	}

	public void setAlwaysSendClientContext(
		boolean alwaysSendClientContext) {
		mAlwaysSendClientContext = alwaysSendClientContext;
	}

	//
	// AsyncTask Overrides
	//

	@Override
	protected void onPostExecute(
		Result result) {

		//
		// Invoke the completion handler.
		//

		getRefreshAccessTokenCompletionHandler().refreshAccessTokenCompleted(
			result.scopes,
			result.error);
	}

	/**
	 * Only paramArray[0] is read. Every exception, including a missing argument, is caught into
	 * result.error.
	 */
	@Override
	protected Result doInBackground(
		TaskArgs... paramArray) {

		//
		// Create the result object.
		//

		Result result =
			new Result();

		//
		// Do the actual work.
		//

		try {

			//
			// Get the task args object;
			//

			TaskArgs taskArgs= paramArray[0];

			//
			// Execute the transactions.
			//

			synchronized (taskArgs.syncLock) {

				//
				// Update the client context if it changed or always send is true.
				//

				updateClientContextIfNeeded(taskArgs);

				//
				// Execute the refresh access token transaction by using refresh token.
				//

				RefreshAccessTokenTransaction refreshAccessTokenTransaction =
					new RefreshAccessTokenTransaction(
						taskArgs.secureData,
						taskArgs.androidContext);

				// These are set before generateRequest so the scopes are in place when the request
				// body is built.
				refreshAccessTokenTransaction.setScopes(
					taskArgs.scopes);
				refreshAccessTokenTransaction.setAccessTokenExpirationOverride(
					taskArgs.accessTokenExpirationOverride);
				refreshAccessTokenTransaction.setRefreshTokenExpirationOverride(
					taskArgs.refreshTokenExpirationOverride);

				HttpClient.Request httpRequest =
					refreshAccessTokenTransaction.generateRequest(
						taskArgs.authorizationServerBaseUrl);

				// generateRequest does not set the context, so it is copied onto the request here.
				httpRequest.androidContext =
					taskArgs.androidContext;

				HttpClient.Response httpResponse =
					HttpClient.sendHttpRequest(
						httpRequest);

				refreshAccessTokenTransaction.handleResponse(
					httpResponse);

				// Read from the transaction after handleResponse rather than copied from taskArgs.
				// Any change made while handling the reply is therefore what gets reported.
				result.scopes =
					refreshAccessTokenTransaction.getScopes();
			}
		} catch (
			Exception error) {

			//
			// Set the error in the result object.
			//

			result.error = error;
		}

		return result;
	}

	//
	// Private methods
	//

	private void updateClientContextIfNeeded(
		TaskArgs taskArgs) {
		// Catches every exception so that a failed context update never aborts the refresh that
		// follows.
		try {
			AuthorizationClientContext.GenerateAndSaveResponse generateAndSaveResponse = AuthorizationClientContext
				.generateAndSaveIfNeeded(taskArgs.androidContext);

			// An unchanged context with always-send false skips the network call entirely; if
			// either condition is true, the context is sent.
			if (generateAndSaveResponse.wasUpdated
				|| getAlwaysSendClientContext()) {

				UpdateClientContextTransaction updateClientContextTransaction =
					new UpdateClientContextTransaction(
						taskArgs.secureData,
						taskArgs.androidContext);

				// The text returned by generateAndSaveIfNeeded is what the server receives.
				updateClientContextTransaction.setClientContext(
					generateAndSaveResponse.clientContextText);

				HttpClient.Request updateClientContextHttpRequest =
					updateClientContextTransaction.generateRequest(
						taskArgs.authorizationServerBaseUrl);

				updateClientContextHttpRequest.androidContext =
					taskArgs.androidContext;

				HttpClient.Response updateClientContextHttpResponse =
					HttpClient.sendHttpRequest(
						updateClientContextHttpRequest);

				// Errors thrown while handling this reply are only logged by the catch below.
				updateClientContextTransaction.handleResponse(
					updateClientContextHttpResponse);
			}
		} catch (
			Exception e) {
			Logger.getInstance().log(e);
		}
	}
}
