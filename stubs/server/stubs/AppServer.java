// Small working replacement for the app's own server (not the real one): the "xevent" form and JSON
// calls under / and the REST calls under /mintapi/, as the app's WebService, APIHttpService and
// RestService send them. Users, data sets, institutions, logins, accounts, categories, budgets,
// alerts, advice, tags and transactions come from the store (stubs/data/store.json); replies are
// worked out from it, and requests change it in memory.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer implements HttpHandler {

    static final long RESET_CODE_SECONDS = 3600;
    static final long AUTH_CODE_SECONDS = 300;
    static final String NOT_AUTHORIZED = "MintUserDataServiceNotAuthorizedException";

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern MINT_AUTH = Pattern.compile("userid=(\\d+),\\s*token=\"([^\"]*)\"");

    private final Store store;
    private final SecureRandom random = new SecureRandom();

    public AppServer(Store store) {
        this.store = store;
    }

    /** One request: its query and form parameters, body and headers. */
    static class Call {
        final HttpExchange exchange;
        final Map<String, String> params = new HashMap<>();
        final String body;
        final byte[] bytes;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            params.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
            bytes = exchange.getRequestBody().readAllBytes();
            body = new String(bytes, StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(body));
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The JSON body of a JSON API call; an empty object when it is missing or not JSON. */
        JsonObject json() {
            try {
                JsonElement element = JsonParser.parseString(body);
                return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    /** The signed-in user of a request and the data set (its user id) it acts for. */
    static class Who {
        final JsonObject user;
        final JsonObject dataSet;

        Who(JsonObject user, JsonObject dataSet) {
            this.user = user;
            this.dataSet = dataSet;
        }

        long userId() {
            return dataSet.get("userId").getAsLong();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/mintapi/")) {
                rest(call, path.substring("/mintapi".length()));
                return;
            }
            switch (path) {
                case "/getUserPod.xevent":
                    pod(call);
                    return;
                case "/mobileLogin.xevent":
                    form(call, root -> "S".equals(call.param("task")) ? signUp(root, call) : login(root, call));
                    return;
                case "/mobileLogout.xevent":
                    form(call, root -> logout(root, call));
                    return;
                case "/mobileData.xevent":
                    form(call, root -> userData(root, call));
                    return;
                case "/mobilePoll.xevent":
                    form(call, root -> poll(root, call));
                    return;
                case "/mobileBundledService.xevent":
                    form(call, root -> bundled(root, call));
                    return;
                case "/processRequest.xevent":
                    api(call, root -> processRequest(root, who(root, call), call.json()));
                    return;
                case "/processBatchRequest.xevent":
                    api(call, root -> batch(root, who(root, call), call.json()));
                    return;
                case "/getAllDataSets.xevent":
                    api(call, root -> dataSets(root, who(root, call)));
                    return;
                case "/quickenLogin.xevent":
                    api(call, root -> quickenLogin(root, call));
                    return;
                case "/quickenResetPassword.xevent":
                    api(call, root -> resetPassword(root, args(call.json())));
                    return;
                case "/quickenRecover.xevent":
                    api(call, root -> recover(root, args(call.json())));
                    return;
                case "/testing.xevent":
                    api(call, root -> {
                        JsonObject reply = new JsonObject();
                        reply.add("values", root.has("abTests") ? root.get("abTests").deepCopy() : new JsonObject());
                        return reply;
                    });
                    return;
                default:
                    send(exchange, 404, error("NoSuchEndpointException", "No such endpoint: " + path));
            }
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Replies

    /**
     * A form API reply (DataParser): the version check first (the user's versionValidity, else the
     * store's; OBSOLETE makes the app ask for an upgrade), then the call's own fields.
     */
    private void form(Call call, Function<JsonObject, JsonObject> action) throws IOException {
        JsonObject reply = store.with(root -> {
            JsonObject fields = action.apply(root);
            JsonObject out = new JsonObject();
            Who who = who(root, call);
            JsonObject user = who != null ? who.user : findUser(root, call.param("username"));
            JsonElement validity = user != null && user.has("versionValidity") ? user.get("versionValidity")
                    : root.get("versionValidity");
            if (validity != null) {
                out.add("versionValidity", validity);
                if (root.has("currentVersion")) {
                    out.add("currentVersion", root.get("currentVersion"));
                }
            }
            for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                out.add(field.getKey(), field.getValue());
            }
            return out;
        });
        send(call.exchange, 200, reply);
    }

    /** A JSON API reply (BaseParser): the call's object, or {"error": {exception, message}}. */
    private void api(Call call, Function<JsonObject, JsonObject> action) throws IOException {
        JsonObject reply;
        try {
            reply = store.with(action);
        } catch (Refusal refusal) {
            reply = error(refusal.exception, refusal.getMessage());
        }
        send(call.exchange, 200, reply);
    }

    /** A refused JSON API call. */
    static class Refusal extends RuntimeException {
        final String exception;

        Refusal(String exception, String message) {
            super(message);
            this.exception = exception;
        }
    }

    static JsonObject error(String exception, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("exception", exception);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    private static JsonObject typed(String responseType) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseType", responseType);
        return reply;
    }

    static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Who is asking

    /**
     * The user and data set of a request, or null: a Bearer token from the sign-in stand-in (with the
     * data set from the mint-userId header, the userid field or the profileName header), else the
     * token that mobileLogin issued (the token/userid fields or the userid and token in the Authorization header).
     * The data set must be one of the user's; else only the user is known (enough for getAllDataSets).
     */
    static Who who(JsonObject root, Call call) {
        String auth = call.header("Authorization");
        String username;
        Long userId;
        String profileName = null;
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            JsonObject access = Store.table(root, "accessTokens").getAsJsonObject(auth.substring(7).trim());
            if (access == null || access.get("expires_at").getAsLong() < System.currentTimeMillis()) {
                return null;
            }
            username = string(access, "username");
            userId = number(call.header("mint-userId"));
            if (userId == null) {
                userId = number(call.param("userid"));
            }
            profileName = call.header("profileName");
        } else {
            String token = call.param("token");
            Long askedId = number(call.param("userid"));
            Matcher mint = MINT_AUTH.matcher(auth == null ? "" : auth);
            if (mint.find()) {
                askedId = Long.parseLong(mint.group(1));
                token = mint.group(2);
            }
            JsonObject session = token == null ? null : Store.table(root, "sessions").getAsJsonObject(token);
            if (session == null) {
                return null;
            }
            username = string(session, "username");
            userId = askedId != null && askedId != 0 ? askedId : session.get("userId").getAsLong();
        }
        JsonObject user = findUser(root, username);
        if (user == null) {
            return null;
        }
        JsonObject dataSet = null;
        for (JsonObject set : dataSetsOf(root, username)) {
            boolean wanted = userId != null && userId != 0 ? set.get("userId").getAsLong() == userId
                    : profileName == null || profileName.equals(string(set, "profileName"));
            if (wanted && dataSet == null) {
                dataSet = set;
            }
        }
        return new Who(user, dataSet);
    }

    private static Who requireDataSet(Who who) {
        if (who == null || who.dataSet == null) {
            throw new Refusal(NOT_AUTHORIZED, "Not signed in");
        }
        return who;
    }

    static JsonObject findUser(JsonObject root, String username) {
        if (username == null || !root.has("users")) {
            return null;
        }
        for (JsonElement element : root.getAsJsonArray("users")) {
            if (element.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username.trim())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static List<JsonObject> dataSetsOf(JsonObject root, String username) {
        List<JsonObject> sets = new ArrayList<>();
        for (JsonObject set : rows(root, "dataSets")) {
            if (username != null && set.get("username").getAsString().equalsIgnoreCase(username.trim())) {
                sets.add(set);
            }
        }
        return sets;
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-in, sign-up, logout, pod

    // GET getUserPod.xevent?username=…: the pod cookie mintPN (the user's pod, else the default one).
    private void pod(Call call) throws IOException {
        String pod = store.with(root -> {
            JsonObject user = findUser(root, call.param("username"));
            String value = user != null ? string(user, "pod") : null;
            return value != null ? value : root.has("defaultPod") ? root.get("defaultPod").getAsString() : "1";
        });
        JsonObject body = new JsonObject();
        body.addProperty("pod", pod);
        call.exchange.getResponseHeaders().add("Set-Cookie", "mintPN=" + pod + "; Path=/");
        send(call.exchange, 200, body);
    }

    // mobileLogin.xevent: username and password against the store's users.
    private JsonObject login(JsonObject root, Call call) {
        JsonObject user = findUser(root, call.param("username"));
        if (user == null || !user.get("password").getAsString().equals(call.param("password"))) {
            return registerFailure("Invalid user name or password");
        }
        List<JsonObject> sets = dataSetsOf(root, string(user, "username"));
        if (sets.isEmpty()) {
            return registerFailure("This user has no data");
        }
        return registered(root, user, sets.get(0));
    }

    // mobileLogin.xevent with task=S: a new user with one data set, after the sign-up checks.
    private JsonObject signUp(JsonObject root, Call call) {
        String username = call.param("username") == null ? "" : call.param("username").trim();
        String password = call.param("password");
        String country = call.param("country");
        String zipcode = call.param("zipcode") == null ? "" : call.param("zipcode").trim();
        String problem = null;
        if (!EMAIL.matcher(username).matches()) {
            problem = "Enter a valid email address";
        } else if (!username.equalsIgnoreCase(String.valueOf(call.param("username-confirm")).trim())) {
            problem = "The email addresses do not match";
        } else if (passwordProblem(password) != null) {
            problem = passwordProblem(password);
        } else if (!password.equals(call.param("password-confirm"))) {
            problem = "The passwords do not match";
        } else if (!"true".equals(call.param("terms"))) {
            problem = "Accept the terms of use to sign up";
        } else if (!("US".equals(country) && zipcode.matches("\\d{5}(-\\d{4})?")
                || "CA".equals(country) && zipcode.matches("[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d"))) {
            problem = "Enter a valid country and postal code";
        } else if (findUser(root, username) != null) {
            problem = "An account with this email address already exists";
        }
        if (problem != null) {
            return registerFailure(problem);
        }
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        user.addProperty("password", password);
        user.addProperty("country", country);
        user.addProperty("zipcode", zipcode);
        user.addProperty("isIAMUser", true);
        user.addProperty("showMigrationPage", false);
        root.getAsJsonArray("users").add(user);

        long userId = 1000;
        for (JsonObject set : rows(root, "dataSets")) {
            userId = Math.max(userId, set.get("userId").getAsLong());
        }
        userId++;
        JsonObject dataSet = new JsonObject();
        dataSet.addProperty("userId", userId);
        dataSet.addProperty("username", username);
        dataSet.addProperty("guid", UUID.randomUUID().toString());
        dataSet.addProperty("quickenFileName", "My Finances");
        dataSet.addProperty("quickenFileID", "QF-" + userId);
        dataSet.addProperty("clientType", "Quicken");
        dataSet.addProperty("profileName", username.substring(0, username.indexOf('@')));
        dataSet.addProperty("entitlements", "");
        if (!root.has("dataSets")) {
            root.add("dataSets", new JsonArray());
        }
        root.getAsJsonArray("dataSets").add(dataSet);
        return registered(root, user, dataSet);
    }

    /** The REGISTER_USER reply with a new session token for the data set. */
    private JsonObject registered(JsonObject root, JsonObject user, JsonObject dataSet) {
        String token = newId();
        JsonObject session = new JsonObject();
        session.addProperty("username", user.get("username").getAsString());
        session.add("userId", dataSet.get("userId"));
        session.addProperty("created", System.currentTimeMillis());
        Store.table(root, "sessions").add(token, session);

        JsonObject reply = typed("REGISTER_USER");
        reply.addProperty("token", token);
        reply.add("userId", dataSet.get("userId"));
        reply.add("guid", dataSet.get("guid"));
        reply.addProperty("entitlements", dataSet.has("entitlements") ? dataSet.get("entitlements").getAsString() : "");
        reply.addProperty("showMigrationPage", user.has("showMigrationPage") && user.get("showMigrationPage").getAsBoolean());
        return reply;
    }

    private static JsonObject registerFailure(String message) {
        JsonObject reply = typed("REGISTER_USER");
        reply.addProperty("error", message);
        return reply;
    }

    /** Why a new password is refused, or null: 8 to 32 characters with a letter and a digit. */
    static String passwordProblem(String password) {
        if (password == null || password.length() < 8 || password.length() > 32
                || !password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
            return "Passwords need 8 to 32 characters, with at least one letter and one number";
        }
        return null;
    }

    // mobileLogout.xevent: the session token stops working.
    private static JsonObject logout(JsonObject root, Call call) {
        String token = call.param("token");
        if (token != null) {
            Store.table(root, "sessions").remove(token);
        }
        return typed("LOGOUT");
    }

    // ---------------------------------------------------------------------------------------------
    // mobileData.xevent: USER_DATA

    private JsonObject userData(JsonObject root, Call call) {
        Who who = who(root, call);
        if (who == null || who.dataSet == null) {
            return typed("TOKEN_INVALID");
        }
        long userId = who.userId();
        JsonObject reply = typed("USER_DATA");
        if ("moreTxns".equals(call.param("dataType"))) {
            reply.addProperty("dataType", "moreTxns");
            reply.add("transactions", olderTransactions(root, userId, number(call.param("accountId")), call.param("untilDate")));
            return reply;
        }
        reply.addProperty("dataType", "primary");
        if (call.param("refreshType") != null) {
            startRefresh(root, userId, "userInitiated".equals(call.param("refreshType")));
        }
        JsonArray fiLogins = new JsonArray();
        for (JsonObject login : owned(root, "fiLogins", userId)) {
            fiLogins.add(fiLoginItem(root, login));
        }
        reply.add("fiLogins", fiLogins);
        JsonArray accounts = new JsonArray();
        for (JsonObject account : owned(root, "accounts", userId)) {
            accounts.add(accountItem(root, account));
        }
        reply.add("accounts", accounts);
        addBudgets(root, userId, reply);
        JsonArray alerts = new JsonArray();
        for (JsonObject alert : owned(root, "alerts", userId)) {
            JsonObject item = strip(alert);
            long seconds = seconds(LocalDate.parse(alert.get("date").getAsString()));
            item.addProperty("date", seconds);
            item.addProperty("creationTime", seconds);
            alerts.add(item);
        }
        reply.add("alerts", alerts);
        JsonArray advices = new JsonArray();
        for (JsonObject advice : owned(root, "advices", userId)) {
            JsonObject item = strip(advice);
            item.remove("created");
            item.addProperty("creationTime", seconds(LocalDate.parse(advice.get("created").getAsString())) * 1000);
            advices.add(item);
        }
        reply.add("advices", advices);
        JsonArray tags = new JsonArray();
        for (JsonObject tag : owned(root, "tags", userId)) {
            tags.add(strip(tag));
        }
        reply.add("tags", tags);
        if (root.has("configuration")) {
            reply.add("configuration", root.get("configuration").deepCopy());
        }
        JsonObject features = root.has("features") ? root.getAsJsonObject("features").deepCopy() : new JsonObject();
        if (who.dataSet.has("features")) {
            for (Map.Entry<String, JsonElement> feature : who.dataSet.getAsJsonObject("features").entrySet()) {
                features.add(feature.getKey(), feature.getValue());
            }
        }
        reply.add("features", features);
        reply.addProperty("entitlements", who.dataSet.has("entitlements") ? who.dataSet.get("entitlements").getAsString() : "");
        if ("true".equals(call.param("isGuidRequest"))) {
            reply.add("guid", who.dataSet.get("guid"));
        }
        reply.addProperty("isIAMUser", who.user.has("isIAMUser") && who.user.get("isIAMUser").getAsBoolean());
        return reply;
    }

    private static JsonObject fiLoginItem(JsonObject root, JsonObject login) {
        JsonObject institution = institution(root, login);
        JsonObject item = new JsonObject();
        item.add("fiLoginId", login.get("fiLoginId"));
        item.addProperty("fiName", string(institution, "fiName"));
        long updated = login.get("lastUpdatedTime").getAsLong();
        item.addProperty("lastUpdated", age(updated));
        item.addProperty("isHostFiLogin", false);
        item.addProperty("lastUpdatedTime", updated);
        item.add("mintStatus", login.get("mintStatus"));
        item.addProperty("isManual", login.has("isManual") && login.get("isManual").getAsBoolean());
        for (String key : new String[] {"url", "phone", "logo", "supplementalText", "supplementalLink"}) {
            item.addProperty(key, string(institution, key) == null ? "" : string(institution, key));
        }
        JsonElement errorContent = login.get("errorContent");
        item.addProperty("errorContent", errorContent == null || errorContent.isJsonNull() ? "" : errorContent.toString());
        return item;
    }

    /** How long ago a time (epoch seconds) was, as the app shows it before "ago": "5 minutes". */
    static String age(long seconds) {
        long minutes = Math.max(1, (System.currentTimeMillis() / 1000 - seconds) / 60);
        long[] sizes = {60L * 24 * 365, 60L * 24 * 30, 60L * 24 * 7, 60L * 24, 60, 1};
        String[] units = {"year", "month", "week", "day", "hour", "minute"};
        int i = 0;
        while (minutes < sizes[i]) {
            i++;
        }
        long count = minutes / sizes[i];
        return count + " " + units[i] + (count == 1 ? "" : "s");
    }

    private static JsonObject accountItem(JsonObject root, JsonObject account) {
        JsonObject item = strip(account);
        long count = 0;
        for (JsonObject txn : rows(root, "transactions")) {
            if (txn.get("accountId").getAsLong() == account.get("accountId").getAsLong() && !bool(txn, "deleted")) {
                count++;
            }
        }
        item.addProperty("numTransactions", count);
        for (JsonObject login : rows(root, "fiLogins")) {
            if (login.get("fiLoginId").equals(account.get("fiLoginId")) && !item.has("modified")) {
                item.add("modified", login.get("lastUpdatedTime"));
            }
        }
        if (!item.has("accountStatus")) {
            item.addProperty("accountStatus", 1);
        }
        return item;
    }

    /**
     * The budgets of the current month: each one's spending is summed from the user's transactions
     * in its category and subcategories; performance is 1 under, 2 near (90% and more), 3 over.
     */
    private static void addBudgets(JsonObject root, long userId, JsonObject reply) {
        YearMonth month = YearMonth.now();
        String dateString = DAY.format(month.atDay(1));
        BigDecimal totalSpent = BigDecimal.ZERO;
        BigDecimal totalBudget = BigDecimal.ZERO;
        JsonArray budgets = new JsonArray();
        for (JsonObject budget : owned(root, "budgets", userId)) {
            long categoryId = budget.get("categoryId").getAsLong();
            BigDecimal spent = BigDecimal.ZERO;
            for (JsonObject txn : owned(root, "transactions", userId)) {
                LocalDate date = LocalDate.parse(txn.get("datePosted").getAsString());
                long txnCategory = txn.has("categoryId") ? txn.get("categoryId").getAsLong() : 0;
                if (!bool(txn, "deleted") && YearMonth.from(date).equals(month)
                        && (txnCategory == categoryId || parentOf(root, txnCategory) == categoryId)) {
                    spent = spent.subtract(txn.get("amount").getAsBigDecimal());
                }
            }
            BigDecimal amount = budget.get("budgetAmount").getAsBigDecimal();
            totalSpent = totalSpent.add(spent);
            totalBudget = totalBudget.add(amount);
            JsonObject item = strip(budget);
            item.addProperty("amount", spent);
            item.addProperty("totalAmount", amount);
            item.addProperty("budgetPerformance", performance(spent, amount));
            item.addProperty("dateString", dateString);
            if (!item.has("paymentDateString")) {
                item.addProperty("paymentDateString", "");
            }
            if (!item.has("status")) {
                item.addProperty("status", 3);
            }
            budgets.add(item);
        }
        reply.add("budgets", budgets);
        reply.addProperty("totalBudget", performance(totalSpent, totalBudget));
    }

    private static int performance(BigDecimal spent, BigDecimal budget) {
        if (spent.compareTo(budget) > 0) {
            return 3;
        }
        return budget.signum() > 0 && spent.compareTo(budget.multiply(new BigDecimal("0.9"))) >= 0 ? 2 : 1;
    }

    private static long parentOf(JsonObject root, long categoryId) {
        for (JsonObject category : rows(root, "categories")) {
            if (category.get("id").getAsLong() == categoryId) {
                return category.has("parentId") ? category.get("parentId").getAsLong() : 0;
            }
        }
        return 0;
    }

    /** moreTxns: up to 100 transactions on or before untilDate (yyyyMMdd), newest first. */
    private static JsonArray olderTransactions(JsonObject root, long userId, Long accountId, String untilDate) {
        LocalDate until = untilDate == null ? LocalDate.now() : LocalDate.parse(untilDate, DAY);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject txn : owned(root, "transactions", userId)) {
            if ((accountId == null || txn.get("accountId").getAsLong() == accountId) && !bool(txn, "deleted")
                    && !LocalDate.parse(txn.get("datePosted").getAsString()).isAfter(until)) {
                found.add(txn);
            }
        }
        sortNewestFirst(found);
        JsonArray items = new JsonArray();
        for (JsonObject txn : found.subList(0, Math.min(100, found.size()))) {
            items.add(txnItem(txn));
        }
        return items;
    }

    // ---------------------------------------------------------------------------------------------
    // mobilePoll.xevent: the refresh of each login, started by mobileData with a refreshType: every
    // login on the user's refresh, else (the download at sign-in and the one after a poll) only
    // the logins last updated over an hour ago.

    private static void startRefresh(JsonObject root, long userId, boolean all) {
        long stale = System.currentTimeMillis() / 1000 - 3600;
        for (JsonObject login : owned(root, "fiLogins", userId)) {
            if (!bool(login, "isManual") && (all || !login.has("lastUpdatedTime") || login.get("lastUpdatedTime").getAsLong() < stale)) {
                JsonObject institution = institution(root, login);
                int polls = institution.has("refreshPolls") ? institution.get("refreshPolls").getAsInt() : 0;
                login.addProperty("pollsLeft", polls);
                if (polls == 0) {
                    finishRefresh(login);
                }
            }
        }
    }

    /** A refresh that ends updates the login's time, unless the login is in error or frozen. */
    private static void finishRefresh(JsonObject login) {
        JsonElement error = login.get("errorContent");
        if (login.get("mintStatus").getAsInt() == 901 && (error == null || error.isJsonNull())) {
            login.addProperty("lastUpdatedTime", System.currentTimeMillis() / 1000);
        }
    }

    private JsonObject poll(JsonObject root, Call call) {
        Who who = who(root, call);
        if (who == null || who.dataSet == null) {
            return typed("TOKEN_INVALID");
        }
        JsonArray list = new JsonArray();
        for (JsonObject login : owned(root, "fiLogins", who.userId())) {
            int pollsLeft = login.has("pollsLeft") ? login.get("pollsLeft").getAsInt() : 0;
            if (pollsLeft > 0) {
                login.addProperty("pollsLeft", pollsLeft - 1);
                if (pollsLeft == 1) {
                    finishRefresh(login);
                }
            }
            int accounts = 0;
            for (JsonObject account : rows(root, "accounts")) {
                if (account.get("fiLoginId").equals(login.get("fiLoginId"))) {
                    accounts++;
                }
            }
            JsonObject item = new JsonObject();
            item.add("id", login.get("fiLoginId"));
            item.addProperty("isTerminal", pollsLeft == 0);
            item.addProperty("numAccounts", accounts);
            item.add("status", login.get("mintStatus"));
            JsonElement error = login.get("errorContent");
            if (error != null && error.isJsonObject()) {
                item.add("errorContent", error.deepCopy());
            }
            list.add(item);
        }
        JsonObject reply = typed("POLL");
        reply.add("fiLoginPollStatusList", list);
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // mobileBundledService.xevent: input = [{service, task, id, args}]

    private JsonObject bundled(JsonObject root, Call call) {
        Who who = who(root, call);
        if (who == null || who.dataSet == null) {
            return typed("TOKEN_INVALID");
        }
        JsonObject reply = typed("BUNDLED_CALLS");
        JsonArray input;
        try {
            input = JsonParser.parseString(String.valueOf(call.param("input"))).getAsJsonArray();
        } catch (RuntimeException e) {
            reply.addProperty("callStatus", "error");
            reply.addProperty("errorDesc", "input is not a JSON array of calls");
            return reply;
        }
        JsonObject responses = new JsonObject();
        for (JsonElement element : input) {
            JsonObject request = element.getAsJsonObject();
            String name = string(request, "service") + "_" + string(request, "task");
            JsonObject args = request.has("args") && request.get("args").isJsonObject() ? request.getAsJsonObject("args") : new JsonObject();
            JsonObject result = new JsonObject();
            try {
                JsonElement response;
                if (name.equals("MintUserMobileService_getModifiedTransactions")) {
                    response = modifiedTransactions(root, who.userId(), args);
                } else if (name.equals("MintUserService_activateMintHB") || name.equals("MintUserService_deactivateMintHB")) {
                    // The business features of the data set: its entitlement, sent with its data.
                    who.dataSet.addProperty("entitlements", name.endsWith("_activateMintHB") ? "Active MHB" : "");
                    response = new JsonObject();
                } else if (name.startsWith("MintBudgetService_")) {
                    response = BudgetCalls.call(root, who, string(request, "task"), args);
                } else if ((response = TxnServer.bundled(root, who.userId(), name, args)) == null) {
                    throw new Refusal("UnsupportedServiceException", "No such service call: " + name);
                }
                result.addProperty("callStatus", "success");
                result.addProperty("responseType", name);
                result.add("response", response);
            } catch (Refusal refusal) {
                // The app reads an inner exception only for TooManyTransactions; other failures
                // are described in the bundle's errorDesc and exception.
                JsonObject response = new JsonObject();
                response.addProperty("message", refusal.getMessage());
                if (refusal instanceof TooMany) {
                    response.addProperty("exception", refusal.exception);
                    response.addProperty("count", ((TooMany) refusal).count);
                } else {
                    reply.addProperty("errorDesc", refusal.getMessage());
                    reply.addProperty("exception", refusal.exception);
                }
                result.addProperty("callStatus", "error");
                result.add("response", response);
            }
            responses.add(request.has("id") ? request.get("id").getAsString() : String.valueOf(responses.size()), result);
        }
        reply.addProperty("callStatus", "success");
        reply.add("response", responses);
        return reply;
    }

    /** A page that can't hold all the transactions of one day: count is how many it needs. */
    static class TooMany extends Refusal {
        final int count;

        TooMany(int count) {
            super("TooManyTransactionsException", count + " transactions share one day; ask for at least that many");
            this.count = count;
        }
    }

    /**
     * The user's transactions in the asked accounts, changed since modifiedFrom (deleted ones only
     * then), dated from visibleDateFrom and before visibleDateTo (epoch milliseconds), newest first,
     * at most maxCount of them and whole days only. visibleDateFrom in the reply is the earliest day
     * given, which the app sends back as visibleDateTo for the next page; hasEarlierTransactions
     * tells whether transactions earlier than those given exist, also before visibleDateFrom.
     */
    private static JsonObject modifiedTransactions(JsonObject root, long userId, JsonObject args) {
        Set<Long> accountIds = new HashSet<>();
        if (args.has("accountIDs")) {
            for (JsonElement id : args.getAsJsonArray("accountIDs")) {
                accountIds.add(id.getAsLong());
            }
        }
        Long modifiedFrom = args.has("modifiedFrom") ? args.get("modifiedFrom").getAsLong() : null;
        LocalDate from = args.has("visibleDateFrom") ? day(args.get("visibleDateFrom").getAsLong()) : null;
        LocalDate to = args.has("visibleDateTo") ? day(args.get("visibleDateTo").getAsLong()) : null;
        int maxCount = args.has("maxCount") && args.get("maxCount").getAsInt() > 0 ? args.get("maxCount").getAsInt() : 200;

        List<JsonObject> found = new ArrayList<>();
        boolean earlier = false;
        for (JsonObject txn : owned(root, "transactions", userId)) {
            LocalDate date = LocalDate.parse(txn.get("datePosted").getAsString());
            if (accountIds.contains(txn.get("accountId").getAsLong())
                    && (modifiedFrom == null ? !bool(txn, "deleted") : modified(txn) >= modifiedFrom)
                    && (to == null || date.isBefore(to))) {
                if (from == null || !date.isBefore(from)) {
                    found.add(txn);
                } else {
                    earlier = true;
                }
            }
        }
        sortNewestFirst(found);
        int end = found.size();
        if (end > maxCount) {
            LocalDate split = LocalDate.parse(found.get(maxCount).get("datePosted").getAsString());
            end = maxCount;
            while (end > 0 && LocalDate.parse(found.get(end - 1).get("datePosted").getAsString()).equals(split)) {
                end--;
            }
            if (end == 0) {
                int sameDay = 0;
                for (JsonObject txn : found) {
                    sameDay += LocalDate.parse(txn.get("datePosted").getAsString()).equals(split) ? 1 : 0;
                }
                throw new TooMany(sameDay);
            }
        }
        JsonArray items = new JsonArray();
        for (JsonObject txn : found.subList(0, end)) {
            items.add(txnItem(txn));
        }
        JsonObject response = new JsonObject();
        response.add("transactions", items);
        response.addProperty("hasEarlierTransactions", end < found.size() || earlier);
        response.addProperty("modifiedTo", System.currentTimeMillis());
        if (modifiedFrom != null) {
            response.addProperty("modifiedFrom", modifiedFrom);
        }
        response.addProperty("totalCountInFullResult", found.size());
        if (end > 0) {
            LocalDate earliest = LocalDate.parse(found.get(end - 1).get("datePosted").getAsString());
            response.addProperty("visibleDateFrom", seconds(earliest) * 1000);
        }
        return response;
    }

    /** A transaction as TxnDao reads it: dates as yyyyMMdd, the amount as decimal text. */
    static JsonObject txnItem(JsonObject txn) {
        JsonObject item = strip(txn);
        item.remove("modified");
        item.addProperty("datePosted", DAY.format(LocalDate.parse(txn.get("datePosted").getAsString())));
        if (txn.has("originalDatePosted")) {
            item.addProperty("originalDatePosted", DAY.format(LocalDate.parse(txn.get("originalDatePosted").getAsString())));
        }
        item.addProperty("amount", txn.get("amount").getAsBigDecimal().toPlainString());
        return item;
    }

    private static long modified(JsonObject row) {
        return row.has("modified") ? Instant.parse(row.get("modified").getAsString()).toEpochMilli() : 0;
    }

    private static void sortNewestFirst(List<JsonObject> txns) {
        txns.sort((a, b) -> {
            int byDate = b.get("datePosted").getAsString().compareTo(a.get("datePosted").getAsString());
            return byDate != 0 ? byDate : Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong());
        });
    }

    // ---------------------------------------------------------------------------------------------
    // processRequest.xevent and processBatchRequest.xevent: {"<request name>": {args}}

    private JsonObject processRequest(JsonObject root, Who who, JsonObject body) {
        if (body.size() != 1) {
            throw new Refusal("InvalidRequestException", "Expected one request");
        }
        Map.Entry<String, JsonElement> request = body.entrySet().iterator().next();
        JsonObject args = request.getValue().isJsonObject() ? request.getValue().getAsJsonObject() : new JsonObject();
        switch (request.getKey()) {
            case "getCategories":
                return categories(root, requireDataSet(who), args);
            case "deleteAllStandardCategories":
                return deleteStandardCategories(root, requireDataSet(who), args);
            case "deleteCategory":
                return deleteCategory(root, requireDataSet(who), args);
            case "createCategory":
                return createCategory(root, requireDataSet(who), args);
            case "migrateUserToIAM":
                return migrateToIAM(requireDataSet(who), args);
            default:
                throw new Refusal("UnsupportedRequestException", "No such request: " + request.getKey());
        }
    }

    private JsonObject batch(JsonObject root, Who who, JsonObject body) {
        requireDataSet(who);
        JsonArray responses = new JsonArray();
        JsonArray requests = body.has("requests") ? body.getAsJsonArray("requests") : new JsonArray();
        for (JsonElement request : requests) {
            try {
                responses.add(processRequest(root, who, request.getAsJsonObject()));
            } catch (Refusal refusal) {
                responses.add(error(refusal.exception, refusal.getMessage()));
            }
        }
        JsonObject reply = new JsonObject();
        if (body.has("batchID")) {
            reply.add("batchID", body.get("batchID"));
        }
        reply.add("responses", responses);
        return reply;
    }

    /**
     * The standard categories (less those the user deleted) and the user's own, changed after
     * modifiedFrom (all of them when it is 0, the app's first sync); deleted ones only with
     * includeDeletedCategories.
     */
    private static JsonObject categories(JsonObject root, Who who, JsonObject args) {
        long modifiedFrom = args.has("modifiedFrom") && !args.get("modifiedFrom").isJsonNull() ? args.get("modifiedFrom").getAsLong() : -1;
        boolean withDeleted = args.has("includeDeletedCategories") && args.get("includeDeletedCategories").getAsBoolean();
        JsonObject deletions = who.dataSet.has("deletedCategories") ? who.dataSet.getAsJsonObject("deletedCategories") : new JsonObject();
        JsonArray entries = new JsonArray();
        for (JsonObject category : rows(root, "categories")) {
            boolean standard = !category.has("userId");
            if (!standard && category.get("userId").getAsLong() != who.userId()) {
                continue;
            }
            String id = category.get("id").getAsString();
            boolean deleted = standard ? deletions.has(id) : bool(category, "deleted");
            long modified = standard && deleted ? deletions.get(id).getAsLong() : modified(category);
            if ((modifiedFrom <= 0 || modified > modifiedFrom) && (withDeleted || !deleted)) {
                entries.add(categoryItem(category, deleted));
            }
        }
        JsonObject response = new JsonObject();
        response.add("entries", entries);
        response.addProperty("modifiedTo", System.currentTimeMillis());
        JsonObject reply = new JsonObject();
        reply.add("categoriesResponse", response);
        return reply;
    }

    private static JsonObject categoryItem(JsonObject category, boolean deleted) {
        JsonObject item = strip(category);
        item.remove("modified");
        item.addProperty("deleted", deleted);
        for (String flag : new String[] {"softDeleted", "investment", "transfer", "unassignable", "untrendable",
                "unbudgetable", "fallback", "ignored"}) {
            if (!item.has(flag)) {
                item.addProperty(flag, false);
            }
        }
        if (!item.has("parentId")) {
            item.addProperty("parentId", 0);
        }
        if (!item.has("categoryFamily")) {
            item.addProperty("categoryFamily", "personal");
        }
        if (!item.has("closestStandardCategoryId")) {
            item.add("closestStandardCategoryId", category.get("id"));
        }
        return item;
    }

    /** The standard categories of the user's view, not deleted and not excluded, become deleted. */
    private static JsonObject deleteStandardCategories(JsonObject root, Who who, JsonObject args) {
        Set<String> excluded = new HashSet<>();
        if (args.has("listOfExcludedCategories") && args.get("listOfExcludedCategories").isJsonArray()) {
            for (JsonElement id : args.getAsJsonArray("listOfExcludedCategories")) {
                excluded.add(id.getAsString());
            }
        }
        JsonObject deletions = Store.table(who.dataSet, "deletedCategories");
        int count = 0;
        for (JsonObject category : rows(root, "categories")) {
            String id = category.get("id").getAsString();
            if (!category.has("userId") && !excluded.contains(id) && !deletions.has(id)) {
                deletions.addProperty(id, System.currentTimeMillis());
                count++;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("boolean", true);
        reply.addProperty("deletedCount", count);
        return reply;
    }

    /** One category of the user's view and its subcategories become deleted. */
    private static JsonObject deleteCategory(JsonObject root, Who who, JsonObject args) {
        long id = args.has("categoryId") ? args.get("categoryId").getAsLong() : 0;
        JsonObject category = visibleCategory(root, who, id);
        if (category == null) {
            throw new Refusal("CategoryNotFoundException", "No category " + id);
        }
        for (JsonObject row : rows(root, "categories")) {
            if (row == category || row.has("parentId") && row.get("parentId").getAsLong() == id
                    && visibleCategory(root, who, row.get("id").getAsLong()) != null) {
                if (row.has("userId")) {
                    row.addProperty("deleted", true);
                    row.addProperty("modified", Instant.now().toString());
                } else {
                    Store.table(who.dataSet, "deletedCategories").addProperty(row.get("id").getAsString(), System.currentTimeMillis());
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("boolean", true);
        return reply;
    }

    /** A category the user sees (a standard one not deleted for the user, or the user's own), or null. */
    static JsonObject visibleCategory(JsonObject root, Who who, long id) {
        JsonObject deletions = who.dataSet.has("deletedCategories") ? who.dataSet.getAsJsonObject("deletedCategories") : new JsonObject();
        for (JsonObject category : rows(root, "categories")) {
            if (category.get("id").getAsLong() == id) {
                boolean visible = category.has("userId") ? category.get("userId").getAsLong() == who.userId() && !bool(category, "deleted")
                        : !deletions.has(String.valueOf(id));
                return visible ? category : null;
            }
        }
        return null;
    }

    // createCategory {parentId, categoryName, model{...}}: a category of the user's own.
    private static JsonObject createCategory(JsonObject root, Who who, JsonObject args) {
        String name = args.has("categoryName") ? args.get("categoryName").getAsString().trim() : "";
        long parentId = args.has("parentId") ? args.get("parentId").getAsLong() : 0;
        JsonObject model = args.has("model") && args.get("model").isJsonObject() ? args.getAsJsonObject("model") : new JsonObject();
        if (name.isEmpty()) {
            throw new Refusal("InvalidCategoryException", "A category needs a name");
        }
        if (parentId != 0 && visibleCategory(root, who, parentId) == null) {
            throw new Refusal("CategoryNotFoundException", "No parent category " + parentId);
        }
        long nextId = 10000;
        for (JsonObject category : rows(root, "categories")) {
            long id = category.get("id").getAsLong();
            nextId = Math.max(nextId, id + 1);
            long parent = category.has("parentId") ? category.get("parentId").getAsLong() : 0;
            if (parent == parentId && category.get("categoryName").getAsString().equalsIgnoreCase(name)
                    && visibleCategory(root, who, id) != null) {
                throw new Refusal("DuplicateCategoryException", "A category named " + name + " exists already");
            }
        }
        JsonObject category = new JsonObject();
        category.addProperty("id", nextId);
        category.addProperty("userId", who.userId());
        category.addProperty("categoryName", name);
        category.addProperty("parentId", parentId);
        String type = model.has("categoryType") && !model.get("categoryType").isJsonNull() ? model.get("categoryType").getAsString() : "e";
        category.addProperty("categoryType", type.isEmpty() ? "e" : type.substring(0, 1).toLowerCase(Locale.US));
        for (String flag : new String[] {"unassignable", "untrendable", "unbudgetable", "editable"}) {
            category.addProperty(flag, model.has(flag) && model.get(flag).getAsBoolean());
        }
        if (model.has("logicalEquivalentId")) {
            category.add("closestStandardCategoryId", model.get("logicalEquivalentId"));
        }
        category.addProperty("modified", Instant.now().toString());
        if (!root.has("categories")) {
            root.add("categories", new JsonArray());
        }
        root.getAsJsonArray("categories").add(category);
        JsonObject reply = new JsonObject();
        reply.add("singleCategoryResponse", categoryItem(category, false));
        return reply;
    }

    // migrateUserToIAM {newPassword}: the user moves to the sign-in service with that password.
    private static JsonObject migrateToIAM(Who who, JsonObject args) {
        String password = args.has("newPassword") ? args.get("newPassword").getAsString() : null;
        if (passwordProblem(password) != null) {
            throw new Refusal("InvalidPasswordException", passwordProblem(password));
        }
        who.user.addProperty("password", password);
        who.user.addProperty("isIAMUser", true);
        who.user.addProperty("showMigrationPage", false);
        JsonObject reply = new JsonObject();
        reply.addProperty("boolean", true);
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // Data sets, this app's login, password reset

    // getAllDataSets.xevent: the signed-in user's data sets, grouped by client type.
    private static JsonObject dataSets(JsonObject root, Who who) {
        if (who == null) {
            throw new Refusal(NOT_AUTHORIZED, "Not signed in");
        }
        Map<String, JsonArray> byClient = new LinkedHashMap<>();
        for (JsonObject set : dataSetsOf(root, who.user.get("username").getAsString())) {
            JsonObject file = new JsonObject();
            for (String key : new String[] {"quickenFileName", "quickenFileID", "userId", "profileName"}) {
                if (set.has(key)) {
                    file.add(key, set.get(key));
                }
            }
            byClient.computeIfAbsent(set.get("clientType").getAsString(), type -> new JsonArray()).add(file);
        }
        JsonArray clients = new JsonArray();
        for (Map.Entry<String, JsonArray> client : byClient.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("clientType", client.getKey());
            item.add("files", client.getValue());
            clients.add(item);
        }
        JsonObject dataSets = new JsonObject();
        dataSets.add("clientDataSets", clients);
        JsonObject reply = new JsonObject();
        reply.add("dataSets", dataSets);
        return reply;
    }

    // quickenLogin.xevent: the Bearer user opens the data set named by the profileName header.
    private static JsonObject quickenLogin(JsonObject root, Call call) {
        Who who = requireDataSet(who(root, call));
        JsonObject login = new JsonObject();
        login.add("guid", who.dataSet.get("guid"));
        login.add("userId", who.dataSet.get("userId"));
        login.add("loginName", who.user.get("username"));
        JsonObject reply = new JsonObject();
        reply.add("successfulLogin", login);
        return reply;
    }

    /** The arguments of a JSON API call, whatever its request name. */
    private static JsonObject args(JsonObject body) {
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            if (entry.getValue().isJsonObject()) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return body;
    }

    // quickenResetPassword.xevent {loginName, postalCode}: a reset code for the user, "emailed" to
    // this program's output and kept in the store's resetCodes.
    private JsonObject resetPassword(JsonObject root, JsonObject args) {
        JsonObject user = findUser(root, string(args, "loginName"));
        String postalCode = string(args, "postalCode");
        boolean known = user != null && postalCode != null
                && postalCode.trim().equalsIgnoreCase(String.valueOf(string(user, "zipcode")));
        if (known) {
            String code = String.format("%06d", random.nextInt(1000000));
            JsonObject reset = new JsonObject();
            reset.addProperty("code", code);
            reset.addProperty("expires_at", System.currentTimeMillis() + RESET_CODE_SECONDS * 1000);
            String username = user.get("username").getAsString();
            Store.table(root, "resetCodes").add(username.toLowerCase(Locale.US), reset);
            System.out.println("Password reset code for " + username + ": " + code);
        }
        JsonObject result = new JsonObject();
        result.addProperty("responseBoolean", known);
        JsonObject reply = new JsonObject();
        reply.add("boolean", result);
        return reply;
    }

    // quickenRecover.xevent {loginName, passwordResetToken, password, passwordConfirm}: the code
    // issued above (once, before it expires) sets the new password.
    private static JsonObject recover(JsonObject root, JsonObject args) {
        JsonObject user = findUser(root, string(args, "loginName"));
        JsonObject codes = Store.table(root, "resetCodes");
        String key = user == null ? "" : user.get("username").getAsString().toLowerCase(Locale.US);
        JsonObject reset = codes.getAsJsonObject(key);
        String code = string(args, "passwordResetToken");
        if (reset == null || code == null || !reset.get("code").getAsString().equals(code.trim())
                || reset.get("expires_at").getAsLong() < System.currentTimeMillis()) {
            throw new Refusal(NOT_AUTHORIZED, "Invalid or expired reset code");
        }
        String password = string(args, "password");
        if (passwordProblem(password) != null) {
            throw new Refusal("InvalidPasswordException", passwordProblem(password));
        }
        if (!password.equals(string(args, "passwordConfirm"))) {
            throw new Refusal("InvalidPasswordException", "The passwords do not match");
        }
        codes.remove(key);
        user.addProperty("password", password);
        List<JsonObject> sets = dataSetsOf(root, key);
        JsonObject login = new JsonObject();
        login.add("loginName", user.get("username"));
        if (!sets.isEmpty()) {
            login.add("guid", sets.get(0).get("guid"));
            login.add("userId", sets.get(0).get("userId"));
        }
        JsonObject reply = new JsonObject();
        reply.add("successfulLogin", login);
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // REST under /mintapi

    private void rest(Call call, String path) throws IOException {
        String method = call.exchange.getRequestMethod();
        JsonObject[] reply = new JsonObject[1];
        int status = store.with(root -> {
            Who who = who(root, call);
            if (path.equals("/v1/user") && method.equals("GET") && who != null && who.dataSet != null) {
                reply[0] = FeedService.user(who);
                return 200;
            }
            if (!path.equals("/v1/userAuthCode") || !method.equals("GET")) {
                reply[0] = error("NoSuchEndpointException", "No such endpoint: " + method + " /mintapi" + path);
                return 404;
            }
            if (who == null || who.dataSet == null) {
                reply[0] = error(NOT_AUTHORIZED, "Not signed in");
                return 401;
            }
            String code = newId();
            JsonObject grant = new JsonObject();
            grant.add("username", who.user.get("username"));
            grant.add("userId", who.dataSet.get("userId"));
            grant.addProperty("expires_at", System.currentTimeMillis() + AUTH_CODE_SECONDS * 1000);
            Store.table(root, "userAuthCodes").add(code, grant);
            reply[0] = new JsonObject();
            reply[0].addProperty("code", code);
            return 200;
        });
        send(call.exchange, status, reply[0]);
    }

    // ---------------------------------------------------------------------------------------------
    // Store helpers

    /** The rows of an array table of the store (empty when absent). */
    static List<JsonObject> rows(JsonObject root, String name) {
        List<JsonObject> rows = new ArrayList<>();
        if (root.has(name)) {
            for (JsonElement element : root.getAsJsonArray(name)) {
                rows.add(element.getAsJsonObject());
            }
        }
        return rows;
    }

    /** The rows of a table that belong to one data set (by userId). */
    static List<JsonObject> owned(JsonObject root, String name, long userId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : rows(root, name)) {
            if (row.has("userId") && row.get("userId").getAsLong() == userId) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static JsonObject institution(JsonObject root, JsonObject login) {
        for (JsonObject institution : rows(root, "institutions")) {
            if (institution.get("fiId").equals(login.get("fiId"))) {
                return institution;
            }
        }
        return new JsonObject();
    }

    /** A copy of a row without its owner and refresh bookkeeping. */
    private static JsonObject strip(JsonObject row) {
        JsonObject item = row.deepCopy();
        item.remove("userId");
        item.remove("pollsLeft");
        return item;
    }

    private static long seconds(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    static boolean bool(JsonObject row, String name) {
        return row.has(name) && !row.get(name).isJsonNull() && row.get(name).getAsBoolean();
    }

    static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static Long number(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                values.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
