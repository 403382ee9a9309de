// Stand-in for Play services' Api (no Play services here): names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

/** An API that a {@link GoogleApiClient} is built with, such as LocationServices.API; it carries nothing here. */
public final class Api {
}
