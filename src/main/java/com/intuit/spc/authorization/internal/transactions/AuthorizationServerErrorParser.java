/*
 * Maps OAuth error text to AuthorizationServerError by upper-casing it, so "invalid_token" becomes
 * INVALID_TOKEN. Null or empty text yields UNKNOWN, and text naming no constant makes valueOf
 * throw IllegalArgumentException.
 */
package com.intuit.spc.authorization.internal.transactions;

import com.intuit.spc.authorization.AuthorizationServerError;

import java.util.Locale;

public class AuthorizationServerErrorParser
{
    public static AuthorizationServerError parse(String errorText)
    {
        if (errorText == null || errorText.length() == 0)
            return AuthorizationServerError.UNKNOWN;
        else
            return AuthorizationServerError.valueOf(errorText.toUpperCase(Locale.US));
    }
}
