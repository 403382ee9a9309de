/*
 * Immutable boolean event; InfoWindowFragment posts true from its close button.
 */
package app.favorites;

public final class MapToggleEvent {
    public final boolean value;

    public MapToggleEvent(boolean value) {
        this.value = value;
    }
}
