package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's REST server (not part of the app): https on loopback under /v1/, JSON
 * in and out, in-memory state. A route either is public or needs the token header of a live
 * session. Failures answer {"status": code, "msg": text}; a byte[] result is answered as is.
 */
public final class RestServer {
    public interface Handler {
        Object handle(Request request) throws ApiError;
    }

    public static final class ApiError extends Exception {
        final int status;

        public ApiError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final Map<String, String> params = new HashMap<>();
        public final String body;
        /** The body as sent, for uploads. */
        public final byte[] bytes;
        /** The signed-in uid; null on public routes called without a session. */
        public final String uid;

        Request(String method, String path, Headers headers, byte[] bytes, String uid) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            this.uid = uid;
        }

        public JSONObject json() {
            JSONObject value = body == null || body.isEmpty() ? null : JSON.parseObject(body);
            return value == null ? new JSONObject() : value;
        }
    }

    /** A page answered as HTML instead of JSON. */
    public static final class Html {
        final String text;

        public Html(String text) {
            this.text = text;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean open;
        final Handler handler;

        Route(String method, String path, boolean open, Handler handler) {
            this.method = method;
            this.open = open;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            while (m.find()) names.add(m.group(1));
            this.pattern = Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)"));
        }
    }

    public final StubState state;
    private final HttpsServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    /** Every request received, for the tests that check what reached the server. */
    public final List<Request> received = new CopyOnWriteArrayList<>();

    public RestServer(StubState state, int port, String keystore) throws Exception {
        this.state = state;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-rest");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/v1/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app is pointed at. */
    public String baseUrl() {
        return "https://localhost:" + port() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A route that needs a live session; path is relative to /v1/, with {name} parameters. */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    public void publicRoute(String method, String path, Handler handler) {
        routes.add(new Route(method, path, true, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        int status = 200;
        Object result;
        try {
            result = dispatch(exchange, method, path, body);
        } catch (ApiError error) {
            status = error.status == 401 ? 401 : 400;
            result = new JSONObject().fluentPut("status", error.status).fluentPut("msg", error.getMessage());
        } catch (RuntimeException error) {
            status = 500;
            result = new JSONObject().fluentPut("status", 500).fluentPut("msg", String.valueOf(error));
        }
        boolean html = result instanceof Html, raw = result instanceof byte[];
        byte[] out = raw ? (byte[]) result : (html ? ((Html) result).text : JSON.toJSONString(result)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", raw ? "application/octet-stream" : html ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(HttpExchange exchange, String method, String path, byte[] body) throws ApiError {
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!route.method.equals(method) || !m.matches()) continue;
            String uid = state.uidForToken(exchange.getRequestHeaders().getFirst("token"));
            Request request = new Request(method, path, exchange.getRequestHeaders(), body, uid);
            for (int i = 0; i < route.names.size(); i++) request.params.put(route.names.get(i), m.group(i + 1));
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) request.params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            received.add(request);
            if (!route.open && uid == null) throw new ApiError(401, "登录已失效，请重新登录");
            Object result = route.handler.handle(request);
            return result == null ? new JSONObject() : result;
        }
        throw new ApiError(404, "not found: " + method + " " + path);
    }
}
