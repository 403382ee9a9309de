package app.favorites;

/**
 * Tells the mock service that the notification permission was granted, so it can show its
 * notification. Carries no data.
 */
public final class PermissionGrantedEvent {
}
