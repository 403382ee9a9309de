// Stand-in for Play services' FusedLocationProviderApi (no Play services here): the fused provider's work, from the LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** LocationServices.FusedLocationApi: mock mode, mock locations and location updates (see FusedLocations). */
public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> setMockMode(GoogleApiClient client, boolean isMockMode) {
        FusedLocations.setMockMode(isMockMode);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** Fails (status ERROR) unless mock mode is on, as in Play services. */
    public PendingResult<Status> setMockLocation(GoogleApiClient client, Location mockLocation) {
        boolean set = FusedLocations.setMockLocation(mockLocation);
        return new PendingResult<>(set ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR));
    }

    /**
     * The client's connection is not checked here or in the other calls; Play services throws
     * IllegalStateException for them while the client is not connected.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        FusedLocations.request(client.getContext(), request, listener, listener::onLocationChanged, null);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        FusedLocations.remove(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** Locations are handed over as they come and never batched, so there is nothing to flush. */
    public PendingResult<Status> flushLocations(GoogleApiClient client) {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
