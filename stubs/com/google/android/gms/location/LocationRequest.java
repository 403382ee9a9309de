// Stand-in for Play services' LocationRequest (no Play services here): how often and how many fixes are wanted.
package com.google.android.gms.location;

/**
 * Priority, interval and number of updates of a location request. The interval becomes the
 * LocationManager's minimum time; a high-accuracy request needs GPS in the settings check.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long interval = 3600000L;
    long fastestInterval = 600000L;
    int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /**
     * Play services rejects counts below one with IllegalArgumentException; this stub keeps them
     * and then delivers nothing.
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }
}
