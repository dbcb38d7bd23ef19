/*
 * Builds an APIRequest named emailResetCode, and each setter adds one named parameter, loginName
 * or postalCode.
 */
package com.lorlemex.data.service.api;

/**
 * Asks the server to email a password reset code to the login name, checked against the postal
 * code.
 */
public class PasswordResetRequest extends APIRequest {
	/**
	 * The name handed to the APIRequest constructor.
	 */
	static final String REQUEST_NAME = "emailResetCode";

	public PasswordResetRequest() {
		super(REQUEST_NAME);
	}

	public void setLoginName(String loginName) {
		addParameter("loginName", loginName);
	}

	public void setPostalCode(String postalCode) {
		addParameter("postalCode", postalCode);
	}
}
