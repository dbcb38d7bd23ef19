// Stand-in data for the app's servers (not a real server's data): the JSON file stubs/data/store.json,
// parsed once at start and then kept in memory. Handlers share one Store; every read or change goes
// through with(...), which holds the store's lock.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Function;

public class Store {

    private final JsonObject root;

    public Store(JsonObject root) {
        this.root = root;
    }

    public static Store load(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        return new Store(JsonParser.parseString(text).getAsJsonObject());
    }

    /** Runs the action on the whole data under the store's lock and returns its result. */
    public synchronized <T> T with(Function<JsonObject, T> action) {
        return action.apply(root);
    }

    /** The object stored under name, created empty when absent (call inside with). */
    public static JsonObject table(JsonObject root, String name) {
        if (!root.has(name)) {
            root.add(name, new JsonObject());
        }
        return root.getAsJsonObject(name);
    }
}
