/*
 * Holds a cookie's name, value, path, domain and expiry as plain fields for Gson. The getters and
 * setters convert the expiry between Date and epoch milliseconds.
 */
package com.lorlemex.data.util;

import java.util.Date;

/**
 * The stored form of a cookie, written and read with Gson. The expiry is kept in milliseconds so
 * the JSON does not depend on a date format.
 */
public class JsonCookie {
	String name;
	String value;
	/**
	 * Null means no expiry; the getter builds a new Date from it on each call.
	 */
	Long expiryDate;
	String path;
	String domain;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Date getExpiryDate() {
		return expiryDate == null ? null : new Date(expiryDate);
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate == null ? null : expiryDate.getTime();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
