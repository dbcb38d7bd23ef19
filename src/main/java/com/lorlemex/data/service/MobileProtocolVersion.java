/*
 * Parses a dotted version string into major, minor and revision numbers and compares two versions
 * part by part. A two-part string gets revision 0. Any other count of parts, or a part that fails
 * to parse, makes isNull true. Null versions are equal only to each other and are never newer.
 */
package com.lorlemex.data.service;

import android.util.Log;

import java.util.StringTokenizer;

public class MobileProtocolVersion {

	private static final String TAG = MobileProtocolVersion.class.getSimpleName();
	
	private String _rawVersion;
	private Integer _major;
	private Integer _minor;
	private Integer _revision;
	
	public MobileProtocolVersion(String version) {
		_rawVersion = version;
		StringTokenizer st = new StringTokenizer(_rawVersion, ".");
		
		try {
			if (st.countTokens() == 3) {
				_major = Integer.valueOf(st.nextToken());
				_minor = Integer.valueOf(st.nextToken());
				_revision = Integer.valueOf(st.nextToken());
			} else if (st.countTokens() == 2) {
				_major = Integer.valueOf(st.nextToken());
				_minor = Integer.valueOf(st.nextToken());
				_revision = Integer.valueOf(0);
			} else {
				_major = null;
				_minor = null;
				_revision = null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj != null && obj instanceof MobileProtocolVersion) {
			MobileProtocolVersion mobileProtocolVersion = (MobileProtocolVersion)obj;
			if (isNull() && mobileProtocolVersion.isNull()) {
				ret = true;
			} else if (isNull() || mobileProtocolVersion.isNull()) {
				ret = false;
			} else if (_major.equals(mobileProtocolVersion._major) && _minor.equals(mobileProtocolVersion._minor) && _revision.equals(mobileProtocolVersion._revision)) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return _rawVersion;
	}
	
	public boolean isNewer(MobileProtocolVersion mobileProtocolVersion) {
		boolean ret = false;
		// Parts are compared in order and the first unequal one decides, e.g. 2.1.0 against 1.9.9
		// is newer. Equal versions give false.
		if (isNull() || mobileProtocolVersion.isNull()) {
			ret = false;
		} else if (_major.compareTo(mobileProtocolVersion._major) < 0) {
			ret = false;
		} else if (_major.compareTo(mobileProtocolVersion._major) > 0) {
			ret = true;
		} else if (_minor.compareTo(mobileProtocolVersion._minor) < 0) {
			ret = false;
		} else if (_minor.compareTo(mobileProtocolVersion._minor) > 0) {
			ret = true;
		} else if (_revision.compareTo(mobileProtocolVersion._revision) < 0) {
			ret = false;
		} else if (_revision.compareTo(mobileProtocolVersion._revision) > 0) {
			ret = true;
		}
		return ret;
	}
	
	public boolean isNewerOrEqual(MobileProtocolVersion mobileProtocolVersion) {
		// This is true for equal versions, including two null versions. It is false when only one
		// side is null.
		return equals(mobileProtocolVersion) || isNewer(mobileProtocolVersion);
	}
	
	/**
	 * True when any of the three parts is null, including when parsing stopped part way.
	 */
	public boolean isNull() {
		return _major == null || _minor == null || _revision == null;
	}
	
}
