/*
 * Immutable event carrying one visible flag set at construction.
 */
package app.favorites;

public final class VisibilityEvent {
    public final boolean visible;

    public VisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
