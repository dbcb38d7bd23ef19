// Small working replacement for the app's transaction calls (not the real server): field edits
// (mobileUpdateTransaction.xevent), manual transactions (mobileCreateTransaction.xevent), the
// bundled delete and split calls, receipts (mobileDocument.xevent, images served back under
// /document/), a places search answered from the store's "places" by distance, and a plain
// stand-in picture for the static map image (/maps/api/...). Every change is applied to the
// store's transactions with a new "modified" time, so the next getModifiedTransactions returns it.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class TxnServer implements HttpHandler {

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    private final Store store;

    public TxnServer(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            AppServer.Call call = new AppServer.Call(exchange);
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/document/")) {
                byte[] image = store.with(root -> image(root, path.substring("/document/".length())));
                send(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
            } else if (path.startsWith("/maps/api/place/search/json")) {
                sendJson(exchange, store.with(root -> places(root, call.param("location"), call.param("radius"))));
            } else if (path.startsWith("/maps/api/staticmap")) {
                send(exchange, 200, "image/png", staticMap(call.param("size")));
            } else {
                JsonObject reply = store.with(root -> {
                    AppServer.Who who = AppServer.who(root, call);
                    if (who == null || who.dataSet == null) {
                        JsonObject invalid = new JsonObject();
                        invalid.addProperty("responseType", "TOKEN_INVALID");
                        return invalid;
                    }
                    switch (path) {
                        case "/mobileUpdateTransaction.xevent":
                            return update(root, who.userId(), call);
                        case "/mobileCreateTransaction.xevent":
                            return create(root, who.userId(), call);
                        default:
                            return document(root, who.userId(), call, "http://" + call.header("Host") + "/document/");
                    }
                });
                sendJson(exchange, reply);
            }
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Field edits and manual transactions

    private static JsonObject update(JsonObject root, long userId, AppServer.Call call) {
        JsonObject reply = typed("UPDATE_TRANSACTION");
        JsonObject txn = find(root, userId, AppServer.number(call.param("txnId")));
        String task = String.valueOf(call.param("task"));
        if (txn == null) {
            reply.addProperty("error", "No such transaction: " + call.param("txnId"));
            return reply;
        }
        switch (task) {
            case "category":
                txn.addProperty("categoryId", Long.parseLong(call.param("catId")));
                break;
            case "description":
                txn.addProperty("description", call.param("merchant"));
                break;
            case "note":
                txn.addProperty("userNote", call.param("note"));
                break;
            case "date":
                txn.addProperty("datePosted", LocalDate.parse(call.param("date"), DAY).toString());
                break;
            case "tag":
                txn.add("tagIds", tagIds(call.params));
                break;
            case "attachment":
                txn.addProperty("attachmentURI", call.param("attachmentRef"));
                txn.addProperty("hasAttachment", true);
                break;
            default:
                reply.addProperty("error", "No such task: " + task);
                return reply;
        }
        touch(txn);
        reply.add("transaction", AppServer.txnItem(txn));
        return reply;
    }

    private static JsonObject create(JsonObject root, long userId, AppServer.Call call) {
        JsonObject reply = typed("CREATE_TRANSACTION");
        Long accountId = AppServer.number(call.param("mtAccount"));
        for (JsonObject account : AppServer.owned(root, "accounts", userId)) {
            if (accountId == null && "cash".equals(account.get("subAccountType").getAsString())) {
                accountId = account.get("accountId").getAsLong();
            }
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(call.param("amount")).abs();
        } catch (RuntimeException e) {
            amount = null;
        }
        if (accountId == null || amount == null || amount.signum() == 0 || call.param("merchant") == null) {
            reply.addProperty("error", accountId == null ? "No cash account" : "An amount and a merchant are required");
            return reply;
        }
        JsonObject txn = new JsonObject();
        txn.addProperty("id", nextId(root));
        txn.addProperty("userId", userId);
        txn.addProperty("accountId", accountId);
        txn.addProperty("datePosted", LocalDate.parse(call.param("date"), DAY).toString());
        txn.addProperty("description", call.param("merchant"));
        txn.addProperty("originalDescription", call.param("merchant"));
        txn.addProperty("amount", "true".equals(call.param("mtIsExpense")) ? amount.negate() : amount);
        txn.addProperty("categoryId", Long.parseLong(call.param("catId")));
        txn.addProperty("manualTransactionType", Integer.parseInt(call.param("mtType")));
        if (call.param("note") != null) {
            txn.addProperty("userNote", call.param("note"));
        }
        txn.add("tagIds", tagIds(call.params));
        if (call.param("mtLatitude") != null) {
            txn.addProperty("latitude", call.param("mtLatitude"));
            txn.addProperty("longitude", call.param("mtLongitude"));
            txn.addProperty("accuracy", Integer.parseInt(call.param("mtHorizAccuracy")));
        }
        touch(txn);
        root.getAsJsonArray("transactions").add(txn);
        JsonObject affected = new JsonObject();
        affected.addProperty("id", String.valueOf(txn.get("id").getAsLong()));
        affected.addProperty("inferredCategoryId", String.valueOf(txn.get("categoryId").getAsLong()));
        JsonArray list = new JsonArray();
        list.add(affected);
        reply.add("affectedTransactions", list);
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // mobileBundledService.xevent: MintTransactionService delete and split (called by AppServer)

    /** The response of a MintTransactionService call, or null when the name is not one of these. */
    static JsonElement bundled(JsonObject root, long userId, String name, JsonObject args) {
        if (name.equals("MintTransactionService_deleteTransaction")) {
            JsonObject txn = required(root, userId, args.getAsJsonObject("txnId").get("id").getAsLong());
            txn.addProperty("deleted", true);
            touch(txn);
            for (JsonObject child : children(root, txn)) {
                child.addProperty("deleted", true);
                touch(child);
            }
            return new JsonObject();
        }
        if (!name.equals("MintTransactionService_updateTransactionSplitForMobile")) {
            return null;
        }
        JsonObject split = args.getAsJsonObject("splitDto");
        JsonObject parent = required(root, userId, split.getAsJsonObject("parent").get("id").getAsLong());
        BigDecimal whole = parent.get("amount").getAsBigDecimal();
        List<JsonObject> old = children(root, parent);
        List<JsonObject> kept = new ArrayList<>();
        for (JsonElement element : split.getAsJsonArray("children")) {
            JsonObject given = element.getAsJsonObject();
            JsonObject child = given.has("id") ? required(root, userId, given.get("id").getAsLong()) : null;
            if (child == null) {
                child = parent.deepCopy();
                child.remove("isSplit");
                child.remove("tagIds");
                child.addProperty("id", nextId(root));
                child.addProperty("splitParentId", parent.get("id").getAsLong());
                root.getAsJsonArray("transactions").add(child);
            }
            BigDecimal amount;
            if (given.has("percent")) {
                BigDecimal percent = given.get("percent").getAsBigDecimal();
                amount = whole.multiply(percent).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                child.addProperty("isPercent", true);
                child.addProperty("percent", percent);
            } else {
                amount = given.get("amount").getAsBigDecimal().abs().setScale(2, RoundingMode.HALF_UP);
                amount = whole.signum() < 0 ? amount.negate() : amount;
                child.remove("isPercent");
                child.remove("percent");
            }
            child.addProperty("amount", amount);
            child.addProperty("description", AppServer.string(given, "description"));
            child.addProperty("categoryId", given.get("categoryId").getAsLong());
            touch(child);
            kept.add(child);
        }
        for (JsonObject child : old) {
            if (!kept.contains(child)) {
                child.addProperty("deleted", true);
                touch(child);
            }
        }
        parent.addProperty("isSplit", !kept.isEmpty());
        touch(parent);
        return new JsonObject();
    }

    // ---------------------------------------------------------------------------------------------
    // Receipts: task=c uploads the multipart part "file", s gives its URLs, d deletes it

    private static JsonObject document(JsonObject root, long userId, AppServer.Call call, String base) {
        JsonObject reply = typed("DOCUMENT");
        JsonObject txn = find(root, userId, AppServer.number(call.param("transactionId")));
        JsonObject documents = Store.table(root, "documents");
        String key = txn == null ? null : String.valueOf(txn.get("id").getAsLong());
        String task = String.valueOf(call.param("task"));
        if (txn == null || (!task.equals("c") && !documents.has(key))) {
            reply.addProperty("error", "No receipt for transaction " + call.param("transactionId"));
        } else if (task.equals("c")) {
            byte[] image = filePart(call.bytes, call.header("Content-Type"));
            if (image == null) {
                reply.addProperty("error", "No file part");
                return reply;
            }
            documents.addProperty(key, Base64.getEncoder().encodeToString(image));
            txn.addProperty("hasAttachment", true);
            touch(txn);
        } else if (task.equals("s")) {
            reply.addProperty("imageUrl", base + key);
            reply.addProperty("thumbnailImageUrl", base + key);
        } else if (task.equals("d")) {
            documents.remove(key);
            txn.addProperty("hasAttachment", false);
            touch(txn);
        } else {
            reply.addProperty("error", "No such task: " + task);
        }
        return reply;
    }

    private static byte[] image(JsonObject root, String key) {
        JsonElement image = Store.table(root, "documents").get(key);
        return image == null ? null : Base64.getDecoder().decode(image.getAsString());
    }

    /** The bytes of the part named "file" of a multipart/form-data body, or null. */
    static byte[] filePart(byte[] body, String contentType) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"file\"")) {
                String content = part.substring(headerEnd + 4, part.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Places search and the static map stand-in

    /** The store's places within radius metres of "lat,lng", nearest first, as the app reads them. */
    private static JsonObject places(JsonObject root, String location, String radius) {
        // A missing or malformed location throws here instead of giving a reply, where the Google
        // Places API answers with the status INVALID_REQUEST.
        String[] at = String.valueOf(location).split(",");
        double lat = Double.parseDouble(at[0]);
        double lng = Double.parseDouble(at[1]);
        double limit = radius == null ? 400 : Double.parseDouble(radius);
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject place : AppServer.rows(root, "places")) {
            double distance = metres(lat, lng, place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
            if (distance <= limit) {
                // Each result holds only name, reference, types and geometry.location. Results
                // from the Places API also carry further fields, such as vicinity and icon, which
                // this stub leaves out.
                JsonObject item = new JsonObject();
                item.add("name", place.get("name"));
                item.addProperty("reference", "place-" + place.get("id").getAsLong());
                item.add("types", place.get("types"));
                JsonObject point = new JsonObject();
                point.add("lat", place.get("lat"));
                point.add("lng", place.get("lng"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", point);
                item.add("geometry", geometry);
                item.addProperty("distance", distance);
                near.add(item);
            }
        }
        near.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
        JsonArray results = new JsonArray();
        for (JsonObject item : near) {
            item.remove("distance");
            results.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        reply.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return reply;
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A plain map picture of the asked size ("WxH", at least 1x1): a pale ground, a red marker in the middle. */
    private static byte[] staticMap(String size) throws IOException {
        // Only size is read. Other parameters, such as center, zoom and markers, are ignored, so
        // every picture looks the same apart from its size, while the Static Maps API draws the
        // area and markers asked for.
        String[] wh = String.valueOf(size).split("x");
        int w = 1;
        int h = 1;
        if (wh.length == 2) {
            w = Math.max(1, Math.min(1280, Integer.parseInt(wh[0])));
            h = Math.max(1, Math.min(1280, Integer.parseInt(wh[1])));
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8, 0xF0, 0xE0));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.RED);
        int marker = Math.max(1, Math.min(w, h) / 8);
        g.fillRect((w - marker) / 2, (h - marker) / 2, marker, marker);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static JsonObject find(JsonObject root, long userId, Long id) {
        for (JsonObject txn : AppServer.owned(root, "transactions", userId)) {
            if (id != null && txn.get("id").getAsLong() == id && !AppServer.bool(txn, "deleted")) {
                return txn;
            }
        }
        return null;
    }

    private static JsonObject required(JsonObject root, long userId, long id) {
        JsonObject txn = find(root, userId, id);
        if (txn == null) {
            throw new AppServer.Refusal("TransactionNotFoundException", "No such transaction: " + id);
        }
        return txn;
    }

    private static List<JsonObject> children(JsonObject root, JsonObject parent) {
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject txn : AppServer.owned(root, "transactions", parent.get("userId").getAsLong())) {
            if (txn.has("splitParentId") && txn.get("splitParentId").equals(parent.get("id")) && !AppServer.bool(txn, "deleted")) {
                children.add(txn);
            }
        }
        return children;
    }

    private static JsonArray tagIds(Map<String, String> params) {
        JsonArray ids = new JsonArray();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().matches("tag\\d+") && "2".equals(param.getValue())) {
                ids.add(Long.parseLong(param.getKey().substring(3)));
            }
        }
        return ids;
    }

    private static long nextId(JsonObject root) {
        long max = 0;
        for (JsonObject txn : AppServer.rows(root, "transactions")) {
            max = Math.max(max, txn.get("id").getAsLong());
        }
        return max + 1;
    }

    private static void touch(JsonObject txn) {
        txn.addProperty("modified", Instant.now().toString());
    }

    private static JsonObject typed(String responseType) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseType", responseType);
        return reply;
    }

    private static void sendJson(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, "application/json;charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
