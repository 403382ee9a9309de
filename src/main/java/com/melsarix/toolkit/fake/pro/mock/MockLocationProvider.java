/*
 * Runs a foreground Android service that plays a list of coordinates into the platform test
 * location provider and the fused location provider. onCreate starts two handler threads and runs
 * setupMocking in the background. setupMocking registers the test provider and connects a
 * GoogleApiClient, and its onConnected callback starts startMocking. Playback then takes one of
 * two paths. Without a NavigationController, messageHandler walks route indexes, using each
 * message's what as the index. After a ROUTE_START intent, an executor loop takes a point from the
 * controller every 50 ms. While the message path runs, updateRunnable re-pushes mockLocation every
 * 100 ms. EventBus events and notification actions pause, resume, change speed or stop playback,
 * and fields such as geolocs, mockLocation, messageIndex and paused are shared by these threads.
 */
package com.melsarix.toolkit.fake.pro.mock;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.db.DatabaseHelper;

import org.greenrobot.eventbus.ThreadMode;

import app.favorites.LocationEvent;
import app.favorites.FloatValueEvent;
import app.favorites.IntValueEvent;
import app.favorites.BooleanValueEvent;
import app.favorites.StopEvent;
import app.favorites.MarkerData;
import app.favorites.RouteStartSettings;
import app.favorites.ToggleEvent;
import app.favorites.DualFlagEvent;
import app.favorites.PermissionGrantedEvent;
import app.favorites.RestartNavigationEvent;

import app.joystick.JoystickPresenter;

import app.alarm.MapUtils;
import app.alarm.AppSettings;

import app.ads.RemoteConfigManager;
import app.ads.AppExecutors;
import app.ads.ToastWrapper;

import navigation.NavigationController;
import com.melsarix.toolkit.fake.pro.NotificationCancelReceiver;

/**
 * Lightweight Service which provides GPS route locations.
 */
