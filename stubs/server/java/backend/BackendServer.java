package backend;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Backend stand-in: a small working replacement of the app's REST backend, for tests and the local start
 * only (compiled as test code, never shipped). Plain JDK HttpServer + Jackson, in-memory {@link State}
 * seeded from backend/seed.json; every reply is computed from the request and the stored state.
 *
 * How endpoints are added: each group of endpoints is a class whose constructor takes the server and
 * registers its handlers, e.g. {@code new OrderHandlers(server)}; {@link #start(int)} calls each such
 * constructor in one line. {@link #api} routes a path named by the configuration document
 * ({@code smvcommon.<key>}, paths live only in seed.json "config"); {@link #route} routes any other path
 * (exact, or a prefix ending in "/"). A handler reads a {@link Request} and answers with
 * {@link Request#json} or throws {@link ApiError} (answered with status smvcommon.exceptionStatusCode and
 * {"ErrorCode","ErrorMessage"}). Handlers run one at a time, holding the lock of {@link #state}.
 * {@link #dispatcher()} is the handler to mount on further listeners (e.g. an HTTPS one).
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 18080;

    /**
     * Writes objects with capitalised names as the backend does; reads leniently like the app's own
     * mapper (case-insensitive names, unknown names ignored).
     */
    public static final ObjectMapper JSON = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategy.UPPER_CAMEL_CASE)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public interface Handler {
        void handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method, path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    public final State state;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();
    private final List<Runnable> stopActions = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        state = State.load(baseUrl());
        http.createContext("/", dispatcher());
        http.setExecutor(executor);
    }

    /** Starts the stand-in on the given port (0 = any free one), seeded afresh. */
    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.route("GET", "/config", r -> r.json(server.configDocument()));
            new CommonHandlers(server);
            new AccountHandlers(server);
            new DriverHandlers(server);
            new QueueHandlers(server);
            new OrderHandlers(server);
            new ClientOrderHandlers(server);
            new PlaceHandlers(server);
            new OutsideHosts(server);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in cannot listen on port " + port, e);
        }
    }

    public static BackendServer start() {
        return start(Integer.getInteger("backend.port", DEFAULT_PORT));
    }

    public void stop() {
        for (Runnable action : stopActions) action.run();
        http.stop(0);
        executor.shutdownNow();
    }

    /** Runs the action on {@link #stop()}, e.g. to close a further listener. */
    public void onStop(Runnable action) {
        stopActions.add(action);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    /** The URL the app's configuration setting names. */
    public String configUrl() {
        return baseUrl() + "config";
    }

    /** Routes method + an exact path, or every path under a prefix that ends in "/". */
    public synchronized void route(String method, String pathPrefix, Handler handler) {
        routes.add(new Route(method, pathPrefix, handler));
    }

    /** Routes method + the path that smvcommon.&lt;endpointKey&gt; of the configuration names. */
    public void api(String method, String endpointKey, Handler handler) {
        String path = state.config.path("smvcommon").path(endpointKey).asText(null);
        if (path == null) throw new IllegalArgumentException("seed config has no smvcommon." + endpointKey);
        route(method, "/" + path, handler);
    }

    /** Same for smvmaps.&lt;endpointKey&gt;, relative to smvmaps.baseUrl. */
    public void mapsApi(String method, String endpointKey, Handler handler) {
        String base = state.config.path("smvmaps").path("basePath").asText("");
        route(method, "/" + base + state.config.path("smvmaps").path(endpointKey).asText(), handler);
    }

    private synchronized Handler find(String method, String path) {
        Route best = null;
        for (Route r : routes) {
            if (!r.method.equals(method)) continue;
            boolean match = r.path.equals(path) || (r.path.endsWith("/") && path.startsWith(r.path));
            if (match && (best == null || r.path.length() > best.path.length())) best = r;
        }
        return best == null ? null : best.handler;
    }

    public HttpHandler dispatcher() {
        return this::dispatch;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(this, exchange);
            Handler handler = find(request.method, request.path);
            try {
                if (handler == null) {
                    request.reply(404, JSON.createObjectNode().put("Message", "no route " + request.method + " " + request.path));
                    return;
                }
                synchronized (state) {
                    handler.handle(request);
                }
            } catch (ApiError e) {
                request.error(e.code, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                request.error(ApiError.SERVER_ERROR, String.valueOf(e));
            }
        } finally {
            exchange.close();
        }
    }

    /** The ServerConfigDTO document: seed "config" with the base URLs of this listener. */
    ObjectNode configDocument() {
        ObjectNode doc = state.config.deepCopy();
        ((ObjectNode) doc.get("smvcommon")).put("baseUrl", baseUrl());
        ObjectNode maps = (ObjectNode) doc.get("smvmaps");
        maps.put("baseUrl", baseUrl() + maps.path("basePath").asText(""));
        maps.remove("basePath");
        return doc;
    }
}
