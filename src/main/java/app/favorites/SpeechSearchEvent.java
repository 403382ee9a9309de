/*
 * Immutable EventBus message; subscribers read the final query field directly.
 */
package app.favorites;

/**
 * Carries the text recognised from voice input to the map screen's search.
 */
public final class SpeechSearchEvent {
    public final String query;

    public SpeechSearchEvent(String query) {
        this.query = query;
    }
}
