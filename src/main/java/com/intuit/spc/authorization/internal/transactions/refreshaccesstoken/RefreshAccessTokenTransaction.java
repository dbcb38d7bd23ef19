/*
 * Builds the OAuth2 refresh_token grant request and checks its reply, reusing the access-token
 * transaction for the shared parts. generateRequest posts the stored refresh token with a Basic
 * authorization header from the inherited helper. When scopes are set, it also adds a
 * space-separated scope list. handleResponse sends failed or non-200 replies to the inherited
 * error handling, then passes every reply to the base class handleResponse.
 */
package com.intuit.spc.authorization.internal.transactions.refreshaccesstoken;

import android.content.Context;

import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.SecureData;
import com.intuit.spc.authorization.internal.transactions.requestaccesstoken.RequestAccessTokenTransaction;

import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RefreshAccessTokenTransaction
	extends RequestAccessTokenTransaction {

	//
	// Construction
	//

	public RefreshAccessTokenTransaction(
		SecureData secureData,
		Context androidContext) {

		super(secureData, androidContext);
	}

	//
	// RequestAccessTokenTransaction Overrides
	//

	@Override
	public HttpClient.Request generateRequest(
		URL authorizationServerBaseUrl)
		throws
			Exception {

		//
		// Build the request.
		//

		HttpClient.Request request =
			new HttpClient.Request();

		request.transactionName =
			"RefreshAccessToken";

		// The path is appended as text, so the base URL needs a trailing slash.
		request.url =
			new URL(
				authorizationServerBaseUrl.toString()
					+ "oauth2/v1/tokens/bearer");

		request.verb =
			"POST";

		request.headers.put(
			"Authorization",
			getClientBasicAuthorizationHeader());

		request.headers.put(
			"Content-Type",
			"application/x-www-form-urlencoded;charset=UTF-8");

		ArrayList<BasicNameValuePair> nameValuePairList =
			new ArrayList<BasicNameValuePair>();

		nameValuePairList.add(
			new BasicNameValuePair(
				"grant_type",
				"refresh_token"));

		nameValuePairList.add(
			new BasicNameValuePair(
				"refresh_token",
				getSecureData().getRefreshToken()));

		//
		// If specified, request only a specific set of scopes.
		//

		if (getScopes() != null) {

			//
			// Turn the individual scopes into a string.
			//

			StringBuilder scopeBuilder =
				new StringBuilder();

			// Reached only when scopes is non-null. An empty list still adds a scope parameter
			// with an empty value.
			for (String scope : getScopes()) {
				scopeBuilder.append(scope + " ");
			}

			// Each scope was appended with a trailing space, and trim drops the last one. For
			// example, ["a","b"] builds "a b " and yields "a b".
			String scope =
				scopeBuilder.toString().trim();

			//
			// Set the parameter.
			//

			nameValuePairList.add(
				new BasicNameValuePair(
					"scope",
					scope));
		}

		// URLEncodedUtils.format encodes the space in a value such as "a b" as '+' in the form
		// body.
		request.content =
			URLEncodedUtils.format(
				nameValuePairList,
				"UTF-8")
				.getBytes("UTF-8");

		request.contentText =
			new String(
				request.content,
				"UTF-8");

		return request;
	}

	@Override
	public void handleResponse(
		HttpClient.Response response)
		throws
			Exception {

		if (
				(response.error != null)
				|| (response.statusCode != 200)) {

			//
			// Server (or the network) returned some kind of HTTP error.
			//

			handleResponseError(
				response);
		}

		// Runs for every response, after the status check above.
		super.handleResponse(response);
	}
}
