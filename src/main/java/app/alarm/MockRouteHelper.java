/*
 * Starts location mocking from coordinate text. It parses the lines into Geoloc points and
 * replaces the contents of the shared MockLocations list. It then marks the app active, starts
 * MockLocationProvider, drops a marker on the first point and moves the camera there. Finally it
 * saves the text to history in the background and runs the first-launch ad step. The singleton is
 * stopped, unmocked and refilled before the service is started. Map steps are skipped when the map
 * fragment or its GoogleMap is not ready yet.
 */
package app.alarm;

import android.content.Intent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.fake.pro.mock.MockLocationProvider;
import com.melsarix.toolkit.fake.pro.mock.Geoloc;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import app.ads.AdManager;
import app.ads.AppExecutors;
import app.ads.BitmapCache;
import app.ads.MapUtils;
import app.favorites.IntValueEvent;
import app.favorites.MarkerSelectedEvent;
import app.favorites.ShowRatingEvent;
import app.favorites.StopEvent;
import app.route.RouteDatabase;

public abstract class MockRouteHelper {
    /**
     * Runs off the main thread and passes the activity's current locale, together with the raw
     * text, to RouteDatabase.
     */
    private static void saveRouteText(String routeText, MainActivity activity) {
        RouteDatabase.saveCoordinateAsync(routeText, activity.getResources().getConfiguration().locale, activity);
    }
    /**
     * routes holds one "lat,lng" pair per line. A null or empty value, or one in which no line
     * parses, does nothing, not even the ad step.
     */
    public static void startMockRoute(String routes, final MainActivity activity,
                                      boolean fromHistory, float zoomLevel,
                                      boolean fromSingleCoordinates, int accuracy, int altitude) {

        if(routes!=null && !routes.isEmpty()) {
            SettingsPrefs.init(activity);
            ArrayList<Geoloc> geolocs = new ArrayList<>();
            // Example: "40.7,-74.0\n41.0,-73.9" yields two points. A line such as "abc", which has
            // no comma, throws inside the try and is skipped.
            String[] coordinates = routes.split("\\n");
            for (String coordinate : coordinates) {
                String[] latLng = coordinate.split(",");
                try {
                    geolocs.add(new Geoloc(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())));
                } catch (Exception ignore){
                }
            }
            if (geolocs.isEmpty()) return;
            try{
                MockLocations mockLocations = MockLocations.getInstance();
                // Any run in progress is stopped and the mocked flag is cleared before the list
                // returned by getLocations is emptied and refilled.
                mockLocations.requestStop();
                mockLocations.setMocked(false);
                // Add new locations to the list
                ArrayList<Geoloc> locations = mockLocations.getLocations();
                locations.clear();
                locations.addAll(geolocs);
                mockLocations.setProviderName(null);
                // More than one point requests a pause and a single point clears it; what a pause
                // does is up to MockLocations.
                if(geolocs.size()>1){
                    mockLocations.requestPause();
                } else {
                    mockLocations.clearPauseRequest();
                }
                AppSettings.setActive(true);
                // Sends the stop drawable id to IntValueEvent subscribers once mocking is active.
                EventBus.getDefault().post(new IntValueEvent(R.drawable.stop));
                // Notify MockLocationProvider to start injecting
                Intent startIntent = new Intent(activity, MockLocationProvider.class);
                activity.startService(startIntent);
                // Move the camera to the first location
                Geoloc geoloc = geolocs.get(0);
                // Altitude and accuracy are set only on the first point, and only for single
                // coordinates.
                if(fromSingleCoordinates) {
                    geoloc.setAltitude(altitude);
                    geoloc.setAccuracy(accuracy);
                }
                LatLng pos = new LatLng(geoloc.getLatitude(), geoloc.getLongitude());

                try {
                    // StopEvent is posted before the new marker is added and announced through
                    // MarkerSelectedEvent.
                    EventBus.getDefault().post(new StopEvent());
                    // Create a new marker and add to map
                    final MarkerOptions markerOptions = new MarkerOptions().position(pos)
                            .icon(BitmapCache.getBitmapDescriptor(activity,
                                            R.drawable.red_pin, MapUtils.getDefaultSize()))
                            .title(activity.getString(R.string.tap_to_add_an_alarm));
                    if(activity.mapFragment!=null) {
                        if (activity.mapFragment.googleMap != null) {
                            Marker marker = activity.mapFragment.googleMap.addMarker(markerOptions);
                            EventBus.getDefault().post(new MarkerSelectedEvent(marker, true));
                        }
                    }
                } catch (Exception ignore){}
                if(activity.mapFragment!=null) {
                    if (activity.mapFragment.googleMap != null) {
                        // A zoom of 0 or less keeps the map's current zoom. For example, -1 keeps
                        // 12 when the map is at zoom 12.
                        zoomLevel = zoomLevel <= 0 ? activity.mapFragment.googleMap.getCameraPosition().zoom : zoomLevel;
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(pos).zoom(zoomLevel).build();
                        activity.mapFragment.googleMap.
                                moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }

                // Save the point to the History.
                if (!fromHistory) {
                    // When fromHistory is true, nothing is saved. Otherwise the whole input text
                    // is stored, including any lines that failed to parse.
                    AppExecutors.runInBackground(() -> saveRouteText(routes,activity));
                }
                // Show rating dialog on start
                EventBus.getDefault().post(new ShowRatingEvent());

            } catch (Exception ignore){}
            // Runs even when a step in the try above threw, but never for empty or unparseable
            // input, which returns earlier.
            AdManager.obtainForDisplay(activity).showOnFirstLaunch(activity);
        }
    }
}
