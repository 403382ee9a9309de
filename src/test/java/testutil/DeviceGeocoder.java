/*
 * Replaces Geocoder for every instance the app creates: it always reports itself present, and
 * reverse lookups return the one address line set by the test. The line is held in a static field,
 * so it carries over between tests until knows is called again.
 */
package testutil;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder backend for reverse lookups: every point has the address line given to
 * {@link #knows}. Robolectric's own Geocoder answers only the instance a test holds, not the ones the
 * app makes. Use with {@code @Config(shadows = DeviceGeocoder.class)}.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static String addressLine;

    /** From now on, every reverse lookup answers this address line (null: no address). */
    public static void knows(String line) {
        addressLine = line;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // maxResults is ignored: a known line always gives exactly one address, placed at the
        // point asked for.
        if (addressLine == null) return Collections.emptyList();
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, addressLine);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return Collections.singletonList(address);
    }
}
