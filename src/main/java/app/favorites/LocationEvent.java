/*
 * Mutable location event; selectedIndex starts at -1, and the other fields start at Java defaults.
 */
package app.favorites;

public final class LocationEvent {
    public boolean isSet;
    public double latitude;
    public double longitude;
    public float zoom;
    public boolean isPinned;
    public int selectedIndex = -1;
}
