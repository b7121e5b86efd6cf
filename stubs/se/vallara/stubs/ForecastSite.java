/*
 * Stand-in for the forecast site (https://www.yr.no), which can't be reached here. A small HTTP
 * server on the loopback address answers the paths the app calls, computed from the request and
 * the table of places in stubs/places.tsv. The app's URLs stay as they are: a URL handler sends
 * that host's https requests to this server; every other host keeps the JDK's own handler.
 */
package se.vallara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ForecastSite {
    static final String HOST = "www.yr.no";
    /** The loopback port, kept where every class loader of this JVM reads the same value. */
    private static final String PORT_PROPERTY = "forecastsite.port";
    private static final double NEAR_KM = 50;
    private static final Pattern METEOGRAM =
            Pattern.compile("/(en/content|nb/innhold)/([12])-(\\d+)/meteogram\\.svg");

    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    private ForecastSite() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "places.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) places.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the site on a free loopback port and points the app's host at it. */
    public static ForecastSite start() throws IOException {
        ForecastSite site = new ForecastSite();
        site.server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(site.server.getAddress().getPort()));
        routeHost();
        return site;
    }

    /** After this, the app's requests to the site are refused, as when it is down. */
    public void stop() {
        server.stop(0);
    }

    private static synchronized void routeHost() throws IOException {
        if (System.getProperty(PORT_PROPERTY + ".routed") != null) return;
        // Made before the factory is set, so it holds the JDK's own https handler.
        final URL builtIn = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!HOST.equalsIgnoreCase(u.getHost())) {
                    return new URL(builtIn, u.toExternalForm()).openConnection();
                }
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                        Integer.getInteger(PORT_PROPERTY), u.getFile()).openConnection();
            }
        });
        System.setProperty(PORT_PROPERTY + ".routed", "true");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = null;
        String type = "application/json";
        Matcher meteogram = METEOGRAM.matcher(path);
        if (path.equals("/api/v0/locations/suggest")) {
            body = suggest(query.getOrDefault("q", ""));
        } else if (path.equals("/_/websvc/jsonforslagsboks.aspx")) {
            body = oldSuggest(query.getOrDefault("s", ""));
        } else if (path.equals("/_/websvc/latlon2p.aspx")) {
            body = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            type = "text/xml";
        } else if (meteogram.matches()) {
            String[] place = byId(meteogram.group(2), meteogram.group(3));
            if (place != null) {
                body = meteogram(place);
                type = "image/svg+xml";
            }
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String idPrefix(String[] place) {
        return place[2].equals("Norway") ? "1" : "2";
    }

    private List<String[]> matching(String text) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        return places.stream().filter(p -> p[0].toLowerCase(Locale.ROOT).contains(wanted))
                .collect(Collectors.toList());
    }

    private String suggest(String text) {
        return matching(text).stream().map(p -> "{\"name\":" + json(p[0]) + ",\"id\":\"" + idPrefix(p) + "-" + p[5]
                        + "\",\"category\":{\"name\":" + json(p[1]) + "},\"country\":{\"name\":" + json(p[2]) + "}}")
                .collect(Collectors.joining(",", "{\"_embedded\":{\"location\":[", "]}}"));
    }

    private String oldSuggest(String text) {
        return matching(text).stream().map(p -> "[" + json(p[0]) + "," + json(p[6]) + "," + json(p[1] + " (" + p[2] + ")") + "]")
                .collect(Collectors.joining(",", "[" + json(text) + ",[", "]]"));
    }

    private String nearest(double lat, double lon) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><places>");
        places.stream().filter(p -> km(p, lat, lon) <= NEAR_KM)
                .sorted(Comparator.comparingDouble(p -> km(p, lat, lon)))
                .forEach(p -> xml.append("<place><translation name=").append(xmlAttr(p[0])).append(" path=")
                        .append(xmlAttr(p[6])).append("/><location geobaseid=\"").append(p[5]).append("\"/></place>"));
        return xml.append("</places>").toString();
    }

    private static double km(String[] place, double lat, double lon) {
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(Double.parseDouble(place[3]));
        double dLat = lat2 - lat1, dLon = Math.toRadians(Double.parseDouble(place[4]) - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private String[] byId(String prefix, String geobaseid) {
        return places.stream().filter(p -> p[5].equals(geobaseid) && idPrefix(p).equals(prefix))
                .findFirst().orElse(null);
    }

    /** 48 hours from now: temperature as a line, precipitation as bars, from the place and the hour. */
    private static String meteogram(String[] place) {
        double lat = Double.parseDouble(place[3]), lon = Double.parseDouble(place[4]);
        int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"828\" height=\"300\">"
                + "<rect width=\"828\" height=\"300\" fill=\"#ffffff\"/><text x=\"20\" y=\"24\" font-size=\"18\" fill=\"#000000\">")
                .append(xmlText(place[0])).append("</text>");
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 48; i++) {
            double h = hour + i + lon / 15;
            // Temperature and rain here are synthetic curves rather than a forecast such as the
            // real site draws. Temperature is a daily sine that peaks at local solar hour 15,
            // around a mean of 22 minus half the absolute latitude, so latitude 59.3 gives a mean
            // of -7.65 degrees. Rain is a clipped sine whose phase shifts with the place id.
            double temperature = 22 - 0.5 * Math.abs(lat) + 6 * Math.sin(2 * Math.PI * (h - 9) / 24);
            double rain = Math.max(0, 3 * Math.sin((h + Long.parseLong(place[5]) % 24) * 0.7));
            int x = 40 + i * 16;
            svg.append(String.format(Locale.ROOT, "<rect x=\"%d\" y=\"%.1f\" width=\"12\" height=\"%.1f\" fill=\"#1f77b4\"/>",
                    x, 280 - rain * 20, rain * 20));
            line.append(String.format(Locale.ROOT, "%d,%.1f ", x + 6, 160 - temperature * 5));
        }
        return svg.append("<polyline fill=\"none\" stroke=\"#d62728\" stroke-width=\"3\" points=\"")
                .append(line.toString().trim()).append("\"/></svg>").toString();
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String xmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String xmlAttr(String text) {
        return "\"" + xmlText(text) + "\"";
    }
}
