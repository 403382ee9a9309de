package app.favorites;

/**
 * Asks the map screen to clear its markers and lines, posted when mocking stops or before a new
 * pin is placed. Carries no data.
 */
public final class StopEvent {
}
