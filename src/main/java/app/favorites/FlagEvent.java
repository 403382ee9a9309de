/*
 * Immutable event carrying one boolean flag fixed at construction.
 */
package app.favorites;

public final class FlagEvent {
    public final boolean flag;

    public FlagEvent(boolean flag) {
        this.flag = flag;
    }
}
