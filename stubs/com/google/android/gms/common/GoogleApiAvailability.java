// Stand-in for Play services' GoogleApiAvailability (no Play services here): the stand-ins are always available.
package com.google.android.gms.common;

import android.content.Context;

/** Reports whether the Google Play services that the app calls can be used. */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The maps and location stand-ins in this build answer in place of Play services: SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
