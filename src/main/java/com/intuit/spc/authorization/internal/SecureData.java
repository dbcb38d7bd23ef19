/*
 * Stores one identity's client id and secret, username, and access and refresh tokens with their
 * validity times in an encrypted datastore file handled by DataProtection. The constructor derives
 * the file name from server host, app token and identity slot, so each combination gets its own
 * store. Each getter, setter and delete is a thin call to loadValue, saveValue or deleteValue
 * under a fixed item name. Getters cast the loaded value to String or Date, so an item saved as
 * another type would throw ClassCastException on read. Persistence and encryption happen in
 * DataProtection; this class itself holds only the app token.
 */
package com.intuit.spc.authorization.internal;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.SecretKey;

public class SecureData
{
    // Datastore item names
    private static final String CLIENT_ID_KEY_NAME = "ClientId";
    private static final String CLIENT_SECRET_KEY_NAME = "ClientSecret";
    private static final String USERNAME_KEY_NAME = "Username";
    private static final String ACCESS_TOKEN_KEY_NAME = "AccessToken";
    private static final String ACCESS_TOKEN_VALID_START_DATE_TIME_KEY_NAME = "AccessTokenValidStartDateTime";
    private static final String ACCESS_TOKEN_VALID_END_DATE_TIME_KEY_NAME = "AccessTokenValidEndDateTime";
    private static final String REFRESH_TOKEN_KEY_NAME = "RefreshToken";
    private static final String REFRESH_TOKEN_VALID_START_DATE_TIME_KEY_NAME = "RefreshTokenValidStartDateTime";
    private static final String REFRESH_TOKEN_VALID_END_DATE_TIME_KEY_NAME = "RefreshTokenValidEndDateTime";

    /**
     * Kept only in memory for getAppToken; it is not saved as a datastore item here.
     */
    private String mAppToken;

    private DataProtection mDataProtection;

    /**
     * The slot number puts identities of the same app and server into different files.
     */
    public SecureData(final Context androidContext,
                      final String serverHost,
                      final String appToken,
                      final SecretKey encryptionKey,
                      final int authorizedIdentitySlot)
    {
        mAppToken = appToken;
        // e.g. host h, app token t and slot 2 give h~t~2.dat; a null host or token becomes the
        // text null in the name.
        String datastoreFileName =
                new StringBuilder(String.valueOf(serverHost)).append("~").append(appToken).append("~").append(authorizedIdentitySlot).append(".dat").toString();
        // Strips the path separator and file separator so the result stays a single file name,
        // e.g. on Android a host with port h:443 gives h443~t~2.dat and slashes in host or token
        // add no directory parts.
        datastoreFileName = datastoreFileName.replace(File.pathSeparator, "").replace(File.separator, "");
        mDataProtection = new DataProtection(androidContext, datastoreFileName, encryptionKey);
    }

    /**
     * Removes the whole datastore through DataProtection, including client id, secret and
     * username, unlike deleteTokenData.
     */
    public void deleteAll()
    {
        mDataProtection.deleteData();
    }

    /**
     * Removes only the access and refresh tokens and their four validity times in one call,
     * leaving client id, client secret and username stored.
     */
    public void deleteTokenData() throws Exception
    {
        final ArrayList<String> tokenKeys = new ArrayList<String>();
        tokenKeys.add(ACCESS_TOKEN_KEY_NAME);
        tokenKeys.add(ACCESS_TOKEN_VALID_START_DATE_TIME_KEY_NAME);
        tokenKeys.add(ACCESS_TOKEN_VALID_END_DATE_TIME_KEY_NAME);
        tokenKeys.add(REFRESH_TOKEN_KEY_NAME);
        tokenKeys.add(REFRESH_TOKEN_VALID_START_DATE_TIME_KEY_NAME);
        tokenKeys.add(REFRESH_TOKEN_VALID_END_DATE_TIME_KEY_NAME);
        mDataProtection.deleteValues(tokenKeys);
    }

    /**
     * Re-encryption is left to DataProtection; the file name does not depend on the key, so it
     * stays the same.
     */
    public void changeEncryptionKey(final SecretKey newEncryptionKey) throws Exception
    {
        mDataProtection.changeEncryptionKey(newEncryptionKey);
    }

    public String getAppToken()
    {
        return mAppToken;
    }

    /**
     * Returns whatever DataProtection loads for this item, cast to String.
     */
    public String getClientId() throws Exception
    {
        return (String) mDataProtection.loadValue(CLIENT_ID_KEY_NAME);
    }

    public void setClientId(final String clientId) throws Exception
    {
        mDataProtection.saveValue(CLIENT_ID_KEY_NAME, clientId);
    }

    public void deleteClientId() throws Exception
    {
        mDataProtection.deleteValue(CLIENT_ID_KEY_NAME);
    }

