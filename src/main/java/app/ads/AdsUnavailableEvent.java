package app.ads;

/**
 * Posted when consent to ads was refused or could not be obtained: the banner managers then tear
 * themselves down.
 */
public class AdsUnavailableEvent {
}
