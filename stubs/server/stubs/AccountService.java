// Small working replacement for the institution calls of the app's own server (not the real one):
// the popular list and the paged search of institutions, the sign-in form each institution asks
// for, adding or fixing a login with credentials checked against the bank customers the store holds
// (with the institution's security question where it has one), and deleting a login. Institutions,
// bank customers, logins and accounts come from the store (stubs/data/store.json); a login that is
// added or fixed reports its progress through mobilePoll.xevent (AppServer) with its pollsLeft.
// Institution logos are served from the img/fi folder beside the data file.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountService implements HttpHandler {

    /** The paths this handler serves. */
    static final String[] PATHS = {"/mobilePopularFi.xevent", "/mobileFiSearch.xevent", "/mobileAccount.xevent",
            "/mobileAddAccount.xevent", "/mobileDeleteFILogin.xevent", "/img/fi/"};
    /** Search results per page (small, so that the few institutions of the data file page). */
    static final int SEARCH_PAGE = 2;

    static final int STATUS_OK = 901;
    static final int STATUS_MFA = 181;
    static final int STATUS_BAD_CREDENTIALS = 1201;
    static final int STATUS_REFUSED = 5001;

    private final Store store;
    private final Path logos;
    private final SecureRandom random = new SecureRandom();

    public AccountService(Store store, Path logos) {
        this.store = store;
        this.logos = logos;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            AppServer.Call call = new AppServer.Call(exchange);
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/fi/")) {
                Path logo = logos.resolve(path.substring("/img/fi/".length()));
                boolean found = path.matches("/img/fi/[a-z0-9-]+\\.png") && Files.isRegularFile(logo);
                byte[] image = found ? Files.readAllBytes(logo) : new byte[0];
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
                exchange.getResponseBody().write(image);
                return;
            }
            JsonObject reply = store.with(root -> {
                AppServer.Who who = AppServer.who(root, call);
                if (who == null || who.dataSet == null) {
                    return typed("TOKEN_INVALID");
                }
                switch (path) {
                    case "/mobilePopularFi.xevent":
                        return popular(root);
                    case "/mobileFiSearch.xevent":
                        return search(root, call);
                    case "/mobileAccount.xevent":
                        return form(root, who, call);
                    case "/mobileAddAccount.xevent":
                        return addAccount(root, who, call);
                    default:
                        return deleteLogin(root, who, call);
                }
            });
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    // mobilePopularFi.xevent: the institutions marked popular.
    private static JsonObject popular(JsonObject root) {
        JsonArray list = new JsonArray();
        for (JsonObject institution : AppServer.rows(root, "institutions")) {
            if (bool(institution, "popular")) {
                JsonObject item = new JsonObject();
                item.add("fiId", institution.get("fiId"));
                item.add("fiName", institution.get("fiName"));
                item.addProperty("provideCredentials", bool(institution, "provideCredentials"));
                list.add(item);
            }
        }
        JsonObject reply = typed("FI_POPULAR");
        reply.add("popularFis", list);
        return reply;
    }

    // mobileFiSearch.xevent {query, offset}: the popular matches ("common", on every page) and one
    // page of all the matches, popular ones too, from offset; allCount counts both.
    private static JsonObject search(JsonObject root, AppServer.Call call) {
        String query = call.param("query") == null ? "" : call.param("query").trim().toLowerCase(Locale.US);
        int offset = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
        JsonArray common = new JsonArray();
        List<JsonObject> others = new ArrayList<>();
        for (JsonObject institution : AppServer.rows(root, "institutions")) {
            if (institution.has("fields") && institution.get("fiName").getAsString().toLowerCase(Locale.US).contains(query)) {
                if (bool(institution, "popular")) {
                    common.add(detail(institution));
                }
                others.add(institution);
            }
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(others.size(), offset + SEARCH_PAGE); i++) {
            page.add(detail(others.get(i)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("allCount", common.size() + others.size());
        data.add("common", common);
        data.add("filist", page);
        JsonObject reply = typed("FI_SEARCH");
        reply.add("data", data);
        return reply;
    }

    private static JsonObject detail(JsonObject institution) {
        JsonObject item = new JsonObject();
        item.add("id", institution.get("fiId"));
        item.add("name", institution.get("fiName"));
        item.addProperty("type", 0);
        item.addProperty("isPopular", bool(institution, "popular"));
        item.addProperty("isMfa", institution.has("mfaQuestion"));
        for (String key : new String[] {"logo", "supplementalText", "supplementalLink", "phone"}) {
            item.addProperty(key, string(institution, key) == null ? "" : string(institution, key));
        }
        item.addProperty("provideCredentials", bool(institution, "provideCredentials"));
        return item;
    }

    // mobileAccount.xevent: with task=true the sign-in form of the institution (fiId) or of the
    // login's institution (filoginId); with task=false the login's pending security question.
    private static JsonObject form(JsonObject root, AppServer.Who who, AppServer.Call call) {
        JsonObject login = login(root, who, call.param("filoginId"));
        JsonObject institution = login != null ? institution(root, login.get("fiId").getAsLong())
                : institution(root, number(call.param("fiId")));
        JsonObject reply = typed("ACCOUNT");
        if (institution == null || !institution.has("fields")) {
            reply.addProperty("error", "No such institution");
            return reply;
        }
        String fiName = institution.get("fiName").getAsString();
        JsonArray form = new JsonArray();
        if ("false".equals(call.param("task"))) {
            if (login == null || !String.valueOf(login.get("mfaRequestId")).equals(call.param("mfaRequestId"))) {
                reply.addProperty("error", "No security question is pending");
                return reply;
            }
            form.add(field("label", null, institution.get("mfaQuestion").getAsString(), fiName));
            form.add(field("TEXT", "mfaAnswer", null, null));
            JsonObject hidden = field("HIDDEN", "mfaRequestId", null, null);
            hidden.addProperty("value", call.param("mfaRequestId"));
            form.add(hidden);
        } else {
            for (JsonElement element : institution.getAsJsonArray("fields")) {
                JsonObject field = element.getAsJsonObject();
                form.add(field("label", null, field.get("label").getAsString(), fiName));
                form.add(field(field.get("type").getAsString(), field.get("name").getAsString(), null, null));
            }
        }
        reply.add("form", form);
        return reply;
    }

    private static JsonObject field(String type, String name, String label, String fiName) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        if (name != null) {
            item.addProperty("name", name);
        }
        if (label != null) {
            item.addProperty("label", label);
            item.addProperty("fiName", fiName);
        }
        return item;
    }

    // mobileAddAccount.xevent: adds a login (fiId), or signs an existing one in again (filoginId):
    // the form's fields are checked against the institution's bank customers; then the security
    // question where the institution has one, answered by mfaAnswer with the mfaRequestId it gave.
    // A login that signs in gets its customer's accounts and starts its refresh (mobilePoll).
    private JsonObject addAccount(JsonObject root, AppServer.Who who, AppServer.Call call) {
        JsonObject reply = typed("ACCOUNT_STATUS");
        JsonObject login = login(root, who, call.param("filoginId"));
        JsonObject institution = login != null ? institution(root, login.get("fiId").getAsLong())
                : institution(root, number(call.param("fiId")));
        if (institution == null || !institution.has("fields") || call.param("filoginId") != null && login == null) {
            reply.addProperty("fiLoginStatus", STATUS_REFUSED);
            reply.add("errorContent", errorContent("This institution can't be added", "Choose another institution.",
                    button("btnErrorIgnore", "OK", 1)));
            return reply;
        }
        String fiName = institution.get("fiName").getAsString();
        if (login == null) {
            login = new JsonObject();
            login.addProperty("fiLoginId", nextId(root, "fiLogins", "fiLoginId", 7000));
            login.addProperty("userId", who.userId());
            login.add("fiId", institution.get("fiId"));
            login.addProperty("isManual", false);
            login.addProperty("lastUpdatedTime", System.currentTimeMillis() / 1000);
            root.getAsJsonArray("fiLogins").add(login);
        }
        reply.add("filoginId", login.get("fiLoginId"));
        login.addProperty("pollsLeft", 0);

        if (call.param("mfaAnswer") != null) {
            boolean pending = login.has("mintStatus") && login.get("mintStatus").getAsInt() == STATUS_MFA
                    && String.valueOf(login.get("mfaRequestId")).equals(call.param("mfaRequestId"));
            if (pending && institution.get("mfaAnswer").getAsString().equalsIgnoreCase(call.param("mfaAnswer").trim())) {
                signedIn(root, institution, login);
            } else {
                askQuestion(institution, login, reply, institution.get("mfaQuestion").getAsString() + " (the last answer didn't match)");
            }
            return reply;
        }

        JsonObject customer = null;
        for (JsonObject candidate : AppServer.rows(root, "bankCustomers")) {
            boolean matches = candidate.get("fiId").equals(institution.get("fiId"));
            for (JsonElement element : institution.getAsJsonArray("fields")) {
                String name = element.getAsJsonObject().get("name").getAsString();
                matches &= candidate.get(name).getAsString().equals(call.param(name));
            }
            if (matches && (!login.has("customer") || login.get("customer").equals(candidate.get("customer")))) {
                customer = candidate;
            }
        }
        if (customer == null) {
            login.addProperty("mintStatus", STATUS_BAD_CREDENTIALS);
            login.add("errorContent", errorContent("Check your sign-in",
                    fiName + " didn't accept this user ID and password.",
                    button("btnErrorEdit", "Edit", 1), button("btnErrorIgnore", "Ignore", 2), button("btnErrorRetry", "Retry", 3)));
            return reply;
        }
        login.add("customer", customer.get("customer"));
        if (institution.has("mfaQuestion")) {
            askQuestion(institution, login, reply, institution.get("mfaQuestion").getAsString());
        } else {
            signedIn(root, institution, login);
        }
        return reply;
    }

    /** The login waits for the answer to the institution's question (the poll shows it terminal). */
    private void askQuestion(JsonObject institution, JsonObject login, JsonObject reply, String text) {
        long requestId = 1 + random.nextInt(Integer.MAX_VALUE);
        login.addProperty("mintStatus", STATUS_MFA);
        login.addProperty("mfaRequestId", requestId);
        login.add("errorContent", errorContent("Security question", institution.get("fiName").getAsString() + " asks: " + text,
                button("btnErrorUpdate", "Answer", 1), button("btnErrorIgnore", "Cancel", 2)));
        reply.addProperty("mfaRequestId", requestId);
    }

    /** The login is signed in: its customer's accounts exist, and its refresh starts. */
    private static void signedIn(JsonObject root, JsonObject institution, JsonObject login) {
        login.addProperty("mintStatus", STATUS_OK);
        login.remove("errorContent");
        login.remove("mfaRequestId");
        login.add("pollsLeft", institution.get("refreshPolls"));
        login.addProperty("lastUpdatedTime", System.currentTimeMillis() / 1000);
        boolean hasAccounts = false;
        for (JsonObject account : AppServer.rows(root, "accounts")) {
            hasAccounts |= account.get("fiLoginId").equals(login.get("fiLoginId"));
        }
        for (JsonObject customer : AppServer.rows(root, "bankCustomers")) {
            if (!hasAccounts && customer.get("fiId").equals(institution.get("fiId")) && customer.get("customer").equals(login.get("customer"))) {
                for (JsonElement element : customer.getAsJsonArray("accounts")) {
                    JsonObject account = element.getAsJsonObject().deepCopy();
                    account.addProperty("accountId", nextId(root, "accounts", "accountId", 9000));
                    account.add("userId", login.get("userId"));
                    account.add("fiLoginId", login.get("fiLoginId"));
                    root.getAsJsonArray("accounts").add(account);
                }
            }
        }
    }

    // mobileDeleteFILogin.xevent {filoginId}: the login, its accounts and their transactions go.
    private static JsonObject deleteLogin(JsonObject root, AppServer.Who who, AppServer.Call call) {
        JsonObject reply = typed("DELETE_FILOGIN");
        JsonObject login = login(root, who, call.param("filoginId"));
        if (login == null) {
            reply.addProperty("error", "No such login");
            return reply;
        }
        root.getAsJsonArray("fiLogins").remove(login);
        for (JsonObject account : AppServer.rows(root, "accounts")) {
            if (account.get("fiLoginId").equals(login.get("fiLoginId"))) {
                root.getAsJsonArray("accounts").remove(account);
                for (JsonObject txn : AppServer.rows(root, "transactions")) {
                    if (txn.get("accountId").equals(account.get("accountId"))) {
                        txn.addProperty("deleted", true);
                        txn.addProperty("modified", Instant.now().toString());
                    }
                }
            }
        }
        return reply;
    }

    // ---------------------------------------------------------------------------------------------

    /** The user's login with this id, or null. */
    private static JsonObject login(JsonObject root, AppServer.Who who, String id) {
        Long loginId = number(id);
        for (JsonObject login : AppServer.owned(root, "fiLogins", who.userId())) {
            if (loginId != null && login.get("fiLoginId").getAsLong() == loginId) {
                return login;
            }
        }
        return null;
    }

    private static JsonObject institution(JsonObject root, Long fiId) {
        for (JsonObject institution : AppServer.rows(root, "institutions")) {
            if (fiId != null && institution.get("fiId").getAsLong() == fiId) {
                return institution;
            }
        }
        return null;
    }

    private static long nextId(JsonObject root, String table, String key, long first) {
        long next = first;
        for (JsonObject row : AppServer.rows(root, table)) {
            next = Math.max(next, row.get(key).getAsLong() + 1);
        }
        return next;
    }

    /** The error descriptor the app shows: {headline, screens{text, subtext, buttons}}. */
    private static JsonObject errorContent(String headline, String subtext, JsonObject... buttons) {
        JsonObject screens = new JsonObject();
        screens.addProperty("text", headline);
        screens.addProperty("subtext", subtext);
        JsonArray list = new JsonArray();
        for (JsonObject button : buttons) {
            list.add(button);
        }
        screens.add("buttons", list);
        JsonObject content = new JsonObject();
        content.addProperty("headline", headline);
        content.add("screens", screens);
        return content;
    }

    private static JsonObject button(String name, String label, int importance) {
        JsonObject button = new JsonObject();
        button.addProperty("name", name);
        button.addProperty("label", label);
        button.addProperty("importance", importance);
        return button;
    }

    private static JsonObject typed(String responseType) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseType", responseType);
        return reply;
    }

    private static boolean bool(JsonObject row, String name) {
        return row.has(name) && row.get(name).getAsBoolean();
    }

    private static String string(JsonObject row, String name) {
        return row.has(name) && !row.get(name).isJsonNull() ? row.get(name).getAsString() : null;
    }

    private static Long number(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
