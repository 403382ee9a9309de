/*
 * Process-wide map from id to Entry, filled only by register and never read back in this class.
 * The map is concurrent, so registrations from different threads do not corrupt it. Nothing
 * persists it, so the entries are lost when the process ends.
 */
package app.geofence;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the points that DatabaseHelper registers after saving a favourite or a history entry, by id.
 * The app has no geofence alarm, so registering only records the point.
 */
public final class GeofenceRegistry {

    /** A registered point and whether it came from the favourites. */
    public static final class Entry {
        public final double latitude;
        public final double longitude;
        public final boolean favourite;

        Entry(double latitude, double longitude, boolean favourite) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.favourite = favourite;
        }
    }

    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private GeofenceRegistry() {
    }

    /** Records the point under the id; a later call with the same id replaces it. */
    public static void register(double latitude, double longitude, String id, boolean favourite, Context context) {
        // ConcurrentHashMap rejects null keys, so a null id throws NullPointerException. The
        // context argument is not used.
        entries.put(id, new Entry(latitude, longitude, favourite));
    }
}
