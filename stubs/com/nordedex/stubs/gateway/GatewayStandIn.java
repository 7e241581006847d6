/* Stand-in for the SDK's gateway (the REST server under NAZARASDK.URL's base URL, not reachable here):
 * a com.sun.net.httpserver server on 127.0.0.1 (any free port) that a run or test starts, then points
 * the SDK at with NAZARASDK.URL.changeBaseURL(getBaseURL()). JSON bodies both ways; every call needs
 * the header x-nordedex-app-secret-key equal to the secret given here (else 401); errors are
 * {"message": ...} with a 4xx status.
 *   POST {base}/user/create               {device_id, advertising_id?, fcm_token?, package?}
 *        -> {user_id, token:{custom_token}}: the user id is a hash of the secret and device id, the
 *           custom token encodes that user id and the time; the user is kept with the request's fields.
 *   POST {base}/user/{user_id}/notification {enable, fcm_token} -> {user_id, enabled}
 *        (enabling needs a non-empty fcm_token; 404 for a user never created)
 *   PUT  {base}/user/{user_id}/profile     {fields...} -> {user_id, updated:[field names]}
 */
package com.nordedex.stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayStandIn {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String USER_PATH = "/api/v1/user/";

    private final String appSecret;
    private final HttpServer server;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<String, JsonObject>();

    public GatewayStandIn(String appSecret) throws IOException {
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext(USER_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                GatewayStandIn.this.handle(exchange);
            }
        });
        server.start();
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
    }

    /** What the gateway keeps of a user (the fields sent, plus notification_enabled), or null. */
    public JsonObject getUser(String userId) {
        return users.get(userId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply = new JsonObject();
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(USER_PATH.length()).split("/");
        try {
            JsonElement parsed = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), UTF_8));
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            JsonObject user = users.get(path[0]);
            if (!appSecret.equals(exchange.getRequestHeaders().getFirst("x-nordedex-app-secret-key"))) {
                status = 401;
                reply.addProperty("message", "missing or wrong x-nordedex-app-secret-key");
            } else if (path.length == 1 && path[0].equals("create") && method.equals("POST")) {
                String deviceId = text(body, "device_id");
                if (deviceId.isEmpty()) {
                    status = 400;
                    reply.addProperty("message", "device_id is required");
                } else {
                    String userId = "nz_" + sha256(appSecret + ":" + deviceId).substring(0, 16);
                    body.addProperty("notification_enabled", false);
                    users.put(userId, body);
                    JsonObject claims = new JsonObject();
                    claims.addProperty("uid", userId);
                    claims.addProperty("iat", System.currentTimeMillis() / 1000);
                    JsonObject token = new JsonObject();
                    token.addProperty("custom_token",
                            Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes(UTF_8)));
                    reply.addProperty("user_id", userId);
                    reply.add("token", token);
                }
            } else if (user == null || path.length != 2) {
                status = 404;
                reply.addProperty("message", "unknown user or path: " + exchange.getRequestURI().getPath());
            } else if (path[1].equals("notification") && method.equals("POST")) {
                boolean enable = body.has("enable") && body.get("enable").getAsBoolean();
                if (enable && text(body, "fcm_token").isEmpty()) {
                    status = 400;
                    reply.addProperty("message", "fcm_token is required to enable notifications");
                } else {
                    user.addProperty("notification_enabled", enable);
                    user.addProperty("fcm_token", text(body, "fcm_token"));
                    reply.addProperty("user_id", path[0]);
                    reply.addProperty("enabled", enable);
                }
            } else if (path[1].equals("profile") && method.equals("PUT")) {
                JsonArray updated = new JsonArray();
                for (Map.Entry<String, JsonElement> field : body.entrySet()) {
                    user.add(field.getKey(), field.getValue());
                    updated.add(field.getKey());
                }
                reply.addProperty("user_id", path[0]);
                reply.add("updated", updated);
            } else {
                status = 405;
                reply.addProperty("message", method + " not allowed on " + exchange.getRequestURI().getPath());
            }
        } catch (RuntimeException e) {
            status = 400;
            reply.addProperty("message", "bad request: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
