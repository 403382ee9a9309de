/*
 * Immutable event carrying one boolean value fixed at construction.
 */
package app.favorites;

public final class ToggleEvent {
    public final boolean value;

    public ToggleEvent(boolean value) {
        this.value = value;
    }
}
