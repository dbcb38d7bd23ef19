/*
 * A WWW-Authenticate challenge for the "Bearer" scheme whose getters read the error,
 * error_description, error_uri and scope attributes from the inherited name/value map, cast to
 * String.
 */
package com.intuit.spc.authorization.internal;

public class BearerChallenge extends WwwAuthenticateChallenge
{
	public static final String SchemeName = "Bearer";
	
	public BearerChallenge()
	{
		super(SchemeName);
	}
	
	public String getError()
	{
		return (String) getAttributeNameValuePairs().get("error");
	}
	
	public String getErrorDescription()
	{
		return (String) getAttributeNameValuePairs().get("error_description");
	}
	
	public String getErrorUri()
	{
		return (String) getAttributeNameValuePairs().get("error_uri");
	}
	
	public String getScope()
	{
		return (String) getAttributeNameValuePairs().get("scope");
	}
}
