/*
 * Runs the client activation exchange with the authorization server and reports the outcome to a
 * completion handler. doInBackground takes the first TaskArgs and holds its syncLock while an
 * ActivateClientTransaction builds a request, HttpClient sends it, and the transaction handles the
 * reply. Any exception from these steps is stored in a Result rather than thrown. onPostExecute
 * passes that Result's error to the handler, and the error stays null when no step threw.
 */
package com.intuit.spc.authorization.internal.transactions.activateclient;

import android.content.Context;

import com.intuit.spc.authorization.ActivationCompletionHandler;
import com.intuit.spc.authorization.internal.AsyncTask;
import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.SecureData;

import java.net.URL;

public class ActivateClientAsyncTask
	extends AsyncTask<ActivateClientAsyncTask.TaskArgs, Void, ActivateClientAsyncTask.Result> {

	//
	// TaskArgs
	//

	public static class TaskArgs {
		/**
		 * The same context is also copied onto the HTTP request once it is built.
		 */
		public Context androidContext;
		public URL authorizationServerBaseUrl;
		/**
		 * Handed to the transaction, which reads the app token from it and writes the new client
		 * ID and secret back into it.
		 */
		public SecureData secureData;
		/**
		 * doInBackground synchronizes on this lock, so tasks sharing one lock run their
		 * transactions one at a time. A null lock throws NullPointerException, which is caught and
		 * reported as the error.
		 */
		public Object syncLock;
	}

	//
	// Result
	//

	public static class Result {
		/**
		 * Left null unless some step in doInBackground threw.
		 */
		public Exception error;
	}

	//
	// Members
	//

	private ActivationCompletionHandler mCompletionHandler;

	//
	// Construction
	//

	public ActivateClientAsyncTask(
		ActivationCompletionHandler completionHandler) {

		super();

		// May be null, in which case onPostExecute reports nothing.
		mCompletionHandler = completionHandler;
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

		if (mCompletionHandler != null) {
			mCompletionHandler.activationCompleted(
				result.error);
		}
	}

	/**
	 * Only paramArray[0] is used. An empty array throws ArrayIndexOutOfBoundsException inside the
	 * try, so it also ends up in result.error.
	 */
	@Override
	protected Result doInBackground(
		TaskArgs... paramArray) {
		Result result = new Result();

		//
		// Perform the background work.
		//

		try {

			//
			// Get the task args.
			//

			TaskArgs taskArgs =
				paramArray[0];

			//
			// Execute the transaction.
			//

			synchronized (taskArgs.syncLock) {

				//
				// Build the request.
				//

				ActivateClientTransaction activateClientTransaction =
					new ActivateClientTransaction(
						taskArgs.secureData,
						taskArgs.androidContext);

				HttpClient.Request httpRequest =
					activateClientTransaction.generateRequest(
						taskArgs.authorizationServerBaseUrl);

				// generateRequest does not set the context on the request, so it is assigned here
				// before sending.
				httpRequest.androidContext =
					taskArgs.androidContext;

				//
				// Send the request.
				//

				HttpClient.Response httpResponse =
					HttpClient.sendHttpRequest(
						httpRequest);

				//
				// Handle the response.
				//

				activateClientTransaction.handleResponse(
					httpResponse);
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
}
