/*
 * Gson fills lat and lon by field name through reflection. An entry missing either key leaves that
 * value at 0.0.
 */
package app.alarm;

/**
 * One entry of the array the geocoding server answers a forward lookup with, read by Gson. The
 * server may send the coordinates as numbers or as numeric strings; Gson reads both into a double.
 */
public class GeocodeResult {
    private double lat;
    private double lon;

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }
}
