/*
 * Click handler that captures a list row's adapter, location item and coordinates when it is
 * built. On click it hands them, with the clicked view, to LocationListAdapter.onMapClick, so the
 * call always sees the values from when the handler was created.
 */
package app.favorites;

import android.view.View;

import app.db.LocationItem;

public final class CoordinateClickListener implements View.OnClickListener {
    public final LocationListAdapter owner;
    public final LocationItem locationItem;
    public final double latitude;
    public final double longitude;

    public CoordinateClickListener(
            LocationListAdapter owner,
            LocationItem locationItem,
            double latitude,
            double longitude
    ) {
        this.owner = owner;
        this.locationItem = locationItem;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final void onClick(View view) {
        LocationListAdapter.onMapClick(owner, locationItem, latitude, longitude, view);
    }
}
