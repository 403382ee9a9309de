// Stand-in for Play services' FusedLocationProviderClient (no Play services here): the fused provider's work, from the LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The task-based fused location client (see FusedLocations); its tasks are complete at once. */
public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Results go to the callback on the looper, or the calling thread's looper when it is null. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        FusedLocations.request(context, request, callback,
                location -> callback.onLocationResult(new LocationResult(location)), looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        FusedLocations.remove(callback);
        return Tasks.forResult(null);
    }

    /** Locations are handed over as they come and never batched, so there is nothing to flush. */
    public Task<Void> flushLocations() {
        return Tasks.forResult(null);
    }
}
