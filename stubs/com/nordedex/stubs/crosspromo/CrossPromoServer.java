/* Stand-in for the cross-promotion campaign server (https://api.crosspromo.example), which can't be had:
 * an HTTP server on 127.0.0.1 (free port) that a run or test starts. GET
 * /api/v1/playon/crosscampaign/getcrosscampaign/<game key> answers the campaigns given for that key in
 * the JSON shape CrossPromoManager parses ({"Success":"true","Data":[campaign...]}); an unknown key
 * answers {"Success":"false","Data":[]}. GET /images/<name> answers the image bytes given under that
 * name (404 for another), so campaign image URLs can point here. Reach it through HostRedirect with HOST, e.g.
 * HostRedirect.install().add(CrossPromoServer.HOST, server.start()). */
package com.nordedex.stubs.crosspromo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CrossPromoServer {

    public static final String HOST = "api.crosspromo.example";
    private static final String PATH = "/api/v1/playon/crosscampaign/getcrosscampaign/";

    /** One campaign: its format ("Image"), auto-shuffle ("Yes"/"No"), game spot names and images. */
    public static final class Campaign {
        final String name;
        final String format;
        final String autoShuffle;
        final List<String> spots;
        final List<String[]> images = new ArrayList<>();

        public Campaign(String name, String format, String autoShuffle, String... gameSpotNames) {
            this.name = name;
            this.format = format;
            this.autoShuffle = autoShuffle;
            this.spots = Arrays.asList(gameSpotNames);
        }

        /** Adds a promoted game: status "Active" or another; priority "1", "2", ... */
        public Campaign image(String packageName, String imageUrl, String clickUrl, String priority, String status) {
            images.add(new String[]{packageName, imageUrl, clickUrl, priority, status});
            return this;
        }
    }

    private final Map<String, List<Campaign>> campaigns = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Sets the campaigns served for a game key. */
    public CrossPromoServer campaigns(String gameKey, Campaign... list) {
        campaigns.put(gameKey, Arrays.asList(list));
        return this;
    }

    /** Serves the bytes at https://HOST/images/name. */
    public CrossPromoServer image(String name, byte[] bytes) {
        images.put(name, bytes);
        return this;
    }

    /** Starts on 127.0.0.1 and a free port; returns the address. */
    public InetSocketAddress start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::answer);
        server.createContext("/images/", this::image);
        server.start();
        return server.getAddress();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(PATH.length());
        List<Campaign> list = campaigns.get(key);
        byte[] body;
        try {
            body = toJson(list).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        byte[] body = images.get(exchange.getRequestURI().getPath().substring("/images/".length()));
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private static JSONObject toJson(List<Campaign> list) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; list != null && i < list.size(); i++) {
            Campaign c = list.get(i);
            JSONArray spots = new JSONArray();
            for (int j = 0; j < c.spots.size(); j++) {
                spots.put(new JSONObject().put("spotid", "" + (j + 1)).put("spotname", c.spots.get(j))
                        .put("game_spot_name", c.spots.get(j)));
            }
            JSONArray images = new JSONArray();
            for (int k = 0; k < c.images.size(); k++) {
                String[] im = c.images.get(k);
                images.put(new JSONObject().put("addid", "" + (k + 1)).put("addname", im[0]).put("packagename", im[0])
                        .put("filepath", im[1]).put("addurl", im[2]).put("videourl", "")
                        .put("priority", im[3]).put("status", im[4]));
            }
            data.put(new JSONObject().put("campaignname", c.name).put("description", c.name).put("status", "Active")
                    .put("layout", "").put("frequency", "").put("format", c.format).put("autoshuffle", c.autoShuffle)
                    .put("spot", spots).put("images", images));
        }
        return new JSONObject().put("Success", list != null ? "true" : "false").put("Data", data);
    }
}
