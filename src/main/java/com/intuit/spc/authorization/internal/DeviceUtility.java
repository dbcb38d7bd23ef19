/*
 * Returns the Settings.Secure ANDROID_ID, or a fixed constant when that value is null or empty, so
 * callers always get a non-empty string to use as key material.
 */
package com.intuit.spc.authorization.internal;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtility
{	
	public static String getDeviceId(Context androidContext)
	{
		String deviceId = Settings.Secure.getString(androidContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId == null || deviceId.length() == 0)
		{
			// fixed fallback when ANDROID_ID is unavailable
			deviceId = "7DFF65EF-031D-47D6-83E2-666CFF292D1A";
		}
		
		return deviceId;
	}
}
