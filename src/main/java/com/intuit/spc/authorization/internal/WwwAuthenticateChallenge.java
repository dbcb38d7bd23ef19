/*
 * Holds one parsed challenge from a WWW-Authenticate header: its scheme and its attributes as a
 * name-value map.
 */
package com.intuit.spc.authorization.internal;

import java.util.HashMap;
import java.util.Map;

public class WwwAuthenticateChallenge
{
    // The scheme component of the challenge.
    private String mScheme;

    // The attributes of the challenge as name-value pairs.
    private Map<String, String> mAttributeNameValuePairs;

    /**
     * Leaves the scheme null; both constructors create the map, so getRealm never meets a null
     * map.
     */
    public WwwAuthenticateChallenge()
    {
        mAttributeNameValuePairs = new HashMap<String, String>();
    }

    public WwwAuthenticateChallenge(String scheme)
    {
        mScheme = scheme;
        mAttributeNameValuePairs = new HashMap<String, String>();
    }

    public String getScheme()
    {
        return mScheme;
    }

    /**
     * Returns the live map, so callers fill the attributes by putting into it.
     */
    public Map<String, String> getAttributeNameValuePairs()
    {
        return mAttributeNameValuePairs;
    }

    /**
     * Exact, case-sensitive lookup of the key realm; null when absent.
     */
    public String getRealm()
    {
        return mAttributeNameValuePairs.get("realm");
    }
}
