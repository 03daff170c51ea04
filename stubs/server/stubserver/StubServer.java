/*
 * Stand-in for every remote server the app calls: one HTTPS server (the JDK's httpserver) on port
 * 443 of each address that stub.local resolves to, serving each host name in stubs/hosts with the
 * routes its host class registers. The certificate is made at build time by stubs/tls.sh and
 * trusted by the test JVM. Answers are computed by the host classes from stubs/data and requests.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    public interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static final Map<String, Map<String, Route>> ROUTES = new ConcurrentHashMap<>();
    private static final String RUNNING = "stubserver.running";
    private static List<HttpsServer> servers;

    private StubServer() {}

    /**
     * Robolectric loads this class once per sandbox, so the servers that are listening are kept in
     * the system properties: a sandbox that starts while another sandbox's servers listen stops
     * those and binds its own, with the routes and state of its own host classes.
     */
    public static synchronized void start() throws Exception {
        Object running = System.getProperties().get(RUNNING);
        if (servers != null && running == servers) return;
        if (running instanceof List) for (Object other : (List<?>) running) ((HttpServer) other).stop(0);
        DeviceKeyStore.install();
        char[] password = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        List<HttpsServer> created = new ArrayList<>();
        for (InetAddress address : InetAddress.getAllByName("stub.local")) {
            HttpsServer bound = HttpsServer.create(new InetSocketAddress(address, 443), 64);
            bound.setHttpsConfigurator(new HttpsConfigurator(tls));
            bound.setExecutor(executor);
            bound.createContext("/", StubServer::dispatch);
            created.add(bound);
        }
        if (servers == null) {
            SessionHost.register();
            ProviderHosts.register();
            ChannelsHosts.register();
            CinemaHost.register();
            LauncherHosts.register();
            HubHosts.register();
            YoutubeHost.register();
        }
        for (HttpsServer bound : created) bound.start();
        servers = created;
        System.getProperties().put(RUNNING, created);
    }

    public static void route(String host, String pathPrefix, Route route) {
        ROUTES.computeIfAbsent(host.toLowerCase(), ignored -> new ConcurrentHashMap<>()).put(pathPrefix, route);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase();
            int colon = host.lastIndexOf(':');
            if (colon > 0 && !host.endsWith("]")) host = host.substring(0, colon);
            String path = exchange.getRequestURI().getPath();
            Route best = null;
            int length = -1;
            for (Map.Entry<String, Route> entry : ROUTES.getOrDefault(host, Map.of()).entrySet()) {
                if (path.startsWith(entry.getKey()) && entry.getKey().length() > length) {
                    best = entry.getValue();
                    length = entry.getKey().length();
                }
            }
            if (best == null) json(exchange, 404, new JSONObject().put("error", "not_found"));
            else best.handle(exchange);
        } catch (Exception error) {
            try {
                json(exchange, 500, new JSONObject().put("error", "stub_failure")
                        .put("message", String.valueOf(error)));
            } catch (Exception ignored) {
                // The response was already started.
            }
        } finally {
            exchange.close();
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public static Map<String, String> query(HttpExchange exchange) {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decode(body(exchange));
    }

    private static Map<String, String> decode(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            String key = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean empty = body == null || body.length == 0 || status == 304 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void json(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] bytes(String fileName) throws IOException {
        return Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/data"), fileName));
    }

    public static JSONObject data(String fileName) throws Exception {
        return new JSONObject(new String(bytes(fileName), StandardCharsets.UTF_8));
    }
}
