/*
 * Immutable latitude, longitude and zoom; InfoWindowFragment posts it on EventBus from its share
 * button.
 */
package app.favorites;

public final class HistoryRouteEvent {
    public final double latitude;
    public final double longitude;
    public final float zoom;

    public HistoryRouteEvent(double latitude, double longitude, float zoom) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }
}
