/*
 * Runs AuthorizationClient's sign-in jobs against a StubServer on a loopback port, one server per
 * test. Each test checks the client's AuthorizationState and what the server or local storage
 * holds afterwards. Most tests first activate, which registers the client, and then sign in,
 * because later calls need those steps in that order. secureData opens the client's stored data a
 * second time to read tokens and the client id, and the server's store is edited to stage cases
 * such as a removed client. await drives the async forms by idling the main looper until their
 * handler answers.
 */
package com.intuit.spc.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.intuit.spc.authorization.internal.SecureData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.crypto.SecretKey;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stubs.StubServer;

/** The sign-in jobs through AuthorizationClient against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationClientTest {

    private static final String APP_TOKEN = "test-app-token";
    private static final String USER = "demo@example.com";
    private static final String PASSWORD = "Demo-pass1";
    /**
     * The redirect URI uses the app's package as its scheme; it is passed both when building the
     * web request and when trading a code.
     */
    private static final Uri REDIRECT = Uri.parse("com.intuit.qm2014://signin");
    /**
     * A Bearer challenge that names invalid_token, the form used below for a rejected access
     * token.
     */
    private static final String CHALLENGE = "Bearer realm=\"data\", error=\"invalid_token\"";

    private StubServer server;
    private Context context;
    private URL base;
    private AuthorizationClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed, and the real port is read back through getPort to build base.
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        base = new URL("http://127.0.0.1:" + server.getPort() + "/");
        // Most tests use a null key, the same one secureData passes, so both read the same stored
        // entries.
        client = new AuthorizationClient(context, base, APP_TOKEN, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void changedKeyKeepsTheDataAndDeleteAllDataForgetsIt() throws Exception {
        client = new AuthorizationClient(context, base, APP_TOKEN, AuthorizationClient.generateEncryptionKey());
        signIn();
        SecretKey newKey = AuthorizationClient.generateEncryptionKey();
        client.changeEncryptionKey(newKey);
        // A second client opened with the new key reads the same signed-in data, so changing the
        // key kept that data rather than dropping it.
        AuthorizationClient reopened = new AuthorizationClient(context, base, APP_TOKEN, newKey);
        assertEquals(AuthorizationState.SIGNED_IN, reopened.getAuthorizationState());
        assertEquals(USER, reopened.getUsername());

        // Deleting through reopened also resets the first client, because both read the same
        // stored data.
        reopened.deleteAllData();
        assertEquals(AuthorizationState.ACTIVATION_REQUIRED, client.getAuthorizationState());
        assertNull(client.getUsername());
    }

    @Test
    public void activateRegistersTheClient() throws Exception {
        assertEquals(AuthorizationState.ACTIVATION_REQUIRED, client.getAuthorizationState());
        client.activate();
        assertEquals(AuthorizationState.SIGNED_OUT, client.getAuthorizationState());
    }

    // An access token is taken as valid only while it has 30 s left.
    @Test
    public void stateKeepsAThirtySecondMargin() throws Exception {
        client.activate();
        // With 20 s left, 20 − 30 is below the margin, so the token counts as expired at once;
        // with 60 s, 30 s remain and the state is signed in.
        client.setAccessTokenExpirationOverride(20L);
        client.signIn(USER, PASSWORD);
        assertEquals(AuthorizationState.REFRESH_ACCESS_TOKEN_REQUIRED, client.getAuthorizationState());
        client.setAccessTokenExpirationOverride(60L);
        client.signIn(USER, PASSWORD);
        assertEquals(AuthorizationState.SIGNED_IN, client.getAuthorizationState());
    }

    @Test
    public void signInWithPasswordOrClientCredentials() throws Exception {
        client.activate();
        try {
            client.signIn(USER, "wrong");
            fail();
        } catch (AuthorizationException e) {
            // The sync form wraps the failure: the thrown AuthorizationException has an
            // InvalidSignInException as its cause.
            assertTrue(e.getCause() instanceof InvalidSignInException);
        }
        // A failed sign-in leaves the activated client signed out, not back at activation.
        assertEquals(AuthorizationState.SIGNED_OUT, client.getAuthorizationState());

        assertEquals(Arrays.asList("a", "b"), client.signIn(USER, PASSWORD, Arrays.asList("a", "b")));
        assertEquals(AuthorizationState.SIGNED_IN, client.getAuthorizationState());
        assertEquals(USER, client.getUsername());

        String userToken = secureData().getAccessToken();
        // The no-argument signIn gets a new access token without a password and keeps the stored
        // username.
        client.signIn();
        assertEquals(AuthorizationState.SIGNED_IN, client.getAuthorizationState());
        assertNotEquals(userToken, secureData().getAccessToken());
        assertEquals(USER, client.getUsername());
    }

    @Test
    public void browserSignInTradesTheCodeForTokens() throws Exception {
        client.activate();
        // signInPage acts as the browser and returns the redirect carrying the code and the state
        // this client made in webRequest.
        client.signInWithWebAuthorizationResponse(Uri.parse(signInPage(webRequest(), PASSWORD)));
        assertEquals(AuthorizationState.SIGNED_IN, client.getAuthorizationState());
        assertEquals(USER, client.getUsername());
    }

    // A code is good once; a refused grant drops the tokens.
    @Test
    public void authorizationCodeIsGoodOnce() throws Exception {
        client.activate();
        String code = Uri.parse(signInPage(webRequest(), PASSWORD)).getQueryParameter("code");
        client.signInWithAuthorizationCode(code, REDIRECT);
        assertEquals(AuthorizationState.SIGNED_IN, client.getAuthorizationState());
        try {
            // Reusing the code fails, and that failure also drops the tokens from the first
            // sign-in.
            client.signInWithAuthorizationCode(code, REDIRECT);
            fail();
        } catch (AuthorizationException e) {
            assertTrue(e.getCause() instanceof InvalidSignInException);
        }
        assertEquals(AuthorizationState.SIGNED_OUT, client.getAuthorizationState());
    }

    // The response must carry a state this client made, and an error is reported.
    @Test
    public void webResponseIsChecked() throws Exception {
        client.activate();
        webRequest();
        try {
            // The state other was never issued by this client, so the response is refused.
            client.signInWithWebAuthorizationResponse(Uri.parse(REDIRECT + "?code=c&state=other&x_username=u"));
            fail();
        } catch (AuthorizationException expected) {
        }
        try {
            // With a wrong password the page redirects with an error instead of a code; the error
            // reaches the test as the cause, whose server error text is access_denied.
            client.signInWithWebAuthorizationResponse(Uri.parse(signInPage(webRequest(), "wrong")));
            fail();
        } catch (AuthorizationException e) {
            assertEquals("access_denied", ((AuthorizationException) e.getCause()).getServerErrorText());
        }
        assertEquals(AuthorizationState.SIGNED_OUT, client.getAuthorizationState());
    }

    @Test
    public void refreshReplacesTheAccessToken() throws Exception {
        signIn();
        String before = secureData().getAccessToken();
        client.setAlwaysSendClientContext(true);
        client.refreshAccessToken();
        assertEquals(AuthorizationState.SIGNED_IN, client.getAuthorizationState());
        assertNotEquals(before, secureData().getAccessToken());
    }

    // A changed client context goes to the server before the refresh.
    @Test
    public void changedClientContextIsSentOnRefresh() throws Exception {
        signIn();
        // Changing the device model changes the client context, so the refresh must send it, and
        // the server's stored copy then shows Model B.
        ShadowBuild.setModel("Model B");
        client.refreshAccessToken();
        assertTrue(serverClientContext().contains("Model B"));
    }

    // A server that no longer knows the client makes the library forget it.
    @Test
    public void unknownClientIsWiped() throws Exception {
        signIn();
        String clientId = secureData().getClientId();
        // Removing the client's entry from the server's clients makes this client unknown there;
        // the value the lambda returns is not used.
        server.getStore().with(root -> root.getAsJsonObject("clients").remove(clientId));
        try {
            client.refreshAccessToken();
            fail();
        } catch (AuthorizationException expected) {
        }
        assertEquals(AuthorizationState.ACTIVATION_REQUIRED, client.getAuthorizationState());
    }

    @Test
    public void checkAuthorizationRefreshesAndGivesTheBearerHeader() throws Exception {
        client.activate();
        // An expiry of 0 s makes the new token stale at once, so the state asks for a refresh.
        client.setAccessTokenExpirationOverride(0L);
        client.signIn(USER, PASSWORD);
        assertEquals(AuthorizationState.REFRESH_ACCESS_TOKEN_REQUIRED, client.getAuthorizationState());

        // A second client with the same context, base, app token and null key sees the stale
        // token, and checkAuthorization refreshes it. The header is compared with the token stored
        // after that refresh.
        CheckAuthorizationResult result = new AuthorizationClient(context, base, APP_TOKEN, null).checkAuthorization();
        assertEquals(AuthorizationState.SIGNED_IN, result.getAuthorizationState());
        assertEquals("Bearer " + secureData().getAccessToken(), result.getWebRequestAuthorizationHeaders().get("Authorization"));
    }

    @Test
    public void signOutRevokesTheRefreshToken() throws Exception {
        signIn();
        // The refresh token and its validity dates are saved before sign-out and then put back, so
        // the next refresh sends a token the server has revoked; the server answers INVALID_GRANT.
        SecureData data = secureData();
        String refreshToken = data.getRefreshToken();
        Date start = data.getRefreshTokenValidStartDateTime();
        Date end = data.getRefreshTokenValidEndDateTime();
        client.signOut();
        assertEquals(AuthorizationState.SIGNED_OUT, client.getAuthorizationState());

        data.setRefreshToken(refreshToken);
        data.setRefreshTokenValidStartDateTime(start);
        data.setRefreshTokenValidEndDateTime(end);
        try {
            client.refreshAccessToken();
            fail();
        } catch (AuthorizationException e) {
            assertEquals(AuthorizationServerError.INVALID_GRANT, ((AuthorizationException) e.getCause()).getServerError());
        }
    }

    @Test
    public void bearerChallengeClearsTheAccessToken() throws Exception {
        signIn();
        // The map form of the response headers; the same check is repeated below with an Apache
        // HttpResponse.
        Map<String, List<String>> headers = Collections.singletonMap("WWW-Authenticate", Collections.singletonList(CHALLENGE));
        assertTrue(client.hasAuthorizationFailureResponse(401, headers));
        // The error is returned, not thrown; it carries INVALID_TOKEN, and the access token is
        // cleared.
        Exception error = client.handleAuthorizationFailureResponse(401, headers);
        assertEquals(AuthorizationServerError.INVALID_TOKEN, ((AuthorizationException) error).getServerError());
        assertEquals(AuthorizationState.REFRESH_ACCESS_TOKEN_REQUIRED, client.getAuthorizationState());

        // A refresh first brings back a valid token, so the second challenge has one to clear.
        client.refreshAccessToken();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 401, "Unauthorized");
        response.addHeader("WWW-Authenticate", CHALLENGE);
        assertTrue(client.hasAuthorizationFailureResponse(response));
        assertNotNull(client.handleAuthorizationFailureResponse(response));
        assertEquals(AuthorizationState.REFRESH_ACCESS_TOKEN_REQUIRED, client.getAuthorizationState());
    }

    // A bad request keeps the token, a missing scope drops it.
    @Test
    public void onlyTokenAndScopeFailuresClearTheAccessToken() throws Exception {
        signIn();
        // A 400 with invalid_request keeps the token, while a 403 with insufficient_scope clears
        // it as invalid_token does.
        client.handleAuthorizationFailureResponse(400, Collections.singletonMap("WWW-Authenticate",
                Collections.singletonList("Bearer realm=\"data\", error=\"invalid_request\"")));
        assertEquals(AuthorizationState.SIGNED_IN, client.getAuthorizationState());
        client.handleAuthorizationFailureResponse(403, Collections.singletonMap("WWW-Authenticate",
                Collections.singletonList("Bearer realm=\"data\", error=\"insufficient_scope\"")));
        assertEquals(AuthorizationState.REFRESH_ACCESS_TOKEN_REQUIRED, client.getAuthorizationState());
    }

    // The async forms answer their handlers on the main thread.
    @Test
    public void asyncSignInFormsReportToTheirHandlers() throws Exception {
        // Each handler puts its arguments into the box, and a null exception means success.
        assertNull(await(box -> client.activateAsync(ex -> box.set(new Object[] {ex})))[0]);
        // Unlike the sync form, the handler receives the InvalidSignInException itself, not
        // wrapped as a cause.
        Object[] wrong = await(box -> client.signInAsync(USER, "wrong", (user, scopes, ex) -> box.set(new Object[] {user, ex})));
        assertTrue(wrong[1] instanceof InvalidSignInException);

        // The blocking page request is made before await, so only the client's own call runs
        // inside it.
        Uri response = Uri.parse(signInPage(webRequest(), PASSWORD));
        Object[] web = await(box -> client.signInAsyncWithWebAuthorizationResponse(response,
                (user, scopes, ex) -> box.set(new Object[] {user, ex})));
        assertNull(web[1]);
        assertEquals(USER, web[0]);
        assertEquals(AuthorizationState.SIGNED_IN, client.getAuthorizationState());
    }

    // Async check (refreshing with always-send on) and sign-out.
    @Test
    public void asyncCheckRefreshesAndSignOutRevokes() throws Exception {
        client.activate();
        client.setAccessTokenExpirationOverride(0L);
        client.signIn(USER, PASSWORD);
        String clientId = secureData().getClientId();
        // The server's stored context for this client is set to stale; the lambda returns null
        // because it has nothing to give back.
        server.getStore().with(root -> {
            root.getAsJsonObject("clients").getAsJsonObject(clientId).addProperty("x_client_context", "stale");
            return null;
        });
        client.setAlwaysSendClientContext(true);
        // The expiry is raised to 3600 s before the check, so the token from its refresh counts as
        // valid and the state is signed in.
        client.setAccessTokenExpirationOverride(3600L);
        Object[] check = await(box -> client.checkAuthorizationAsync((state, headers, ex) -> box.set(new Object[] {state, headers, ex})));
        assertNull(check[2]);
        assertEquals(AuthorizationState.SIGNED_IN, check[0]);
        assertEquals("Bearer " + secureData().getAccessToken(), ((Map<?, ?>) check[1]).get("Authorization"));
        // A context other than stale on the server shows that the refresh sent it.
        assertNotEquals("stale", serverClientContext());

        assertNull(await(box -> client.signOutAsync(ex -> box.set(new Object[] {ex})))[0]);
        assertEquals(AuthorizationState.SIGNED_OUT, client.getAuthorizationState());
    }

    private void signIn() throws Exception {
        client.activate();
        client.signIn(USER, PASSWORD);
    }

    private SecureData secureData() {
        // Opens the stored data with the host, the app token and the null key used by the client
        // from setUp, so it reads the tokens and client id that client saved.
        return new SecureData(context, base.getHost(), APP_TOKEN, null, 0);
    }

    private String serverClientContext() throws Exception {
        // Reads the x_client_context the server keeps under this client's id.
        String clientId = secureData().getClientId();
        return server.getStore().with(root ->
                root.getAsJsonObject("clients").getAsJsonObject(clientId).get("x_client_context").getAsString());
    }

    private Uri webRequest() throws Exception {
        // Builds the authorize request at base plus oauth2/v1/authorize, asking for scope a; the
        // client remembers its state, which webResponseIsChecked relies on.
        return client.createWebSignInRequest(Uri.parse(base + "oauth2/v1/authorize"), REDIRECT, Arrays.asList("a"), null);
    }

    /** Signs in on the stand-in's page as a browser would and returns where it redirects. */
    private static String signInPage(Uri request, String password) throws IOException {
        // Only the username is URL-encoded, because of its @; the passwords used here contain no
        // characters that need encoding.
        URL url = new URL(request + "&username=" + URLEncoder.encode(USER, "UTF-8") + "&password=" + password);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed: the 302 points at the app's own scheme, and only its
        // Location header is wanted.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Starts an async call and idles the main looper until its handler has answered. */
    private static Object[] await(Consumer<AtomicReference<Object[]>> call) throws InterruptedException {
        AtomicReference<Object[]> box = new AtomicReference<>();
        call.accept(box);
        // Up to 1000 rounds of idling and 10 ms sleeps, about 10 s, give the background work time
        // and run the handler once it is posted to the main looper.
        for (int i = 0; i < 1000 && box.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("the handler was not called", box.get());
        return box.get();
    }
}
