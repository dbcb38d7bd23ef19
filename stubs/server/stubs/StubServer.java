// Stand-in for the app's servers (not the real ones): one loopback HTTP program that serves every
// server address the app derives from its server_base_url setting, each handler under its path prefix.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;

public class StubServer {

    public static final int DEFAULT_PORT = 18765;
    public static final String DEFAULT_DATA = "stubs/data/store.json";

    private final HttpServer server;
    private final Store store;

    private StubServer(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** Starts on the loopback address with the default data file; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    public static StubServer start(int port, String dataPath) throws IOException {
        Store store = Store.load(dataPath);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth2/", new SignInStandIn(store));
        server.createContext("/creditapi/", new CreditService(store));
        for (String path : FeedService.PATHS) {
            server.createContext(path, new FeedService(store));
        }
        server.createContext("/venmo/", new PaymentService(store));
        server.createContext("/forms/", new FormService(store));
        server.createContext("/", new AppServer(store));
        TxnServer txns = new TxnServer(store);
        for (String path : new String[] {"/mobileUpdateTransaction.xevent", "/mobileCreateTransaction.xevent",
                "/mobileDocument.xevent", "/document/", "/maps/api/"}) {
            server.createContext(path, txns);
        }
        server.createContext("/mintapi/v1/reminders", new ReminderService(store));
        AccountService accounts = new AccountService(store, Paths.get(dataPath).resolveSibling("img/fi"));
        for (String path : AccountService.PATHS) {
            server.createContext(path, accounts);
        }
        server.start();
        return new StubServer(server, store);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The in-memory data that the handlers share. */
    public Store getStore() {
        return store;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String dataPath = args.length > 1 ? args[1] : DEFAULT_DATA;
        StubServer stubServer = start(port, dataPath);
        System.out.println("Stub servers listening on http://" + stubServer.server.getAddress().getHostString()
                + ":" + stubServer.getPort() + "/ (data: " + dataPath + ")");
    }
}
