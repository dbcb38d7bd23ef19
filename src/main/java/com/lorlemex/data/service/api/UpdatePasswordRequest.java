/*
 * Builds a migrateUserToIAM request that sends the new password as its newPassword parameter.
 */
package com.lorlemex.data.service.api;

public class UpdatePasswordRequest extends APIRequest {
	static final String REQUEST_NAME = "migrateUserToIAM";

	public UpdatePasswordRequest(String newPassword) {
		super(REQUEST_NAME);
		addParameter("newPassword", newPassword);
	}
}
