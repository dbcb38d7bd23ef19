/*
 * Builds the form-encoded POST that registers this app with the authorization server and turns the
 * reply into a stored client ID and secret. generateRequest sends the app token and a client
 * context string. handleResponse passes failed or non-200 responses to the inherited error
 * handling. For a 200 reply it checks the JSON content type and content, parses them with
 * ActivateClientResponse, and writes both values into the SecureData given to the constructor.
 * Callers call generateRequest, send the request, then call handleResponse on the same instance.
 */
package com.intuit.spc.authorization.internal.transactions.activateclient;

import android.content.Context;

import com.intuit.spc.authorization.internal.AuthorizationClientContext;
import com.intuit.spc.authorization.internal.AuthorizationExceptionFactory;
import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.NetworkCommunicationExceptionFactory;
import com.intuit.spc.authorization.internal.SecureData;
import com.intuit.spc.authorization.internal.transactions.HttpTransaction;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ActivateClientTransaction
	extends HttpTransaction {

	//
	// Construction
	//

	public ActivateClientTransaction(
		SecureData secureData,
		Context androidContext) {

		super(secureData, androidContext);
	}

	//
	// HttpTransaction Overrides
	//

	@Override
	public HttpClient.Request generateRequest(
		URL authorizationServerBaseUrl)
		throws
			MalformedURLException,
			UnsupportedEncodingException {

		//
		// Build the request.
		//

		HttpClient.Request request =
			new HttpClient.Request();

		request.transactionName =
			"ActivateClient";

		request.url =
			new URL(
				authorizationServerBaseUrl.toString()
					+ "oauth2/v1/clients");

		request.verb =
			"POST";

		request.headers.put(
			"Content-Type",
			"application/x-www-form-urlencoded;charset=UTF-8");

		ArrayList<BasicNameValuePair> nameValuePairList =
			new ArrayList<BasicNameValuePair>();

		nameValuePairList.add(
			new BasicNameValuePair(
				"x_app_token",
				getSecureData().getAppToken()));

		// Only clientContextText is used from this result; its wasUpdated flag is not consulted
		// here.
		AuthorizationClientContext.GenerateAndSaveResponse generateAndSaveResponse =
			AuthorizationClientContext.generateAndSaveIfNeeded(getAndroidContext());
		
		nameValuePairList.add(
			new BasicNameValuePair(
				"x_client_context",
				generateAndSaveResponse.clientContextText));

		// URLEncodedUtils.format percent-encodes each value and joins the pairs with '&', giving a
		// body of the form x_app_token=...&x_client_context=... That string is then encoded to
		// UTF-8 bytes.
		request.content =
			URLEncodedUtils.format(
				nameValuePairList,
				"UTF-8")
				.getBytes("UTF-8");

		// A text copy decoded from the exact body bytes, kept on the request alongside them.
		request.contentText =
			new String(
				request.content,
				"UTF-8");

		return request;
	}

	/**
	 * Any exception thrown here propagates to the caller; ActivateClientAsyncTask stores it in its
	 * Result.
	 */
	@Override
	public void handleResponse(
		HttpClient.Response response)
		throws
			Exception {

		//
		// Ensure the request succeeded.
		//

		if (
				(response.error != null)
				|| (response.statusCode != 200)) {

			//
			// Server (or the network) returned some kind of HTTP error.
			//

			handleResponseError(
				response);
		} else {

			//
			// HTTP 200. Validate the content and its type.
			//

			validateResponseContentTypeIsJsonUtf8(
				response.headers);

			validateResponseContent(
				response.headers,
				response.content);

			//
			// Extract the relevant data from the response.
			//

			ActivateClientResponse activateClientResponse;
			// Decoding or JSON parse failures are rewrapped so the raw response text travels with
			// the exception.
			try {
				activateClientResponse =
					new ActivateClientResponse(
						response.content);
			} catch (Exception unparsableError) {

				//
				// Couldn't parse the response content.
				//

				throw
					NetworkCommunicationExceptionFactory.createUnexpectedContentException(
						response.contentText,
						unparsableError);
			}

			//
			// Validate the response data.
			//

			if (
					(activateClientResponse.getClientId() == null)
					|| activateClientResponse.getClientId().isEmpty()) {
				// org.json optString returns an empty string, not null, for an absent key. The
				// isEmpty check is what catches a missing client_id.
				throw
					AuthorizationExceptionFactory.createMissingResponseValueException(
						"client_id");
			}

			if (
					(activateClientResponse.getClientSecret() == null)
					|| activateClientResponse.getClientSecret().isEmpty()) {
				// Both values are checked before anything is stored, so a reply missing either one
				// leaves SecureData unchanged.
				throw
					AuthorizationExceptionFactory.createMissingResponseValueException(
						"client_secret");
			}

			//
			// Update the client ID and secret.
			//

			getSecureData().setClientId(
				activateClientResponse.getClientId());

			// Reached only after both values passed validation.
			getSecureData().setClientSecret(
				activateClientResponse.getClientSecret());
		}
	}
}
