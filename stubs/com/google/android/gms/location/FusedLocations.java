// Stand-in for the fused location provider of Play services (no Play services here): its work, from the LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * What the fused provider does, done with the LocationManager's gps, network and fused providers
 * (test providers included), so a location that the app mocks there is the one reported. In mock
 * mode only the locations given to setMockLocation are reported, as in Play services.
 * Registrations are keyed by the app's listener or callback.
 */
final class FusedLocations {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

    private static final Map<Object, Registration> registrations = new HashMap<>();
    private static volatile boolean mockMode;
    private static volatile Location mockLocation;

    private FusedLocations() {
    }

    /** In mock mode the last mock location; otherwise the newest last-known fix of the providers. */
    static Location lastLocation(Context context) {
        Location mock = mockLocation;
        if (mockMode && mock != null) {
            return new Location(mock);
        }
        LocationManager manager = manager(context);
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // no permission for it, or no such provider on this device
            }
        }
        return newest;
    }

    static void setMockMode(boolean on) {
        mockMode = on;
        if (!on) {
            mockLocation = null;
        }
    }

    /** Reports the location to every registration; false when mock mode is off. */
    static boolean setMockLocation(Location location) {
        if (!mockMode) {
            return false;
        }
        mockLocation = new Location(location);
        for (Registration registration : registrations()) {
            registration.deliver(location);
        }
        return true;
    }

    /**
     * Replaces any registration of the same key: listens to each enabled provider at the request's
     * interval and first hands over the newest known location, as the fused provider answers from
     * its cache. Locations go to the sink on the looper, or the caller's (else the main) looper.
     */
    static void request(Context context, LocationRequest request, Object key, Consumer<Location> sink, Looper looper) {
        remove(key);
        Looper target = looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        LocationManager manager = manager(context);
        Registration registration = new Registration(key, request.numUpdates, sink, new Handler(target), manager);
        synchronized (registrations) {
            registrations.put(key, registration);
        }
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                // Each enabled provider feeds the same listener at the request's interval, so one
                // registration can get a fix from each provider in a period. Priority and
                // fastestInterval are ignored here, while Play services uses them to choose its
                // sources and cap the rate of one merged stream.
                manager.requestLocationUpdates(provider, request.interval, 0f, registration.providerListener, target);
            }
        }
        Location last = lastLocation(context);
        if (last != null) {
            registration.deliver(last);
        }
    }

    static void remove(Object key) {
        Registration registration;
        synchronized (registrations) {
            registration = registrations.remove(key);
        }
        if (registration != null) {
            registration.manager.removeUpdates(registration.providerListener);
        }
    }

    private static Registration[] registrations() {
        synchronized (registrations) {
            return registrations.values().toArray(new Registration[0]);
        }
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One listener or callback, with its remaining number of updates. */
    private static final class Registration {
        final Object key;
        final Consumer<Location> sink;
        final Handler handler;
        final LocationManager manager;
        int remaining;
        final android.location.LocationListener providerListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!mockMode) {
                    deliver(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        Registration(Object key, int numUpdates, Consumer<Location> sink, Handler handler, LocationManager manager) {
            this.key = key;
            this.manager = manager;
            this.remaining = numUpdates;
            this.sink = sink;
            this.handler = handler;
        }

        /** Hands a copy over on the registration's looper while it is registered and has updates left. */
        void deliver(Location location) {
            Location copy = new Location(location);
            handler.post(() -> {
                synchronized (registrations) {
                    if (registrations.get(key) != this || remaining <= 0) {
                        return;
                    }
                    remaining--;
                    if (remaining == 0) {
                        registrations.remove(key);
                        manager.removeUpdates(providerListener);
                    }
                }
                sink.accept(copy);
            });
        }
    }
}
