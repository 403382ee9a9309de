package app.ads;

/**
 * Posted once the user has given consent to ads: the banner managers then fill their containers.
 */
public class AdsReadyEvent {
}
