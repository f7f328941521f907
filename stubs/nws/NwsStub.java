/*
 * Serves alerts over plain HTTP on a random loopback port and reads the file again on every
 * request, so a test can change the answer between polls. Filtering covers only status,
 * message_type, event and point; any other query parameter is ignored, unlike api.weather.gov,
 * which also filters on area, zone, urgency and more.
 */
package nws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.geom.Path2D;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the National Weather Service alerts API (api.weather.gov), which these machines
 * can't reach. It answers GET /alerts/active on 127.0.0.1 from a GeoJSON FeatureCollection file,
 * read on each request, keeping the features whose properties match the query's status,
 * message_type and event, and, when point=LAT,LON is given, whose Polygon or MultiPolygon holds the
 * point. Any other path answers 404.
 */
public final class NwsStub {
    private final HttpServer server;
    /** Requests answered on /alerts/active. */
    public final AtomicInteger requests = new AtomicInteger();

    public NwsStub(Path alerts) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, alerts);
            } catch (Exception failed) {
                send(exchange, 500, failed.toString());
            }
        });
        server.start();
    }

    /** The base URL, to stand where https://api.weather.gov does. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, Path alerts) throws Exception {
        if (!"/alerts/active".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "{\"title\":\"Not Found\"}");
            return;
        }
        requests.incrementAndGet();

        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }

        JSONArray all = new JSONObject(Files.readString(alerts)).getJSONArray("features");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject feature = all.getJSONObject(i);
            JSONObject props = feature.getJSONObject("properties");
            if (matches(query.get("status"), props.optString("status"))
                && matches(query.get("message_type"), props.optString("messageType"))
                && matches(query.get("event"), props.optString("event"))
                && (!query.containsKey("point") || holds(feature.optJSONObject("geometry"), query.get("point")))) {
                kept.put(feature);
            }
        }
        send(exchange, 200, new JSONObject().put("type", "FeatureCollection").put("features", kept).toString());
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equalsIgnoreCase(value);
    }

    /** Even-odd fill over every ring, so holes and the parts of a MultiPolygon count as GeoJSON means. */
    private static boolean holds(JSONObject geometry, String point) throws Exception {
        if (geometry == null) {
            return false;
        }
        JSONArray polygons = geometry.getJSONArray("coordinates");
        if ("Polygon".equals(geometry.getString("type"))) {
            polygons = new JSONArray().put(polygons);
        }
        Path2D.Double shape = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (int p = 0; p < polygons.length(); p++) {
            JSONArray rings = polygons.getJSONArray(p);
            for (int r = 0; r < rings.length(); r++) {
                JSONArray ring = rings.getJSONArray(r);
                for (int v = 0; v < ring.length(); v++) {
                    double lon = ring.getJSONArray(v).getDouble(0);
                    double lat = ring.getJSONArray(v).getDouble(1);
                    if (v == 0) {
                        shape.moveTo(lon, lat);
                    } else {
                        shape.lineTo(lon, lat);
                    }
                }
                shape.closePath();
            }
        }
        String[] latLon = point.split(",");
        return shape.contains(Double.parseDouble(latLon[1]), Double.parseDouble(latLon[0]));
    }

    private static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/geo+json");
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
