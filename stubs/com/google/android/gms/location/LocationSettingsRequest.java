// Stand-in for Play services' LocationSettingsRequest (no Play services here): the requests a settings check covers.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The location requests whose needs SettingsApi.checkLocationSettings checks. */
public final class LocationSettingsRequest {

    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /** Has no effect here: the stand-in shows no settings dialog. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests));
        }
    }
}
