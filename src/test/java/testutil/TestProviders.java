/*
 * Extends Robolectric's LocationManager shadow with the test-provider calls. Every call first
 * checks that the app holds the mock-location app-op. The names of added providers are kept in a
 * set, and setTestProviderLocation feeds a mock-flagged copy into simulateLocation, so last known
 * location and listeners see it. Calls other than addTestProvider need that name added first, or
 * they throw IllegalArgumentException.
 */
package testutil;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The device's part of the LocationManager's test providers, which Robolectric's LocationManager
 * leaves out: a test provider's location becomes what the provider reports (last known location,
 * listeners), marked as mock, and only for the app chosen as mock-location app in the developer
 * options, as on a device. Use with {@code @Config(shadows = TestProviders.class)}.
 */
@Implements(LocationManager.class)
public class TestProviders extends ShadowLocationManager {
    /**
     * Every access locks the set itself, so calls from different threads see one state.
     */
    private final Set<String> testProviders = new HashSet<>();

    @Implementation
    protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
            boolean supportsBearing, int powerRequirement, int accuracy) {
        checkMockApp();
        synchronized (testProviders) {
            testProviders.add(name);
        }
    }

    @Implementation
    protected void removeTestProvider(String name) {
        checkMockApp();
        synchronized (testProviders) {
            // Removing a name that was never added throws, and so does removing the same name
            // twice.
            if (!testProviders.remove(name)) throw new IllegalArgumentException("unknown test provider " + name);
        }
        // As a device does, removing the test provider drops its mock last location.
        Location last = getLastKnownLocation(name);
        // Only a mock last location is dropped; a location set some other way stays.
        if (last != null && last.isMock()) setLastKnownLocation(name, null);
    }

    @Implementation
    protected void setTestProviderEnabled(String name, boolean enabled) {
        checkTestProvider(name);
        setProviderEnabled(name, enabled);
    }

    /** As on a device: only complete locations are taken, and they are reported as mock locations. */
    @Implementation
    protected void setTestProviderLocation(String name, Location location) {
        checkTestProvider(name);
        // For example, a location with no accuracy or a zero time is not complete and throws.
        if (!location.isComplete()) throw new IllegalArgumentException("incomplete location " + location);
        // The caller's object is left as it was; only the copy gets the provider name and the mock
        // flag.
        Location mock = new Location(location);
        mock.setProvider(name);
        mock.setMock(true);
        simulateLocation(name, mock);
    }

    @Implementation
    protected void clearTestProviderLocation(String name) {
        // Only checks the name; the last reported location stays in place.
        checkTestProvider(name);
    }

    private void checkTestProvider(String name) {
        checkMockApp();
        synchronized (testProviders) {
            if (!testProviders.contains(name)) throw new IllegalArgumentException("unknown test provider " + name);
        }
    }

    private static void checkMockApp() {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Any mode other than MODE_ALLOWED, such as ignored or errored, throws SecurityException.
        if (ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName())
                != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException(app.getPackageName() + " is not the selected mock-location app");
        }
    }
}
