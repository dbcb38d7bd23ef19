/*
 * Base for one exchange with the authorization server, holding the SecureData store and Android
 * Context that subclasses read and change. Subclasses supply generateRequest and handleResponse.
 * handleResponseError turns a failed response into an exception in a fixed order: transport errors
 * first, then a missing status with no network, then non-JSON bodies as HTTP errors. Otherwise a
 * JSON error body is parsed, may delete stored credentials, and ends in an AuthorizationException.
 * The static validators let subclasses check Content-Type and body length before parsing a success
 * body.
 */
package com.intuit.spc.authorization.internal.transactions;

import android.content.Context;
import android.util.Base64;

import com.intuit.spc.authorization.AuthorizationException;
import com.intuit.spc.authorization.AuthorizationServerError;
import com.intuit.spc.authorization.NetworkCommunicationException;
import com.intuit.spc.authorization.internal.AuthorizationExceptionFactory;
import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.NetworkCommunicationExceptionFactory;
import com.intuit.spc.authorization.internal.SecureData;
import com.intuit.spc.authorization.internal.WebHeaderCollection;

import java.net.URL;
import java.util.Locale;

public abstract class HttpTransaction
{
    public HttpTransaction(SecureData secureData, Context androidContext)
    {
        mSecureData = secureData;
        mAndroidContext = androidContext;
    }

    private SecureData mSecureData;
    private Context mAndroidContext;

    protected SecureData getSecureData()
    {
        return mSecureData;
    }

    protected Context getAndroidContext()
    {
        return mAndroidContext;
    }

    protected String getClientBasicAuthorizationHeader() throws Exception
    {
        // Builds "clientId:clientSecret" as HTTP Basic credentials. Encoding uses the platform
        // default charset and the standard Base64 alphabet without line wrapping.
        String clientIdAndClientSecretText = getSecureData().getClientId() + ":" + getSecureData().getClientSecret();
        // For client id "id" and secret "secret" this returns "Basic aWQ6c2VjcmV0".
        return "Basic " + Base64.encodeToString(clientIdAndClientSecretText.getBytes(), Base64.NO_WRAP);
    }

    public HttpClient.Request generateRequest(URL baseUrl) throws Exception
    {
        // The default always throws. Transactions that send a request override it.
        throw new UnsupportedOperationException();
    }

    public abstract void handleResponse(HttpClient.Response response) throws Exception;

    public void handleResponseError(HttpClient.Response response) throws Exception
    {
        // A transport exception takes precedence. Without network it becomes the no-internet
        // exception, and otherwise the underlying message is kept.
        if (response.error != null)
        {
            if (!HttpClient.isNetworkAvailable(response.androidContext))
                throw NetworkCommunicationExceptionFactory.createNoInternetConnectionException(response.error);
            else
                throw new NetworkCommunicationException(response.error.getLocalizedMessage(), response.error);
        }
        else if (response.statusCode == null && !HttpClient.isNetworkAvailable(response.androidContext))
        {
            // No status code and no network means the request never got an answer. With network
            // but no status, the Content-Type check below still runs.
            throw NetworkCommunicationExceptionFactory.createNoInternetConnectionException(null);
        }
        else
        {
            String advertisedContetType = response.headers.getHeaderValue("Content-Type");
            // A body that is not JSON in UTF-8 carries no OAuth error to read, so only the status
            // code is reported.
            if (!isContentTypeJsonUtf8(advertisedContetType))
            {
                throw NetworkCommunicationExceptionFactory.createHttpException(response.statusCode);
            }
            else
            {
                try
                {
                    // Fails if the body is not a JSON object or lacks "error". That failure is
                    // wrapped by the generic catch below.
                    ServerErrorResponse serverErrorResponse = new ServerErrorResponse(response.content);

                    AuthorizationServerError authorizationServerError = AuthorizationServerErrorParser.parse(serverErrorResponse.getError());

                    // INVALID_CLIENT and UNAUTHORIZED_CLIENT wipe the whole store. INVALID_GRANT
                    // removes the access and refresh tokens with their validity times. Other
                    // errors leave stored data as is, and all of them fall through to the throw.
                    switch (authorizationServerError)
                    {
                        case INVALID_CLIENT:
                        case UNAUTHORIZED_CLIENT:
                            getSecureData().deleteAll();
                            break;
                        case INVALID_GRANT:
                            getSecureData().deleteAccessToken();
                            getSecureData().deleteAccessTokenValidStartDateTime();
                            getSecureData().deleteAccessTokenValidEndDateTime();
                            getSecureData().deleteRefreshToken();
                            getSecureData().deleteRefreshTokenValidStartDateTime();
                            getSecureData().deleteRefreshTokenValidEndDateTime();
                            break;
                    }

                    throw AuthorizationExceptionFactory.createServerErrorException(
                            response.statusCode,
                            serverErrorResponse.getError(),
                            authorizationServerError,
                            serverErrorResponse.getErrorDescription(),
                            serverErrorResponse.getErrorReason(),
                            serverErrorResponse.getErrorReasonDetail());
                }
                catch (AuthorizationException ex)
                {
                    // Keeps the server-error exception, and any other AuthorizationException, from
                    // being wrapped again.
                    throw ex;
                }
                catch (Exception ex)
                {
                    // Covers JSON failures and error text with no matching enum constant.
                    throw new AuthorizationException(ex.getLocalizedMessage(), ex);
                }
            }
        }
    }

