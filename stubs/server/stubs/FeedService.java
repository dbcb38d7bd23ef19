// Part of the small working replacement for the app's own server (not the real one): the alert and
// advice calls of the form API (marking alerts viewed, dismissing alerts and advice, advice
// tracking), the zip code look-up and the REST user profile the credit sign-up reads. They change
// the alerts and advices of the store (stubs/data/store.json) in memory.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class FeedService implements HttpHandler {

    static final String[] PATHS = {"/mobileAlertsViewed.xevent", "/mobileDismissAlert.xevent",
            "/mobileDismissAdvice.xevent", "/mobileAdviceTracking.xevent", "/mobileGeoSearchZipcode.xevent"};

    private final Store store;

    public FeedService(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            AppServer.Call call = new AppServer.Call(exchange);
            String path = exchange.getRequestURI().getPath();
            JsonObject reply = store.with(root -> {
                AppServer.Who who = AppServer.who(root, call);
                if (who == null || who.dataSet == null) {
                    return typed("TOKEN_INVALID");
                }
                long userId = who.userId();
                switch (path) {
                    case "/mobileAlertsViewed.xevent":
                        for (JsonObject alert : rows(root, "alerts", userId, "id", call.param("alertIds"))) {
                            alert.addProperty("viewed", true);
                        }
                        return typed("ALERTS_VIEWED");
                    case "/mobileDismissAlert.xevent":
                        remove(root, "alerts", rows(root, "alerts", userId, "id", call.param("alertIds")));
                        return typed("DISMISS_ALERTS");
                    case "/mobileDismissAdvice.xevent":
                        remove(root, "advices", rows(root, "advices", userId, "userAdviceId", call.param("userAdviceId")));
                        return typed("DISMISS_ADVICE");
                    case "/mobileAdviceTracking.xevent":
                        // A view marks the advice viewed; a click is counted on the advice.
                        for (JsonObject advice : rows(root, "advices", userId, "userAdviceId", call.param("userAdviceIds"))) {
                            if ("click".equals(call.param("event"))) {
                                advice.addProperty("clicks", advice.has("clicks") ? advice.get("clicks").getAsInt() + 1 : 1);
                            } else {
                                advice.addProperty("viewed", true);
                            }
                        }
                        return typed("ADVICE_TRACKING");
                    default:
                        JsonObject place = root.getAsJsonObject("zipcodes").getAsJsonObject(String.valueOf(call.param("zipcode")).trim());
                        if (place == null) {
                            JsonObject error = typed("ZIPCODE");
                            error.addProperty("error", "Unknown zip code");
                            return error;
                        }
                        JsonObject zip = typed("ZIPCODE");
                        zip.add("city", place.get("city"));
                        zip.add("state", place.get("state"));
                        return zip;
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

    /** GET /mintapi/v1/user: the signed-in user's profile with the home zip code. */
    static JsonObject user(AppServer.Who who) {
        JsonObject address = new JsonObject();
        address.add("zipCode", who.user.get("zipcode"));
        JsonObject reply = new JsonObject();
        reply.add("username", who.user.get("username"));
        reply.add("homeAddress", address);
        return reply;
    }

    private static JsonObject typed(String responseType) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseType", responseType);
        return reply;
    }

    /** The user's rows of a table whose key is one of the ids (separated by spaces or commas). */
    private static Set<JsonObject> rows(JsonObject root, String table, long userId, String key, String ids) {
        Set<String> wanted = new HashSet<>();
        for (String id : String.valueOf(ids).split("[\\s,]+")) {
            wanted.add(id.trim());
        }
        Set<JsonObject> found = new HashSet<>();
        for (JsonObject row : AppServer.owned(root, table, userId)) {
            if (wanted.contains(row.get(key).getAsString())) {
                found.add(row);
            }
        }
        return found;
    }

    private static void remove(JsonObject root, String table, Set<JsonObject> rows) {
        JsonArray array = root.getAsJsonArray(table);
        for (int i = array.size() - 1; i >= 0; i--) {
            JsonElement row = array.get(i);
            if (rows.contains(row.getAsJsonObject())) {
                array.remove(i);
            }
        }
    }
}
