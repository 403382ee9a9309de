// Stand-in for Play services' LocationSettingsStates (no Play services here): the app asks for it and reads nothing.
package com.google.android.gms.location;

/** The state of the location settings; the app only fetches it, so it carries nothing here. */
public final class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
