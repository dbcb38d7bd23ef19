package com.lorlemex.data.util;

import android.content.SharedPreferences;

import java.text.DecimalFormat;

public class MintSharedPreferencesMigration
{
    private static String[] previouslyObfuscatedKeys =  {"_lud", "_wty", "_curver", "_wae", "_ntfe", "_usrname", "_pce", "_pcd", "_rvu",
                                                         "_iuv", "_rstat", "_uid", "_tkn", "_guid",
                                                         "_ectd", "_mtd" , "_mtacc" , "_bbal" , "_tla" , "_lut" , "_podc" , "_ins",
                                                         "_prev", "_catinit", "_qdt_sync", "_categorylut", "_minthbent", "_ar", "_rmaconfig",
                                                         "_rmaskipalert", "_rmaprevsuccesslogindate", "_rmanumlogins", "_rmaconsecsuccesslogindays",
                                                         "_hnboverview", "_hnbicon", "_hnbtabs", "_lastviewedbudgetfamily", "_attachmentenabled"
                                                         , "_usermigratedtoiam", "_forgotpwdenabled", "_forgotpwdskipalert", "_matcallinstall" , "_versionnumber"
                                                         ,"_oauthtoken"};

    //create the property names
    private static String[] propertyNames = new String[50];

    static
    {
        DecimalFormat df = new DecimalFormat(".00000");
        double step = Math.PI / 100.;

        for( int k = 0; k < 50; k++ )
        {
            double angle = (k+1) * step;
            double value = Math.sin(angle) * Math.E * 1.e8;
            String foo = df.format(value);

            propertyNames[k] = foo;
        }
    }

	public static void migrate( SharedPreferences prefs )
	{
        SharedPreferences.Editor editor = prefs.edit();

		for( int i = 0; i < previouslyObfuscatedKeys.length; i++ )
		{
			String key = propertyNames[i];
			
			// Look up the value stored under the encrypted old key
            String encryptKey = Encryptor.encryptString(key);
            // An absent old entry yields null, and putString with null clears the new key rather
            // than storing a value.
            String newEncryptValue = prefs.getString(encryptKey, null);

            // Add the data to new keys
            editor.putString(Encryptor.encryptString(previouslyObfuscatedKeys[i]), newEncryptValue);

            // Delete the obsolete data
            editor.remove(key);
			
		}
		
		// Applies every put and remove in one synchronous write.
		editor.commit();
	}
}
