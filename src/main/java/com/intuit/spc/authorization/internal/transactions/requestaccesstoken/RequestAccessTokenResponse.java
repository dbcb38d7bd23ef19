/*
 * Parses the UTF-8 JSON body of a token reply into fields once, in the constructor. The two expiry
 * setters let the transaction replace the server's lifetimes with overrides before it computes end
 * times.
 */
package com.intuit.spc.authorization.internal.transactions.requestaccesstoken;

import org.json.JSONObject;

/**
 * Object that encapsulates the data in a request access token response.
 */
public class RequestAccessTokenResponse
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public non-static methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public String getAccessToken() { return mAccessToken; }
    public String getTokenType() { return mTokenType; }
    public Long getExpiresIn() { return mExpiresIn; }
    public void setExpiresIn(Long timeInSeconds) { mExpiresIn = timeInSeconds; }
    public String getRefreshToken() { return mRefreshToken;}
    public Long getRefreshTokenExpiresIn() { return mRefreshTokenExpiresIn; }
    public void setRefreshTokenExpiresIn(Long timeInSeconds) { mRefreshTokenExpiresIn = timeInSeconds; }
    public String getScope() { return mScope; }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public constructors
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public RequestAccessTokenResponse(byte[] content) throws Exception
    {
        // Invalid JSON throws here, and the transaction wraps the exception as an
        // unexpected-content error.
        String jsonContent = new String(content, "UTF8");
        JSONObject jsonObject = new JSONObject(jsonContent);

        // optString gives an empty string for a missing key, so these string fields are never null
        // after construction, and the validators detect absence with isEmpty.
        mAccessToken   = jsonObject.optString("access_token");
        mTokenType     = jsonObject.optString("token_type");
        // optLong gives 0 for a missing or non-numeric value, so a missing expires_in becomes 0,
        // which validation rejects as not positive.
        mExpiresIn     = jsonObject.optLong("expires_in");
        mRefreshToken  = jsonObject.optString("refresh_token");
        // Same 0 default; this value is checked only when a refresh token is present.
        mRefreshTokenExpiresIn  = jsonObject.optLong("x_refresh_token_expires_in");
        mScope         = jsonObject.optString("scope");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private non-static fields
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private String mAccessToken;
    private String mTokenType;
    private Long mExpiresIn;
    private String mRefreshToken;
    private Long mRefreshTokenExpiresIn;
    private String mScope;
}
