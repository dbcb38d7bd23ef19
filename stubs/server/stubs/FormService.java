// Small working replacement for the online form service (not the real one), under /forms/: the app's
// SendToGoogleDocService posts a form's fields to /forms/d/<form id>/formResponse; each response is
// kept, with the time it came, in the store's "formResponses" under its form id (in memory).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormService implements HttpHandler {

    private static final Pattern RESPONSE = Pattern.compile("/forms/d/([^/]+)/formResponse");

    private final Store store;

    public FormService(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            AppServer.Call call = new AppServer.Call(exchange);
            Matcher form = RESPONSE.matcher(exchange.getRequestURI().getPath());
            int status;
            if (!form.matches()) {
                status = 404;
            } else if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
            } else if (call.params.keySet().stream().noneMatch(name -> name.startsWith("entry."))) {
                status = 400;
            } else {
                status = 200;
                store.with(root -> {
                    JsonObject response = new JsonObject();
                    for (Map.Entry<String, String> field : call.params.entrySet()) {
                        response.addProperty(field.getKey(), field.getValue());
                    }
                    response.addProperty("timestamp", Instant.now().toString());
                    JsonObject forms = Store.table(root, "formResponses");
                    if (!forms.has(form.group(1))) {
                        forms.add(form.group(1), new JsonArray());
                    }
                    forms.getAsJsonArray(form.group(1)).add(response);
                    return null;
                });
            }
            byte[] page = (status == 200 ? "<html><body>Your response has been recorded.</body></html>"
                    : "<html><body>Error " + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
            exchange.sendResponseHeaders(status, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        } finally {
            exchange.close();
        }
    }
}
