/*
 * Builds a one-line text that describes the device, from the profile display name, manufacturer
 * and model, and keeps the last such text in a file in the app cache directory.
 * generateAndSaveIfNeeded generates the text, reads the cached copy and writes the new text when
 * the two differ. The read, write and delete helpers log any exception instead of throwing it.
 * Because of that, an unreadable cache is treated the same as a missing one and is rewritten.
 */
package com.intuit.spc.authorization.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import com.intuit.spc.authorization.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class AuthorizationClientContext
{
	private static final String CACHE_FILE_NAME = "AuthorizationClientContext.txt";

	/**
	 * Builds the client description and rewrites the cache file only when it is missing or its
	 * text differs. wasUpdated tells whether the cache was written.
	 */
	public static GenerateAndSaveResponse generateAndSaveIfNeeded(Context androidContext)
	{
		GenerateAndSaveResponse response = new GenerateAndSaveResponse();
		response.wasUpdated = false;
		
		response.clientContextText = generateDescription(androidContext);
		String cachedContextText = readContextCache(androidContext);
		// The cached text is null when the file is absent or could not be read. Any difference in
		// content, even a single character, triggers a rewrite.
		if (cachedContextText == null || response.clientContextText.compareTo(cachedContextText) != 0)
		{
			writeContextCache(androidContext, response.clientContextText);
			// This flag is set even when the write fails, because writeContextCache only logs its
			// exceptions.
			response.wasUpdated = true;
		}
		
		return response;
	}
	
	private static String generateDescription(Context androidContext)
	{
		String description;
		
		String profileDisplayName = getProfileDisplayName(androidContext);
		// Truncation runs before the separators are stripped, so the result can be shorter than
		// 100. For example, 100 characters containing two ':' become 98.
		if (profileDisplayName.length() > 100)
		{
			profileDisplayName = profileDisplayName.substring(0, 100);
		}
		// After this step the value contains no ':' or '|', the characters the format uses after
		// labels and between fields.
		profileDisplayName = profileDisplayName.replace(":", "").replace("|", "");
		
		String deviceManufacturerName = android.os.Build.MANUFACTURER;
		if (deviceManufacturerName.length() > 100)
		{
			deviceManufacturerName = deviceManufacturerName.substring(0, 100);
		}
		deviceManufacturerName = deviceManufacturerName.replace(":", "").replace("|", "");
		
		String deviceModelName = android.os.Build.MODEL;
		if (deviceModelName.length() > 100)
		{
			deviceModelName = deviceModelName.substring(0, 100);
		}
		deviceModelName = deviceModelName.replace(":", "").replace("|", "");
		
        // Locale.US keeps the formatting independent of the device locale. A device below API 14
        // gives, for example: Profile Name: "<Not supported>" | Manufacturer: "..." | Model:
        // "...".
        description = String.format(Locale.US,
        		"Profile Name: \"%s\" | Manufacturer: \"%s\" | Model: \"%s\"",
        		profileDisplayName,
                deviceManufacturerName,
                deviceModelName);
		
		return description;
	}
	
	/**
	 * Removing the file makes the next generateAndSaveIfNeeded call write the cache again and
	 * report wasUpdated as true.
	 */
	public static void deleteCache(Context androidContext)
	{
		try
		{
			File file = new File(androidContext.getCacheDir(), CACHE_FILE_NAME);
			if (file.exists())
			{
				file.delete();
			}
		}
		catch (Exception e)
		{
			Logger.getInstance().log(e);
		}
	}
	
	private static String readContextCache(Context androidContext)
	{
		String cacheText = null;
		
		try
		{
			File file = new File(androidContext.getCacheDir(), CACHE_FILE_NAME);
			
			// A missing file leaves cacheText null. Any exception below is logged and also results
			// in null.
			if (file.exists())
			{
				FileInputStream fileInputStream = new FileInputStream(file);
				char[] cacheBuffer = new char[(int)file.length()];
				
				InputStreamReader reader = new InputStreamReader(fileInputStream, "UTF8");
				reader.read(cacheBuffer);
				reader.close();
				
				cacheText = new String(cacheBuffer);
			}
		}
		catch (Exception e)
		{
			Logger.getInstance().log(e);
		}
		
		return cacheText;
	}
	
	private static void writeContextCache(Context androidContext, String clientContextDescription)
	{
		try
		{
			File file = new File(androidContext.getCacheDir(), CACHE_FILE_NAME);
			
			// FileOutputStream replaces any existing content, so the file holds only the latest
			// description.
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "UTF8");
			writer.write(clientContextDescription);
			writer.close();
		}
		catch (Exception e)
		{
			Logger.getInstance().log(e);
		}
	}
	
    @SuppressLint("NewApi")
	private static String getProfileDisplayName(Context androidContext)
    {
		if (android.os.Build.VERSION.SDK_INT < 14)
		{
			// the profile API requires API level 14
			return "<Not supported>";
		}
   
		// Each failed check returns a placeholder in angle brackets instead of throwing, so the
		// description always has a profile field. The checks run in order: SDK level,
		// READ_PROFILE, then READ_CONTACTS.
		if (androidContext.checkCallingOrSelfPermission("android.permission.READ_PROFILE") == PackageManager.PERMISSION_DENIED)
		{
			return "<READ_PROFILE permission denied>";
		}

		if (androidContext.checkCallingOrSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_DENIED)
		{
			return "<READ_CONTACTS permission denied>";
		}				

        // A null projection returns all columns. Only the first row is read.
        Cursor c = androidContext.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        if (!c.moveToFirst())
        {
            return "<No profile>";
        }

        int displayNameColumnIndex = c.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME);
        // getColumnIndex returns -1 when the column is absent from the cursor.
        if (displayNameColumnIndex < 0)
        {
            return "<Not available>";
        }

        String profileDisplayName = c.getString(displayNameColumnIndex);
        if (profileDisplayName == null)
        {
        	return "<Not retrieved>";
        }

        return profileDisplayName;
    }
	
	/**
	 * Result of generateAndSaveIfNeeded. clientContextText is always the freshly generated text,
	 * whether or not it was written.
	 */
	public static class GenerateAndSaveResponse
	{
		public boolean wasUpdated;
		public String clientContextText;
	}
}
