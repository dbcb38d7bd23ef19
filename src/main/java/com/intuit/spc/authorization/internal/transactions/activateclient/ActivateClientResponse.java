package com.intuit.spc.authorization.internal.transactions.activateclient;

import org.json.JSONObject;

/**
 * Parses the JSON body of an activation response into a client ID and secret.
 */
public class ActivateClientResponse {

	//
	// Members
	//

	private String mClientId;
	private String mClientSecret;

	//
	// Construction
	//

	public ActivateClientResponse(
		byte[] contentBytes)
		throws Exception {

		//
		// Convert response content bytes to a UTF8-encoded string.
		//

		String contentText =
			new String(
				contentBytes,
				"UTF8");

		//
		// Parse JSON from the content text.
		//

		JSONObject appToken =
			new JSONObject(
				contentText);

		//
		// Collect the relevant info.
		//

		mClientId = appToken.optString("client_id");
		// optString yields an empty string rather than null when a key is absent, so callers must
		// check for empty.
		mClientSecret = appToken.optString("client_secret");
	}

	//
	// Properties
	//

	public String getClientId() {
		return mClientId;
	}

	public String getClientSecret() {
		return mClientSecret;
	}
}
