// Stand-in for the driving-route web server that the app asks for a route between points (drive mode).
package localweb;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers a route request: one whose path or query carries two or more "longitude,latitude" points joined by ";".
 * Between each pair of points the route goes as along a street grid: first north or south to the corner
 * at the next point's latitude, then east or west to the point, sampled every {@link #STEP_METERS}. The
 * reply is a route server's JSON: {@code routes[0].geometry.coordinates}, a GeoJSON line of
 * [longitude, latitude] pairs, with its length in metres. A point off the globe gets 400.
 */
final class RouteServer implements LocalWeb.Server {
    private static final String NUMBER = "-?\\d+(?:\\.\\d+)?(?:E-?\\d+)?";
    private static final Pattern POINT = Pattern.compile("(" + NUMBER + "),(" + NUMBER + ")");
    private static final Pattern POINTS = Pattern.compile(POINT + "(?:;" + POINT + ")+");
    private static final double STEP_METERS = 25;
    /** Longer legs get longer steps, so that a reply stays small. */
    private static final int MAX_STEPS = 2000;
    private static final double EARTH_RADIUS = 6371008.8;

    @Override
    public LocalWeb.Reply answer(URL url) {
        Matcher points = POINTS.matcher(url.getFile());
        if (!points.find()) {
            return null;
        }
        List<double[]> stops = new ArrayList<>();
        Matcher point = POINT.matcher(points.group());
        while (point.find()) {
            double lng = Double.parseDouble(point.group(1));
            double lat = Double.parseDouble(point.group(2));
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return new LocalWeb.Reply(HttpURLConnection.HTTP_BAD_REQUEST,
                        "{\"code\":\"InvalidValue\",\"message\":\"Invalid coordinate value.\"}");
            }
            stops.add(new double[]{lng, lat});
        }
        List<double[]> line = new ArrayList<>();
        line.add(stops.get(0));
        for (int i = 1; i < stops.size(); i++) {
            double[] from = stops.get(i - 1);
            double[] to = stops.get(i);
            double[] corner = {from[0], to[1]};
            walk(line, from, corner);
            walk(line, corner, to);
        }
        StringBuilder json = new StringBuilder("{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[");
        double distance = 0;
        for (int i = 0; i < line.size(); i++) {
            if (i > 0) {
                json.append(',');
                distance += meters(line.get(i - 1), line.get(i));
            }
            json.append(String.format(Locale.ROOT, "[%.6f,%.6f]", line.get(i)[0], line.get(i)[1]));
        }
        json.append(String.format(Locale.ROOT, "]},\"distance\":%.1f}]}", distance));
        return new LocalWeb.Reply(HttpURLConnection.HTTP_OK, json.toString());
    }

    /** Adds the samples after {@code from} up to and including {@code to}; nothing when they coincide. */
    private static void walk(List<double[]> line, double[] from, double[] to) {
        double length = meters(from, to);
        if (length < 0.01) {
            return;
        }
        int steps = (int) Math.min(MAX_STEPS, Math.ceil(length / STEP_METERS));
        for (int s = 1; s <= steps; s++) {
            double f = (double) s / steps;
            line.add(new double[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f});
        }
    }

    /** Great-circle distance in metres between two [longitude, latitude] points (haversine). */
    private static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]);
        double dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }
}
