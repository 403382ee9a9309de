/*
 * reverseGeocode moves to a worker through AppExecutors, runs the blocking Geocoder lookup there,
 * then posts the result back to the main thread for the callback. lookUp folds every failure into
 * null: no geocoder, no match, no address lines, or an exception. The callback therefore handles
 * only two cases, an address or null.
 */
package app.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

import app.ads.AppExecutors;

/**
 * Reverse geocoding: turns a latitude and longitude into a one-line address with Android's
 * {@link Geocoder}, on the AppExecutors worker, and hands it to the callback on the main thread.
 */
public final class GeocodingService {

    /** Receives the address, or null when none was found or the geocoder failed. */
    public interface AddressCallback {
        void onAddressResolved(String address);
    }

    private GeocodingService() {
    }

    public static void reverseGeocode(final double latitude, final double longitude, final AddressCallback callback, final Context context) {
        // Only the application context reaches the background lambda, so a blocking lookup never
        // holds an Activity.
        final Context appContext = context.getApplicationContext();
        AppExecutors.runInBackground(() -> {
            final String address = lookUp(appContext, latitude, longitude);
            AppExecutors.runOnMain(() -> callback.onAddressResolved(address));
        });
    }

    /**
     * The address lines of the first match joined with ", ", or null.
     */
    private static String lookUp(Context context, double latitude, double longitude) {
        try {
            if (!Geocoder.isPresent()) {
                return null;
            }
            // maxResults 1, because only the first match is used.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is skipped
            // and null is returned. With index 1, lines "A" and "B" give "A, B".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(address.getAddressLine(i));
            }
            return text.length() > 0 ? text.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
