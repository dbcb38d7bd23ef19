/*
 * Holds one latitude and longitude pair in degrees, both final and set once by the constructor,
 * with no range check.
 */
package com.lorlemex.data.util;

/**
 * A point given by latitude and longitude in degrees.
 */
public class MintLocation {
	private final double latitude;
	private final double longitude;

	public MintLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
