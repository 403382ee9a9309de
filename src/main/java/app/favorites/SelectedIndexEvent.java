/*
 * Immutable event carrying one int index fixed at construction.
 */
package app.favorites;

public final class SelectedIndexEvent {
    public final int index;

    public SelectedIndexEvent(int index) {
        this.index = index;
    }
}
