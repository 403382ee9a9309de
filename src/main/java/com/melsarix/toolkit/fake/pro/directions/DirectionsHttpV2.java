/*
 * Resolves two route endpoints, or reads a list of waypoints, and turns them into a polyline that
 * is handed to a RouteCallback. Endpoints are parsed from "lat,lng" text or geocoded, with the
 * platform Geocoder tried first and a web lookup second. The polyline then comes from one of three
 * sources: straight-line samples every 20 metres (fly mode and multi-point routes), route JSON
 * fetched over HTTP, or data stored in RouteDatabase. Each request shows a non-cancelable progress
 * dialog, calls onStart, works through AppExecutors.runInBackground and posts its result with
 * AppExecutors.runOnMain. The static cachedRoute is shared by all requests: it holds a new
 * RouteRecord for fresh requests, or null when a stored record is reused, and it is read when the
 * result is delivered.
 */
package com.melsarix.toolkit.fake.pro.directions;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ads.AppExecutors;
import app.alarm.AppSettings;
import app.alarm.GeocodeResult;
import app.alarm.MapUtils;
import app.favorites.MapLocationFragment;
import app.route.RouteDatabase;
import app.route.RouteRecord;
import app.ui.ViewUtils;

public abstract class DirectionsHttpV2 {
    /**
     * Guards the shared completion counter that the two endpoint resolver tasks raise when they
     * finish.
     */
    private static final Object LOCK = new Object();
    /**
     * Holds the record prepared by the latest request, or null when that request was served from
     * storage. Delivery passes whatever it holds at that moment as preparedRoute, and compressed
     * route data is attached to it once that data exists.
     */
    private static RouteRecord cachedRoute;

    /**
     * Every failure path ends in onError, with no reason given. onRouteReady gets null routeData
     * for straight-line routes, and null endpoints for multi-point routes. Only multi-point routes
     * pass waypoints.
     */
    public interface RouteCallback {
        void onStart();
        void onRouteReady(List<LatLng> decodePoly, LatLng sourcePos, LatLng destPos, byte[] routeData, RouteRecord preparedRoute, List<LatLng> waypoints);
        void onError();
    }

