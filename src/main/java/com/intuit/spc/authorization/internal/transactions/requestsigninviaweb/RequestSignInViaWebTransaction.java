package com.intuit.spc.authorization.internal.transactions.requestsigninviaweb;

import android.content.Context;
import android.net.Uri;

import com.intuit.spc.authorization.AuthorizationException;
import com.intuit.spc.authorization.AuthorizationServerError;
import com.intuit.spc.authorization.internal.AuthorizationExceptionFactory;
import com.intuit.spc.authorization.internal.SecureData;
import com.intuit.spc.authorization.internal.transactions.AuthorizationServerErrorParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class RequestSignInViaWebTransaction {
    // Keep a list of all previously generated states so we can use it to validate the response states.
    private static Collection<String> sPreviouslyGeneratedStates = new ArrayList<String>();

    private SecureData mSecureData;
    private Context mAndroidContext;
    private Collection<String> mScopes;
    private String mRealmId;
    private String mNamespaceId;
    private Map<String,String> mExtraParameters;

    public RequestSignInViaWebTransaction(SecureData secureData, Context androidContext) {
        this.mSecureData = secureData;
        this.mAndroidContext = androidContext;
    }

    /** Gets optional data associated with a platform app. */
    protected SecureData getSecureData() {
        return this.mSecureData;
    }

    /** Gets the Android application/activity context associated with the transaction. */
    protected Context getAndroidContext() {
        return this.mAndroidContext;
    }

    /** The collection of scopes to request authorization for. */
    protected Collection<String> getScopes() {
        return this.mScopes;
    }

    /** Sets the collection of scopes to request authorization for. */
    public void setScopes(Collection<String> value) {
        this.mScopes = value;
    }

    /** Gets the identifier of a control zone that the end-user selected during sign-in. */
    protected String getRealmId() {
        return this.mRealmId;
    }

    /** Sets the identifier of a control zone that the end-user selected during sign-in. */
    protected void setRealmId(String realmId) {
        this.mRealmId = realmId;
    }

    /** Gets the identifier of a customer prefix that the end-user selected during sign-in. */
    protected String getNamespaceId() {
        return this.mNamespaceId;
    }

    /** Sets the identifier of a customer prefix that the end-user selected during sign-in. */
    protected void setNamespaceId(String namespaceId) {
        this.mNamespaceId = namespaceId;
    }

    /** Gets additional query parameters appended to the sign-in request. */
    protected Map<String,String> getExtraParameters() {
        return this.mExtraParameters;
    }

    /** Sets additional query parameters appended to the sign-in request. */
    public void setExtraParameters(Map<String,String> value) {
        this.mExtraParameters = value;
    }

    /** Generates an HTTP sign-in request. */
    public Uri generateRequest(Uri signInUrl, Uri redirectUri) throws Exception {
        // Set up the sign-in URL (using the base sign-in URL).
        String urlText = signInUrl.toString();
        if(signInUrl.getQuery() != null && signInUrl.getQuery().length() != 0) {
            urlText += "&";
        } else {
            urlText += "?";
        }

        // Request an authorization code.
        urlText += "response_type=code";

        // Provide the OAuth client ID.
        urlText += "&client_id=" + URLEncoder.encode(getSecureData().getClientId(), "utf-8");

        // Provide the OAuth redirect URI.
        urlText += "&redirect_uri=" + URLEncoder.encode(redirectUri.toString(), "utf-8");;

        // List out the requested scopes.
        if(this.getScopes() != null) {
            // Scopes are joined with single spaces and the trailing space is trimmed, so ["a",
            // "b"] becomes "a b", which is encoded as "a+b"; an empty collection still sends
            // "scope=".
            String scopesValue = "";
            for(String scope : this.getScopes()) {
                scopesValue += scope + " ";
            }
            scopesValue = scopesValue.trim();
            urlText += "&scope=" + URLEncoder.encode(scopesValue, "utf-8");
        }

        // Provide the control zone ID, if needed.
        if(this.getRealmId() != null && this.getRealmId().length() > 0) {
            urlText += "&x_realm_id=" + URLEncoder.encode(this.getRealmId(), "utf-8");
        }

        // Provide the customer prefix, if needed.
        if(this.getNamespaceId() != null && this.getNamespaceId().length() > 0) {
            urlText += "&x_namespace_id=" + URLEncoder.encode(this.getNamespaceId(), "utf-8");
        }

        // Inject our randomly-generated state so we can identify this request later on.
        String state = UUID.randomUUID().toString();
        // The state is recorded before the URL is returned, so handleResponse can match it when
        // the redirect comes back.
        sPreviouslyGeneratedStates.add(state);
        urlText += "&state=" + URLEncoder.encode(state, "utf-8");

        // Inject any additional query parameters.
        if(this.getExtraParameters() != null) {
            // Extra parameters come after the standard ones and are not checked for duplicates, so
            // a key such as "state" would appear twice in the URL.
            for(String key : this.getExtraParameters().keySet()) {
                urlText += "&" + URLEncoder.encode(key, "utf-8") + "=";
                urlText += URLEncoder.encode(this.getExtraParameters().get(key), "utf-8");
            }
        }

        // Parse into an Uri.
        Uri url = Uri.parse(urlText);
        return url;
    }

    public static class ResponseData {
        public Uri redirectUri;
        public String authorizationCode;
        public String username;
    }

    /** Processes an HTTP sign-in response and returns useful information such as the authorization code and end-user name. */
    public ResponseData handleResponse(Uri responseUri) throws AuthorizationException {
        // Parse out any error, if this is an error response.
        String errorResponseValue = responseUri.getQueryParameter("error");
        if(errorResponseValue != null && errorResponseValue.length() > 0) {
            // If this is an invalid or unauthorized client error, clear out any locally-cached secrets.
            AuthorizationServerError responseError = AuthorizationServerErrorParser.parse(errorResponseValue);
            // Only these two errors clear all secure data; every other server error leaves it in
            // place before the exception is thrown.
            if(responseError == AuthorizationServerError.INVALID_CLIENT || responseError == AuthorizationServerError.UNAUTHORIZED_CLIENT) {
                this.getSecureData().deleteAll();
            }

            // Throw an exception with the remote error message.
            throw AuthorizationExceptionFactory.createServerErrorException(
                    errorResponseValue,
                    responseUri.getQueryParameter("error_description"),
                    responseUri.getQueryParameter("error_uri"),
                    responseUri.getQueryParameter("state"));
        }

        // Parse out the redirect URI, without its query string.
        ResponseData result = new ResponseData();
        String redirectUriText = responseUri.toString();
        // Assumes the response URI has a query string; without a '?' indexOf returns -1 and
        // substring throws. The query is dropped so only the bare URI remains for the token
        // request.
        result.redirectUri = Uri.parse(redirectUriText.substring(0, redirectUriText.indexOf('?')));

        // Obtain the authorization code.
        result.authorizationCode = responseUri.getQueryParameter("code");
        if(result.authorizationCode == null || result.authorizationCode.length() == 0) {
            throw AuthorizationExceptionFactory.createMissingResponseValueException("code");
        }

        // Check the state against the previously generated states.
        String state = responseUri.getQueryParameter("state");
        if(state == null || state.length() == 0) {
            throw AuthorizationExceptionFactory.createMissingResponseValueException("state");
        }
        // The state is checked only after the code is found, so a response missing the code fails
        // without consuming its state.
        Boolean foundPreviouslyGeneratedState = false;
        for(String previouslyGeneratedState : sPreviouslyGeneratedStates) {
            // The comparison ignores case, and a matched state is removed so it can be used only
            // once; the break right after the removal keeps the loop from failing with a
            // concurrent-modification error.
            if(previouslyGeneratedState.equalsIgnoreCase(state)) {
                foundPreviouslyGeneratedState = true;
                sPreviouslyGeneratedStates.remove(previouslyGeneratedState);
                break;
            }
        }
        if(foundPreviouslyGeneratedState == false) {
            throw AuthorizationExceptionFactory.createInvalidResponseValueException("state", state);
        }

        // Obtain the name of the end-user.
        result.username = responseUri.getQueryParameter("x_username");
        // The username is checked last, so a response with no username fails after its state has
        // already been consumed.
        if(result.username == null || result.username.length() == 0) {
            throw AuthorizationExceptionFactory.createMissingResponseValueException("x_username");
        }

        return result;
    }
}
