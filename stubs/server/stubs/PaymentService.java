// Small working replacement for the payments-to-friends service (not the real one), under /venmo/,
// answering the calls of the app's VenmoAPIService and VenmoWebviewActivity: the sign-in page of the
// authorize step, the exchange of a code or a refresh token for tokens, a user's friends (in pages)
// and payments and charges between users. Clients, users, friends and balances come from the store's
// "venmo" object (stubs/data/store.json); codes, tokens and payments are added to it in memory.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentService implements HttpHandler {

    static final long CODE_SECONDS = 300;
    static final long TOKEN_SECONDS = 1800;
    /** Friends per page at most: small, so that a short friends list already comes in pages. */
    static final int FRIENDS_PAGE = 2;
    static final String OAUTH = "OAuthException";

    private static final Pattern FRIENDS = Pattern.compile("/v1/users/(\\d+)/friends");

    private final Store store;

    public PaymentService(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            AppServer.Call call = new AppServer.Call(exchange);
            String path = exchange.getRequestURI().getPath().substring("/venmo".length());
            boolean post = exchange.getRequestMethod().equals("POST");
            if (path.equals("/v1/oauth/authorize")) {
                authorize(call, post);
                return;
            }
            Matcher friends = FRIENDS.matcher(path);
            JsonObject reply;
            try {
                reply = store.with(root -> {
                    JsonObject venmo = Store.table(root, "venmo");
                    if (path.equals("/v1/oauth/access_token") && post) {
                        return accessToken(venmo, call);
                    } else if (friends.matches() && !post) {
                        return friends(venmo, call, Long.parseLong(friends.group(1)));
                    } else if (path.equals("/v1/payments") && post) {
                        return payment(venmo, call);
                    }
                    throw new AppServer.Refusal("NotFoundException", "No such endpoint: " + path);
                });
            } catch (AppServer.Refusal refusal) {
                reply = AppServer.error(refusal.exception, refusal.getMessage());
            }
            AppServer.send(exchange, reply.has("error") ? 400 : 200, reply);
        } finally {
            exchange.close();
        }
    }

    /**
     * The authorize step: GET shows the sign-in page of a known client; POST checks the user's name
     * (or email) and password and sends the browser to the client's callback with a one-time code, or
     * with an error when the user denies access. Wrong credentials show the page again.
     */
    private void authorize(AppServer.Call call, boolean post) throws IOException {
        String clientId = call.param("client_id");
        String scope = call.param("scope") == null ? "" : call.param("scope");
        String callback = "venmo" + clientId + "://oauth";
        String location = store.with(root -> {
            JsonObject venmo = Store.table(root, "venmo");
            if (clientId == null || !Store.table(venmo, "clients").has(clientId)) {
                return null;
            }
            if (!post) {
                return "";
            }
            if (call.param("deny") != null) {
                return callback + "?error=access_denied";
            }
            JsonObject user = null;
            for (JsonElement element : venmo.getAsJsonArray("users")) {
                JsonObject candidate = element.getAsJsonObject();
                String login = call.param("username");
                if (login != null && (login.equalsIgnoreCase(candidate.get("username").getAsString())
                        || login.equalsIgnoreCase(candidate.get("email").getAsString()))
                        && candidate.get("password").getAsString().equals(call.param("password"))) {
                    user = candidate;
                }
            }
            if (user == null) {
                return "";
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            JsonObject grant = new JsonObject();
            grant.addProperty("userId", user.get("id").getAsLong());
            grant.addProperty("clientId", clientId);
            grant.addProperty("scope", scope);
            grant.addProperty("expires_at", System.currentTimeMillis() + CODE_SECONDS * 1000);
            Store.table(venmo, "codes").add(code, grant);
            return callback + "?code=" + code;
        });
        if (location == null) {
            text(call.exchange, 400, "Unknown client.");
        } else if (!location.isEmpty()) {
            call.exchange.getResponseHeaders().set("Location", location);
            call.exchange.sendResponseHeaders(302, -1);
        } else {
            text(call.exchange, 200, "<html><body><h3>Log in to allow access to your payments account</h3>"
                    + (post ? "<p>Wrong username or password.</p>" : "")
                    + "<form method=\"post\" action=\"/venmo/v1/oauth/authorize\">"
                    + "<input type=\"hidden\" name=\"client_id\" value=\"" + clientId + "\">"
                    + "<input type=\"hidden\" name=\"scope\" value=\"" + scope.replaceAll("[^a-z_ ]", "") + "\">"
                    + "<input name=\"username\" placeholder=\"Username or email\">"
                    + "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
                    + "<button type=\"submit\">Allow</button> <button type=\"submit\" name=\"deny\" value=\"1\">Deny</button>"
                    + "</form></body></html>");
        }
    }

    /** A code (used once) or a refresh token of a known client, exchanged for new tokens. */
    private static JsonObject accessToken(JsonObject venmo, AppServer.Call call) {
        String clientId = call.param("client_id");
        JsonObject clients = Store.table(venmo, "clients");
        if (clientId == null || !clients.has(clientId) || !clients.get(clientId).getAsString().equals(call.param("client_secret"))) {
            throw new AppServer.Refusal(OAUTH, "Auth failed: unknown client or wrong secret");
        }
        long userId;
        JsonObject reply = new JsonObject();
        if (call.param("code") != null) {
            JsonElement grant = Store.table(venmo, "codes").remove(call.param("code"));
            if (grant == null || grant.getAsJsonObject().get("expires_at").getAsLong() < System.currentTimeMillis()
                    || !clientId.equals(grant.getAsJsonObject().get("clientId").getAsString())) {
                throw new AppServer.Refusal(OAUTH, "Auth code is invalid or expired");
            }
            userId = grant.getAsJsonObject().get("userId").getAsLong();
            JsonObject user = user(venmo, userId);
            reply.addProperty("balance", user.get("balance").getAsBigDecimal());
            reply.add("user", profile(user, true));
        } else {
            JsonElement owner = Store.table(venmo, "refreshTokens").remove(String.valueOf(call.param("refresh_token")));
            if (owner == null) {
                throw new AppServer.Refusal(OAUTH, "Invalid refresh token");
            }
            userId = owner.getAsLong();
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        JsonObject token = new JsonObject();
        token.addProperty("userId", userId);
        token.addProperty("expires_at", System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        Store.table(venmo, "tokens").add(access, token);
        Store.table(venmo, "refreshTokens").addProperty(refresh, userId);
        reply.addProperty("access_token", access);
        reply.addProperty("refresh_token", refresh);
        reply.addProperty("expires_in", TOKEN_SECONDS);
        reply.addProperty("token_type", "bearer");
        return reply;
    }

    /** One page of a user's friends: limit (at most a page) from offset, with the next page's address. */
    private static JsonObject friends(JsonObject venmo, AppServer.Call call, long userId) {
        signedIn(venmo, call);
        JsonArray ids = user(venmo, userId).getAsJsonArray("friends");
        int limit = Math.min(FRIENDS_PAGE, Math.max(1, number(call.param("limit"), FRIENDS_PAGE)));
        int offset = Math.max(0, number(call.param("offset"), 0));
        JsonArray data = new JsonArray();
        for (int i = offset; i < Math.min(ids.size(), offset + limit); i++) {
            data.add(profile(user(venmo, ids.get(i).getAsLong()), false));
        }
        JsonObject pagination = new JsonObject();
        if (offset + limit < ids.size()) {
            pagination.addProperty("next", "http://" + call.header("Host") + "/venmo/v1/users/" + userId
                    + "/friends?limit=" + limit + "&offset=" + (offset + limit));
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.add("pagination", pagination);
        return reply;
    }

    /**
     * A payment (positive amount) moves the money from the payer's balance to the friend's at once;
     * a charge (negative amount) asks the friend for it and stays pending. Either needs a note.
     */
    private static JsonObject payment(JsonObject venmo, AppServer.Call call) {
        JsonObject actor = user(venmo, signedIn(venmo, call));
        Long targetId = call.param("user_id") == null || !call.param("user_id").matches("\\d+") ? null : Long.valueOf(call.param("user_id"));
        if (targetId == null || targetId == actor.get("id").getAsLong()) {
            throw new AppServer.Refusal("InvalidRecipientException", "Choose another user to pay or charge");
        }
        JsonObject target = user(venmo, targetId);
        BigDecimal amount;
        try {
            amount = new BigDecimal(String.valueOf(call.param("amount")));
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() == 0 || amount.stripTrailingZeros().scale() > 2) {
            throw new AppServer.Refusal("InvalidAmountException", "The amount must be a non-zero sum in cents");
        }
        if (call.param("note") == null || call.param("note").trim().isEmpty()) {
            throw new AppServer.Refusal("MissingNoteException", "A note is required");
        }
        boolean pay = amount.signum() > 0;
        BigDecimal balance = actor.get("balance").getAsBigDecimal();
        if (pay && balance.compareTo(amount) < 0) {
            throw new AppServer.Refusal("InsufficientFundsException", "Your balance is too low for this payment");
        }
        if (pay) {
            balance = balance.subtract(amount);
            actor.addProperty("balance", balance);
            target.addProperty("balance", target.get("balance").getAsBigDecimal().add(amount));
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        payment.addProperty("action", pay ? "pay" : "charge");
        payment.addProperty("status", pay ? "settled" : "pending");
        payment.addProperty("amount", amount.abs());
        payment.addProperty("note", call.param("note"));
        payment.addProperty("audience", call.param("audience") == null ? "private" : call.param("audience"));
        payment.addProperty("actor", actor.get("id").getAsLong());
        payment.add("target", profile(target, false));
        payment.addProperty("date_created", Instant.now().toString());
        if (!venmo.has("payments")) {
            venmo.add("payments", new JsonArray());
        }
        venmo.getAsJsonArray("payments").add(payment);
        JsonObject data = new JsonObject();
        data.addProperty("balance", balance);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.add("payment", payment);
        return reply;
    }

    /** The user id of the request's access token; a missing, unknown or expired one is refused. */
    private static long signedIn(JsonObject venmo, AppServer.Call call) {
        JsonElement token = Store.table(venmo, "tokens").get(String.valueOf(call.param("access_token")));
        if (token == null || token.getAsJsonObject().get("expires_at").getAsLong() < System.currentTimeMillis()) {
            throw new AppServer.Refusal(OAUTH, "OAuth access token is invalid or expired");
        }
        return token.getAsJsonObject().get("userId").getAsLong();
    }

    private static JsonObject user(JsonObject venmo, long id) {
        for (JsonElement user : venmo.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("id").getAsLong() == id) {
                return user.getAsJsonObject();
            }
        }
        throw new AppServer.Refusal("NotFoundException", "No such user: " + id);
    }

    /** A user as others see them; with own, also the fields only the user sees. */
    private static JsonObject profile(JsonObject user, boolean own) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", user.get("id").getAsString());
        for (String field : new String[] {"username", "display_name", "first_name", "last_name", "about", "profile_picture_url"}) {
            profile.add(field, user.get(field));
        }
        if (own) {
            for (String field : new String[] {"email", "phone", "date_joined"}) {
                profile.add(field, user.get(field));
            }
            profile.addProperty("friends_count", user.getAsJsonArray("friends").size());
        }
        return profile;
    }

    private static int number(String text, int otherwise) {
        return text != null && text.matches("\\d{1,6}") ? Integer.parseInt(text) : otherwise;
    }

    private static void text(HttpExchange exchange, int status, String html) throws IOException {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
