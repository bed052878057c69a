// Stand-in for the OA back end (not the real server): the app posts to ContentLink.URL_PATH + "/phone/....action";
// this small program answers those requests on 127.0.0.1 from an in-memory Store seeded from stubs/oa-server/seed.json.
package cn.nj.suberbtechoa.oaserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OaServer {

    /** Answers one request; the returned object is written as JSON (a String is written as it is). */
    public interface Handler {
        Object handle(Request req) throws Exception;
    }

    /** The app's context path: ContentLink.URL_PATH ends with it. */
    public static final String CONTEXT = "/smeimp";

    /** One class per area, each with public static void register(OaServer); missing ones are skipped. */
    private static final String[] AREAS = {"LoginEndpoints", "MainEndpoints", "AttendanceEndpoints",
            "ApplyEndpoints", "ApprovalEndpoints", "NoticeLogAddressEndpoints", "CustomerAssetsEndpoints",
            "DeviceEndpoints", "ChatQiyeEndpoints"};

    private final HttpServer http;
    private final Store store;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    private final Gson gson = new Gson();

    private OaServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with a freshly seeded store and every area registered. */
    public static OaServer start(int port) {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final OaServer server = new OaServer(http, Store.seeded());
        http.createContext(CONTEXT, server::serve);
        for (String area : AREAS) {
            Class<?> c;
            try {
                c = Class.forName(OaServer.class.getPackage().getName() + "." + area);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                c.getMethod("register", OaServer.class).invoke(null, server);
            } catch (Exception e) {
                System.err.println("OA stand-in: " + area + ".register failed");
                e.printStackTrace();
            }
        }
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + CONTEXT;
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers the handler of a path below the context, e.g. "/phone/login.action". */
    public OaServer on(String path, Handler handler) {
        handlers.put(path, handler);
        return this;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(CONTEXT.length()).replaceAll("/{2,}", "/");
            if (path.startsWith("/upload/")) {
                byte[] file = store.file(path);
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = URLConnection.guessContentTypeFromName(path);
                    send(ex, 200, type == null ? "application/octet-stream" : type, file);
                }
                return;
            }
            Handler handler = handlers.get(path);
            if (handler == null) {
                send(ex, 404, "application/json;charset=UTF-8", json(Json.fail("no such endpoint: " + path)));
                return;
            }
            Object answer = handler.handle(new Request(ex));
            if (answer == null) {
                answer = Json.ok();
            }
            byte[] body = answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : json(answer);
            send(ex, 200, "application/json;charset=UTF-8", body);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=UTF-8", json(Json.fail(String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private byte[] json(Object o) {
        return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // one request per connection: a pooled connection left from an earlier test is never reused
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** java ... OaServer [port]: starts the stand-in, prints its base URL and runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        OaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }
}
