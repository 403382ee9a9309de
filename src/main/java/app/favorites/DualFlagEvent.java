/*
 * Carries two writable booleans; the one-argument constructor leaves second at Java's default of
 * false.
 */
package app.favorites;

public final class DualFlagEvent {
    public boolean first;
    public boolean second;

    public DualFlagEvent(boolean first) {
        this.first = first;
    }

    public DualFlagEvent(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
