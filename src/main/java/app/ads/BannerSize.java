/*
 * Lists the four ad display formats a slot can use.
 */
package app.ads;

public enum BannerSize {
  AdaptiveBanner,
  MediumRectangle,
  NativeAd,
  Collapsible
}
