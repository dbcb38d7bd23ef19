/*
 * Handles bearer-token failures on application API calls, reading the WWW-Authenticate header
 * rather than a JSON body. Two static checks, one for an Apache HttpResponse and one for a status
 * code plus header map, report whether the status is 400, 401 or 403 and the first
 * WWW-Authenticate value looks like a Bearer error. handleResponseError parses that value, maps
 * its error text, clears the stored access token and its validity times for 401 invalid_token or
 * 403 insufficient_scope, and then throws an AuthorizationException. The HttpResponse overload
 * regroups the headers into a case-insensitive map and delegates.
 */
package com.intuit.spc.authorization.internal.transactions;

import android.content.Context;

import com.intuit.spc.authorization.AuthorizationException;
import com.intuit.spc.authorization.AuthorizationServerError;
import com.intuit.spc.authorization.Logger;
import com.intuit.spc.authorization.internal.AuthorizationExceptionFactory;
import com.intuit.spc.authorization.internal.BearerChallenge;
import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.SecureData;
import com.intuit.spc.authorization.internal.WwwAuthenticateHeaderData;
import com.intuit.spc.authorization.internal.WwwAuthenticateHeaderParser;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class ApplicationHttpTransaction extends HttpTransaction
{
    public ApplicationHttpTransaction(SecureData secureData, Context androidContext)
    {
        super(secureData, androidContext);
    }

    @Override
    public void handleResponse(HttpClient.Response response) throws Exception
    {
        // This transaction only interprets error responses. Success handling always throws.
        throw new UnsupportedOperationException();
    }

    public static boolean hasAuthorizationFailureResponse(HttpResponse httpResponse)
    {
        StatusLine statusLine = httpResponse.getStatusLine();

        // A response without a status line is never treated as an authorization failure.
        if (statusLine != null && isAuthorizationFailureHttpStatusCode(statusLine.getStatusCode()))
        {
            return hasBearerTokenWwwAuthenticateHeader(httpResponse.getAllHeaders());
        }
        else
            return false;
    }

    /**
     * httpStatusCode must not be null, because the switch below unboxes it.
     */
    public static boolean hasAuthorizationFailureResponse(Integer httpStatusCode, Map<String, List<String>> responseHeaders)
    {
        if (!isAuthorizationFailureHttpStatusCode(httpStatusCode))
            return false;

        return hasBearerTokenWwwAuthenticateHeader(responseHeaders);
    }

    private static boolean isAuthorizationFailureHttpStatusCode(Integer httpStatusCode)
    {
        switch (httpStatusCode)
        {
            case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
            case HttpURLConnection.HTTP_BAD_REQUEST:  // 400
            case HttpURLConnection.HTTP_FORBIDDEN:    // 403
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the first header whose name matches, ignoring case, is examined. Later WWW-Authenticate
     * headers are ignored.
     */
    private static boolean hasBearerTokenWwwAuthenticateHeader(Header[] responseHeaders)
    {
        boolean result = false;
        String header = null;
        for (Header responseHeader : responseHeaders)
        {
            if (responseHeader.getName().equalsIgnoreCase("WWW-Authenticate"))
            {
                header = responseHeader.getValue();
                break;
            }
        }

        if (header != null && WwwAuthenticateHeaderParser.isHeaderLikelyToBeBearerTokenWwwAuthenticateFormatted(header))
            result = true;

        return result;
    }

    private static boolean hasBearerTokenWwwAuthenticateHeader(Map<String, List<String>> responseHeaders)
    {
        boolean result = false;
        // The lookup uses the exact key, so it finds other casings only when the map compares keys
        // case-insensitively, as the one built in handleResponseError(HttpResponse) does. Only the
        // first value is checked.
        List<String> wwwAuthenticateHeaders = responseHeaders.get("WWW-Authenticate");
        if (wwwAuthenticateHeaders != null && wwwAuthenticateHeaders.size() != 0)
        {
            String wwwAuthenticateHeader = wwwAuthenticateHeaders.get(0);
            if (wwwAuthenticateHeader != null &&
                    wwwAuthenticateHeader.length() != 0 &&
                    WwwAuthenticateHeaderParser.isHeaderLikelyToBeBearerTokenWwwAuthenticateFormatted(wwwAuthenticateHeader))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * If the header list is empty or its first value is empty, the method returns without
     * throwing. A missing list, a header with no challenge, or error text with no matching enum
     * constant fails inside the try block and surfaces as a wrapped "Server authorization error".
     */
    public void handleResponseError(Integer httpStatusCode, Map<String, List<String>> responseHeaders) throws AuthorizationException
    {
        try
        {
            List<String> wwwAuthenticateHeaders = responseHeaders.get("WWW-Authenticate");
            if (wwwAuthenticateHeaders.size() != 0)
            {
                String wwwAuthenticateHeader = wwwAuthenticateHeaders.get(0);
                if (wwwAuthenticateHeader != null && wwwAuthenticateHeader.length() != 0)
                {
                    WwwAuthenticateHeaderData wwwAuthenticateHeaderData = WwwAuthenticateHeaderParser.parse(wwwAuthenticateHeader);

                    // The exact class must be BearerChallenge, so a generic challenge for another
                    // scheme is rejected here.
                    if (wwwAuthenticateHeaderData.getChallenges().get(0).getClass() != BearerChallenge.class)
                        throw new AuthorizationException("Unexpected WWW-Authenticate header value.");

                    BearerChallenge bearerChallenge = (BearerChallenge) wwwAuthenticateHeaderData.getChallenges().get(0);

                    AuthorizationServerError authorizationServerError = AuthorizationServerErrorParser.parse(bearerChallenge.getError());

                    // Only these three status/error pairs are singled out. Only 401 invalid_token
                    // and 403 insufficient_scope clear the token, so a mismatched pair such as 401
                    // insufficient_scope keeps it. Every path still reaches the throw below.
                    if (httpStatusCode == HttpURLConnection.HTTP_BAD_REQUEST && authorizationServerError == AuthorizationServerError.INVALID_REQUEST)
                    {
                        // A malformed request keeps the stored access token.
                    }
                    else if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED && authorizationServerError == AuthorizationServerError.INVALID_TOKEN)
                    {
                        // The token and both validity times are cleared together, so no expiry
                        // stays stored for a token that is gone.
                        getSecureData().setAccessToken(null);
                        getSecureData().setAccessTokenValidStartDateTime(null);
                        getSecureData().setAccessTokenValidEndDateTime(null);
                    }
                    else if (httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN && authorizationServerError == AuthorizationServerError.INSUFFICIENT_SCOPE)
                    {
                        getSecureData().setAccessToken(null);
                        getSecureData().setAccessTokenValidStartDateTime(null);
                        getSecureData().setAccessTokenValidEndDateTime(null);
                    }

                    // The reason arguments are null because a WWW-Authenticate challenge carries
                    // only error and error_description here.
                    throw AuthorizationExceptionFactory.createServerErrorException(httpStatusCode, bearerChallenge.getError(),
                            authorizationServerError, bearerChallenge.getErrorDescription(), null, null);
                }
            }
        }
        catch (AuthorizationException ex)
        {
            // Authorization errors, including the server-error exception above, pass through
            // unchanged instead of being wrapped a second time.
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other failure is logged and then wrapped with the original as its cause.
            Logger.getInstance().log(ex);

            throw new AuthorizationException("Server authorization error", ex);
        }
    }

    public void handleResponseError(HttpResponse httpResponse) throws AuthorizationException
    {
        // A case-insensitive TreeMap lets the "WWW-Authenticate" lookup match any header casing.
        // Repeated headers are grouped under one key in arrival order, so the first one stays at
        // index 0.
        Map<String, List<String>> responseHeaders = new java.util.TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : httpResponse.getAllHeaders())
        {
            if (!responseHeaders.containsKey(header.getName()))
                responseHeaders.put(header.getName(), new java.util.ArrayList<String>());
            responseHeaders.get(header.getName()).add(header.getValue());
        }
        handleResponseError(httpResponse.getStatusLine().getStatusCode(), responseHeaders);
    }
}
