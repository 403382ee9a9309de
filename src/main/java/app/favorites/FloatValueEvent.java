/*
 * Immutable event carrying one float value fixed at construction.
 */
package app.favorites;

public final class FloatValueEvent {
    public final float value;

    public FloatValueEvent(float value) {
        this.value = value;
    }
}
