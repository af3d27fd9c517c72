package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the paths, parameters and JSON fields the app's calls use. It keeps its data in
 * memory ({@link Store}) and computes each answer from the requests it got.
 *
 * <p>{@link #start()} runs one per class loader and sets the setting obvovex.baseUrl, which
 * ApiConstants reads, to its address. Each group of endpoints is a class of its own in this
 * package that registers its routes in its constructor (see {@link StartRoutes}), and
 * {@link #group} hands one out.
 */
public final class BackendStub {
    private static BackendStub running;

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    /** Every request received, oldest first. */
    public final List<Request> received = new CopyOnWriteArrayList<>();
    public final Store store = new Store();
    public final Gson gson = new Gson();

    public final StartRoutes start;
    private final Map<Class<?>, Object> groups = new LinkedHashMap<>();

    private BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        start = new StartRoutes(this);
        for (Object group : new Object[]{new SignInRoutes(this), new HomeRoutes(this),
                new DiscoverRoutes(this), new CallRoutes(this), new PaymentRoutes(this)}) {
            groups.put(group.getClass(), group);
        }
        server.start();
    }

    /** Starts the stand-in once and points the app at it. */
    public static synchronized BackendStub start() {
        if (running == null) {
            try {
                running = new BackendStub();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("obvovex.baseUrl", running.url());
            allowPatch();
        }
        return running;
    }

    /**
     * The JVM's HttpURLConnection refuses PATCH, which Android's sends (Volley's HurlStack uses
     * it): the test host is given the device's behaviour. Needs --add-opens java.base/java.net.
     */
    private static void allowPatch() {
        try {
            java.lang.reflect.Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] known = (String[]) methods.get(null);
            if (java.util.Arrays.asList(known).contains("PATCH")) return;
            String[] more = java.util.Arrays.copyOf(known, known.length + 1);
            more[known.length] = "PATCH";
            // a static final field: written the way the JDK's own code does
            java.lang.reflect.Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods), more);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running group of endpoints of that class. */
    public <T> T group(Class<T> type) {
        return type.cast(groups.get(type));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a route; {name} in the pattern matches one path segment. */
    public void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** The requests received for a path, oldest first. */
    public List<Request> requests(String method, String path) {
        List<Request> found = new ArrayList<>();
        for (Request r : received) {
            if (r.method.equals(method) && r.path.equals(path)) found.add(r);
        }
        return found;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange, this);
            received.add(request);
            reply = Reply.status(404, "no route for " + request.method + " " + request.path);
            for (Route route : routes) {
                Map<String, String> params = route.match(request.method, request.path);
                if (params != null) {
                    request.pathParams.putAll(params);
                    Object answer = route.handler.handle(request);
                    reply = answer instanceof Reply ? (Reply) answer : Reply.ok(answer);
                    break;
                }
            }
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers one request: a JsonElement, a bean (written by Gson), a String or a {@link Reply}. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> pathParams = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;
        public final byte[] rawBody;
        private final BackendStub backend;

        Request(HttpExchange exchange, BackendStub backend) throws IOException {
            this.backend = backend;
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = override != null ? override.toUpperCase() : exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    query.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            rawBody = exchange.getRequestBody().readAllBytes();
            body = new String(rawBody, StandardCharsets.UTF_8);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String param(String name) {
            String value = pathParams.get(name);
            return value != null ? value : query.get(name);
        }

        public JsonObject json() {
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }

        /** The signed-in user that the "userid" header names by id or by token, or null. */
        public Store.User user() {
            Store.User user = backend.store.byId(header("userid"));
            return user != null ? user : backend.store.byToken(header("userid"));
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query;
        }
    }

    /** An answer with its HTTP status. */
    public static final class Reply {
        final int code;
        final String body;
        final String contentType;
        byte[] bytes;

        private Reply(int code, String body, String contentType) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
        }

        /** A file, e.g. an uploaded picture. */
        public static Reply bytes(byte[] bytes, String contentType) {
            Reply reply = new Reply(200, "", contentType);
            reply.bytes = bytes;
            return reply;
        }

        public static Reply status(int code, String message) {
            JsonObject json = new JsonObject();
            json.addProperty("message", message);
            return new Reply(code, json.toString(), "application/json; charset=utf-8");
        }

        static Reply ok(Object answer) {
            if (answer instanceof String) {
                return new Reply(200, (String) answer, "text/plain; charset=utf-8");
            }
            String json = answer instanceof JsonElement ? answer.toString() : new Gson().toJson(answer);
            return new Reply(200, json, "application/json; charset=utf-8");
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.handler = handler;
        }

        Map<String, String> match(String method, String path) {
            if (!this.method.equals(method)) return null;
            String[] segments = path.split("/");
            if (segments.length != parts.length) return null;
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{") && parts[i].endsWith("}")) {
                    params.put(parts[i].substring(1, parts[i].length() - 1),
                            URLDecoder.decode(segments[i], StandardCharsets.UTF_8));
                } else if (!parts[i].equals(segments[i])) {
                    return null;
                }
            }
            return params;
        }
    }
}
