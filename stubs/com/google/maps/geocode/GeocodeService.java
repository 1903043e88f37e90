package com.google.maps.geocode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Google's geocoding web service (/maps/api/geocode/json), which can't be reached
 * here: a small HTTP server on 127.0.0.1 that answers the same JSON from a short list of places.
 * A forward query (address=) returns the places whose address contains it; a reverse query
 * (latlng=) returns the nearest place within 300 m; anything else is ZERO_RESULTS.
 * Point the app at it with -Dsafetymode.geocoder.url=http://127.0.0.1:PORT/maps/api/geocode/json.
 */
public class GeocodeService implements HttpHandler {

    private static final double NEAR_METRES = 300;

    private static final Object[][] PLACES = {
        { "Seoul City Hall, 110 Sejong-daero, Jung-gu, Seoul, South Korea", 37.5663, 126.9779 },
        { "Gwanghwamun Square, 172 Sejong-daero, Jongno-gu, Seoul, South Korea", 37.5720, 126.9769 },
        { "Seoul Station, 405 Hangang-daero, Yongsan-gu, Seoul, South Korea", 37.5547, 126.9707 },
        { "Gangnam Station, 396 Gangnam-daero, Gangnam-gu, Seoul, South Korea", 37.4979, 127.0276 },
        { "Daejeon Station, 215 Jungang-ro, Dong-gu, Daejeon, South Korea", 36.3322, 127.4346 },
        { "Busan Station, 206 Jungang-daero, Dong-gu, Busan, South Korea", 35.1151, 129.0422 },
    };

    private HttpServer mServer;

    /** Starts listening on 127.0.0.1 (port 0 takes a free one) and returns the service's URL. */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/maps/api/geocode/json", this);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/maps/api/geocode/json";
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String address = parameter(exchange, "address");
        String latlng = parameter(exchange, "latlng");
        List<Object[]> found = new ArrayList<Object[]>();
        // Matching is a case-insensitive substring test against the listed addresses, where
        // Google's service parses free-form addresses; a blank address matches every place.
        if (address != null) {
            for (Object[] place : PLACES) {
                if (((String) place[0]).toLowerCase(Locale.US).contains(address.toLowerCase(Locale.US).trim())) {
                    found.add(place);
                }
            }
        } else if (latlng != null) {
            String[] point = latlng.split(",");
            Object[] nearest = null;
            double nearestMetres = NEAR_METRES;
            for (Object[] place : PLACES) {
                double metres = distance(Double.parseDouble(point[0]), Double.parseDouble(point[1]),
                        (Double) place[1], (Double) place[2]);
                // Reverse lookups give at most one result, the nearest place within NEAR_METRES,
                // where Google's service returns several results down to country level.
                if (metres <= nearestMetres) {
                    nearest = place;
                    nearestMetres = metres;
                }
            }
            if (nearest != null) {
                found.add(nearest);
            }
        }
        byte[] body = json(found).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String parameter(HttpExchange exchange, String name) throws UnsupportedEncodingException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String json(List<Object[]> places) {
        StringBuilder sb = new StringBuilder();
        // A request with neither parameter gets ZERO_RESULTS here, while Google's service answers
        // INVALID_REQUEST; no key is read, so REQUEST_DENIED never comes back.
        sb.append("{\"status\":\"").append(places.isEmpty() ? "ZERO_RESULTS" : "OK").append("\",\"results\":[");
        for (int i = 0; i < places.size(); i++) {
            Object[] place = places.get(i);
            // Each result carries only a country address component and no place_id, fewer fields
            // than Google's results.
            sb.append(i == 0 ? "" : ",")
                .append("{\"formatted_address\":\"").append(place[0]).append("\",")
                .append("\"types\":[\"point_of_interest\"],")
                .append("\"address_components\":[{\"long_name\":\"South Korea\",\"short_name\":\"KR\",")
                .append("\"types\":[\"country\",\"political\"]}],")
                .append("\"geometry\":{\"location_type\":\"ROOFTOP\",\"location\":{\"lat\":")
                .append(place[1]).append(",\"lng\":").append(place[2]).append("}}}");
        }
        return sb.append("]}").toString();
    }

    /** Runs the stand-in on its own: GeocodeService [port], 8089 when no port is given. */
    public static void main(String[] args) throws IOException {
        String url = new GeocodeService().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Geocoding stand-in at " + url);
    }
}
