package com.melsarix.toolkit.fake.pro.mock;

import java.util.ArrayList;
import java.util.List;

import app.alarm.AppSettings;

/**
 * Eager singleton holding the location list and the run-state flags.
 */
public class MockLocations {
    /**
     * Public and not final, so reassigning it changes what getInstance returns.
     */
    public static MockLocations instance = new MockLocations();
    protected ArrayList<Geoloc> locations = new ArrayList<>();
    /**
     * Null until setSelectedLocation, setCoordinates or replaceLocation runs. The constructor
     * doesn't set it.
     */
    Geoloc selectedLocation;
    float altitude;
    String providerName;
    int accuracy;
    boolean mocked;
    boolean active;
    boolean stopRequested;
    boolean pauseRequested;
    private boolean ready;
    /**
     * Null until setWaypoints is called.
     */
    private List waypoints;
    private float zoom;
    private int updateInterval;

    /**
     * Seeds the list with exactly one entry. Any exception while reading the last location,
     * including a null result, falls back to fixed coordinates.
     */
    private MockLocations() {
        try {
            var currentLocation = AppSettings.getLocation();
            locations.add(new Geoloc(currentLocation.getLatitude(), currentLocation.getLongitude()));
        } catch (Exception e) {
            locations.add(new Geoloc(48.830051, 2.281657));
        }
    }

    public static MockLocations getInstance() {
        return instance;
    }

    public void deactivate() {
        this.active = false;
    }

    public void clearStopRequest() {
        this.stopRequested = false;
    }

    public void clearPauseRequest() {
        this.pauseRequested = false;
    }

    public void activate() {
        this.active = true;
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    public void requestPause() {
        this.pauseRequested = true;
    }

    public Geoloc getSelectedLocation() {
        return selectedLocation;
    }

    public float getAltitude() {
        return altitude;
    }

    /**
     * Returns the live list, so callers' edits change this instance's state.
     */
    public ArrayList<Geoloc> getLocations() {
        return locations;
    }

    public List getWaypoints() {
        return waypoints;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public boolean isPauseRequested() {
        return pauseRequested;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isMocked() {
        return mocked;
    }

    /**
     * True right after construction and after setCoordinates or replaceLocation.
     */
    public boolean hasSingleLocation() {
        return locations.size() == 1;
    }

    public void setSelectedLocation(Geoloc selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Clears first, so the list holds exactly one entry and selectedLocation is that same object.
     */
    public void setCoordinates(double lat, double longitude) {
        locations.clear();
        var selected = new Geoloc(lat, longitude);
        locations.add(selected);
        selectedLocation = selected;
    }

    public void replaceLocation(Geoloc location) {
        locations.clear();
        locations.add(location);
        selectedLocation = location;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setWaypoints(List waypoints) {
        this.waypoints = waypoints;
    }

    public void setMocked(boolean mocked) {
        this.mocked = mocked;
    }

    /**
     * Readies the holder for a new start: clears the stop and pause requests and the route flag.
     * Points, the multi-stop flag and the waypoints stay, since a route start sets them first.
     */
    public void reset() {
        stopRequested = false;
        pauseRequested = false;
        mocked = false;
    }

    /**
     * Drops the route state: the route and multi-stop flags and the waypoints.
     */
    public void resetRoute() {
        mocked = false;
        ready = false;
        waypoints = null;
    }

    /**
     * Clears the run state after a stop: the route state, the active flag and a pause request.
     */
    public void clearState() {
        resetRoute();
        active = false;
        pauseRequested = false;
    }

    /**
     * The camera zoom kept for a running route, so a rebuilt map shows it at the same zoom.
     */
    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Keeps the delay between the points of a list, in seconds. The service itself takes the
     * interval from the stored user preferences, which the list screens save as well.
     */
    public void setUpdateInterval(int seconds) {
        this.updateInterval = seconds;
    }
}
