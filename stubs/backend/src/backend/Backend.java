/*
 * Backend replacement: a small stand-in for the app's backend API (/api/android/v/1.0/... and
 * /status) for runs and tests on this machine. One HTTPS server on 127.0.0.1:443 answers every host
 * name the app calls (stubs/hosts maps them here), routing by path only. It keeps its data in memory,
 * loaded from the seed files in stubs/backend/seed, and computes each reply from that data and the
 * request's params.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the server, holds the routes and sends each request to its handler.
 */
public final class Backend {

    static final String PREFIX = "/api/android/v/1.0";

    private static final List<Route> routes = new ArrayList<>();
    private static HttpsServer server;

    private Backend() {
    }

    /** Loads the seeds and starts the server on daemon threads; does nothing if it is running. */
    public static synchronized void start() {
        if (server != null)
            return;
        try {
            Store.load(seedFolder());
            if (routes.isEmpty()) {
                SessionRoutes.register();
                PlantRoutes.register();
                TripRoutes.register();
                PeopleRoutes.register();
                CustomerRoutes.register();
                DashboardRoutes.register();
                TradeRoutes.register();
            }
            final HttpsServer s = HttpsServer.create(new InetSocketAddress(address(), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.createContext("/", Backend::serve);
            s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend");
                    t.setDaemon(true);
                    return t;
                }
            }));
            // The server's dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    s.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("Backend replacement did not start: " + e, e);
        }
    }

    /** Reloads the seed data (for test isolation). */
    public static synchronized void reset() {
        try {
            Store.load(seedFolder());
        } catch (Exception e) {
            throw new IllegalStateException("Seed data did not load: " + e, e);
        }
    }

    /** The loopback address to listen on; stubs/hosts points the app's host names at it. */
    private static String address() {
        return System.getProperty("backend.address", "127.0.0.1");
    }

    /**
     * Runs the server in its own process (the tests start it so, away from Robolectric's sandbox).
     * A line "reset" on standard input reloads the seed data and is answered with "reset"; a line
     * "set TABLE ID FIELD JSON-VALUE" changes one field of a row, as the server's admin would, and is
     * answered with "set"; the end of standard input ends the process.
     */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend replacement listening on https://" + address() + ":443 (seed " + seedFolder() + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split(" ", 5);
            if (words[0].equals("reset")) {
                reset();
                System.out.println("reset");
            } else if (words[0].equals("set") && words.length == 5) {
                synchronized (Store.class) {
                    Store.byId(words[1], words[2]).put(words[3], new JSONTokener(words[4]).nextValue());
                }
                System.out.println("set");
            }
        }
        System.exit(0);
    }

    static void get(String pattern, Handler handler) {
        routes.add(new Route("GET", pattern, handler));
    }

    static void post(String pattern, Handler handler) {
        routes.add(new Route("POST", pattern, handler));
    }

    private static File seedFolder() {
        return new File(System.getProperty("backend.seed", "stubs/backend/seed")).getAbsoluteFile();
    }

    private static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("backend.keystore", "target/stubs/server.p12")).getAbsoluteFile();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String relative = null;
            if (path.equals("/status") || path.equals("/status/"))
                relative = "/status";
            else if (path.startsWith(PREFIX + "/"))
                relative = path.substring(PREFIX.length());
            Route route = null;
            Map<String, String> captured = null;
            if (relative != null) {
                String[] segments = segments(relative);
                int best = -1;
                for (Route r : routes) {
                    if (!r.method.equals(exchange.getRequestMethod()))
                        continue;
                    Map<String, String> c = r.match(segments);
                    if (c != null && r.literals > best) {
                        best = r.literals;
                        route = r;
                        captured = c;
                    }
                }
            }
            if (route == null) {
                send(exchange, 404, "text/plain", "Not found: " + exchange.getRequestMethod() + " " + path);
                return;
            }
            Call call = new Call(exchange, captured);
            Object result;
            try {
                synchronized (Store.class) {
                    result = route.handler.handle(call);
                }
            } catch (Fail fail) {
                result = Reply.fail(fail.getMessage());
            }
            Reply reply = result instanceof Reply ? (Reply) result : Reply.success(result);
            send(exchange, reply.status, reply.type, reply.body instanceof byte[] ? (byte[]) reply.body
                    : String.valueOf(reply.body).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    private static String[] segments(String path) throws UnsupportedEncodingException {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/"))
            if (!s.isEmpty())
                parts.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
        return parts.toArray(new String[0]);
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A method and a path pattern whose {name} segments capture path parts. */
    private static final class Route {
        final String method;
        final String[] pattern;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            List<String> parts = new ArrayList<>();
            for (String s : pattern.split("/"))
                if (!s.isEmpty())
                    parts.add(s);
            this.pattern = parts.toArray(new String[0]);
            this.handler = handler;
            int n = 0;
            for (String s : this.pattern)
                if (!s.startsWith("{"))
                    n++;
            this.literals = n;
        }

        Map<String, String> match(String[] segments) {
            if (segments.length != pattern.length)
                return null;
            Map<String, String> captured = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith("{") && pattern[i].endsWith("}"))
                    captured.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
                else if (!pattern[i].equals(segments[i]))
                    return null;
            }
            return captured;
        }
    }
}