    /**
     * Case-insensitive. "application/json" and "application/json; charset=utf-8" pass, while
     * "application/json; charset=ISO-8859-1" and "text/html" fail. A missing charset is accepted
     * as UTF-8.
     */
    protected static boolean isContentTypeJsonUtf8(String contentType)
    {
        boolean result = false;

        if (contentType != null && contentType != "")
        {
            String contentTypeUpperCase = contentType.toUpperCase(Locale.US);
            if (contentTypeUpperCase.startsWith("APPLICATION/JSON"))
            {
                if ((contentTypeUpperCase.indexOf("CHARSET") == -1) || (contentTypeUpperCase.indexOf("UTF-8") != -1))
                    result = true;
            }
        }

        return result;
    }

    /**
     * A missing header and a wrong one raise different exceptions. The expected value is used only
     * in the message.
     */
    protected static void validateResponseContentTypeIsJsonUtf8(WebHeaderCollection headers) throws Exception
    {
        String expectedContentType = "application/json;charset=UTF-8";

        String actualContentType = headers.getHeaderValue("Content-Type");
        if (actualContentType == null)
            throw NetworkCommunicationExceptionFactory.createMissingContentTypeException();
        else if (!isContentTypeJsonUtf8(actualContentType))
            throw NetworkCommunicationExceptionFactory.createUnexpectedContentTypeException(expectedContentType, actualContentType);
    }

    /**
     * Checks Content-Length against the body. "12" with a 10-byte body raises a mismatch of 12
     * versus 10, and a non-numeric value raises a NetworkCommunicationException. With no header,
     * no length check is made, but a null or empty body is always rejected.
     */
    protected static void validateResponseContent(WebHeaderCollection headers, byte[] content) throws Exception
    {
        Integer advertisedContentLength = null;
        String advertisedContentLengthString = headers.getHeaderValue("Content-Length");
        if (advertisedContentLengthString != null)
        {
            try
            {
                if (advertisedContentLengthString != "")
                    advertisedContentLength = Integer.parseInt(advertisedContentLengthString);
            }
            catch (Exception ex)
            {
                throw new NetworkCommunicationException("Unable to parse 'Content-Length' response header.", ex);
            }
        }

        if (content == null)
        {
            throw NetworkCommunicationExceptionFactory.createUnexpectedContentException("");
        }
        else if (content.length == 0)
        {
            throw NetworkCommunicationExceptionFactory.createUnexpectedContentException("");
        }
        else if (advertisedContentLength != null && advertisedContentLength != content.length)
        {
            throw NetworkCommunicationExceptionFactory.createContentLengthMismatchException(advertisedContentLength, content.length);
        }
    }
}
