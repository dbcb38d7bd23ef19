package com.intuit.spc.authorization;

import android.content.Context;
import android.net.Uri;

import com.intuit.spc.authorization.internal.AsyncTask;
import com.intuit.spc.authorization.internal.AuthorizationClientContext;
import com.intuit.spc.authorization.internal.CryptoUtility;
import com.intuit.spc.authorization.internal.HttpClient;
import com.intuit.spc.authorization.internal.HttpUserAgent;
import com.intuit.spc.authorization.internal.ParamValidator;
import com.intuit.spc.authorization.internal.SecureData;
import com.intuit.spc.authorization.internal.transactions.ApplicationHttpTransaction;
import com.intuit.spc.authorization.internal.transactions.activateclient.ActivateClientAsyncTask;
import com.intuit.spc.authorization.internal.transactions.activateclient.ActivateClientTransaction;
import com.intuit.spc.authorization.internal.transactions.refreshaccesstoken.RefreshAccessTokenAsyncTask;
import com.intuit.spc.authorization.internal.transactions.refreshaccesstoken.RefreshAccessTokenTransaction;
import com.intuit.spc.authorization.internal.transactions.requestaccesstoken.RequestAccessTokenAsyncTask;
import com.intuit.spc.authorization.internal.transactions.requestaccesstoken.RequestAccessTokenTransaction;
import com.intuit.spc.authorization.internal.transactions.requestaccesstokenfromauthcode.RequestAccessTokenFromAuthCodeTransaction;
import com.intuit.spc.authorization.internal.transactions.requestaccesstokenfromauthcode.RequestAccessTokenFromAuthorizationCodeAsyncTask;
import com.intuit.spc.authorization.internal.transactions.requestsigninviaweb.RequestSignInViaWebTransaction;
import com.intuit.spc.authorization.internal.transactions.revoke.RevokeAsyncTask;
import com.intuit.spc.authorization.internal.transactions.revoke.RevokeTransaction;
import com.intuit.spc.authorization.internal.transactions.updateclientcontext.UpdateClientContextTransaction;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.apache.http.HttpResponse;

/**
 * Provides support for authorization.
 */
public class AuthorizationClient {