public class MockLocationProvider extends Service
        implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>{

    protected LocationRequest locationRequest;
    protected GoogleApiClient googleApiClient;
    /**
     * Route points, taken from MockLocations in startMocking or on a ROUTE_START intent; null
     * until one of those runs.
     */
    private ArrayList<Geoloc> geolocs;
    /**
     * Location last built from a route point; pushMockLocation re-sends it, and null (set by
     * stopAll) makes every push a no-op.
     */
    private Location mockLocation;
    private LocationManager locationManager;
    /**
     * Name of the test provider that all pushes target; setupMocking switches it to GPS when the
     * stored provider index is 0.
     */
    private String providerName = LocationManager.NETWORK_PROVIDER;
    private Handler messageHandler;
    private Handler updateHandler;
    /**
     * Index of the last route point or navigation segment handled; resume and speed changes resend
     * it to messageHandler.
     */
    private int messageIndex;
    private  ExecutorService executor;
    /**
     * Index reported as selected: the published point's index, or 0 when advanceTo takes its
     * long-interval branch.
     */
    public static int currentIndex;
    /**
     * A value of 1 makes applySpeed treat the speed as miles per hour and scale it by 1.6.
     */
    public static int speedUnit;
    private final AtomicBoolean paused = new AtomicBoolean();
    private LocationListener locationListener;
    private NavigationController navigationController;
    /**
     * Volatile because the navigation loop, the handler threads and EventBus callbacks all read
     * and clear it.
     */
    private volatile boolean navigating = false;
    /**
     * Route speed in kilometres per second after applySpeed, e.g. 36 km/h becomes 0.01.
     */
    private float speed;
    private Notification notification;
    private PowerManager.WakeLock wakeLock;
    /**
     * Cleared by stopAll; the message handler, updateRunnable and the navigation loop all check it
     * before doing more work.
     */
    private boolean running = true;
    /**
     * Milliseconds between route points, set by updateInterval(); advanceTo copies it into each
     * point and getStepDelay reads it back.
     */
    private int updateInterval;

    /**
     * Thread factory for the navigation executor, which gives the loop a fixed name and a priority
     * one above normal.
     */
    private static Thread createThread(Runnable r) {
        Thread t = new Thread(r, "NavigationLoopThread");
        t.setPriority(Thread.NORM_PRIORITY + 1);
        return t;
    }

    /**
     * Keeps the current mockLocation fresh between route steps by re-pushing it and rescheduling
     * itself every 100 ms; the chain ends once running is false or navigation starts, and
     * restartRoute and startMocking post it again.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (running && !navigating) {
                pushMockLocation();
                updateHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Creates the message thread and a new single-thread executor, shutting down any earlier
     * executor first so only one navigation loop can be driven from it.
     */
    private void initHandlers() {
        HandlerThread messageThread = new HandlerThread("LocationMessageThread");
        messageThread.start();
        
        shutdownExecutor();
        executor = Executors.newSingleThreadExecutor(MockLocationProvider::createThread);

        messageHandler = new Handler(messageThread.getLooper()) {

            // Each message carries a route index in what and schedules the message for the
            // following index, so one chain of delayed messages walks the route.
            @Override
            public synchronized void handleMessage(Message message) {
                try {

                    if (!running) return;

                    // With a controller set, only the first message starts the navigation loop;
                    // later messages return without scheduling, which ends the index chain.
                    if (navigationController != null) {
                        if (!navigating) {
                            navigating = true;
                            updateNavigationSpeed();
                            startNavigation();
                        }
                        return;
                    }

                    // With no points yet, polls every 20 ms; a null geolocs throws here and
                    // reaches the catch, which also retries index 0 after 20 ms.
                    if(geolocs.isEmpty()) {
                        sendEmptyMessageDelayed(0, 20);
                        super.handleMessage(message);
                        return;
                    }

                    // Remembered so that resume and speed changes can resend the same index.
                    messageIndex = message.what;
                    // While paused, the same index is retried every 100 ms, so the route does not
                    // advance.
                    if(paused.get()) {
                        sendEmptyMessageDelayed(messageIndex, 100);
                        return;
                    }

                    // advanceTo publishes the point and returns its index, wrapped to 0 when it
                    // was past the end.
                    int currentIndex = MockLocationProvider.this.advanceTo(messageIndex);
                    int nextIndex = currentIndex + 1;

                    // loop route
                    if (geolocs.size() == nextIndex) {
                        // At the last point a mocked route hands over to the route-start setting;
                        // any other route wraps, e.g. with 5 points index 4 gives next 5 == size,
                        // so next becomes 0.
                        if (MockLocations.getInstance().isMocked()) {
                            applyRouteStart();
                            return;
                        }
                        nextIndex = 0;
                    }

                    if (currentIndex >= geolocs.size()) {
                        if (MockLocations.getInstance().isMocked()) {
                            applyRouteStart();
                            return;
                        }
                        currentIndex = 0;
                    }

                    // Casting to int truncates the delay, e.g. 2500.9 ms schedules the next index
                    // after 2500 ms.
                    float stepDelay = getStepDelay(currentIndex, nextIndex);
                    sendEmptyMessageDelayed(nextIndex, (int) stepDelay);

                } catch (Exception e) {
                    // Any failure restarts the walk at index 0 after 20 ms instead of ending the
                    // chain.
                    sendEmptyMessageDelayed(0, 20);
                }

                super.handleMessage(message);
            }
        };
    }

    /**
     * The optional boolean extra "hold_data" decides whether stopMocking keeps the route points; a
     * missing extra clears them.
     */
    private void handleStopIntent(@NonNull Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            boolean saveData = false;

            if (extras != null) {
                saveData = extras.getBoolean("hold_data", false);
            }
            stopMocking(new ToggleEvent(saveData));
        } catch (Exception e) {
        }
    }

    /**
     * Uses the multi-point speed settings when MockLocations reports ready, otherwise the
     * single-route ones, then converts them to kilometres per second.
     */
    private void applySpeedSettings() {
        if (MockLocations.getInstance().isReady()) {
            speed = AppSettings.getMultiPointRouteSpeed();
            speedUnit = AppSettings.getMultiPointRouteSpeedUnit();
        } else {
            speed = AppSettings.getRouteSpeed();
            speedUnit = AppSettings.getRouteSpeedUnit();
        }
        applySpeed(speed, speedUnit);
    }

    /**
     * For a plain route the delay is the point's satellites value, which advanceTo sets to
     * updateInterval. For a mocked route it is distance in metres over speed in km/s, which yields
     * milliseconds: 100 m at 36 km/h (0.01 km/s) gives 10000 ms. If that calculation throws, 200
     * ms is used.
     */
    private float getStepDelay(int index, int nextIndex) {
        float stepDelay = geolocs.get(index).getSatellites();
        if (MockLocations.getInstance().isMocked()) {
            stepDelay = 200;
            try {
                LatLng from = new LatLng(geolocs.get(index).latitude,
                        geolocs.get(index).longitude);
                LatLng to = new LatLng(geolocs.get(nextIndex).latitude,
                        geolocs.get(nextIndex).longitude);
                double distance = SphericalUtil.computeDistanceBetween(from, to);
                stepDelay = (float) distance / speed;
            } catch (Exception ignore) {
            }
        }
        return stepDelay;
    }

    /**
     * Shrinks the route to its last point and turns it into a fixed location, then restarts the
     * index walk on that point and restarts updateRunnable.
     */
    private void restartRoute() {

        // Cleared first so the message sent below takes the index path instead of starting
        // navigation again.
        navigationController = null;

        LocationEvent locationEvent = new LocationEvent();
        if (geolocs != null && !geolocs.isEmpty()) {
            Geoloc lastLocation = geolocs.get(geolocs.size() - 1);
            geolocs.clear();
            geolocs.add(lastLocation);

            MockLocations.getInstance().reset();
            MockLocations.getInstance().setMocked(false);
            MockLocations.getInstance().setProviderName(null);
            MockLocations.getInstance().setCoordinates(lastLocation.latitude,
                    lastLocation.longitude);

            AppSettings.setActive(true);
            AppSettings.setLocation(lastLocation.latitude, lastLocation.longitude);
            locationEvent.latitude = lastLocation.latitude;
            locationEvent.longitude = lastLocation.longitude;
        }
        locationEvent.isSet = true;
        EventBus.getDefault().post(locationEvent);
        // Index 0 now refers to the single remaining point.
        messageHandler.sendEmptyMessageDelayed(0, 0);
        // Must be false before updateRunnable is posted, since the runnable stops at once while
        // navigating is set.
        navigating = false;

        // Removing before posting keeps a single updateRunnable chain, not two that each push
        // every 100 ms.
        try {
            updateHandler.removeCallbacks(updateRunnable);
        } catch (Exception ignore) {
        }
        try {
            updateHandler.post(updateRunnable);
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs once the client connects. It returns without starting if location services are off, or
     * if both location permissions are missing. Otherwise it enables fused mock mode, loads the
     * points and starts the updater and the message walk at index 0.
     */
    private void startMocking() {
        try {
            if (!MapUtils.isLocationEnabled(this)) {
                ToastWrapper.showShortRes(this,
                        R.string.location_services_disabled);
                return;
            }
        } catch (Exception e) {
            MapUtils.recordNonFatal(e);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
        ) return;

        try {
            LocationServices.FusedLocationApi.setMockMode(googleApiClient, true);
            geolocs = MockLocations.getInstance().getLocations();
            running = true;
            updateHandler.post(updateRunnable);
            messageHandler.sendEmptyMessageDelayed(0, 0);

        } catch (Exception ignore) {
        }
    }

    /**
     * Picks the provider, computes speed and interval, and registers the test provider before
     * connecting the client, because onConnected starts playback and needs all of these ready.
     */
    private void setupMocking() {
        int pos = DatabaseHelper.getProviderIndex();
        if (pos == 0) {
            providerName = LocationManager.GPS_PROVIDER;
        } else {
            providerName = LocationManager.NETWORK_PROVIDER;
        }
        applySpeedSettings();
        updateInterval();

        locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        addTestProvider();

        // configure gms
        buildGoogleApiClient();
        googleApiClient.connect();
    }

    private void disconnectClient() {
        try {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Unregisters the shared one-shot listener once its single real update arrives.
     */
    private void removeUpdates(Location location) {
        try {
            LocationServices.FusedLocationApi
                    .removeLocationUpdates(googleApiClient, locationListener);
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs on the executor thread. While paused it keeps re-pushing the current location every 100
     * ms without advancing the controller. Otherwise it publishes the next point every 50 ms,
     * which is the step passed to setSpeed in updateNavigationSpeed. It exits when running is
     * false, the controller is cleared or navigating is cleared, for example by shutdownExecutor.
     */
    private void runNavigationLoop() {
        try {
            while (running && navigationController != null && navigating) {
                if (paused.get()) {
                    pushMockLocation();
                    Thread.sleep(100);
                    continue;
                }
                if (!navigationController.hasNext()) {
                    // Cleared first: finishRoute's message starts the walk again only when it is.
                    navigating = false;
                    applyRouteStart();
                    break;
                }

                Geoloc next = navigationController.nextPoint();
                int segment = navigationController.getSegmentIndex();

                // Keeps the segment index so a resume or speed change through messageHandler
                // refers to the current segment.
                messageIndex = segment;
                publishLocation(next, segment);
                Thread.sleep(50);
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and clears navigating so a later message can start the
            // loop again.
            Thread.currentThread().interrupt();
            navigating = false;
        } catch (Exception e) {
            navigating = false;
        }
    }

    /**
     * Separate try blocks so a failure while detaching does not skip stopping the joystick.
     */
    private static void stopJoystickSafely() {
        try {
            JoystickPresenter.getInstance().detachListener();
        } catch (Exception ignore) {
        }
        try {
            JoystickPresenter.getInstance().stopJoystick();
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears the stored joystick id on the calling thread, then stops the joystick on the main
     * thread.
     */
    private static void stopJoystickIfEnabled() {
        if (DatabaseHelper.hasJoystickHandle()) {
            DatabaseHelper.setJoystickId(0);
            AppExecutors.runOnMain(MockLocationProvider::stopJoystickSafely);
        }
    }

    /**
     * Hands a paused fixed location back to real positioning. It removes the test provider, turns
     * fused mock mode off, flushes, and requests one real high-accuracy fix. Unlike startMocking,
     * it returns if either location permission is missing.
     */
    private void requestFusedUpdates() {
        try {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    ) !=
                            PackageManager.PERMISSION_GRANTED
            ) return;

            try {
                // remove geoloc from test locations
                messageHandler.removeCallbacksAndMessages(null);
                // Nested so clearTestProviderLocation is still tried when removal throws.
                try {
                    locationManager.removeTestProvider(providerName);
                } catch (Exception ignore) {
                }
                locationManager.clearTestProviderLocation(providerName);
            } catch (Exception ignore) {
            }

            // The client is null if setupMocking has not run yet.
            if (googleApiClient == null) {
                return;
            }

            LocationServices.FusedLocationApi.setMockMode(googleApiClient, false);
            LocationServices.FusedLocationApi.flushLocations(googleApiClient);

            // request a single real location update
            LocationRequest singleUpdateLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(0)
                    .setFastestInterval(0)
                    .setNumUpdates(1);

            // Created once and reused, so removeUpdates unregisters the same instance that was
            // registered.
            if (locationListener == null) {
                locationListener = location -> {
                    // remove mock listeners
                    MockLocationProvider.this.removeUpdates(location);
                };
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                    singleUpdateLocationRequest,
                    locationListener
            );

        } catch (Exception ignore) {
        }
    }

    /**
     * Stored setting 0 restarts on the last point, 1 replays the route from its start, and 2 stops
     * mocking; any other value does nothing.
     */
    public void applyRouteStart() {
        int pos = RouteStartSettings.getRouteStart(this);
        if (pos == 0) {
            // restart route
            restartRoute();
        } else if (pos == 1) {
            // finish route
            finishRoute();
        } else if (pos == 2) {
            // reset route
            resetRoute();
        }
    }

    /**
     * Resets the controller to the route start. The message it sends then starts the navigation
     * loop again, provided navigating was cleared first.
     */
    private void finishRoute() {

        if (navigationController != null) {
            navigationController.reset();
        }
        // Notify UI
        EventBus.getDefault().post(new RestartNavigationEvent());
        messageHandler.sendEmptyMessageDelayed(0, 0);
    }

    /**
     * Heading defaults to the point's own value and is replaced by the bearing toward the next
     * point when one exists, so the last point keeps its own heading. Each point gets
     * updateInterval as its satellites value, e.g. 5000 gives a 5 s step in getStepDelay. Errors
     * are swallowed and the possibly wrapped index is still returned.
     */
    private int advanceTo(int i) {
        try {
            if(i >= geolocs.size()) i = 0;
            Geoloc targetLocation = geolocs.get(i);
            float bearing = targetLocation.getHeading();

            // get bearing angle between two points
            try {
                // next points
                int nextPosition = i + 1;
                if (geolocs.size() > nextPosition) {
                    Geoloc nextLoc = geolocs.get(nextPosition);
                    bearing = (float) MapUtils.computeBearing(
                            targetLocation.getLatitude(), targetLocation.getLongitude(),
                            nextLoc.getLatitude(), nextLoc.getLongitude());
                }
            } catch (Exception ignore) {
            }

            MockLocations.getInstance().setSelectedLocation(targetLocation);
            targetLocation.setSatellites(updateInterval);
            mockLocation = createLocation(targetLocation, bearing);

            // single location, mocked route or short interval:
            // use last index value as selected
            if (MockLocations.instance.hasSingleLocation() || MockLocations.instance.isMocked() || updateInterval <= 2000) {
                // Single location, mocked route or interval up to 2000 ms: the point is pushed at
                // once and selected; on longer intervals only the event is sent, and
                // updateRunnable pushes the new mockLocation on its next run.
                currentIndex = i;
                pushMockLocation();
                if(!MockLocations.instance.hasSingleLocation()) {
                    broadcastLocation(targetLocation, i);
                }
            } else {
                currentIndex = 0;
                broadcastLocation(targetLocation, i);
            }
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Navigation counterpart of advanceTo, used by the navigation loop: it keeps the point's own
     * heading and always pushes and broadcasts.
     */
    private void publishLocation(@NonNull Geoloc location, int index) {
        try {
            MockLocations.getInstance().setSelectedLocation(location);
            location.setSatellites(updateInterval);
            mockLocation = createLocation(location, location.getHeading());
            currentIndex = index;
            pushMockLocation();
            broadcastLocation(location, index);
        } catch (Exception e) {
        }
    }

    /**
     * Always posts the position for the map; the sticky MarkerData with segment fraction and
     * segment is posted only while a controller exists.
     */
    private void broadcastLocation(@NonNull Geoloc targetLocation, int i) {
        LocationEvent locationEvent = new LocationEvent();
        locationEvent.latitude  = targetLocation.getLatitude();
        locationEvent.longitude  = targetLocation.getLongitude();
        locationEvent.isPinned = false;
        locationEvent.selectedIndex = i;
        EventBus.getDefault().post(locationEvent);
        
        if (navigationController != null) {
            EventBus.getDefault().postSticky(new MarkerData(
                targetLocation, navigationController.getSegmentFraction(), 
                    navigationController.getCurrentSegment())
            );
        }
    }

    /**
     * The joystick uses 20 ms. Otherwise the unit multiplier is 60 when the interval unit is 1,
     * or, when the unit is unset (-1), when the preference label is "1"; otherwise it is 1.
     * Example: stored value 3 with multiplier 60 gives 180000 ms, and an unset value with
     * preference key "4" and multiplier 1 gives 5000 ms. Errors such as an unparsable key give
     * 1000 ms.
     */
    private void updateInterval() {
        UserPreferenceEntity units = DatabaseHelper.getUnitPreferences();
        boolean isJoystick = DatabaseHelper.hasJoystickHandle();
        try {
            if(isJoystick) {
                updateInterval = 20;
            } else {
                int intervalUnit = AppSettings.getIntervalUnit();
                int multiplier = 60;
                if(intervalUnit == -1
                        ? !units.getPrefLabel().equals("1")
                        : intervalUnit != 1) {
                    multiplier = 1;
                }
                int intervalValue = AppSettings.getIntervalValue();
                if(intervalValue == -1) {
                    // calculate milliseconds
                    updateInterval =
                            (Integer.parseInt(units.getPrefKey()) + 1) * multiplier * 1000;
                } else {
                    // calculate milliseconds
                    updateInterval = (intervalValue * multiplier * 1000);
                }
            }
        } catch (Exception e) {
            updateInterval = 1000;
        }

        // Overrides run in order and the last match wins: a mocked route forces 200 ms, then a
        // single location without a joystick forces 1000 ms.
        if(MockLocations.getInstance().isMocked()) {
            updateInterval = 200; // 200 milliseconds
        }

        if((MockLocations.instance.hasSingleLocation()) && !isJoystick) {
            updateInterval = 1000;
        }
    }

    /**
     * Stamps the wall-clock time and elapsed-realtime nanos on every push so each fix looks
     * current. It writes the location to the LocationManager test provider, then, if either
     * location permission is held, re-enables fused mock mode and sets the fused mock location.
     */
    private void pushMockLocation() {
        if (mockLocation == null) return;
        try {
            // setup times
            final long time = System.currentTimeMillis();
            mockLocation.setTime(time);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                long nanoTime = SystemClock.elapsedRealtimeNanos();
                mockLocation.setElapsedRealtimeNanos(nanoTime);
            }

            // mock LocationManager
            locationManager
                    .setTestProviderLocation(
                            providerName, mockLocation);

            // test fused gms locationProvider
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
            ) return;

            if (mockLocation != null) {
                // permission granted
                // enable mock mode
                LocationServices.FusedLocationApi.setMockMode(googleApiClient, true);
                // push fused location
                LocationServices.FusedLocationApi.setMockLocation(googleApiClient, mockLocation);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unit 1 scales by 1.6 and truncates, so 10 becomes 16; the result is then divided by 3600,
     * e.g. 36 km/h gives 0.01 km/s stored in speed.
     */
    private void applySpeed(float v, int speedUnit) {
        v = speedUnit == 1 ? (int) (v * 1.6) : v;
        // speed in km per second
        speed = v * (1f / 3600);
    }

    /**
     * Sets navigating before submitting, so repeated messages do not start a second loop on the
     * executor made in initHandlers.
     */
    private void startNavigation() {
        navigating = true;
        executor.execute(MockLocationProvider.this::runNavigationLoop);
    }

    /**
     * Stops all loops first so nothing pushes while the test provider is removed. It clears the
     * points unless event.value asks to keep them, cancels notification 42, and tells the UI the
     * service has stopped. It stops the joystick in the background and ends the foreground
     * service, and sticky events reset the paused state and clear the marker for later
     * subscribers.
     */
    private void stopMocking(@NonNull ToggleEvent event) {

        // event.value - true to stop and hold geo-points
        stopAll();
        if(!event.value) {
            // did not hold geo-points
            if(geolocs != null) {
                geolocs.clear();
            }
        }

        try {
            messageHandler.removeCallbacksAndMessages(null);
            try {
                locationManager.removeTestProvider(providerName);
            } catch (Exception ignore) {
            }
            locationManager.clearTestProviderLocation(providerName);

        } catch (Exception ignore) {
        }

        try {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(42);
            new AppSettings(this);
            AppSettings.setActive(false);
            EventBus.getDefault().post(new IntValueEvent(R.drawable.play));
            EventBus.getDefault().post(new StopEvent());
        } catch (Exception ignore) {
        }

        AppExecutors.runInBackground(MockLocationProvider::stopJoystickIfEnabled);

        MockLocations.getInstance().clearPauseRequest();
        stopForeground(true);
        stopSelf();
        EventBus.getDefault().postSticky(new BooleanValueEvent(false));
        EventBus.getDefault().postSticky(new MarkerData(null, -1, -1));
    }

    /**
     * Clearing navigating makes the running loop leave its while condition; shutdown lets the
     * current task finish and accepts no new ones.
     */
    private void shutdownExecutor() {
        navigating = false;
        try {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The ToggleEvent(false) posted here reaches onStopMockLocation, so the route ends through
     * stopMocking without keeping its points.
     */
    private void resetRoute() {
        navigationController = null;
        EventBus.getDefault().post(new ToggleEvent(false));
    }

    /**
     * Stops the message walk, updateRunnable and the navigation loop through the running and
     * navigating flags, and drops mockLocation so later pushes do nothing.
     */
    private void stopAll() {
        running = false;
        shutdownExecutor();
        mockLocation = null;
        MockLocations.getInstance().clearStopRequest();
        MockLocations.getInstance().deactivate();
        try {
            updateHandler.removeCallbacks(updateRunnable);
        } catch (Exception ignore) {
        }
    }

    @NonNull
    private Location createLocation(@NonNull Geoloc targetLocation, float bearing) {
        // Tagged with the current test provider name so it matches the provider it is pushed to.
        Location location = new Location(providerName);
        location.setLatitude(targetLocation.getLatitude());
        location.setLongitude(targetLocation.getLongitude());
        location.setAltitude(targetLocation.getAltitude());
        location.setAccuracy(targetLocation.getAccuracy());
        location.setBearing(bearing);
        location.setSpeed(targetLocation.getSpeed());
        location.setTime(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long nanoTime = SystemClock.elapsedRealtimeNanos();
            location.setElapsedRealtimeNanos(nanoTime);
        }
        return location;
    }

    /**
     * speed in km/s times 1000 gives metres per second, e.g. 0.01 becomes 10; 50 is the loop's
     * sleep in milliseconds.
     */
    private void updateNavigationSpeed() {
        if (navigationController != null) {
            navigationController.setSpeed((speed * 1000.0), 50);
        }
    }

    /**
     * Rebuilds the notification so its pause or resume action matches the current state, replacing
     * the one posted under id 42.
     */
    private void updateNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notification = buildNotification();
            notificationManager.notify(42, notification);
        }
    }

    /**
     * Registers the provider and enables it; if this throws, for example because the app is not
     * the selected mock location app, the error is ignored and later pushes fail quietly.
     */
    private void addTestProvider() {
        try {
            locationManager.addTestProvider(providerName,
                    false, false, false, false, true,
                    false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(providerName, true);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    protected void configureLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onResult(@NonNull Status status) {
    }

    /**
     * startMocking runs off the callback thread because it checks settings and permissions and
     * posts to both handlers.
     */
    @Override
    public void onConnected(Bundle bundle) {
        AppExecutors.runInBackground(MockLocationProvider.this::startMocking);
    }

    /**
     * Reconnects at once; onConnected then runs startMocking again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    protected synchronized void buildGoogleApiClient() {
        Log.i("MockLocationProvider", "Building GoogleApiClient");
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        configureLocationRequest();
    }

    /**
     * updateHandler must exist before initHandlers and setupMocking, because startMocking posts to
     * both handlers. A partial wake lock is taken only in the white-label configuration and
     * released in onDestroy.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        paused.set(false);

        try {
            if (RemoteConfigManager.getInstance().isWhiteLabel()) {
                // ---------------------------------------------------------
                // Acquire wakelock to keep service alive
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "FakeGPS:MockLocationProvider"
                );
                wakeLock.acquire();
            }
        } catch (Exception ignore) {
        }

        running = true;
        EventBus.getDefault().register(this);
        DatabaseHelper.getInstance(getApplicationContext());
        new AppSettings(getApplicationContext());

        HandlerThread updateThread = new HandlerThread("UpdateThreadExecutor");
        updateThread.start();
        updateHandler = new Handler(updateThread.getLooper());

        initHandlers(); // prepare handlers

        // start setup immediately (non-blocking)
        AppExecutors.runInBackground(MockLocationProvider.this::setupMocking);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started with intents, never bound.
        return null;
    }

    /**
     * Each cleanup step has its own try so one failure does not skip the rest; the client
     * disconnects in the background.
     */
    @Override
    public void onDestroy() {

        try {
            stopAll();
        } catch (Exception ignore) {
        }

        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignore) {
        }

        try {
            if (wakeLock != null) wakeLock.release();
        } catch (Exception ignore) {
        }

        // clear pause/mock flags
        try {
            MockLocations.getInstance().clearPauseRequest();
            MockLocations.getInstance().setMocked(false);
            AppSettings.setActive(false);
        } catch (Exception ignore) {}

        // remove notification
        try {
            NotificationManager nm = (NotificationManager)  getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(42);
        } catch (Exception ignore) {}

        // disconnect google api services in background
        AppExecutors.runInBackground(MockLocationProvider.this::disconnectClient);
        super.onDestroy();
    }

    /**
     * STOP ends the service and asks not to be restarted. PAUSE toggles the paused state with a
     * null event. ROUTE_START builds a controller from the current points, marks the route as
     * mocked and continues to the foreground setup. updateInterval runs after setMocked, so a
     * mocked route gets its 200 ms interval.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle actions based on intent
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.melsarix.toolkit.fake.pro.mock.STOP")) {
                handleStopIntent(intent);
                return START_NOT_STICKY;
            } else if (intent.getAction().equals("com.melsarix.toolkit.fake.pro.mock.PAUSE")) {
                onTogglePauseResumeMock(null);
                return START_STICKY;
            } else if (intent.getAction().equals("com.melsarix.toolkit.fake.pro.mock.ROUTE_START")) {
                geolocs = MockLocations.getInstance().getLocations();
                navigationController = new NavigationController(geolocs);
                MockLocations.getInstance().setMocked(true);
                applySpeedSettings();
            }
        }

        // build notification
        notification = buildNotification();
        startForegroundNotification();

        // start work on background thread
        AppExecutors.runInBackground(MockLocationProvider.this::updateInterval);
        return START_STICKY;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopMockLocation(ToggleEvent event) {
        stopMocking(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTogglePauseResumeMock(DualFlagEvent event) {

        if (event != null && event.second) {
            // apply the requested paused state
            paused.set(event.first);
        }

        if (paused.get()) {
            // resume mocking
            paused.set(false);

            // Resumes only a single location or an active session: it re-adds the provider, pushes
            // at once, and replaces pending messages with the saved index.
            if (MockLocations.getInstance().hasSingleLocation()
                    || MockLocations.getInstance().isActive()) {
                addTestProvider();
                pushMockLocation();
                // Pending messages are dropped and the paused index is sent again, so resuming
                // continues the route from the point where it was paused.
                messageHandler.removeCallbacksAndMessages(null);
                messageHandler.sendEmptyMessage(messageIndex);
            }
        } else {
            // pause mocking
            paused.set(true);
            // Pausing a fixed single location that is not active returns the device to real
            // positioning.
            if (!MockLocations.getInstance().isActive()
                    && MockLocations.getInstance().hasSingleLocation()) {
                requestFusedUpdates();
            }
        }

        updateNotification();
        // Sticky, so screens that subscribe later still get the current paused state.
        EventBus.getDefault().postSticky(new BooleanValueEvent(paused.get()));
    }

    /**
     * Runs on a background thread and converts the new value with the current unit. While
     * navigating it updates the controller; otherwise it resends the saved index so the next step
     * delay uses the new speed right away.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUpdateRouteSpeed(FloatValueEvent event) {
        // apply real time speed updates
        applySpeed(event.value, speedUnit);

        if (navigationController != null && navigating) {
            updateNavigationSpeed();
        } else {
            // restart route with new speed
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler.sendEmptyMessage(messageIndex); // push next location
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationPermissionGranted(PermissionGrantedEvent event) {
        // Retries the foreground start once notification permission is granted.
        startForegroundNotification();
    }

    /**
     * On Android 12 and later the service goes foreground as a location-type service only when
     * location is enabled and a location permission is held; otherwise it logs a non-fatal and
     * returns without going foreground. Older versions call startForeground directly.
     */
    public void startForegroundNotification() {
        if (notification == null) notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (!MapUtils.isLocationEnabled(this)) {
                    MapUtils.recordNonFatalMessage(
                            "<startForeground check * 1 *> Location services disabled!"
                    );
                    return;
                }
            } catch (Exception e) {
                MapUtils.recordNonFatal(e);
            }

            try {
                boolean fineGranted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean coarseGranted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (!fineGranted && !coarseGranted) {
                    MapUtils.recordNonFatalMessage(
                            "<startForeground check * 2 *> Permissions not granted!"
                    );
                    return;
                }
            } catch (Exception e) {
                MapUtils.recordNonFatal(e);
            }

            try {
                // foreground service of type location
                startForeground(
                        42,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
            } catch (Exception e) {
                MapUtils.recordNonFatal(e);
            }
        }
        else {
            startForeground(42, notification);
        }
    }

    /**
     * Text shows the file label and provider name for a multi-point route that is not mocked, the
     * mocking label for a mocked route, and otherwise the first point rounded to 5 decimals half
     * up, e.g. 12.345678 shows as 12.34568. Any error falls back to the running label. Besides
     * returning it, the method creates the channel and posts the notification under id 42.
     */
    @NonNull
    protected Notification buildNotification() {
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        String contentText = "";
        try {
            // display current location coordinates
            ArrayList<Geoloc> currentGeoloc = MockLocations.getInstance().getLocations();
            if (!currentGeoloc.isEmpty()) {
                if (currentGeoloc.size() > 1 && !MockLocations.getInstance().isMocked()) {
                    // for GPX file
                    String providerName = MockLocations.getInstance().providerName;
                    contentText = this.getString(R.string.readinv_csv);
                    if (providerName != null) {
                        contentText += ": " + providerName;
                    }
                } else if (MockLocations.getInstance().isMocked()) {
                    // mocking route
                    contentText = getString(R.string.mocking_route);
                } else {
                    final String lat, lng;
                    Geoloc location = currentGeoloc.get(0);
                    BigDecimal blat = BigDecimal.valueOf(location.getLatitude());
                    blat = blat.setScale(5, RoundingMode.HALF_UP);
                    lat = String.valueOf(blat.doubleValue());
                    BigDecimal blong = BigDecimal.valueOf(location.getLongitude());
                    blong = blong.setScale(5, RoundingMode.HALF_UP);
                    lng = String.valueOf(blong.doubleValue());
                    contentText = this.getString(R.string.latitude) + ": " + lat + " | "
                            + this.getString(R.string.longitude) + ": " + lng;
                }
            }
        } catch (Exception e) {
            contentText = this.getString(R.string.service_running);
        }

        // Shows resume while paused and pause while running.
        int actionIcon = paused.get() ? R.drawable.notif_play : R.drawable.notif_pause;
        String actionLabel = getString(paused.get() ? R.string.resume : R.string.pause);

        // The package name is used as the channel id, and the same id is used when the channel is
        // created below.
        final String CHANNEL_ID = getApplicationContext().getPackageName();

        // Build one consistent notification
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(0L)
                .setDeleteIntent(PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationCancelReceiver.class), PendingIntent.FLAG_IMMUTABLE))
                .addAction(R.drawable.ic_clear_notification, // Stop
                        getString(R.string.stop), actionIntent("com.melsarix.toolkit.fake.pro.mock.STOP"))
                .addAction(actionIcon, actionLabel.toUpperCase(),             // Pause/Resume
                        actionIntent("com.melsarix.toolkit.fake.pro.mock.PAUSE"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    getApplicationContext().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }


        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                    0);
        }
        b.setContentIntent(pendingIntent);
        final Notification notification = b.build();
        // Assigning replaces any flags the builder set, leaving only the ongoing flag.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        nm.notify(42, notification);
        return notification;
    }

    /**
     * Both actions use request code 0 but different actions; because the action is part of intent
     * matching, the stop and pause PendingIntents stay distinct.
     */
    protected PendingIntent actionIntent(String action) {
        Intent i = new Intent(this, MockLocationProvider.class);
        i.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(this, 0, i,
                PendingIntent.FLAG_IMMUTABLE
            );
        }
        return PendingIntent.getService(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

}