    /**
     * Blocking lookup. It tries the Geocoder with a limit of one match, then falls back to an HTTP
     * GET. It returns null when both produce nothing, when the response code is neither 200 nor
     * 201, or when any exception occurs, because the outer catch turns every failure into null.
     */
    public static LatLng geocodeAddress(String address, Context ctx) {
        try {
            Locale locale = Locale.getDefault();
            Geocoder geocoder = new Geocoder(ctx, locale);
            List<Address> addresses = null;

            try {
                // A Geocoder failure is ignored here so that the web fallback still runs.
                addresses = geocoder.getFromLocationName(address, 1);
            } catch (Exception ignored) {}

            if (addresses == null || addresses.isEmpty()) {
                // fall back to a web lookup
                String url = AppSettings.buildUrl(address);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_CREATED || conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String resp = null;
                    try {
                        resp = ViewUtils.readStreamToString(conn.getInputStream());
                        GeocodeResult geocodeResult = new GsonBuilder().serializeNulls().create()
                                .fromJson(resp, GeocodeResult[].class)[0];
                        // The first match is used; an empty answer throws and ends in a null result.
                        return new LatLng(geocodeResult.getLatitude(), geocodeResult.getLongitude());
                    } finally {
                        // Runs whether parsing succeeded or threw. A parse error then reaches the
                        // outer catch and yields null.
                        try { conn.getInputStream().close(); } catch (Exception ignored) {}
                        conn.disconnect();
                    }
                }
                return null;
            } else {
                // Use native geocoder result
                Address loc = addresses.get(0);
                return new LatLng(loc.getLatitude(), loc.getLongitude());
            }

        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Builds two Location objects only to use distanceTo, which measures on the WGS84 ellipsoid.
     * The provider names are labels and play no part in the result.
     */
    private static float distanceMeters(LatLng from, LatLng to) {
        Location locA = new Location("point1");
        locA.setLatitude(from.latitude);
        locA.setLongitude(from.longitude);
        Location locB = new Location("point2");
        locB.setLatitude(to.latitude);
        locB.setLongitude(to.longitude);
        return locA.distanceTo(locB);
    }

    /**
     * Samples the straight line from start to destination every 20 metres, stepping linearly in
     * latitude and longitude. Example: a 50 m segment gives fractions 0, 0.4 and 0.8, so three
     * points, with the destination not among them: the callers end the finished line with it
     * (endAt). Returns null only if an exception is thrown.
     */
    private static List<LatLng> interpolatePoints(LatLng start, LatLng destination) {
        try {
            List<LatLng> points = new ArrayList<>(2);
            points.add(start);
            points.add(destination);
            final List<LatLng> polylinePoints = new ArrayList<>();
            float distanceCoveredMeters = 0;

            // The list holds exactly start and destination, so this loop runs once. The carry-over
            // at the end of the loop therefore never reaches a second segment.
            for (int i = 0; i < points.size() - 1; i++) {
                LatLng from = points.get(i);
                LatLng to = points.get(i + 1);
                float segmentLengthMeters = distanceMeters(from, to);

                final int PATTERN_LENGTH_METERS = 20; // Must be > 0

                while (distanceCoveredMeters < segmentLengthMeters) {
                    float fraction = distanceCoveredMeters / segmentLengthMeters;
                    double lat = from.latitude + (to.latitude - from.latitude) * fraction;
                    double lng = from.longitude + (to.longitude - from.longitude) * fraction;
                    polylinePoints.add(new LatLng(lat, lng));
                    distanceCoveredMeters += PATTERN_LENGTH_METERS;
                }
                distanceCoveredMeters -= segmentLengthMeters;
            }

            // A zero-length segment gives no samples. A segment of 20 m or less gives one sample
            // equal to start, since fraction 0 reproduces the start coordinates exactly. In both
            // cases the two end points are returned instead. Example: 15 m gives [start,
            // destination].
            if (polylinePoints.isEmpty() || (polylinePoints.size() == 1 && polylinePoints.get(0).equals(start))) {
                return points;
            } else {
                // A lone sample that differs from start is framed by both ends, which gives three
                // points.
                if (polylinePoints.size() == 1) {
                    LatLng centerPoint = polylinePoints.get(0);
                    polylinePoints.clear();
                    polylinePoints.add(start);
                    polylinePoints.add(centerPoint);
                    polylinePoints.add(destination);
                }
            }

            return polylinePoints;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Ends a sampled line with its destination, unless it already ends there.
     */
    private static void endAt(List<LatLng> line, LatLng destination) {
        // A null or empty line is left untouched. That is how a failed sampling reaches
        // deliverRoute as null.
        if (line != null && !line.isEmpty() && !line.get(line.size() - 1).equals(destination)) {
            line.add(destination);
        }
    }

    /**
     * Dismissal is posted to the main thread, so this can be called from background tasks. Any
     * exception thrown while posting is swallowed.
     */
    private static void hideDialog(final MaterialDialog progressDialog) {
        try {
            AppExecutors.runOnMain(() -> dismissDialog(progressDialog));
        } catch (Exception ignore) {}
    }

    /**
     * Each endpoint string is parsed as "lat,lng" when its flag is set and geocoded otherwise.
     * When fromHistory is true, a stored route is tried before resolving.
     */
    public static void requestRoute(final Activity context, final String source, final String destination, boolean sourceIsLatLng, boolean destinationIsLatLng, boolean fromHistory, final String speed, final int speedUnit, final boolean flyMode, final RouteCallback routeCallback) {
        // builder.show() displays UI, so this method must be called on the main thread. The dialog
        // cannot be cancelled, so it stays up until one of the delivery or error paths hides it.
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(R.string.please_wait)
                .cancelable(false)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .backgroundColorRes(R.color.transparent)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .widgetColorRes(R.color.green)
                .progress(true, 0);
        final MaterialDialog progressDialog = builder.show();
        MapUtils.applyDialogTextSizes(progressDialog, context);
        // onStart runs synchronously, before any background work is queued.
        if (routeCallback != null) {
            routeCallback.onStart();
        }
        AppExecutors.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (fromHistory) {
                    // The cache key is the raw input strings plus speed and speed unit. The key that
                    // also carries the fly flag is tried first, then the one without it.
                    String routeKey = source + destination + speed + speedUnit;
                    String flyRouteKey = routeKey + flyMode;
                    RouteRecord storedRoute = RouteDatabase.getRoute(flyRouteKey);
                    if (storedRoute == null) {
                        storedRoute = RouteDatabase.getRoute(routeKey);
                    }
                    if (storedRoute != null) {
                        // The stored-route path parses both strings directly as "lat,lng",
                        // whatever the flags say. A history request is therefore expected to carry
                        // coordinate text.
                        String[] sourceParts = source.split(",");
                        final LatLng sPos = new LatLng(Double.parseDouble(sourceParts[0].trim()), Double.parseDouble(sourceParts[1].trim()));
                        String[] destinationParts = destination.split(",");
                        final LatLng dPos = new LatLng(Double.parseDouble(destinationParts[0].trim()), Double.parseDouble(destinationParts[1].trim()));
                        // A fly-mode record needs no stored data, because its straight line is
                        // rebuilt from the two points.
                        if (storedRoute.isFlyMode()) {
                            // A stored route is not paired with a new record to store either.
                            cachedRoute = null;
                            deliverStraightRoute(sPos, dPos, progressDialog, routeCallback);
                            return;
                        } else if (storedRoute.getRouteData() != null && storedRoute.getRouteData().length > 0) {
                            try {
                                String routeJson = MapUtils.decompress(storedRoute.getRouteData());
                                cachedRoute = null;
                                parseRouteJson(routeJson, sPos, dPos, progressDialog, routeCallback);
                                return;
                            } catch (Exception e) {
                                // Silently handle decompression errors from corrupted cache
                                // Fall through to fetch from API
                            }
                        }
                    }
                }

                // Thread synchronization for coordinate resolution
                final int[] resolvedCount = {0};
                // Each resolver runs as its own background task, writes only its own slot in
                // coords and raises resolvedCount. This task then polls until both have finished.
                long startTime = System.currentTimeMillis();
                final LatLng[] coords = new LatLng[2];

                AppExecutors.runInBackground(() -> resolveOrigin(sourceIsLatLng, source, context, coords, resolvedCount));
                AppExecutors.runInBackground(() -> resolveDestination(destinationIsLatLng, destination, context, coords, resolvedCount));

                // Wait for both resolutions with timeout
                while (resolvedCount[0] != 2) {
                    if (System.currentTimeMillis() - startTime > 120000) {
                        // Timeout: 120 seconds
                        hideDialog(progressDialog);
                        AppExecutors.runOnMain(() -> notifyTimeout(routeCallback));
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {}
                }

                // Retrieve the resolved coordinates from the thread execution
                LatLng sourcePos = coords[0];
                LatLng destinationPos = coords[1];

                // A null slot means parsing and geocoding both failed for that endpoint.
                if (sourcePos == null || destinationPos == null) {
                    hideDialog(progressDialog);
                    AppExecutors.runOnMain(() -> notifyOriginFailed(routeCallback));
                    return;
                }

                if (!fromHistory) {
                    // New keys come from the resolved coordinates. Example: start 1.5,2.5,
                    // destination 3.0,4.0, speed "60", speed unit 2 and fly mode give
                    // "1.5,2.53.0,4.0602true".
                    String sourceText = sourcePos.latitude + "," + sourcePos.longitude;
                    String destinationText = destinationPos.latitude + "," + destinationPos.longitude;
                    String routeKey = sourcePos.latitude + "," + sourcePos.longitude + destinationPos.latitude + "," + destinationPos.longitude + speed + speedUnit;
                    String flyRouteKey = routeKey + flyMode;
                    // The record's key always carries the fly flag, so a later history lookup
                    // finds it on the first try.
                    cachedRoute = new RouteRecord(flyRouteKey, speed, speedUnit, sourceText, destinationText);
                    cachedRoute.setFlyMode(flyMode);
                } else {
                    // A history request reuses the record it was stored under, so nothing new is
                    // prepared.
                    cachedRoute = null;
                }

                // Fly mode skips the network and delivers straight-line samples with no route
                // data.
                if (flyMode) {
                    deliverStraightRoute(sourcePos, destinationPos, progressDialog, routeCallback);
                    return;
                }

                // routeJson stays empty for any response code other than 200 or 201 and for any
                // exception. Both timeouts are 200000 ms, which is 200 s each.
                String routeJson = "";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(MapLocationFragment.buildRouteUrl(sourcePos, destinationPos)).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(200000);
                    conn.setReadTimeout(200000);
                    conn.connect();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_CREATED || conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try {
                            routeJson = ViewUtils.readStreamToString(conn.getInputStream());
                        } finally {
                            try {
                                conn.getInputStream().close();
                            } catch (Exception e) {
                                // Failed to close input stream
                            }
                            conn.disconnect();
                        }
                    }
                } catch (Exception e) {
                    // Network connection failed
                }
                if (routeJson.isEmpty()) {
                    hideDialog(progressDialog);
                    AppExecutors.runOnMain(() -> notifyEmptyResult(routeCallback));
                    return;
                }

                parseRouteJson(routeJson, sourcePos, destinationPos, progressDialog, routeCallback);
            }
        });
    }

    /**
     * Fills slot 0. Text that fails to parse as coordinates is geocoded instead, for example text
     * with no comma, which leaves sourceParts[1] out of range. Example: "48.85, 2.35" trims to the
     * pair (48.85, 2.35).
     */
    private static void resolveOrigin(boolean sourceIsLatLng, String source, Activity context, LatLng[] coords, int[] resolvedCount) {
        LatLng result;
        if (!sourceIsLatLng) {
            result = geocodeAddress(source, context);
        } else {
            try {
                String[] sourceParts = source.split(",");
                result = new LatLng(Double.parseDouble(sourceParts[0].trim()), Double.parseDouble(sourceParts[1].trim()));
            } catch (Exception e) {
                // Coordinate parsing failed, attempt geocoding
                result = geocodeAddress(source, context);
            }
        }
        // The result is stored before the count is raised, so a count of 2 means both slots have
        // been written.
        coords[0] = result;
        // Thread-safe increment
        synchronized (LOCK) {
            // The first task to finish sets 1 and the second sets 2. Without the lock, two tasks
            // finishing together could both read 0 and both write 1. The wait loop would then
            // never see 2 and would run into its timeout.
            if (resolvedCount[0] == 0) {
                resolvedCount[0] = 1;
            } else {
                resolvedCount[0] = 2;
            }
        }
    }

    /**
     * Mirrors resolveOrigin but fills slot 1, with the same parsing fallback and the same counter
     * rules.
     */
    private static void resolveDestination(boolean destinationIsLatLng, String destination, Activity context, LatLng[] coords, int[] resolvedCount) {
        LatLng result;
        if (!destinationIsLatLng) {
            result = geocodeAddress(destination, context);
        } else {
            try {
                String[] destinationParts = destination.split(",");
                result = new LatLng(Double.parseDouble(destinationParts[0].trim()), Double.parseDouble(destinationParts[1].trim()));
            } catch (Exception e) {
                // Coordinate parsing failed, attempt geocoding
                result = geocodeAddress(destination, context);
            }
        }
        coords[1] = result;
        // Thread-safe increment
        synchronized (LOCK) {
            if (resolvedCount[0] == 0) {
                resolvedCount[0] = 1;
            } else {
                resolvedCount[0] = 2;
            }
        }
    }

    /**
     * Acts only on a dialog that is still showing. Errors such as a window that is already gone
     * are ignored.
     */
    private static void dismissDialog(MaterialDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // Silently handle dialog dismissal errors
        }
    }

    /**
     * Example: for a 50 m line, sampling gives start plus points at 0.4 and 0.8, and endAt appends
     * the destination, which makes four points.
     */
    private static void deliverStraightRoute(LatLng sPos, LatLng dPos, MaterialDialog progressDialog, RouteCallback callback) {
        List<LatLng> interpolated = interpolatePoints(sPos, dPos);
        endAt(interpolated, dPos);
        AppExecutors.runOnMain(() -> deliverRoute(progressDialog, interpolated, callback, sPos, dPos));
    }

    /**
     * Hides the dialog before any callback runs. A null polyline, which comes only from an
     * exception during sampling, is reported as onError.
     */
    private static void deliverRoute(MaterialDialog progressDialog, List<LatLng> decodePoly, RouteCallback callback, LatLng sPos, LatLng dPos) {
        hideDialog(progressDialog);
        if (decodePoly == null) {
            if (callback != null) {
                callback.onError();
            }
        } else if (callback != null) {
            callback.onRouteReady(decodePoly, sPos, dPos, null, cachedRoute, null);
        }
    }

    /**
     * Reads routes[].geometry.coordinates as [longitude, latitude] pairs, the GeoJSON order, and
     * concatenates the points of every route. Example: [13.4, 52.5] becomes LatLng(52.5, 13.4).
     * The resolved start is then prepended and the destination appended. Any exception, for
     * example a missing routes list, ends in onError.
     */
    private static void parseRouteJson(String routeJson, final LatLng sPos, final LatLng dPos, MaterialDialog progressDialog, RouteCallback callback) {
        try {
            RouteResponse response = new GsonBuilder().serializeNulls().create()
                    .fromJson(routeJson, RouteResponse.class);
            List<LatLng> decodePoly = new ArrayList<>();
            for (Route route : response.getRoutes()) {
                for (List<Double> it : route.getGeometry().getCoordinates()) {
                    LatLng point = new LatLng(it.get(1), it.get(0));
                    decodePoly.add(point);
                }
            }
            decodePoly.add(0, sPos);
            decodePoly.add(dPos);
            // The raw JSON is compressed and attached to the prepared record, so a later history
            // request can decompress it and parse it again.
            final byte[] routeData = MapUtils.compress(routeJson);
            if (cachedRoute != null) {
                cachedRoute.setRouteData(routeData);
            }
            hideDialog(progressDialog);
            // The dialog is already hidden by this point, so notifySuccess only calls the
            // callback.
            AppExecutors.runOnMain(() -> notifySuccess(callback, decodePoly, sPos, dPos, routeData));
        } catch (Exception ignored) {
            hideDialog(progressDialog);
            AppExecutors.runOnMain(() -> notifyFailure(callback));
        }
    }

    /**
     * Each line of points is "lat,lng". When fromHistory is set, routeId is used as the key of a
     * stored multi-point record instead.
     */
    public static void requestMultiPointRoute(final MainActivity context, final String points, boolean fromHistory, final String speed, final int speedUnit, String routeId, final RouteCallback routeCallback) {
        // Same non-cancelable dialog as requestRoute, so it must also be called on the main
        // thread. All parsing and sampling happen in the background task.
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(R.string.please_wait)
                .cancelable(false)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .backgroundColorRes(R.color.transparent)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .widgetColorRes(R.color.green)
                .progress(true, 0);

        final MaterialDialog progressDialog = builder.show();
        MapUtils.applyDialogTextSizes(progressDialog, context);
        if (routeCallback != null) {
            routeCallback.onStart();
        }
        AppExecutors.runInBackground(new Runnable() {
            @Override
            public void run() {
                loadMultiPointRoute(fromHistory, routeId, points, speed, speedUnit, progressDialog, routeCallback);
            }
        });
    }

    private static void loadMultiPointRoute(boolean fromHistory, String routeId, String points, String speed, int speedUnit, MaterialDialog progressDialog, RouteCallback routeCallback) {
        List<LatLng> list = new ArrayList<>();
        List<LatLng> decodePoly = new ArrayList<>();
        if (!fromHistory) {
            // Trailing empty strings are dropped by split, so a final newline adds no line. Every
            // other line must hold two numbers separated by a comma, or parsing throws.
            String[] lines = points.split("\\n");
            for (String line : lines) {
                String[] parts = line.split(",");
                String lat = parts[0].trim();
                String lng = parts[1].trim();
                LatLng waypoint = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                list.add(waypoint);
            }
            int i = 0;
            // With a single waypoint this loop does nothing and the polyline stays empty. Each
            // pair starts at its own first waypoint, so joints are not duplicated; the last stop
            // is added once, after the loop.
            while (i + 1 != list.size()) {
                // Each pair is sampled independently, so no distance carries over between
                // waypoints. Example: A–B of 50 m gives three points and B–C of 30 m gives B and
                // one point at fraction 0.667; with C added at the end that makes six points. A
                // pair of 20 m or less comes back as both of its ends.
                List<LatLng> segment = interpolatePoints(list.get(i), list.get(i + 1));
                if (segment != null) {
                    decodePoly.addAll(segment);
                }
                i++;
            }
            endAt(decodePoly, list.get(list.size() - 1));
            final LatLng start = list.get(0);
            final LatLng end = list.get(list.size() - 1);
            String sourceText = start.latitude + "," + start.longitude;
            String destinationText = end.latitude + "," + end.longitude;
            // The suffix keeps multi-point records apart from two-point records with the same
            // ends, speed and speed unit.
            String routeKey = start.latitude + "," + start.longitude + end.latitude + "," + end.longitude + speed + speedUnit + "_MultiPointRouteId_";
            cachedRoute = new RouteRecord(routeKey, speed, speedUnit, sourceText, destinationText);
            cachedRoute.setFlyMode(false);
        } else {
            cachedRoute = null;
            // routeId is used as the key directly. No fly-mode variant is tried.
            RouteRecord storedRoute = RouteDatabase.getRoute(routeId);
            if (storedRoute != null && storedRoute.getRouteData() != null && storedRoute.getRouteData().length > 0) {
                try {
                    String routeJson = MapUtils.decompress(storedRoute.getRouteData());
                    if (routeJson != null) {
                        // Stored data is the waypoint JSON, then the separator, then the polyline
                        // JSON, the same layout written below. Data with no separator makes
                        // parts[1] throw, and the catch handles it.
                        String[] parts = routeJson.split("_MultiPointRouteId_");
                        routeJson = parts[0];
                        String polylineJson = parts[1];
                        Gson gson = new Gson();
                        list.addAll(gson.fromJson(routeJson, new TypeToken<List<LatLng>>() {}.getType()));
                        decodePoly.addAll(gson.fromJson(polylineJson, new TypeToken<List<LatLng>>() {}.getType()));
                    }
                } catch (Exception e) {
                    // Silently handle decompression errors from corrupted cache
                }
            }
        }


        // The data is rebuilt on both paths, so the callback receives compressed bytes even for a
        // route loaded from storage.
        Gson gson = new Gson();
        String polylineJson = gson.toJson(decodePoly, List.class);
        String routeJson = gson.toJson(list, List.class);
        final byte[] routeData = MapUtils.compress(routeJson + "_MultiPointRouteId_" + polylineJson);
        if (cachedRoute != null) {
            cachedRoute.setRouteData(routeData);
        }
        AppExecutors.runOnMain(() -> notifyMultiRoute(progressDialog, routeCallback, decodePoly, routeData, list));
    }

    /**
     * Runs on the main thread. The endpoints are passed as null and the waypoint list is passed
     * instead.
     */
    private static void notifyMultiRoute(MaterialDialog progressDialog, RouteCallback routeCallback, List<LatLng> decodePoly, byte[] routeData, List<LatLng> list) {
        hideDialog(progressDialog);
        if (routeCallback != null) {
            routeCallback.onRouteReady(decodePoly, null, null, routeData, cachedRoute, list);
        }
    }

    /**
     * Passes the compressed route JSON and cachedRoute as it stands when this runs.
     */
    private static void notifySuccess(RouteCallback routeCallback, List<LatLng> decodePoly, LatLng sPos, LatLng dPos, byte[] routeData) {
        if (routeCallback != null) {
            routeCallback.onRouteReady(decodePoly, sPos, dPos, routeData, cachedRoute, null);
        }
    }

    /**
     * Used when parsing the route JSON fails.
     */
    private static void notifyFailure(RouteCallback routeCallback) {
        if (routeCallback != null) {
            routeCallback.onError();
        }
    }

    /**
     * Used when endpoint resolution exceeds the 120-second wait.
     */
    private static void notifyTimeout(RouteCallback routeCallback) {
        if (routeCallback != null) {
            routeCallback.onError();
        }
    }

    /**
     * Used when either endpoint could not be resolved, not only the origin.
     */
    private static void notifyOriginFailed(RouteCallback routeCallback) {
        if (routeCallback != null) {
            routeCallback.onError();
        }
    }

    /**
     * Used when the route fetch produced no body or failed.
     */
    private static void notifyEmptyResult(RouteCallback routeCallback) {
        if (routeCallback != null) {
            routeCallback.onError();
        }
    }

}
