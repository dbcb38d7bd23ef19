/*
 * Static helpers that build AuthorizationException instances with formatted messages, for response
 * values that are missing or invalid and for errors the server reports.
 */
package com.intuit.spc.authorization.internal;

import com.intuit.spc.authorization.AuthorizationException;
import com.intuit.spc.authorization.AuthorizationServerError;

import java.util.Locale;

public class AuthorizationExceptionFactory
{
	public static AuthorizationException createMissingResponseValueException(String itemName)
	{
		return new AuthorizationException(String.format(Locale.US, "Missing response value for '%s'.", itemName));
	}
	
	public static AuthorizationException createInvalidResponseValueException(String itemName, String itemValue)
	{
		return new AuthorizationException(String.format(Locale.US, "Missing response value for '%s'.", itemName));
	}
	
	/**
	 * The message contains only the error and, when it is non-empty, the description. The status
	 * code, enum value and reason fields go only to the exception. For example, error
	 * "invalid_grant" with an empty description gives "Error: 'invalid_grant'".
	 */
	public static AuthorizationException createServerErrorException(Integer httpStatusCode, String serverError, AuthorizationServerError authorizationServerError, String serverErrorDescription, String serverErrorReason, String serverErrorReasonDetail)
	{
		String description = String.format("Error: '%s'", serverError);
		if (serverErrorDescription != null && !serverErrorDescription.isEmpty())
		{
			description += String.format(", Description: '%s'", serverErrorDescription);
		}
		 
		return new AuthorizationException(description, httpStatusCode, serverError, authorizationServerError, serverErrorDescription, serverErrorReason, serverErrorReasonDetail);
	}
	
	/**
	 * Uses the same message rule as the other overload. errorUri and state are passed only to the
	 * exception.
	 */
	public static AuthorizationException createServerErrorException(String error, String errorDescription, String errorUri, String state)
	{
		String description = String.format("Error: '%s'", error);
		if (errorDescription != null && !errorDescription.isEmpty())
		{
			description += String.format(", Description: '%s'", errorDescription);
		}
		 
		return new AuthorizationException(description, error, errorDescription, errorUri, state);
	}
}
