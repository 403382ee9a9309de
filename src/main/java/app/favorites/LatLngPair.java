/*
 * Immutable latitude and longitude pair; InfoWindowFragment posts it after starting a mock
 * location.
 */
package app.favorites;

public final class LatLngPair {
    public final double latitude;
    public final double longitude;

    public LatLngPair(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
