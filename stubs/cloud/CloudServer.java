/*
 * Stand-in for the maker's cloud (not the real service): one small HTTP server on 127.0.0.1 that keeps
 * its state in memory. Its port comes from the setting "cloud.port" (system property, else the
 * CLOUD_PORT environment variable; 0 or unset takes a free port). Once started, the port in use is
 * written back to the system property, from which BLApiUrls builds every URL.
 * The endpoints are added by the classes of this package, each with a static register() called below.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class CloudServer {

    /** Answers one request: a String or byte[] goes out as it is, any other object as JSON. */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;

        Request(String method, String path, String rawQuery, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    try {
                        if (eq > 0) {
                            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                        } else if (!pair.isEmpty()) {
                            query.put(pair, "");
                        }
                    } catch (Exception e) {
                        query.put(pair, "");
                    }
                }
            }
        }

        public String text() {
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object (an empty one when the body is empty or not JSON). */
        public JSONObject json() {
            try {
                JSONObject o = JSON.parseObject(text());
                return o == null ? new JSONObject() : o;
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        /** A header, by its name in lower case. */
        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    private static final Map<String, Endpoint> ROUTES = new HashMap<>();
    private static final List<String> PREFIXES = new ArrayList<>();
    private static HttpServer sServer;

    private CloudServer() {
    }

    /** Routes a path (exact), or every path under it when it ends with '/'. */
    public static synchronized void route(String path, Endpoint endpoint) {
        ROUTES.put(path, endpoint);
        if (path.endsWith("/")) {
            PREFIXES.add(path);
        }
    }

    /** Starts the server once per class loader; returns the port in use. */
    public static synchronized int start() {
        if (sServer != null) {
            return sServer.getAddress().getPort();
        }
        try {
            String setting = System.getProperty("cloud.port", System.getenv("CLOUD_PORT"));
            int port = setting == null || setting.isEmpty() ? 0 : Integer.parseInt(setting);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", CloudServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cloud-stand-in");
                t.setDaemon(true);
                return t;
            }));
            registerAll();
            server.start();
            sServer = server;
            System.setProperty("cloud.port", String.valueOf(server.getAddress().getPort()));
            return server.getAddress().getPort();
        } catch (Exception e) {
            throw new IllegalStateException("cloud stand-in could not start", e);
        }
    }

    /** Clears the in-memory state (tests call it between cases). */
    public static synchronized void reset() {
        CloudState.reset();
    }

    private static void registerAll() {
        // each class's endpoints
        AccountEndpoints.register();
        AccountAppEndpoints.register();
        FamilyEndpoints.register();
        FamilyAppEndpoints.register();
        CoreEndpoints.register();
        RmAcEndpoints.register();
        ModuleEndpoints.register();
        SpEndpoints.register();
        ProductEndpoints.register();
        HomeEndpoints.register();
        RmTvStbEndpoints.register();
        RmCustomEndpoints.register();
        DeviceInfoEndpoints.register();
        LinkageEndpoints.register();
        S1Endpoints.register();
        CameraEndpoints.register();
        Ms1Endpoints.register();
    }

    private static Endpoint find(String path) {
        Endpoint e = ROUTES.get(path);
        if (e != null) {
            return e;
        }
        String best = null;
        for (String prefix : PREFIXES) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : ROUTES.get(best);
    }

    private static void serve(HttpExchange exchange) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), buf.toByteArray());
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) {
                    request.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
            }
            Endpoint endpoint = find(request.path);
            int status = 200;
            Object answer;
            if (endpoint == null) {
                status = 404;
                answer = "{\"error\":-1,\"msg\":\"no such endpoint: " + request.path + "\"}";
                System.out.println("[cloud] 404 " + request.path);
            } else {
                synchronized (CloudState.class) {
                    answer = endpoint.handle(request);
                }
            }
            byte[] out = answer instanceof byte[] ? (byte[]) answer
                    : (answer instanceof String ? (String) answer : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream"
                    : String.valueOf(answer).startsWith("<!DOCTYPE html>") ? "text/html;charset=utf-8" : "application/json;charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }
}
