/*
 * Stand-in for the Yelp Fusion API, which can't be had here: answers the business search
 * (GET v3/businesses/search with term or categories, latitude, longitude and an optional radius in
 * metres) from the businesses it was given, nearest first, with their distance. Plain Java on the
 * JDK's HTTP server on a loopback port.
 */
package yelp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YelpStandIn {

    private final HttpServer server;
    private final List<JSONObject> businesses = new ArrayList<>();
    /** The query strings of the searches received, in order. */
    public final List<String> received = new ArrayList<>();

    private YelpStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v3/businesses/search", this::search);
        server.start();
    }

    public static YelpStandIn start(int port) throws IOException {
        return new YelpStandIn(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to give the app, ending in /. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds a business in one category (alias and title) at the given place. */
    public synchronized void addBusiness(String name, String alias, String title, double latitude, double longitude,
                                         double rating, String phone, String address) throws JSONException {
        String id = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
        businesses.add(new JSONObject().put("id", id).put("name", name).put("rating", rating).put("review_count", 10)
                .put("phone", phone).put("image_url", "").put("url", "https://www.yelp.com/biz/" + id)
                .put("categories", new JSONArray().put(new JSONObject().put("alias", alias).put("title", title)))
                .put("coordinates", new JSONObject().put("latitude", latitude).put("longitude", longitude))
                .put("location", new JSONObject().put("display_address", new JSONArray().put(address))));
    }

    /**
     * No Authorization header is checked, whereas Yelp answers 401 without a valid API key; limit,
     * offset and sort_by are ignored too, so every match comes back in one reply.
     */
    private synchronized void search(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawQuery();
            received.add(raw);
            Map<String, String> q = query(raw);
            // A request that gives only a location string gets this 400 here, though Yelp accepts
            // location in place of latitude and longitude.
            if (!q.containsKey("latitude") || !q.containsKey("longitude")) {
                send(ex, 400, new JSONObject().put("error", new JSONObject().put("code", "VALIDATION_ERROR")
                        .put("description", "Please specify a location or a latitude and longitude")));
                return;
            }
            double lat = Double.parseDouble(q.get("latitude"));
            double lon = Double.parseDouble(q.get("longitude"));
            // Any radius is taken; Yelp rejects one above 40000 metres.
            double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 40000;
            String term = q.getOrDefault("term", "").toLowerCase(Locale.US);
            List<String> categories = new ArrayList<>();
            for (String c : q.getOrDefault("categories", "").split(",")) {
                if (!c.trim().isEmpty()) {
                    categories.add(c.trim());
                }
            }
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject b : businesses) {
                JSONObject at = b.getJSONObject("coordinates");
                double distance = metres(lat, lon, at.getDouble("latitude"), at.getDouble("longitude"));
                if (distance <= radius && matches(b, term, categories)) {
                    found.add(new JSONObject(b.toString()).put("distance", distance));
                }
            }
            // Always nearest first, whereas Yelp's default order is best match unless sort_by asks
            // for distance.
            found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
            // total equals the number sent here; in Yelp it counts all matches, of which one page
            // is returned.
            send(ex, 200, new JSONObject().put("businesses", new JSONArray(found)).put("total", found.size()));
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static boolean matches(JSONObject b, String term, List<String> categories) throws JSONException {
        JSONArray own = b.getJSONArray("categories");
        for (String c : categories) {
            boolean in = false;
            for (int i = 0; i < own.length(); i++) {
                in |= own.getJSONObject(i).getString("alias").equals(c);
            }
            if (!in) {
                return false;
            }
        }
        if (term.isEmpty()) {
            return true;
        }
        boolean hit = b.getString("name").toLowerCase(Locale.US).contains(term);
        for (int i = 0; i < own.length(); i++) {
            hit |= own.getJSONObject(i).getString("title").toLowerCase(Locale.US).contains(term);
        }
        return hit;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
