/*
 * Holds the guid from a successful login response behind a getter.
 */
package com.lorlemex.data.service.api;

/**
 * What the server sends about a successful login: the user's guid.
 */
public class LoginData {
	String guid;

	public String getGuid() {
		return guid;
	}
}
