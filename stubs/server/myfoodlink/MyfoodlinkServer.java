/*
 * Stand-in for the Myfoodlink server, which can't be had here: a small HTTP server on loopback,
 * written from the app's calls (NetworkManagerService, StoreService). The shops come from a data
 * file; each shop's urls point at this server. Every request needs the app's Authorization header.
 */
package myfoodlink;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyfoodlinkServer {
    private static final Pattern AUTH = Pattern.compile("MYFOODLINK app_id=\"[^\"]+\"(?:, session_id=\"([^\"]*)\")?");
    private static final Pattern SESSION = Pattern.compile("/v1/shops/([^/]+)/session/?");

    /** A session the server gave out: its shop and the form fields it was asked with. */
    public static class Session {
        public final String shop;
        public final Map<String, String> fields;

        Session(String shop, Map<String, String> fields) {
            this.shop = shop;
            this.fields = fields;
        }
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, JsonObject> shops = new LinkedHashMap<String, JsonObject>();
    private final HttpServer http;
    private final String base;

    public MyfoodlinkServer(String shopsFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try (Reader reader = Files.newBufferedReader(Paths.get(shopsFile), StandardCharsets.UTF_8)) {
            for (JsonElement element : new JsonParser().parse(reader).getAsJsonArray()) {
                JsonObject shop = element.getAsJsonObject();
                String id = shop.get("id").getAsString();
                JsonObject urls = new JsonObject();
                urls.addProperty("base", base + "shops/" + id + "/");
                urls.addProperty("push_token", base + "v1/shops/" + id + "/push_token");
                urls.addProperty("scan", base + "shops/" + id + "/scan");
                urls.addProperty("session", base + "v1/shops/" + id + "/session");
                shop.add("urls", urls);
                shops.put(id, shop);
            }
        }
        http.createContext("/", this::handle);
        http.start();
    }

    /** What the app takes as its endpoint (the system property myfoodlink.endpoint). */
    public String endpoint() {
        return base + "v1/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher app = AUTH.matcher(auth == null ? "" : auth);
        Matcher session = SESSION.matcher(path);

        if (!app.matches()) {
            reply(exchange, 401, null);
        } else if (method.equals("GET") && path.equals("/v1/config")) {
            JsonObject config = new JsonObject();
            JsonArray list = new JsonArray();
            for (JsonObject shop : shops.values()) list.add(shop);
            config.add("shops", list);
            reply(exchange, 200, config);
        } else if (!session.matches() || !shops.containsKey(session.group(1))) {
            reply(exchange, 404, null);
        } else if (method.equals("POST")) {
            String id = UUID.randomUUID().toString();
            sessions.put(id, new Session(session.group(1), form(exchange)));
            reply(exchange, 200, sessionJson(session.group(1), id));
        } else if (method.equals("GET")) {
            Session known = app.group(1) == null ? null : sessions.get(app.group(1));
            if (known == null || !known.shop.equals(session.group(1))) reply(exchange, 401, null);
            else reply(exchange, 200, sessionJson(known.shop, app.group(1)));
        } else {
            reply(exchange, 405, null);
        }
    }

    private JsonObject sessionJson(String shop, String id) {
        String site = base + "shops/" + shop + "/";
        JsonObject json = new JsonObject();
        json.addProperty("url", site + "?session=" + id);
        json.addProperty("session_id", id);
        json.addProperty("signin_url", site + "signin");
        return json;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                fields.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
