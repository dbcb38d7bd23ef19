// Small working replacement for the bill-reminders service (not the real one), under
// <setting>mintapi/v1/reminders: GET ?type=&status= answers {"eventReminder": [...]}, the signed-in
// data set's reminders of the store table "reminders" that match the filters.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ReminderService implements HttpHandler {

    private final Store store;

    public ReminderService(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            AppServer.Call call = new AppServer.Call(exchange);
            JsonObject[] reply = new JsonObject[1];
            int status = store.with(root -> {
                AppServer.Who who = AppServer.who(root, call);
                if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals("/mintapi/v1/reminders")) {
                    reply[0] = AppServer.error("NoSuchEndpointException", "No such endpoint");
                    return 404;
                }
                if (who == null || who.dataSet == null) {
                    reply[0] = AppServer.error(AppServer.NOT_AUTHORIZED, "Not signed in");
                    return 401;
                }
                JsonArray reminders = new JsonArray();
                for (JsonObject reminder : AppServer.owned(root, "reminders", who.userId())) {
                    if (matches(reminder, "type", call.param("type")) && matches(reminder, "status", call.param("status"))) {
                        JsonObject item = reminder.deepCopy();
                        item.remove("userId");
                        reminders.add(item);
                    }
                }
                reply[0] = new JsonObject();
                reply[0].add("eventReminder", reminders);
                return 200;
            });
            byte[] bytes = reply[0].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    /** An absent filter matches every reminder. */
    private static boolean matches(JsonObject reminder, String field, String wanted) {
        return wanted == null || (reminder.has(field) && reminder.get(field).getAsString().equals(wanted));
    }
}