    /**
     * Generates a secure encryption key.
     * @return Secure encryption key.
     * @throws AuthorizationException
     */
    public static SecretKey generateEncryptionKey() throws AuthorizationException
    {
        Logger.getInstance().logMethod();

        try
        {
            // A random UUID string serves as the password for key derivation together with a fresh
            // random salt, so each call yields a different key that cannot be rebuilt later; the
            // caller must keep the returned key.
            UUID uuid = UUID.randomUUID();
            char[] passwordText = uuid.toString().toCharArray();
            byte[] salt = CryptoUtility.getRandomSalt();
            // Any failure from the crypto helpers is wrapped in AuthorizationException so callers
            // see a single exception type.
            return CryptoUtility.generateAesKeyForPassword(passwordText, salt, CryptoUtility.secureKeyIterationCount());
        }
        catch (Exception ex)
        {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Initializes a new instance.
     * @param androidContext Required context.
     * @param authorizationServerBaseUrl Required URL to the authorization server.
     * @param appToken Required app token.
     * @param encryptionKey Secure encryption key from {@link #generateEncryptionKey()}.
     * @throws AuthorizationException
     */
    public AuthorizationClient(Context androidContext,
                               URL authorizationServerBaseUrl,
                               String appToken,
                               SecretKey encryptionKey) throws AuthorizationException {
        Logger.getInstance().logMethod(
                "androidContext", androidContext,
                "authorizationServerBaseUrl", authorizationServerBaseUrl,
                "appToken", appToken,
                "encryptionKey", encryptionKey);

        try
        {
            // Slot 0 is used when the caller does not choose an authorized identity slot.
            init(androidContext, authorizationServerBaseUrl, appToken, encryptionKey, 0);
        }
        catch (Exception ex)
        {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Initializes a new instance.
     * @param androidContext Required context.
     * @param authorizationServerBaseUrl Required URL to the authorization server.
     * @param appToken Required app token.
     * @param encryptionKey Secure encryption key from {@link #generateEncryptionKey()}.
     * @param authorizedIdentitySlot Slot of the authorized identity.
     * @throws AuthorizationException
     */
    public AuthorizationClient(Context androidContext,
                               URL authorizationServerBaseUrl,
                               String appToken,
                               SecretKey encryptionKey,
                               int authorizedIdentitySlot) throws AuthorizationException {
        Logger.getInstance().logMethod(
                "androidContext", androidContext,
                "authorizationServerBaseUrl", authorizationServerBaseUrl,
                "appToken", appToken,
                "encryptionKey", encryptionKey,
                "authorizedIdentitySlot", authorizedIdentitySlot);

        try
        {
            init(androidContext, authorizationServerBaseUrl, appToken, encryptionKey, authorizedIdentitySlot);
        }
        catch (Exception ex)
        {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Changes encryption key used by the secure authorization APIs.
     * @param encryptionKey Required secure encryption key from {@link #generateEncryptionKey()}.
     * @throws AuthorizationException
     */
    public void changeEncryptionKey(SecretKey encryptionKey) throws AuthorizationException {
        Logger.getInstance().logMethod("encryptionKey", encryptionKey);

        try
        {
            mSecureData.changeEncryptionKey(encryptionKey);
        }
        catch (Exception ex)
        {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Adds a sign out listener.
     * @param signOutListener Sign out listener.
     */
    public void addSignOutListener(SignOutListener signOutListener) {
        Logger.getInstance().logMethod("signOutListener", signOutListener);

        // The listener list is created on first use, so it stays null until a listener is added;
        // duplicates and null entries are not filtered.
        if (mSignOutListeners == null) {
            mSignOutListeners = new ArrayList<SignOutListener>();
        }

        mSignOutListeners.add(signOutListener);
    }

    /**
     * Deletes all secure data (activation data, authentication data, etc.).
     * @throws AuthorizationException
     */
    public void deleteAllData() throws AuthorizationException {
        Logger.getInstance().logMethod();

        try
        {
            mSecureData.deleteAll();
            // Secure data is deleted first; if that throws, the cached client context is left as
            // it is.
            AuthorizationClientContext.deleteCache(mAndroidContext);
        }
        catch (Exception ex)
        {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * @return The current authorization state for all authorized identities
     */
    public AuthorizationState getAuthorizationState() {
        Logger.getInstance().logMethod();

        AuthorizationState toReturn;
        try
        {
            toReturn = getAuthorizationStateInternal();
        }
        catch (Exception ex)
        {
            Logger.getInstance().log(ex);
            // Any failure while reading the state is logged and reported as UNKNOWN instead of
            // being thrown.
            toReturn = AuthorizationState.UNKNOWN;
        }

        return toReturn;
    }

    /**
     * Validates a username.
     * @param username Username.
     * @return Whether the username is valid.
     */
    public static boolean isUsernameValid(String username) {
        Logger.getInstance().logMethod("username", username);
        // The username is trimmed before the length check, so surrounding whitespace does not
        // count; a whitespace-only name has length 0 and fails the minimum of 1.
        return ((username != null) && ((username = username.trim()).length() >= getUsernameMinLengthInternal()) && (username.length() <= getUsernameMaxLengthInternal()));
    }

    /**
     * @return The minimum username length.
     */
    public static int getUsernameMinLength() {
        Logger.getInstance().logMethod();
        return getUsernameMinLengthInternal();
    }

    /**
     * @return The maximum username length.
     */
    public static int getUsernameMaxLength() {
        Logger.getInstance().logMethod();
        return getUsernameMaxLengthInternal();
    }

    /**
     * Validates a password.
     * @param password Password.
     * @return Whether the password is valid.
     */
    public static boolean isPasswordValid(String password) {
        // The password is written to the log only when SENSITIVE logging is enabled; otherwise a
        // mask is logged in its place.
        if(!Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))
        {
            Logger.getInstance().logMethod("password", "***");
        }
        else
        {
            Logger.getInstance().logMethod("password", password);
        }

        // Passwords are not trimmed, so whitespace counts toward the 1 to 256 character range.
        return ((password != null) && (password.length() >= getPasswordMinLengthInternal()) && (password.length() <= getPasswordMaxLengthInternal()));
    }

    /**
     * @return The minimum password length.
     */
    public static int getPasswordMinLength() {
        Logger.getInstance().logMethod();
        return getPasswordMinLengthInternal();
    }

    /**
     * @return The maximum password length.
     */
    public static int getPasswordMaxLength() {
        Logger.getInstance().logMethod();
        return getPasswordMaxLengthInternal();
    }

    /**
     * Gets the username for the authorized identity.
     * @return Username for authorized identity.
     */
    public String getUsername() {
        Logger.getInstance().logMethod();

        String toReturn;
        try
        {
            toReturn = mSecureData.getUsername();
        }
        catch (Exception ex)
        {
            Logger.getInstance().log(ex);
            // A failure while reading the username is logged and reported as null, so null means
            // either no username or a read error.
            toReturn = null;
        }

        return toReturn;
    }

    /**
     * Activates the client (configures the device).
     * @throws AuthorizationException
     */
    public void activate() throws AuthorizationException {
        Logger.getInstance().logMethod();

        // The lock is the class object, not this instance, so every AuthorizationClient in the
        // process shares one lock; the async tasks are given the same object as syncLock so
        // synchronous and asynchronous calls exclude each other.
        synchronized (this.getClass()) {
            try {
                ActivateClientTransaction activateClientTransaction = new ActivateClientTransaction(mSecureData, mAndroidContext);

                HttpClient.Request request = activateClientTransaction.generateRequest(mAuthorizationServerBaseUrl);
                request.androidContext = mAndroidContext;

                HttpClient.Response asyncResponse = HttpClient.sendHttpRequest(request);
                activateClientTransaction.handleResponse(asyncResponse);
            }
            catch(Exception ex) {
                Logger.getInstance().log(ex);
                throw new AuthorizationException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Activates the client (configures the device).
     * @param completionHandler Completion handler.
     */
    public void activateAsync(final ActivationCompletionHandler completionHandler) {
        Logger.getInstance().logMethod("completionHandler", completionHandler);

        try
        {
            ActivateClientAsyncTask.TaskArgs args = new ActivateClientAsyncTask.TaskArgs();
            args.syncLock = this.getClass();
            args.androidContext = mAndroidContext;
            args.secureData = mSecureData;
            args.authorizationServerBaseUrl = mAuthorizationServerBaseUrl;

            // All async work runs on the serial executor, so queued tasks run one after another in
            // submission order.
            new ActivateClientAsyncTask(completionHandler).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, args);
        }
        catch (Exception ex)
        {
            Logger.getInstance().log(ex);
            // Failures while queuing the task are passed to the handler if there is one; without a
            // handler they are only logged.
            if (completionHandler != null) {
                completionHandler.activationCompleted(ex);
            }
        }
    }

    /**
     * Signs in the authorized identity using the current credentials.
     * @return Scopes assigned for the session.
     * @throws AuthorizationException
     */
    public Collection<String> signIn() throws AuthorizationException {
        Logger.getInstance().logMethod();

        try {
            return signInInternal(null, null, null, null, null);
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Signs in the authorized identity using the current credentials.
     * @param completionHandler Completion handler.
     */
    public void signInAsync(SignInCompletionHandler completionHandler) {
        Logger.getInstance().logMethod("completionHandler", completionHandler);

        signInAsyncInternal(null, null, null, null, null, completionHandler);
    }

    /**
     * Signs in a specific authorized identity.
     * @param username Required username.
     * @param password Required password.
     * @return Scopes assigned for the session.
     * @throws AuthorizationException
     */
    public Collection<String> signIn(String username, String password) throws AuthorizationException {
        Logger.getInstance().logMethod(
                "username", username,
                "password",
                (Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))? password : "***");

        ParamValidator.checkIsNotNullOrWhitespaceOnlyString(username, "username");
        ParamValidator.checkIsNotNull(password, "password");

        try {
            return signInInternal(username, password, null, null, null);
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Signs in a specific authorized identity.
     * @param username Required username.
     * @param password Required password.
     * @param completionHandler Completion handler.
     */
    public void signInAsync(String username, String password, SignInCompletionHandler completionHandler) {
        Logger.getInstance().logMethod(
                "username", username,
                "password",
                (Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))? password : "***",
                "completionHandler", completionHandler);

        ParamValidator.checkIsNotNullOrWhitespaceOnlyString(username, "username");
        ParamValidator.checkIsNotNull(password, "password");

        signInAsyncInternal(username, password, null, null, null, completionHandler);
    }

    /**
     * Signs in a specific authorized identity.
     * @param username Required username.
     * @param password Required password.
     * @param scopes Requested scopes (or NULL for defaults).
     * @return Scopes assigned for the session.
     * @throws AuthorizationException
     */
    public Collection<String> signIn(String username, String password, Collection<String> scopes) throws AuthorizationException {
        Logger.getInstance().logMethod(
                "username", username,
                "password",
                (Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))? password : "***",
                "scopes", scopes);

        ParamValidator.checkIsNotNullOrWhitespaceOnlyString(username, "username");
        ParamValidator.checkIsNotNull(password, "password");

        try {
            return signInInternal(username, password, scopes, null, null);
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Signs in a specific authorized identity.
     * @param username Required username.
     * @param password Required password.
     * @param scopes Requested scopes (or NULL for defaults).
     * @param completionHandler Completion handler.
     */
    public void signInAsync(String username, String password, Collection<String> scopes, SignInCompletionHandler completionHandler) {
        Logger.getInstance().logMethod(
                "username", username,
                "password",
                (Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))? password : "***",
                "scopes", scopes,
                "completionHandler", completionHandler);

        ParamValidator.checkIsNotNullOrWhitespaceOnlyString(username, "username");
        ParamValidator.checkIsNotNull(password, "password");

        signInAsyncInternal(username, password, scopes, null, null, completionHandler);
    }

    /**
     * Signs in a specific authorized identity with a specific realm and namespace.
     * @param username Required username.
     * @param password Required password.
     * @param scopes Requested scopes (or NULL for defaults).
     * @param realmId Realm identifier.
     * @param namespaceId Namespace identifier.
     * @return Scopes assigned for the session.
     * @throws AuthorizationException
     */
    public Collection<String> signIn(String username, String password, Collection<String> scopes, String realmId, String namespaceId) throws AuthorizationException {
        Logger.getInstance().logMethod(
                "username", username,
                "password",
                (Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))? password : "***",
                "scopes", scopes,
                "realmId", realmId,
                "namespaceId", namespaceId);

        ParamValidator.checkIsNotNullOrWhitespaceOnlyString(username, "username");
        ParamValidator.checkIsNotNull(password, "password");

        try {
            return signInInternal(username, password, scopes, realmId, namespaceId);
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Signs in a specific authorized identity with a specific realm and namespace.
     * @param username Required username.
     * @param password Required password.
     * @param scopes Requested scopes (or NULL for defaults).
     * @param realmId Realm identifier.
     * @param namespaceId Namespace identifier.
     * @param completionHandler Completion handler.
     */
    public void signInAsync(String username, String password, Collection<String> scopes, String realmId, String namespaceId, SignInCompletionHandler completionHandler) {
        Logger.getInstance().logMethod(
                "username", username,
                "password",
                (Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))? password : "***",
                "scopes", scopes,
                "realmId", realmId,
                "namespaceId", namespaceId,
                "completionHandler", completionHandler);

        ParamValidator.checkIsNotNullOrWhitespaceOnlyString(username, "username");
        ParamValidator.checkIsNotNull(password, "password");

        signInAsyncInternal(username, password, scopes, realmId, namespaceId, completionHandler);
    }

    /**
     * Creates a request URL to sign in via a web browser.
     * @param baseUri Base URI of the web sign in page.
     * @param redirectUri Pass-through URI that will be returned back to the app.
     * @param scopes Scopes requested by the app.
     * @param extraParameters Optional extra request parameters.
     * @return URI which should be opened in a web browser (to allow the user to sign in).
     * @throws AuthorizationException
     */
    public Uri createWebSignInRequest(Uri baseUri, Uri redirectUri, Collection<String> scopes, Map<String, String> extraParameters) throws AuthorizationException {
        Logger.getInstance().logMethod(
                "baseUri", baseUri,
                "redirectUri", redirectUri,
                "scopes", scopes,
                "extraParameters", extraParameters);

        ParamValidator.checkIsNotNull(baseUri, "baseUri");
        ParamValidator.checkIsNotNull(redirectUri, "redirectUri");

        try {
            // Web sign in is refused before activation, since the request needs the stored client
            // credentials.
            if (getAuthorizationStateInternal() == AuthorizationState.ACTIVATION_REQUIRED) {
                throw new AuthorizationException("Activation is required before sign in");
            }

            RequestSignInViaWebTransaction requestSignInViaWebTransaction = new RequestSignInViaWebTransaction(mSecureData, mAndroidContext);
            requestSignInViaWebTransaction.setScopes(scopes);
            requestSignInViaWebTransaction.setExtraParameters(extraParameters);

            Uri requestUri = requestSignInViaWebTransaction.generateRequest(baseUri, redirectUri);
            // The transaction is stored only after the request URI was built without error, so a
            // failed call leaves any earlier pending transaction in place.
            mCurrentRequestSignInViaWebTransaction = requestSignInViaWebTransaction;
            return requestUri;
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Signs in using a web authorization response.
     * @param responseUri Web authorization response URI.
     * @throws AuthorizationException
     */
    public void signInWithWebAuthorizationResponse(Uri responseUri) throws AuthorizationException {
        // The response URI can carry the authorization code, so it is masked unless SENSITIVE
        // logging is enabled.
        Logger.getInstance().logMethod("responseUri", (Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))? responseUri : "***");

        ParamValidator.checkIsNotNull(responseUri, "responseUri");

        try {
            // A web sign in response can only be handled after createWebSignInRequest stored its
            // transaction on this instance; the response is checked against that pending
            // transaction.
            if (mCurrentRequestSignInViaWebTransaction == null) {
                throw new AuthorizationException("No pending web sign in transaction");
            }

            RequestSignInViaWebTransaction.ResponseData responseData = mCurrentRequestSignInViaWebTransaction.handleResponse(responseUri);

            RequestAccessTokenFromAuthCodeTransaction requestAccessTokenFromAuthCodeTransaction = new RequestAccessTokenFromAuthCodeTransaction(mSecureData, mAndroidContext);
            requestAccessTokenFromAuthCodeTransaction.setAuthorizationCode(responseData.authorizationCode);
            requestAccessTokenFromAuthCodeTransaction.setRedirectUri(responseData.redirectUri);
            requestAccessTokenFromAuthCodeTransaction.setAccessTokenExpirationOverride(mAccessTokenExpirationOverride);
            requestAccessTokenFromAuthCodeTransaction.setRefreshTokenExpirationOverride(mRefreshTokenExpirationOverride);

            HttpClient.Request request = requestAccessTokenFromAuthCodeTransaction.generateRequest(mAuthorizationServerBaseUrl);
            request.androidContext = mAndroidContext;

            HttpClient.Response asyncResponse = HttpClient.sendHttpRequest(request);
            requestAccessTokenFromAuthCodeTransaction.handleResponse(asyncResponse);

            // Update the username (only set when successful)
            mSecureData.setUsername(responseData.username);
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Signs in using a web authorization response.
     * @param responseUri Web authorization response URI.
     * @param completionHandler Completion handler.
     */
    public void signInAsyncWithWebAuthorizationResponse(Uri responseUri, SignInCompletionHandler completionHandler) {
        Logger.getInstance().logMethod(
                "responseUri",
                (Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))? responseUri : "***",
                "completionHandler",
                completionHandler);

        ParamValidator.checkIsNotNull(responseUri, "responseUri");

        try {
            if (mCurrentRequestSignInViaWebTransaction == null) {
                throw new AuthorizationException("No pending web sign in transaction");
            }

            RequestSignInViaWebTransaction.ResponseData responseData = mCurrentRequestSignInViaWebTransaction.handleResponse(responseUri);

            RequestAccessTokenAsyncTask.TaskArgs args = new RequestAccessTokenAsyncTask.TaskArgs();
            args.syncLock = this.getClass();
            args.androidContext = mAndroidContext;
            args.secureData = mSecureData;
            args.authorizationServerBaseUrl = mAuthorizationServerBaseUrl;
            args.authorizationCode = responseData.authorizationCode;
            args.redirectUri = responseData.redirectUri;
            // Unlike the authorization code path, this async path passes the username from the web
            // response so the task can store it after sign in.
            args.username = responseData.username;
            args.accessTokenExpirationOverride = mAccessTokenExpirationOverride;
            args.refreshTokenExpirationOverride = mRefreshTokenExpirationOverride;

            RequestAccessTokenFromAuthorizationCodeAsyncTask requestAccessTokenTask = new RequestAccessTokenFromAuthorizationCodeAsyncTask();
            requestAccessTokenTask.setSignInCompletionHandler(completionHandler);
            requestAccessTokenTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, args);
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            if (completionHandler != null) {
                completionHandler.signInCompleted(null, null, ex);
            }
        }
    }

    /**
     * Signs in using an authorization code.
     * @param authorizationCode Authorization code.
     * @param redirectUri Redirect URI used when retrieving the authorization code.
     * @throws AuthorizationException
     */
    public void signInWithAuthorizationCode(String authorizationCode, Uri redirectUri) throws AuthorizationException {
        Logger.getInstance().logMethod(
                "authorizationCode",
                (Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))? authorizationCode : "***",
                "redirectUri", redirectUri);

        ParamValidator.checkIsNotNullOrWhitespaceOnlyString(authorizationCode, "authorizationCode");
        ParamValidator.checkIsNotNull(redirectUri, "redirectUri");

        try
        {
            RequestAccessTokenFromAuthCodeTransaction requestAccessTokenFromAuthCodeTransaction = new RequestAccessTokenFromAuthCodeTransaction(mSecureData, mAndroidContext);
            requestAccessTokenFromAuthCodeTransaction.setAuthorizationCode(authorizationCode);
            requestAccessTokenFromAuthCodeTransaction.setRedirectUri(redirectUri);
            requestAccessTokenFromAuthCodeTransaction.setAccessTokenExpirationOverride(mAccessTokenExpirationOverride);
            requestAccessTokenFromAuthCodeTransaction.setRefreshTokenExpirationOverride(mRefreshTokenExpirationOverride);

            HttpClient.Request request = requestAccessTokenFromAuthCodeTransaction.generateRequest(mAuthorizationServerBaseUrl);
            request.androidContext = mAndroidContext;

            HttpClient.Response asyncResponse = HttpClient.sendHttpRequest(request);
            requestAccessTokenFromAuthCodeTransaction.handleResponse(asyncResponse);
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Signs in using an authorization code.
     * @param authorizationCode Authorization code.
     * @param redirectUri Redirect URI used when retrieving the authorization code.
     * @param completionHandler Completion handler.
     */
    public void signInAsyncWithAuthorizationCode(String authorizationCode, Uri redirectUri, SignInCompletionHandler completionHandler) {
        Logger.getInstance().logMethod(
                "authorizationCode",
                (Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))? authorizationCode : "***",
                "redirectUri", redirectUri,
                "completionHandler", completionHandler);

        ParamValidator.checkIsNotNullOrWhitespaceOnlyString(authorizationCode, "authorizationCode");
        ParamValidator.checkIsNotNull(redirectUri, "redirectUri");

        try {
            RequestAccessTokenAsyncTask.TaskArgs args = new RequestAccessTokenAsyncTask.TaskArgs();
            args.syncLock = this.getClass();
            args.androidContext = mAndroidContext;
            args.secureData = mSecureData;
            args.authorizationServerBaseUrl = mAuthorizationServerBaseUrl;
            args.authorizationCode = authorizationCode;
            args.redirectUri = redirectUri;
            args.accessTokenExpirationOverride = mAccessTokenExpirationOverride;
            args.refreshTokenExpirationOverride = mRefreshTokenExpirationOverride;

            RequestAccessTokenFromAuthorizationCodeAsyncTask requestAccessTokenTask = new RequestAccessTokenFromAuthorizationCodeAsyncTask();
            requestAccessTokenTask.setSignInCompletionHandler(completionHandler);
            requestAccessTokenTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, args);
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            if (completionHandler != null) {
                completionHandler.signInCompleted(null, null, ex);
            }
        }
    }

    /**
     * Signs out the authorized identity.
     * @throws AuthorizationException
     */
    public void signOut() throws AuthorizationException {
        Logger.getInstance().logMethod();

        try {
            // Revoke the refresh token
            // (if it still exists)
            if (mSecureData.getRefreshToken() != null) {
                RevokeTransaction revokeTransaction = new RevokeTransaction(mSecureData, mAndroidContext);

                HttpClient.Request request = revokeTransaction.generateRequest(mAuthorizationServerBaseUrl);
                request.androidContext = mAndroidContext;

                // Token data is deleted locally before the revoke request is sent, so the client
                // is signed out even if the network call or its response handling then throws.
                mSecureData.deleteTokenData();

                HttpClient.Response asyncResponse = HttpClient.sendHttpRequest(request);
                revokeTransaction.handleResponse(asyncResponse);
            }
        }
        catch(Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Signs out the authorized identity.
     * @param completionHandler Completion handler.
     */
    public void signOutAsync(final SignOutCompletionHandler completionHandler) {
        Logger.getInstance().logMethod("completionHandler", completionHandler);

        try {
            // Revoke the refresh token
            // (if it still exists)
            if (mSecureData.getRefreshToken() == null) {
                // With no refresh token there is nothing to revoke, so the handler is called at
                // once with no error and no task is queued.
                if (completionHandler != null) {
                    completionHandler.signOutCompleted(null);
                }
            }
            else {
                RevokeAsyncTask.TaskArgs args = new RevokeAsyncTask.TaskArgs();
                args.syncLock = this.getClass();
                args.androidContext = mAndroidContext;
                args.secureData = mSecureData;
                args.authorizationServerBaseUrl = mAuthorizationServerBaseUrl;

                new RevokeAsyncTask(completionHandler).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, args);
            }
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            if(completionHandler != null) {
                completionHandler.signOutCompleted(ex);
            }
        }
    }

    /**
     * Checks authorization (will refresh access token as needed).
     * @return Result of the authorization check, including authorization state and web request authorization headers.
     * @throws AuthorizationException
     */
    public CheckAuthorizationResult checkAuthorization() throws AuthorizationException {
        Logger.getInstance().logMethod();

        // The state read, the refresh and the second state read happen under one class-wide lock,
        // so another thread cannot change the tokens between the refresh and building the headers.
        synchronized (this.getClass()) {
            try {
                AuthorizationState authorizationState = getAuthorizationStateInternal();
                CheckAuthorizationResult checkAuthorizationResult;

                // After a refresh the state is read again rather than assumed, because the refresh
                // may leave the client in a state other than SIGNED_IN.
                if (authorizationState == AuthorizationState.REFRESH_ACCESS_TOKEN_REQUIRED) {
                    refreshAccessTokenInternal(null);
                    checkAuthorizationResult = new CheckAuthorizationResult(getAuthorizationStateInternal(), getWebRequestAuthorizationHeadersInternal());
                }
                else if (authorizationState == AuthorizationState.SIGNED_IN) {
                    checkAuthorizationResult = new CheckAuthorizationResult(authorizationState, getWebRequestAuthorizationHeadersInternal());
                }
                else {
                    // Headers are returned only for a signed-in state; every other state gets null
                    // headers.
                    checkAuthorizationResult = new CheckAuthorizationResult(authorizationState, null);
                }

                return checkAuthorizationResult;
            }
            catch (Exception ex) {
                Logger.getInstance().log(ex);
                throw new AuthorizationException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Checks authorization (will refresh access token as needed).
     * @param completionHandler Completion handler.
     */
    public void checkAuthorizationAsync(final CheckAuthorizationCompletionHandler completionHandler) {
        Logger.getInstance().logMethod("completionHandler", completionHandler);

        try {
            AuthorizationState authorizationState = getAuthorizationStateInternal();

            // Check whether the current authorization state requires refreshing access token (will not refresh if state is already signed in)
            if (authorizationState == AuthorizationState.REFRESH_ACCESS_TOKEN_REQUIRED) {
                refreshAccessTokenAsyncInternal(null, new RefreshAccessTokenCompletionHandler() {
                    @Override
                    public void refreshAccessTokenCompleted(Collection<String> scopes, Exception ex) {
                        if (completionHandler != null) {
                            try {
                                // The state is read again inside the callback because it reflects
                                // the result of the refresh, and the refresh error, if any, is
                                // passed through alongside it.
                                AuthorizationState refreshAuthorizationState = getAuthorizationStateInternal();

                                if (refreshAuthorizationState == AuthorizationState.SIGNED_IN) {
                                    completionHandler.checkAuthorizationCompleted(refreshAuthorizationState, getWebRequestAuthorizationHeaders(), ex);
                                }
                                else {
                                    completionHandler.checkAuthorizationCompleted(refreshAuthorizationState, null, ex);
                                }
                            }
                            catch (Exception getAuthorizationStateEx) {
                                // If reading the state fails inside the callback, the handler
                                // still gets a result, reported as UNKNOWN with that exception.
                                completionHandler.checkAuthorizationCompleted(AuthorizationState.UNKNOWN, null, getAuthorizationStateEx);
                            }
                        }
                    }
                });
            }
            else if (completionHandler != null) {
                // Check whether the current authorization state is signed in
                if (authorizationState == AuthorizationState.SIGNED_IN) {
                    completionHandler.checkAuthorizationCompleted(authorizationState, getWebRequestAuthorizationHeaders(), null);
                }
                else {
                    completionHandler.checkAuthorizationCompleted(authorizationState, null, null);
                }
            }            
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            if (completionHandler != null) {
                completionHandler.checkAuthorizationCompleted(AuthorizationState.UNKNOWN, null, ex);
            }
        }
    }

    /**
     * Refreshes the access token.
     * @return Scopes assigned for the session.
     * @throws AuthorizationException
     */
    public Collection<String> refreshAccessToken() throws AuthorizationException {
        Logger.getInstance().logMethod();

        try {
            return refreshAccessTokenInternal(null);
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Refreshes the access token.
     * @param completionHandler Completion handler.
     */
    public void refreshAccessTokenAsync(final RefreshAccessTokenCompletionHandler completionHandler) {
        Logger.getInstance().logMethod("completionHandler", completionHandler);

        refreshAccessTokenAsyncInternal(null, completionHandler);
    }

    /**
     * Refreshes the access token.
     * @param scopes Requested scopes (or NULL for defaults).
     * @return Scopes assigned for the session.
     * @throws AuthorizationException
     */
    public Collection<String> refreshAccessToken(Collection<String> scopes) throws AuthorizationException {
        Logger.getInstance().logMethod("scopes", scopes);

        try {
            return refreshAccessTokenInternal(scopes);
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Refreshes the access token.
     * @param scopes Requested scopes (or NULL for defaults).
     * @param completionHandler Completion handler.
     */
    public void refreshAccessTokenAsync(Collection<String> scopes, final RefreshAccessTokenCompletionHandler completionHandler) {
        Logger.getInstance().logMethod("scopes", scopes, "completionHandler", completionHandler);

        refreshAccessTokenAsyncInternal(scopes, completionHandler);
    }

    /**
     * Gets the set of web request authorization headers.
     * @return Map of all web request authorization headers.
     * @throws AuthorizationException
     */
    public Map<String, String> getWebRequestAuthorizationHeaders() throws AuthorizationException {
        Logger.getInstance().logMethod();

        try {
            return getWebRequestAuthorizationHeadersInternal();
        }
        catch (Exception ex) {
            Logger.getInstance().log(ex);
            throw new AuthorizationException(ex.getMessage(), ex);
        }
    }

    /**
     * Checks if the HTTP response represents an authorization failure.
     * @param httpStatusCode HTTP status code.
     * @param responseHeaders HTTP headers in the response.
     * @return Whether the HTTP response represents an authorization failure.
     */
    public boolean hasAuthorizationFailureResponse(Integer httpStatusCode, Map<String,List<String>> responseHeaders) {
        Logger.getInstance().logMethod("httpStatusCode", httpStatusCode, "responseHeaders", responseHeaders);

        ParamValidator.checkIsNotNull(responseHeaders, "responseHeaders");

        return ApplicationHttpTransaction.hasAuthorizationFailureResponse(httpStatusCode, responseHeaders);
    }

    /**
     * Checks if the HTTP response represents an authorization failure.
     * @param httpResponse HTTP response.
     * @return Whether the HTTP response represents an authorization failure.
     */
    public boolean hasAuthorizationFailureResponse(HttpResponse httpResponse) {
        Logger.getInstance().logMethod("httpResponse", httpResponse);

        ParamValidator.checkIsNotNull(httpResponse, "httpResponse");

        return ApplicationHttpTransaction.hasAuthorizationFailureResponse(httpResponse);
    }

    /**
     * Processes the HTTP response to take appropriate action based on this being an authorization failure response.
     * @param httpStatusCode HTTP status code.
     * @param responseHeaders HTTP headers in the response.
     * @return Exception (or NULL if no exception).
     */
    public Exception handleAuthorizationFailureResponse(Integer httpStatusCode, Map<String,List<String>> responseHeaders) {
        Logger.getInstance().logMethod("httpStatusCode", httpStatusCode, "responseHeaders", responseHeaders);

        ParamValidator.checkIsNotNull(responseHeaders, "responseHeaders");

        ApplicationHttpTransaction applicationHttpTransaction = new ApplicationHttpTransaction(mSecureData, mAndroidContext);
        Exception toReturn;
        // Errors from handling the failure response are returned, not thrown; null means the
        // handling raised nothing.
        try
        {
            applicationHttpTransaction.handleResponseError(httpStatusCode, responseHeaders);
            toReturn = null;
        }
        catch (Exception ex)
        {
            toReturn = ex;
        }

        return toReturn;
    }

    /**
     * Processes the HTTP response to take appropriate action based on this being an authorization failure response.
     * @param httpResponse HTTP response.
     * @return Exception (or NULL if no exception).
     */
    public Exception handleAuthorizationFailureResponse(HttpResponse httpResponse) {
        Logger.getInstance().logMethod("httpResponse", httpResponse);

        ParamValidator.checkIsNotNull(httpResponse, "httpResponse");

        ApplicationHttpTransaction applicationHttpTransaction = new ApplicationHttpTransaction(mSecureData, mAndroidContext);
        Exception toReturn;
        try
        {
            applicationHttpTransaction.handleResponseError(httpResponse);
            toReturn = null;
        }
        catch (Exception ex)
        {
            toReturn = ex;
        }

        return toReturn;
    }

    /**
     * Sets an override of the access token expiration time to this amount of time from now.
     * @param timeInSeconds Amount of time override (in seconds).
     */
    public void setAccessTokenExpirationOverride(Long timeInSeconds) {
        Logger.getInstance().logMethod("timeInSeconds", timeInSeconds);

        // The override must be greater than -1, so zero is accepted; a null Long is passed through
        // to ParamValidator as it stands.
        ParamValidator.checkIsGreaterThan(timeInSeconds, -1L, "timeInSeconds");

        // The override is read when a transaction or task is built, so a change affects only sign
        // ins and refreshes started afterwards.
        mAccessTokenExpirationOverride = timeInSeconds;
    }

    /**
     * Sets an override of the refresh token expiration time to this amount of time from now.
     * @param timeInSeconds Amount of time override (in seconds).
     */
    public void setRefreshTokenExpirationOverride(Long timeInSeconds) {
        Logger.getInstance().logMethod("timeInSeconds", timeInSeconds);

        // Same rule as the access token override: zero or more seconds.
        ParamValidator.checkIsGreaterThan(timeInSeconds, -1L, "timeInSeconds");

        mRefreshTokenExpirationOverride = timeInSeconds;
    }

    boolean getAlwaysSendClientContext() {
        Logger.getInstance().logMethod();

        return mAlwaysSendClientContext;
    }

    /**
     * Sets whether to always send the client context (even if it has not changed).
     * Default value is FALSE (will only send client context when it has changed).
     * @param alwaysSend whether to always send the client context.
     */
    public void setAlwaysSendClientContext(boolean alwaysSend) {
        Logger.getInstance().logMethod("alwaysSend", alwaysSend);

        mAlwaysSendClientContext = alwaysSend;
    }

//
// Private Fields
//

    private Context mAndroidContext;
    private URL mAuthorizationServerBaseUrl;
    private boolean mAlwaysSendClientContext;
    private SecureData mSecureData;
    private Long mAccessTokenExpirationOverride;
    private Long mRefreshTokenExpirationOverride;
    private ArrayList<SignOutListener> mSignOutListeners;
    private RequestSignInViaWebTransaction mCurrentRequestSignInViaWebTransaction;

//
// Private Methods
//

    private void init(Context androidContext,
                      URL authorizationServerBaseUrl,
                      String appToken,
                      SecretKey encryptionKey,
                      int authorizedIdentitySlot) {
        ParamValidator.checkIsNotNull(androidContext, "context");
        ParamValidator.checkIsNotNull(authorizationServerBaseUrl, "authorizationServerBaseUrl");
        // A null, empty or whitespace-only app token is rejected before any field is assigned.
        ParamValidator.checkIsNotNullOrWhitespaceOnlyString(appToken, "appToken");

        mAndroidContext = androidContext;
        mAuthorizationServerBaseUrl = authorizationServerBaseUrl;
        // Secure data is keyed by the authorization server host, the app token and the identity
        // slot, so clients differing in any of these keep separate stored data.
        mSecureData = new SecureData(androidContext, authorizationServerBaseUrl.getHost(), appToken, encryptionKey, authorizedIdentitySlot);

        HttpUserAgent.initialize(androidContext);
    }

    private static int getUsernameMinLengthInternal() {
        return 1;
    }

    private static int getUsernameMaxLengthInternal() {
        return 256;
    }

    private static int getPasswordMinLengthInternal() {
        return 1;
    }

    private static int getPasswordMaxLengthInternal() {
        return 256;
    }

    private AuthorizationState getAuthorizationStateInternal() throws Exception {
        // Order matters: missing activation wins over any stored tokens, a usable access token
        // wins over a refresh token, and SIGNED_OUT is returned only when none of the earlier
        // checks hold.
        return isActivationRequired() ? AuthorizationState.ACTIVATION_REQUIRED :
                hasValidAccessToken() ? AuthorizationState.SIGNED_IN :
                hasValidRefreshToken() ? AuthorizationState.REFRESH_ACCESS_TOKEN_REQUIRED :
                /* default */ AuthorizationState.SIGNED_OUT;
    }

    private boolean isActivationRequired() throws Exception {
        // Activation is required when either the client id or the client secret is absent; both
        // must be stored for any other state.
        return (mSecureData.getClientId() == null) || (mSecureData.getClientSecret() == null);
    }

    private boolean hasValidAccessToken() throws Exception {
        boolean hasValidAccessToken = false;

        if (mSecureData.getAccessToken() != null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            Date currentTime = calendar.getTime();

            // Access token counts as valid only if now is at or after its start time and now plus
            // 30 seconds is at or before its end time. Example: a token ending at 12:00:00 is
            // already treated as expired at 11:59:31, so callers refresh before it lapses
            // mid-request.
            if (!currentTime.before(mSecureData.getAccessTokenValidStartDateTime())) {
                // The 30 second padding applies only to the access token; the refresh token check
                // below has no padding.
                calendar.add(Calendar.SECOND, 30);
                Date currentTimePlusPadding = calendar.getTime();

                if (!currentTimePlusPadding.after(mSecureData.getAccessTokenValidEndDateTime())) {
                    hasValidAccessToken = true;
                }
            }
        }

        return hasValidAccessToken;
    }

    private boolean hasValidRefreshToken() throws Exception {
        boolean hasValidRefreshToken = false;

        if (mSecureData.getRefreshToken() != null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            Date currentTime = calendar.getTime();

            // Refresh token is valid on the closed interval from its start time to its end time,
            // both ends inclusive, with no early-expiry padding.
            if (!currentTime.before(mSecureData.getRefreshTokenValidStartDateTime()) &&
                    !currentTime.after(mSecureData.getRefreshTokenValidEndDateTime())) {
                hasValidRefreshToken = true;
            }
        }

        return hasValidRefreshToken;
    }

    private Map<String, String> getWebRequestAuthorizationHeadersInternal() throws Exception {
        // Initialize
        Map<String, String> headers = new HashMap<String, String>();

        // Create the header from the access token
        String accessToken = mSecureData.getAccessToken();
        if (accessToken != null) {
            // Only a non-null access token yields a Bearer Authorization header; without one an
            // empty map is returned, not null.
            headers.put("Authorization", "Bearer " + accessToken);
        }

        // Return the result
        return headers;
    }

    private Collection<String> signInInternal(String username, String password, Collection<String> scopes, String realmId, String namespaceId) throws Exception {
        synchronized (this.getClass()) {
            RequestAccessTokenTransaction requestAccessTokenTransaction = new RequestAccessTokenTransaction(mSecureData, mAndroidContext);
            requestAccessTokenTransaction.setUserName(username);
            requestAccessTokenTransaction.setPassword(password);
            requestAccessTokenTransaction.setScopes(scopes);
            requestAccessTokenTransaction.setRealmId(realmId);
            requestAccessTokenTransaction.setNamespaceId(namespaceId);
            requestAccessTokenTransaction.setAccessTokenExpirationOverride(mAccessTokenExpirationOverride);
            requestAccessTokenTransaction.setRefreshTokenExpirationOverride(mRefreshTokenExpirationOverride);

            HttpClient.Request request = requestAccessTokenTransaction.generateRequest(mAuthorizationServerBaseUrl);
            request.androidContext = mAndroidContext;

            HttpClient.Response asyncResponse = HttpClient.sendHttpRequest(request);
            requestAccessTokenTransaction.handleResponse(asyncResponse);

            // Update the username (only set when successful)
            if (username != null) {
                mSecureData.setUsername(username);
            }

            return requestAccessTokenTransaction.getScopes();
        }
    }

    private void signInAsyncInternal(String username, String password, Collection<String> scopes, String realmId, String namespaceId, SignInCompletionHandler completionHandler) {
        RequestAccessTokenAsyncTask.TaskArgs args = new RequestAccessTokenAsyncTask.TaskArgs();
        args.syncLock = this.getClass();
        args.androidContext = mAndroidContext;
        args.secureData = mSecureData;
        args.authorizationServerBaseUrl = mAuthorizationServerBaseUrl;
        args.username = username;
        args.password = password;
        args.scopes = scopes;
        args.realmId = realmId;
        args.namespaceId = namespaceId;
        args.accessTokenExpirationOverride = mAccessTokenExpirationOverride;
        args.refreshTokenExpirationOverride = mRefreshTokenExpirationOverride;

        RequestAccessTokenAsyncTask requestAccessTokenTask = new RequestAccessTokenAsyncTask();
        requestAccessTokenTask.setSignInCompletionHandler(completionHandler);
        requestAccessTokenTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, args);
    }

    private Collection<String> refreshAccessTokenInternal(Collection<String> scopes) throws Exception {
        synchronized (this.getClass()) {
            // Client context is regenerated before every refresh; it is sent to the server only
            // when it changed or when always-send is on, and that update must succeed before the
            // refresh request is sent.
            AuthorizationClientContext.GenerateAndSaveResponse generateAndSaveResponse = AuthorizationClientContext.generateAndSaveIfNeeded(mAndroidContext);
            // A failure in the client context update throws out of this method, so the access
            // token refresh is then not attempted.
            if (generateAndSaveResponse.wasUpdated || getAlwaysSendClientContext()) {
                UpdateClientContextTransaction updateClientContextTransaction = new UpdateClientContextTransaction(mSecureData, mAndroidContext);
                updateClientContextTransaction.setClientContext(generateAndSaveResponse.clientContextText);

                HttpClient.Request request = updateClientContextTransaction.generateRequest(mAuthorizationServerBaseUrl);
                request.androidContext = mAndroidContext;

                HttpClient.Response asyncResponse = HttpClient.sendHttpRequest(request);
                updateClientContextTransaction.handleResponse(asyncResponse);
            }

            RefreshAccessTokenTransaction refreshAccessTokenTransaction = new RefreshAccessTokenTransaction(mSecureData, mAndroidContext);
            refreshAccessTokenTransaction.setScopes(scopes);
            refreshAccessTokenTransaction.setAccessTokenExpirationOverride(mAccessTokenExpirationOverride);
            refreshAccessTokenTransaction.setRefreshTokenExpirationOverride(mRefreshTokenExpirationOverride);

            HttpClient.Request request = refreshAccessTokenTransaction.generateRequest(mAuthorizationServerBaseUrl);
            request.androidContext = mAndroidContext;

            HttpClient.Response asyncResponse = HttpClient.sendHttpRequest(request);
            refreshAccessTokenTransaction.handleResponse(asyncResponse);

            return refreshAccessTokenTransaction.getScopes();
        }
    }

    private void refreshAccessTokenAsyncInternal(Collection<String> scopes, final RefreshAccessTokenCompletionHandler completionHandler) {
        RequestAccessTokenAsyncTask.TaskArgs args = new RequestAccessTokenAsyncTask.TaskArgs();
        // The refresh task is given the request-access-token task arguments; only scopes and the
        // two expiration overrides are set beyond the shared fields.
        args.syncLock = this.getClass();
        args.androidContext = mAndroidContext;
        args.secureData = mSecureData;
        args.authorizationServerBaseUrl = mAuthorizationServerBaseUrl;
        args.scopes = scopes;
        args.accessTokenExpirationOverride = mAccessTokenExpirationOverride;
        args.refreshTokenExpirationOverride = mRefreshTokenExpirationOverride;

        RefreshAccessTokenAsyncTask requestAccessTokenTask = new RefreshAccessTokenAsyncTask();
        requestAccessTokenTask.setRefreshAccessTokenCompletionHandler(completionHandler);
        requestAccessTokenTask.setAlwaysSendClientContext(mAlwaysSendClientContext);
        requestAccessTokenTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, args);
    }

}
