/*
 * Builds the form-encoded POST to the bearer token endpoint and turns the server's reply into
 * stored credentials. A caller sets the user name, password, scopes, ids and expiry overrides
 * before calling generateRequest, because it reads them. The caller then sends the request and
 * passes the reply to handleResponse. On a 200 reply, handleResponse validates and parses the
 * JSON, writes the access token, the refresh token and their start and end times into SecureData,
 * and replaces mScopes with the granted scopes. Other replies become exceptions, and invalid_grant
 * errors are mapped to lockout or invalid-sign-in exceptions.
 */
package com.intuit.spc.authorization.internal.transactions.requestaccesstoken;

import android.content.Context;

import com.intuit.spc.authorization.AccountLockoutException;
import com.intuit.spc.authorization.AuthorizationException;
import com.intuit.spc.authorization.AuthorizationServerError;
import com.intuit.spc.authorization.InvalidSignInException;
import com.intuit.spc.authorization.internal.AuthorizationExceptionFactory;
import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.NetworkCommunicationExceptionFactory;
import com.intuit.spc.authorization.internal.SecureData;
import com.intuit.spc.authorization.internal.transactions.HttpTransaction;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Represents a transaction that requests an access token from the authorization server.
 */
public class RequestAccessTokenTransaction extends HttpTransaction
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public non-static methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public String getUserName() { return mUserName; }
    public void setUserName(String userName) { mUserName = userName; }
    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }
    /**
     * After a successful handleResponse this returns the server-granted scopes, not the requested
     * ones.
     */
    public Collection<String> getScopes() { return mScopes; }
    public void setScopes(Collection<String> scopes) { mScopes = scopes; }
    public String getRealmId() { return mRealmId; }
    public void setRealmId(String realmId) { mRealmId = realmId; }
    public String getNamespaceId() { return mNamespaceId; }
    public void setNamespaceId(String namespaceid) { mNamespaceId = namespaceid; }
    public Long getAccessTokenExpirationOverride() { return mAccessTokenExpirationOverride; }
    /**
     * Seconds; a non-null value replaces the server's expires_in when the end time is computed.
     */
    public void setAccessTokenExpirationOverride(Long timeInSeconds) { mAccessTokenExpirationOverride = timeInSeconds; }
    public Long getRefreshTokenExpirationOverride() { return mRefreshTokenExpirationOverride; }
    public void setRefreshTokenExpirationOverride(Long timeInSeconds) { mRefreshTokenExpirationOverride = timeInSeconds; }

    /**
     * Creates an instance of a RequestAccessToken transaction.
     *
     * @param secureData Secure data store
     * @param androidContext Android context
     */
    public RequestAccessTokenTransaction(SecureData secureData, Context androidContext)
    {
        super(secureData, androidContext);
    }

    @Override
    public HttpClient.Request generateRequest(URL baseUrl) throws Exception
    {
        HttpClient.Request httpRequest = new HttpClient.Request();

        httpRequest.transactionName = "RequestAccessToken";
        // The base URL is joined as a string, so it must end with a slash: a base ending in
        // "/api/" yields ".../api/oauth2/v1/tokens/bearer", while one without the slash would glue
        // the path onto its last segment.
        httpRequest.url = new URL(baseUrl.toString() + "oauth2/v1/tokens/bearer");
        httpRequest.verb = "POST";
        // The client's own credentials travel in this header; user credentials, if any, go in the
        // form body.
        httpRequest.headers.put("Authorization", getClientBasicAuthorizationHeader());
        httpRequest.headers.put(
            "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // Write request parameters
        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

        // A non-null user name selects the password grant; otherwise the client_credentials grant
        // relies only on the header credentials.
        if (getUserName() != null)
        {
            nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
            nameValuePairs.add(new BasicNameValuePair("username", getUserName()));
            nameValuePairs.add(new BasicNameValuePair("password", getPassword()));
        }
        else
        {
            nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
        }

        if (getScopes() != null)
        {
            // Scopes are joined with single spaces: {"a","b"} builds "a b " and trim gives "a b".
            // An empty collection still sends a scope parameter with an empty value.
            StringBuilder scopeTextBuilder = new StringBuilder();

            for (String scope : getScopes())
            {
                scopeTextBuilder.append(scope + " ");
            }

            String scopeText = scopeTextBuilder.toString().trim();

            nameValuePairs.add(new BasicNameValuePair("scope", scopeText));
        }

        // Empty realm or namespace ids are left out entirely, unlike an empty scope collection.
        if (getRealmId() != null && getRealmId().length() > 0)
            nameValuePairs.add(new BasicNameValuePair("x_realm_id", getRealmId()));

        if (getNamespaceId() != null && getNamespaceId().length() > 0)
            nameValuePairs.add(new BasicNameValuePair("x_namespace_id", getNamespaceId()));

        // Pairs are encoded in insertion order, for example grant_type=password&username=...;
        // contentText holds the same encoded form as a string.
        String formParameters = URLEncodedUtils.format(nameValuePairs, "UTF-8");
        httpRequest.content = formParameters.getBytes("UTF-8");
        httpRequest.contentText = new String(httpRequest.content, "UTF-8");

        return httpRequest;
    }

    @Override
    public void handleResponse(HttpClient.Response response) throws Exception
    {
        // Only a 200 status with no transport error counts as success; any other status, including
        // other 2xx codes, takes the error path.
        if (response.error == null && response.statusCode == 200)
        {
            // Validate response headers
            validateResponseContentTypeIsJsonUtf8(response.headers);
            validateResponseContent(response.headers, response.content);

            // Parse response data
            RequestAccessTokenResponse requestAccessTokenResponse = null;

            try
            {
                requestAccessTokenResponse = new RequestAccessTokenResponse(response.content);
            }
            catch (Exception ex)
            {
                // Parse failures are rethrown as unexpected-content errors that carry the raw
                // reply text.
                throw NetworkCommunicationExceptionFactory.createUnexpectedContentException(
                    response.contentText, ex);
            }

            // Validate response properties
            validateRequestAccessTokenResponse(requestAccessTokenResponse);

            // Set access token
            getSecureData().setAccessToken(requestAccessTokenResponse.getAccessToken());

            // Set access token expiration date
            if (mAccessTokenExpirationOverride != null)
            {
                // The override is applied after validation, so the server's expires_in must still
                // be positive. Override 60 gives an end time one minute after the start, whatever
                // the server sent.
                requestAccessTokenResponse.setExpiresIn(mAccessTokenExpirationOverride);
            }

            // A single UTC timestamp, taken once the reply has arrived, starts both token
            // lifetimes, so both end times are offsets from the same instant.
            Calendar accessTokenRequestMadeDateTime = Calendar.getInstance(
                TimeZone.getTimeZone("UTC"), Locale.US);

            getSecureData().setAccessTokenValidStartDateTime(
                accessTokenRequestMadeDateTime.getTime());

            // Cloned so that adding seconds does not move the start time, which the refresh token
            // calculation reuses: a start of 12:00:00 with expires_in 3600 gives an end of
            // 13:00:00.
            Calendar accessTokenRequestEndDateTime = (Calendar)accessTokenRequestMadeDateTime.clone();
            accessTokenRequestEndDateTime.add(Calendar.SECOND, requestAccessTokenResponse.getExpiresIn().intValue());

            getSecureData().setAccessTokenValidEndDateTime(accessTokenRequestEndDateTime.getTime());

            // Set refresh token
            if ((requestAccessTokenResponse.getRefreshToken() != null) &&
                    !requestAccessTokenResponse.getRefreshToken().isEmpty())
            {
                // When the reply has no refresh token, the stored refresh token and its times are
                // left unchanged.
                getSecureData().setRefreshToken(requestAccessTokenResponse.getRefreshToken());

                // Set refresh token expiration date
                if (mRefreshTokenExpirationOverride != null)
                {
                    // As with the access token, validation has already required a positive server
                    // value, even though this override replaces it.
                    requestAccessTokenResponse.setRefreshTokenExpiresIn(mRefreshTokenExpirationOverride);
                }
                getSecureData().setRefreshTokenValidStartDateTime(accessTokenRequestMadeDateTime.getTime());

                // Calculate refresh token expiration date
                Calendar refreshTokenRequestEndDateTime =  (Calendar)accessTokenRequestMadeDateTime.clone();
                refreshTokenRequestEndDateTime.add(Calendar.SECOND, requestAccessTokenResponse.getRefreshTokenExpiresIn().intValue());

                getSecureData().setRefreshTokenValidEndDateTime(refreshTokenRequestEndDateTime.getTime());
            }

            // Set scopes
            if (requestAccessTokenResponse.getScope() == null)
            {
                mScopes = new ArrayList<String>();
            }
            else if (requestAccessTokenResponse.getScope().isEmpty())
            {
                // A reply without a scope clears mScopes to an empty list instead of keeping the
                // requested scopes.
                mScopes = new ArrayList<String>();
            }
            else if (requestAccessTokenResponse.getScope().length() > 0)
            {
                // Splits on single spaces, so "a b" gives [a, b]; copying into an ArrayList makes
                // the list resizable.
                String[] scopes = requestAccessTokenResponse.getScope().split(" ");
                mScopes = new ArrayList<String>(Arrays.asList(scopes));
            }
        }
        else
        {
            // Handle error
            try
            {
                handleResponseError(response);
            }
            catch (AuthorizationException ex)
            {
                // invalid_grant errors are split by the server's reason: "account_lockout" in any
                // letter case becomes an AccountLockoutException, and any other reason, including
                // null, becomes an InvalidSignInException wrapping the original.
                if (ex.getServerError() == AuthorizationServerError.INVALID_GRANT)
                {
                    String serverErrorReason = ex.getServerErrorReason();

                    if (serverErrorReason != null && serverErrorReason.equalsIgnoreCase("account_lockout"))
                    {
                        throw AccountLockoutException.createAccountLockoutException(ex);
                    }
                    else
                    {
                        throw InvalidSignInException.createInvalidSignInException(ex);
                    }
                }
                else
                {
                    // Other authorization server errors propagate unchanged.
                    throw ex;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private static constants
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static final String EXPECTED_TOKEN_TYPE = "bearer";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private non-static fields
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private String mUserName;
    private String mPassword;
    private Collection<String> mScopes;
    private String mRealmId;
    private String mNamespaceId;
    private Long mAccessTokenExpirationOverride;
    private Long mRefreshTokenExpirationOverride;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private static methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static void validateRequestAccessTokenResponse(RequestAccessTokenResponse requestAccessTokenResponse)
        throws AuthorizationException
    {
        // The token type is compared case-insensitively, so "Bearer" passes; a missing token_type
        // arrives as an empty string and fails here.
        if (requestAccessTokenResponse.getTokenType().compareToIgnoreCase(EXPECTED_TOKEN_TYPE) != 0)
        {
            throw AuthorizationExceptionFactory.createInvalidResponseValueException(
                "token_type", requestAccessTokenResponse.getTokenType());
        }

        if (requestAccessTokenResponse.getAccessToken() == null ||
                requestAccessTokenResponse.getAccessToken().isEmpty())
        {
            throw AuthorizationExceptionFactory.createMissingResponseValueException("access_token");
        }

        // Because the parser turns a missing expires_in into 0, this check rejects both absent and
        // non-positive lifetimes.
        if (requestAccessTokenResponse.getExpiresIn() == null ||
                requestAccessTokenResponse.getExpiresIn() <= 0)
        {
            throw AuthorizationExceptionFactory.createMissingResponseValueException("expires_in");
        }

        if (requestAccessTokenResponse.getRefreshToken() != null &&
                !requestAccessTokenResponse.getRefreshToken().isEmpty())
        {
            // A refresh token needs its own positive lifetime; without a refresh token this field
            // is not checked.
            if (requestAccessTokenResponse.getRefreshTokenExpiresIn() == null ||
                    requestAccessTokenResponse.getRefreshTokenExpiresIn() <= 0)
            {
                throw AuthorizationExceptionFactory.createMissingResponseValueException("x_refresh_token_expires_in");
            }
        }
    }
}
