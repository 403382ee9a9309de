package app.favorites;

/**
 * Asks the map screen to take the focus off its search bar, posted on back. Carries no data.
 */
public final class HideSearchEvent {
}
