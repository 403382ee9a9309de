/*
 * Holds a single boolean in a public field that stays writable after construction.
 */
package app.favorites;

public final class BooleanValueEvent {
    public boolean value;

    public BooleanValueEvent(boolean value) {
        this.value = value;
    }
}
