/*
 * STAND-IN for the outside geocoding service (a Google-Geocoding-like JSON API) that the app's
 * network.GeocodeRequests / GeocodeTask call; the real service cannot be reached here. It answers
 *   GET /maps/api/geocode/json?address=<text>     places whose "name, region, country" contains the text
 *   GET /maps/api/geocode/json?latlng=<lat>,<lng> the nearest place within 300 km
 * from the small gazetteer stubs/geocode-gazetteer.csv, as {"results":[{formatted_address,
 * address_components[{long_name,short_name,types}], geometry{location{lat,lng}}}], "status"} with
 * status OK, ZERO_RESULTS or INVALID_REQUEST. Binds 127.0.0.1 only.
 * Run: new GeocodeServer(port, csvFile).start(), or main [port] [csv] (default 8702, stubs/geocode-gazetteer.csv).
 */
package com.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers geocoding queries from a CSV gazetteer read once in the constructor, skipping its header
 * line, blank lines and lines starting with "#"; each row is split into name, region, country,
 * country short name, latitude and longitude. handle matches an address by substring or a
 * coordinate by great-circle distance, and always replies 200 with the status in the JSON.
 */
public class GeocodeServer {
    public static final String DEFAULT_GAZETTEER = "stubs/geocode-gazetteer.csv";
    private final HttpServer server;
    private final List<String[]> places = new ArrayList<>();

    public GeocodeServer(int port, File gazetteer) throws IOException {
        List<String> lines = Files.readAllLines(gazetteer.toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                places.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/maps/api/geocode/json", this::handle);
    }

    public GeocodeServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GeocodeServer s = new GeocodeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8702,
                new File(args.length > 1 ? args[1] : DEFAULT_GAZETTEER)).start();
        System.out.println("geocoding stand-in on http://127.0.0.1:" + s.getPort() + "/maps/api/geocode/json");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String address = null, latlng = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            // Any key parameter is ignored, unlike the Google Geocoding API, which answers
            // REQUEST_DENIED without a valid key.
            if (key.equals("address")) {
                address = value;
            } else if (key.equals("latlng")) {
                latlng = value;
            }
        }
        JsonArray results = new JsonArray();
        String status;
        try {
            if (address != null && !address.trim().isEmpty()) {
                String text = address.trim().toLowerCase(Locale.ROOT);
                for (String[] p : places) {
                    if ((p[0] + ", " + p[1] + ", " + p[2]).toLowerCase(Locale.ROOT).contains(text)) {
                        results.add(result(p));
                    }
                }
            } else if (latlng != null) {
                String[] ll = latlng.split(",");
                String[] nearest = nearest(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
                if (nearest != null) {
                    // A coordinate gets at most one result here, the nearest row within 300 km,
                    // where the Google API can return several results for the same point.
                    results.add(result(nearest));
                }
            } else {
                throw new IllegalArgumentException();
            }
            status = results.size() > 0 ? "OK" : "ZERO_RESULTS";
        } catch (RuntimeException e) {
            status = "INVALID_REQUEST";
        }
        JsonObject doc = new JsonObject();
        doc.add("results", results);
        doc.addProperty("status", status);
        byte[] bytes = doc.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] nearest(double lat, double lng) {
        String[] best = null;
        double bestKm = 300;
        for (String[] p : places) {
            double km = distanceKm(lat, lng, Double.parseDouble(p[4]), Double.parseDouble(p[5]));
            if (km <= bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static JsonObject result(String[] p) {
        JsonObject r = new JsonObject();
        r.addProperty("formatted_address", p[0] + ", " + p[2]);
        JsonArray components = new JsonArray();
        components.add(component(p[0], p[0], "locality"));
        components.add(component(p[1], p[1], "administrative_area_level_1"));
        components.add(component(p[2], p[3], "country"));
        r.add("address_components", components);
        JsonObject location = new JsonObject();
        location.addProperty("lat", Double.parseDouble(p[4]));
        location.addProperty("lng", Double.parseDouble(p[5]));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        r.add("geometry", geometry);
        return r;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        c.add("types", types);
        return c;
    }
}
