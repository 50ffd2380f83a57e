// Stand-in for the car-sharing back end (its OAuth token service and REST API), in memory, seeded from data.json.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP server on 127.0.0.1. Each part registers its routes; handlers run one at a time. Every
 * api/v1.0/ path needs a valid bearer token (see AuthEndpoints), else the answer is 401.
 */
public class StandInServer {
    public final JsonObject data;
    private final HttpServer server;
    private final List<Object[]> routes = new ArrayList<>();

    private StandInServer(int port) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
    }

    /** A server on the port (0 = a free one) with the data file loaded afresh and every part's routes. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        AuthEndpoints.register(server);
        MapEndpoints.register(server);
        BookingEndpoints.register(server);
        PickupEndpoints.register(server);
        OtherEndpoints.register(server);
        server.server.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The first route whose method and regex (on the path without its leading '/') match answers. */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Object[] {method, Pattern.compile(pathRegex), handler});
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    public static class Call {
        public String method;
        public Matcher path;
        public Map<String, String> query;
        public String body;
        /** The signed-in user of an api/v1.0/ call. */
        public JsonObject user;
        String authorization;

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        /** The form-urlencoded body. */
        public Map<String, String> form() {
            return decode(body);
        }
    }

    public static class Reply {
        final int status;
        final JsonElement body;

        private Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        public static Reply ok(JsonElement body) {
            return new Reply(200, body);
        }

        public static Reply json(int status, JsonElement body) {
            return new Reply(status, body);
        }

        /** The body {"code": code}. */
        public static Reply error(int status, String code) {
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            return new Reply(status, body);
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.query = decode(exchange.getRequestURI().getRawQuery());
            call.body = read(exchange.getRequestBody());
            call.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            reply = answer(call, exchange.getRequestURI().getPath().substring(1));
        } catch (Exception e) {
            reply = Reply.error(500, "SERVER_ERROR " + e);
        }
        byte[] bytes = (reply.body == null ? "" : reply.body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply answer(Call call, String path) throws Exception {
        if (path.startsWith("api/v1.0/")) {
            call.user = AuthEndpoints.userOf(this, call.authorization);
            if (call.user == null)
                return Reply.error(401, "UNAUTHORIZED");
        }
        for (Object[] route : routes) {
            Matcher matcher = ((Pattern) route[1]).matcher(path);
            if (route[0].equals(call.method) && matcher.matches()) {
                call.path = matcher;
                return ((Handler) route[2]).handle(call);
            }
        }
        return Reply.error(404, "NOT_FOUND");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /** name=value pairs joined by '&', split at the first '='. */
    private static Map<String, String> decode(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty())
            return map;
        try {
            for (String pair : text.split("&")) {
                int at = pair.indexOf('=');
                String name = at < 0 ? pair : pair.substring(0, at);
                map.put(URLDecoder.decode(name, "UTF-8"), at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }
}
