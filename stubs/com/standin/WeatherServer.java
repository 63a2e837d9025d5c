/*
 * STAND-IN for the outside weather forecast service (a Dark-Sky-like forecast API) that the app's
 * network.WeatherLoader calls; the real service cannot be reached here. It answers
 *   GET /forecast/<lat>,<lng>          forecast from now: currently, 49 hours, 8 days
 *   GET /forecast/<lat>,<lng>,<time>   the local day of <time> (epoch seconds): currently, its 24 hours, that day
 * with JSON in the shape models.weather.WeatherEntity reads (°F, inches, mph, hPa, epoch seconds).
 * Every value is computed from the coordinates and the time (seasons, day/night, the sun's height,
 * slow deterministic "weather" waves); nothing is canned. Time zone: whole hours from the longitude.
 * Binds 127.0.0.1 only. Run: new WeatherServer(port).start(), or main [port] (default 8701).
 */
package com.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Computes Dark-Sky-shaped forecasts on request: handle parses the coordinates and optional time
 * from the path, and forecast builds "currently", hourly and daily blocks from point and day.
 * Every value is a formula of latitude, longitude and epoch seconds, so equal inputs give equal
 * JSON. The server must be started after construction and answers on the loopback address only.
 */
public class WeatherServer {
    private final HttpServer server;

