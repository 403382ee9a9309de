package app.favorites;

/**
 * Posted when the user has chosen to remove ads. Carries no data.
 */
public final class RemoveAdsEvent {
}
