/*
 * Immutable latitude, longitude and zoom; InfoWindowFragment posts it from its directions button.
 */
package app.favorites;

public final class RouteDataEvent {
    public final double latitude;
    public final double longitude;
    public final float zoom;

    public RouteDataEvent(double latitude, double longitude, float zoom) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }
}