    public WeatherServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/forecast/", this::handle);
    }

    public WeatherServer start() {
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
        WeatherServer s = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8701).start();
        System.out.println("weather stand-in on http://127.0.0.1:" + s.getPort() + "/forecast/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            // Coordinates are read directly after /forecast/, unlike Dark Sky, whose path carries
            // an API key segment before them; a keyed path fails to parse and gets the 400 reply.
            String[] parts = exchange.getRequestURI().getPath().substring("/forecast/".length()).split(",");
            double lat = Double.parseDouble(parts[0]);
            double lng = Double.parseDouble(parts[1]);
            long time = parts.length > 2 ? Long.parseLong(parts[2]) : 0;
            body = forecast(lat, lng, time, System.currentTimeMillis() / 1000).toString();
        } catch (RuntimeException e) {
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("error", "The given location or time is invalid.");
            body = error.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The forecast document for a place; time 0 means the forecast from now. */
    static JsonObject forecast(double lat, double lng, long time, long now) {
        // The zone is the longitude rounded to whole hours and clamped to -12..14, unlike Dark
        // Sky, which reports the place's real IANA zone and can give fractional offsets such as
        // 5.5.
        int offset = (int) Math.max(-12, Math.min(14, Math.round(lng / 15)));
        boolean timeMachine = time > 0;
        long t = timeMachine ? time : now;
        long dayStart = Math.floorDiv(t + offset * 3600L, 86400) * 86400 - offset * 3600L;
        JsonObject doc = new JsonObject();
        doc.addProperty("latitude", lat);
        doc.addProperty("longitude", lng);
        doc.addProperty("timezone", offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset));
        doc.addProperty("offset", offset);
        doc.add("currently", point(lat, lng, t));
        JsonArray hours = new JsonArray();
        long firstHour = timeMachine ? dayStart : t - Math.floorMod(t, 3600);
        for (int i = 0; i < (timeMachine ? 24 : 49); i++) {
            hours.add(point(lat, lng, firstHour + i * 3600L));
        }
        JsonArray days = new JsonArray();
        for (int i = 0; i < (timeMachine ? 1 : 8); i++) {
            days.add(day(lat, lng, offset, dayStart + i * 86400L));
        }
        doc.add("hourly", wrap(hours));
        doc.add("daily", wrap(days));
        return doc;
    }

    private static JsonObject wrap(JsonArray data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static int dayOfYear(long t) {
        return (int) (Math.floorMod(t, 365L * 86400 + 20926) / 86400) + 1;
    }

    /** Solar declination in degrees. */
    private static double declination(long t) {
        return 23.44 * Math.sin(2 * Math.PI * (284 + dayOfYear(t)) / 365.0);
    }

    /** Sine of the sun's height above the horizon. */
    static double sunHeight(double lat, double lng, long t) {
        double solarHour = Math.floorMod(t, 86400) / 3600.0 + lng / 15;
        double ha = Math.toRadians(15 * (solarHour - 12));
        double d = Math.toRadians(declination(t));
        double phi = Math.toRadians(lat);
        return Math.sin(phi) * Math.sin(d) + Math.cos(phi) * Math.cos(d) * Math.cos(ha);
    }

    static double temperature(double lat, double lng, long t) {
        double season = -Math.cos(2 * Math.PI * (dayOfYear(t) - 15) / 365.0) * 0.45 * lat;
        double daily = 9 * Math.sin(2 * Math.PI * ((Math.floorMod(t, 86400) / 3600.0 + lng / 15) - 9) / 24);
        double drift = 4 * Math.sin(lat * 0.7 + lng * 1.3 + t / 86400.0 * 0.9);
        return 80 - 0.75 * Math.abs(lat) + season + daily + drift;
    }

    static double cloudCover(double lat, double lng, long t) {
        return Math.max(0, Math.min(1, 0.5 + 0.55 * Math.sin(lat * 1.1 + lng * 0.3 + t / 3600.0 / 17)));
    }

    /** One hour's data point (also used for "currently"). */
    static JsonObject point(double lat, double lng, long t) {
        double temp = temperature(lat, lng, t);
        double cloud = cloudCover(lat, lng, t);
        double localHour = Math.floorMod(t, 86400) / 3600.0 + lng / 15;
        double humidity = Math.max(0.05, Math.min(1, 0.45 + 0.35 * cloud + 0.1 * Math.cos(2 * Math.PI * localHour / 24)));
        double precipProbability = cloud > 0.7 ? (cloud - 0.7) / 0.3 : 0;
        double wind = 3 + 10 * Math.abs(Math.sin(lng * 0.9 + t / 3600.0 / 11));
        double sun = sunHeight(lat, lng, t);
        boolean day = sun > 0;
        String precipType = temp <= 32 ? "snow" : "rain";
        double tempC = (temp - 32) / 1.8;
        double gamma = Math.log(humidity) + 17.62 * tempC / (243.12 + tempC);
        double dewPointC = 243.12 * gamma / (17.62 - gamma);

        JsonObject p = new JsonObject();
        p.addProperty("time", t);
        String summary;
        String icon;
        if (precipProbability > 0.3) {
            summary = temp <= 32 ? "Snow" : "Rain";
            icon = precipType;
        } else if (cloud > 0.75) {
            summary = "Overcast";
            icon = "cloudy";
        } else if (cloud > 0.4) {
            summary = "Partly Cloudy";
            icon = day ? "partly-cloudy-day" : "partly-cloudy-night";
        } else {
            summary = "Clear";
            icon = day ? "clear-day" : "clear-night";
        }
        if (precipProbability <= 0.3 && humidity > 0.85) {
            summary = "Humid and " + summary;
        }
        p.addProperty("summary", summary);
        p.addProperty("icon", icon);
        p.addProperty("precipIntensity", r2(precipProbability * 0.12));
        // precipProbability is sent as a JSON string here, while Dark Sky sends it as a number.
        p.addProperty("precipProbability", String.valueOf(r2(precipProbability)));
        p.addProperty("precipType", precipType);
        p.addProperty("temperature", r2(temp));
        p.addProperty("apparentTemperature", r2(temp + (temp > 80 ? (humidity - 0.4) * 10 : 0) - (temp < 50 ? wind * 0.3 : 0)));
        p.addProperty("dewPoint", r2(dewPointC * 1.8 + 32));
        p.addProperty("humidity", r2(humidity));
        p.addProperty("pressure", r2(1013 + 8 * Math.sin(lat + lng * 0.5 + t / 86400.0 / 3) - 10 * cloud));
        p.addProperty("windSpeed", r2(wind));
        p.addProperty("windBearing", (int) Math.floorMod(Math.round(lat * 7 + lng * 3 + t / 3600.0 * 2), 360L));
        p.addProperty("cloudCover", r2(cloud));
        p.addProperty("uvIndex", day ? Math.round(11 * sun * (1 - 0.6 * cloud)) : 0);
        p.addProperty("ozone", r2(300 + 30 * Math.sin(lat / 10 + dayOfYear(t) / 58.0)));
        return p;
    }

    /** One local day starting at dayStart (epoch seconds of local midnight). */
    static JsonObject day(double lat, double lng, int offset, long dayStart) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, apparentMax = -Double.MAX_VALUE, rainMax = 0;
        for (int h = 0; h < 24; h++) {
            JsonObject p = point(lat, lng, dayStart + h * 3600L);
            min = Math.min(min, p.get("temperature").getAsDouble());
            max = Math.max(max, p.get("temperature").getAsDouble());
            apparentMax = Math.max(apparentMax, p.get("apparentTemperature").getAsDouble());
            rainMax = Math.max(rainMax, Double.parseDouble(p.get("precipProbability").getAsString()));
        }
        JsonObject d = point(lat, lng, dayStart + 13 * 3600L);
        d.remove("temperature");
        d.remove("apparentTemperature");
        d.addProperty("time", dayStart);
        d.addProperty("temperatureMin", r2(min));
        d.addProperty("temperatureMax", r2(max));
        d.addProperty("apparentTemperatureMax", r2(apparentMax));
        d.addProperty("precipProbability", String.valueOf(r2(rainMax)));
        // Sunrise and sunset around the solar noon of this date (no rise/set in polar day or night:
        // the hour angle is clamped, giving 24 h or 0 h of daylight).
        double phi = Math.toRadians(lat);
        double decl = Math.toRadians(declination(dayStart + 12 * 3600L));
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, -Math.tan(phi) * Math.tan(decl))))) / 15;
        long noon = dayStart + offset * 3600L + Math.round((12 - lng / 15) * 3600);
        d.addProperty("sunriseTime", noon - Math.round(halfDay * 3600));
        d.addProperty("sunsetTime", noon + Math.round(halfDay * 3600));
        double lunation = ((dayStart - 947182440L) / 86400.0 / 29.530588853) % 1;
        d.addProperty("moonPhase", String.valueOf(r2(lunation < 0 ? lunation + 1 : lunation)));
        return d;
    }
}
