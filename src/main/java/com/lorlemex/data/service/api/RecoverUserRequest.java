/*
 * Builds an APIRequest named recoverUser, and each setter adds one named parameter: loginName,
 * password, passwordResetToken or passwordConfirm.
 */
package com.lorlemex.data.service.api;

/**
 * Sets a new password with the reset code the user was emailed.
 */
public class RecoverUserRequest extends APIRequest {
	/**
	 * The name handed to the APIRequest constructor.
	 */
	static final String REQUEST_NAME = "recoverUser";

	public RecoverUserRequest() {
		super(REQUEST_NAME);
	}

	public void setLoginName(String loginName) {
		addParameter("loginName", loginName);
	}

	public void setPassword(String password) {
		addParameter("password", password);
	}

	public void setPasswordResetToken(String passwordResetToken) {
		addParameter("passwordResetToken", passwordResetToken);
	}

	public void setPasswordConfirm(String passwordConfirm) {
		addParameter("passwordConfirm", passwordConfirm);
	}
}