    public String getClientSecret() throws Exception
    {
        return (String) mDataProtection.loadValue(CLIENT_SECRET_KEY_NAME);
    }

    public void setClientSecret(final String clientSecret) throws Exception
    {
        mDataProtection.saveValue(CLIENT_SECRET_KEY_NAME, clientSecret);
    }

    public void deleteClientSecret() throws Exception
    {
        mDataProtection.deleteValue(CLIENT_SECRET_KEY_NAME);
    }

    public String getUsername() throws Exception
    {
        return (String) mDataProtection.loadValue(USERNAME_KEY_NAME);
    }

    public void setUsername(final String username) throws Exception
    {
        mDataProtection.saveValue(USERNAME_KEY_NAME, username);
    }

    public void deleteUserName() throws Exception
    {
        mDataProtection.deleteValue(USERNAME_KEY_NAME);
    }

    public String getAccessToken() throws Exception
    {
        return (String) mDataProtection.loadValue(ACCESS_TOKEN_KEY_NAME);
    }

    /**
     * Saving the token does not touch its validity times; those are separate items set by their
     * own methods.
     */
    public void setAccessToken(final String accessToken) throws Exception
    {
        mDataProtection.saveValue(ACCESS_TOKEN_KEY_NAME, accessToken);
    }

    public void deleteAccessToken() throws Exception
    {
        mDataProtection.deleteValue(ACCESS_TOKEN_KEY_NAME);
    }

    /**
     * Validity times are stored as Date objects, not formatted text, and read back with a cast.
     */
    public Date getAccessTokenValidStartDateTime() throws Exception
    {
        return (Date) mDataProtection.loadValue(ACCESS_TOKEN_VALID_START_DATE_TIME_KEY_NAME);
    }

    public void setAccessTokenValidStartDateTime(final Date dateTime) throws Exception
    {
        mDataProtection.saveValue(ACCESS_TOKEN_VALID_START_DATE_TIME_KEY_NAME, dateTime);
    }

    public void deleteAccessTokenValidStartDateTime() throws Exception
    {
        mDataProtection.deleteValue(ACCESS_TOKEN_VALID_START_DATE_TIME_KEY_NAME);
    }

    public Date getAccessTokenValidEndDateTime() throws Exception
    {
        return (Date) mDataProtection.loadValue(ACCESS_TOKEN_VALID_END_DATE_TIME_KEY_NAME);
    }

    public void setAccessTokenValidEndDateTime(final Date dateTime) throws Exception
    {
        mDataProtection.saveValue(ACCESS_TOKEN_VALID_END_DATE_TIME_KEY_NAME, dateTime);
    }

    public void deleteAccessTokenValidEndDateTime() throws Exception
    {
        mDataProtection.deleteValue(ACCESS_TOKEN_VALID_END_DATE_TIME_KEY_NAME);
    }

    public String getRefreshToken() throws Exception
    {
        return (String) mDataProtection.loadValue(REFRESH_TOKEN_KEY_NAME);
    }

    /**
     * Like the access token, its validity times must be set separately.
     */
    public void setRefreshToken(final String refreshToken) throws Exception
    {
        mDataProtection.saveValue(REFRESH_TOKEN_KEY_NAME, refreshToken);
    }

    public void deleteRefreshToken() throws Exception
    {
        mDataProtection.deleteValue(REFRESH_TOKEN_KEY_NAME);
    }

    public Date getRefreshTokenValidStartDateTime() throws Exception
    {
        return (Date) mDataProtection.loadValue(REFRESH_TOKEN_VALID_START_DATE_TIME_KEY_NAME);
    }

    public void setRefreshTokenValidStartDateTime(final Date dateTime) throws Exception
    {
        mDataProtection.saveValue(REFRESH_TOKEN_VALID_START_DATE_TIME_KEY_NAME, dateTime);
    }

    public void deleteRefreshTokenValidStartDateTime() throws Exception
    {
        mDataProtection.deleteValue(REFRESH_TOKEN_VALID_START_DATE_TIME_KEY_NAME);
    }

    public Date getRefreshTokenValidEndDateTime() throws Exception
    {
        return (Date) mDataProtection.loadValue(REFRESH_TOKEN_VALID_END_DATE_TIME_KEY_NAME);
    }

    public void setRefreshTokenValidEndDateTime(final Date dateTime) throws Exception
    {
        mDataProtection.saveValue(REFRESH_TOKEN_VALID_END_DATE_TIME_KEY_NAME, dateTime);
    }

    public void deleteRefreshTokenValidEndDateTime() throws Exception
    {
        mDataProtection.deleteValue(REFRESH_TOKEN_VALID_END_DATE_TIME_KEY_NAME);
    }
}
