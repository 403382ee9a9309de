// Stand-in for the geocoding web server that the app asks when Android's Geocoder finds nothing.
package localweb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Answers a forward lookup, GET .../search?q=text, with a JSON array of matches, each with "lat", "lon"
 * and "display_name", best first; an empty array when nothing matches. The text is either "lat, lng" or
 * a place name (what comes before its first comma, any case), looked up in places.csv (name,lat,lng;
 * lines starting with # are comments).
 */
final class GeocodingServer implements LocalWeb.Server {

    @Override
    public LocalWeb.Reply answer(URL url) {
        String query = url.getQuery();
        if (!url.getPath().endsWith("/search") || query == null || !query.startsWith("q=")) {
            return null;
        }
        String text = decode(query.substring(2).split("&")[0]);
        String[] parts = text.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return new LocalWeb.Reply(HttpURLConnection.HTTP_OK, match(lat, lng, text.trim()));
        } catch (RuntimeException notCoordinates) {
            // a name
        }
        String name = parts.length > 0 ? parts[0].trim().toLowerCase(Locale.ROOT) : "";
        try (InputStream in = GeocodingServer.class.getResourceAsStream("places.csv")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] place = line.split(",");
                if (!line.startsWith("#") && !name.isEmpty() && place[0].toLowerCase(Locale.ROOT).equals(name)) {
                    return new LocalWeb.Reply(HttpURLConnection.HTTP_OK, match(Double.parseDouble(place[1]), Double.parseDouble(place[2]), place[0]));
                }
            }
        } catch (Exception e) {
            return new LocalWeb.Reply(HttpURLConnection.HTTP_INTERNAL_ERROR, "");
        }
        return new LocalWeb.Reply(HttpURLConnection.HTTP_OK, "[]");
    }

    private static String match(double lat, double lng, String name) {
        return "[{\"lat\":\"" + lat + "\",\"lon\":\"" + lng + "\",\"display_name\":\"" + name.replace("\"", "") + "\"}]";
    }

    /** The query arrives as the app sends it: raw or percent-encoded. */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
