package app.favorites;

/**
 * Posted by the mock service when a route starts over, so the map draws the route line from its
 * first point again. Carries no data.
 */
public final class RestartNavigationEvent {
}
