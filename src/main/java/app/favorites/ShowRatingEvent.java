package app.favorites;

/**
 * Asks the map screen to show the rating prompt, posted after mocking starts. Carries no data.
 */
public final class ShowRatingEvent {
}
