/* Stand-in for the subscription server the SDK talks to: an HTTP server on
 * 127.0.0.1 (a free port) that a run or test starts with the app secret the SDK sends in the
 * x-nordedex-app-secret-key header; a request without that secret gets HTTP 401. It holds the
 * subscriptions posted to it, none at first.
 * - getCheckURL() is the URL to give CheckUserSubscription.enable: a form POST of device_id and
 *   email_id answers {"status","message","data":[...]}: "Success" with the held subscriptions of
 *   that device id (or that email, when one is sent), else "Subscription not Found".
 * - /api/v1/subscription is the path of the fixed add-details URL, reached through the host
 *   redirect (HostRedirect.install().add("rewards.example", getAddress())): a form POST of a
 *   purchase stores it and answers "Added Successfully!", or "Duplicate Subscription" when a
 *   subscription with its token is already held. */
package com.nordedex.stubs.subscription;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionServer {

    private final String appSecret;
    private final HttpServer server;
    private final List<Map<String, String>> subscriptions = new ArrayList<Map<String, String>>();

    public SubscriptionServer(String appSecret) throws IOException {
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, false);
            }
        });
        server.createContext("/api/v1/subscription", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, true);
            }
        });
        server.start();
    }

    public InetSocketAddress getAddress() {
        return server.getAddress();
    }

    public String getCheckURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/check";
    }

    /** The subscriptions held, each as it was posted. */
    public synchronized List<Map<String, String>> getSubscriptions() {
        return new ArrayList<Map<String, String>>(subscriptions);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean add) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            if (!appSecret.equals(exchange.getRequestHeaders().getFirst("x-nordedex-app-secret-key"))) {
                code = 401;
                reply = new JSONObject().put("status", "401").put("message", "Invalid app secret");
            } else {
                Map<String, String> form = readForm(exchange.getRequestBody());
                reply = add ? add(form) : check(form);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JSONObject check(Map<String, String> form) throws JSONException {
        String deviceId = form.get("device_id");
        String email = form.get("email_id");
        JSONArray data = new JSONArray();
        for (Map<String, String> s : subscriptions) {
            if ((deviceId != null && deviceId.equals(s.get("device_id")))
                    || (email != null && !email.isEmpty() && email.equals(s.get("email_id")))) {
                data.put(new JSONObject(s));
            }
        }
        boolean found = data.length() > 0;
        return new JSONObject().put("status", found ? "200" : "201")
                .put("message", found ? "Success" : "Subscription not Found").put("data", data);
    }

    private synchronized JSONObject add(Map<String, String> form) throws JSONException {
        for (Map<String, String> s : subscriptions) {
            if (s.get("token") != null && s.get("token").equals(form.get("token"))) {
                return new JSONObject().put("status", "201").put("message", "Duplicate Subscription");
            }
        }
        subscriptions.add(form);
        return new JSONObject().put("status", "200").put("message", "Added Successfully!");
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buf.write(chunk, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
