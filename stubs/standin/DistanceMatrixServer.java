// Stand-in for Google's Distance Matrix web service: a small local HTTP server that answers
// /maps/api/distancematrix/json?units=metric|imperial&origins=lat,lng&destinations=lat,lng
// with the great-circle distance, in the shape the app reads (rows[0].elements[0].distance.text).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DistanceMatrixServer {

    public static final String PATH = "/maps/api/distancematrix/json";
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double KM_PER_MILE = 1.609344;

    private final HttpServer server;

    /** Starts the server on a free loopback port. */
    public DistanceMatrixServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The base address the app puts in front of "units=...": the distance_matrix_url setting. */
    public String requestUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Any "key" parameter is ignored and every request is answered. The real service answers
     * REQUEST_DENIED without a valid key.
     */
    static String answer(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (Exception e) {
                        // an undecodable value is treated as missing
                    }
                }
            }
        }
        double[] from = point(params.get("origins"));
        double[] to = point(params.get("destinations"));
        // A missing origins or destinations parameter also lands here. The real service answers a
        // missing parameter with a top-level INVALID_REQUEST status instead.
        if (from == null || to == null) {
            // as the real service does for a place it can't find: no distance in the element
            return "{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"NOT_FOUND\"}]}]}";
        }
        double km = greatCircleKm(from, to);
        boolean imperial = "imperial".equals(params.get("units"));
        double amount = imperial ? km / KM_PER_MILE : km;
        String unit = imperial ? "mi" : "km";
        String text = amount >= 1000
                ? String.format(Locale.US, "%,d %s", Math.round(amount), unit)
                : String.format(Locale.US, "%.1f %s", amount, unit);
        // The answer has no "duration" in the element and no origin_addresses or
        // destination_addresses, all of which the real service returns with an OK result.
        return "{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"OK\",\"distance\":{\"text\":\""
                + text + "\",\"value\":" + Math.round(km * 1000) + "}}]}]}";
    }

    private static double[] point(String latLng) {
        if (latLng == null) return null;
        String[] parts = latLng.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double greatCircleKm(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
