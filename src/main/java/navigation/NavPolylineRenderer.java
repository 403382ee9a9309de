/*
 * Draws a navigation route on a GoogleMap as three stacked polylines and keeps them in step with
 * progress along a waypoint list. A completed line runs from the start to the current position,
 * while an outer and an inner line show the route still ahead. The four-argument constructor
 * builds all three lines, then either replays saved progress from SharedPreferences or animates
 * the full route in. Callers then report progress through updateProgress or syncProgress, which
 * share waypointIndex and currentPosition. The active flag gates every write made through
 * setPolylinePoints, so once cleanup clears it, later calls and animation frames draw nothing.
 */
package navigation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import events.JoystickHistoryEvents;
import app.ui.ViewUtils;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NavPolylineRenderer {
    private static final String TAG = "NavPolylineRenderer";
    private final Context context;
    /**
     * Set true by both constructors and false only by cleanup. It is read by setPolylinePoints,
     * persistState and the animation's update listener to stop drawing after cleanup.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    private Polyline completedPolyline;
    private Polyline outerPolyline;
    private Polyline innerPolyline;
    private final List<LatLng> waypoints;
    private GoogleMap map;
    /**
     * Index of the last waypoint passed; the completed line includes waypoints 0 through this
     * index.
     */
    private int waypointIndex = 0;
    /**
     * Null until progress arrives or a saved position is restored, and updateCompletedPolyline
     * draws nothing while it is null.
     */
    private LatLng currentPosition = null;
    /**
     * Only the four-argument constructor sets this, and updateProgress ignores every call until it
     * is true.
     */
    private boolean initialized = false;
    /**
     * When true, the end of the intro animation posts one RouteCompletedEvent and then clears the
     * flag.
     */
    private boolean pendingCompletion;
    private Marker endMarker;
    /**
     * Keeps the caller's list as given and only creates the empty polylines; it neither draws the
     * route nor restores saved progress.
     */
    public NavPolylineRenderer(Context context, GoogleMap map, List<LatLng> waypoints) {
        // Holds the application context, which outlives any single Activity.
        this.context = context.getApplicationContext();
        this.map = map;
        this.waypoints = waypoints;
        active.set(true);

        createPolylines();
    }

    public NavPolylineRenderer(Context context, GoogleMap map, List<LatLng> waypoints, boolean pendingCompletion) {
        this.context = context.getApplicationContext();
        this.map = map;
        this.pendingCompletion = pendingCompletion;
        // Copies the waypoints so later changes to the caller's list cannot shift the indexes used
        // here.
        this.waypoints = new ArrayList<>(waypoints);
        active.set(true);

        try {
            createPolylines();
            // Saved state means progress was persisted earlier and neither cleanup nor reset has
            // cleared it since; the route is then restored without replaying the intro animation.
            if (isNavigationSaved(context)) {
                restoreState();
                addEndMarker();
            } else {
                showInitialRoute(true);
            }
            // The drawing steps above log their own failures, so this is normally reached and
            // updateProgress starts accepting calls.
            initialized = true;
            Log.d(TAG, "Initialized with " + waypoints.size() + " waypoints");
        } catch (Exception e) {
            Log.e(TAG, "Error during initialization", e);
        }
    }

    /**
     * Redraws the outer and inner lines as the route still ahead: the current position followed by
     * every waypoint after waypointIndex. Example: with 5 waypoints and index 1 the lines run
     * current position, 2, 3, 4; at index 4, the last, both lines are emptied.
     */
    private void updateRemainingPolylines() {
        try {
            if (waypointIndex >= waypoints.size() - 1) {
                setPolylinePoints(outerPolyline, new ArrayList<>());
                setPolylinePoints(innerPolyline, new ArrayList<>());
                return;
            }
            List<LatLng> remaining = new ArrayList<>();
            if (currentPosition != null) {
                remaining.add(currentPosition);
            }
            remaining.addAll(waypoints.subList(waypointIndex + 1, waypoints.size()));
            setPolylinePoints(outerPolyline, remaining);
            setPolylinePoints(innerPolyline, remaining);
        } catch (Exception e) {
            Log.e(TAG, "Error updating remaining polylines", e);
        }
    }

    private void addEndMarker() {
        try {
            // No end marker is placed while MockLocations reports ready.
            if (MockLocations.getInstance().isReady()) return;
            if (waypoints.isEmpty() || map == null) return;
            // Removing the previous marker keeps at most one end marker on the map when this runs
            // again after the animation or a restore.
            if (endMarker != null) endMarker.remove();
            endMarker = map.addMarker(new MarkerOptions()
                    .position(waypoints.get(waypoints.size() - 1))
                    .icon(ViewUtils.createMarkerIcon(context, R.drawable.marker_end)));
        } catch (Exception e) {
            Log.e(TAG, "Error adding marker", e);
        }
    }

    /**
     * Grows the route from its first waypoint over one second by stepping a value from 0 to 100,
     * which updateAnimatedRoute maps to a leading part of the waypoints.
     */
    private void startRouteAnimation() {
        try {
            ValueAnimator animator = ValueAnimator.ofInt(0, 100);
            animator.setDuration(1000);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(this::updateAnimatedRoute);
            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        addEndMarker();
                        if (pendingCompletion) {
                            EventBus.getDefault().post(new JoystickHistoryEvents.RouteCompletedEvent());
                            pendingCompletion = false;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Animation end error", e);
                    }
                }

                // Android calls onAnimationEnd after this as well, so a cancelled animation still
                // reaches the marker step and any pending completion event.
                @Override
                public void onAnimationCancel(Animator animation) {
                    try {
                        // Shows the whole route instead of the partial prefix reached when the
                        // animation stopped.
                        setPolylinePoints(outerPolyline, waypoints);
                        setPolylinePoints(innerPolyline, waypoints);
                    } catch (Exception e) {
                        Log.e(TAG, "Animation cancel error", e);
                    }
                }
            });
            animator.start();
        } catch (Exception e) {
            Log.e(TAG, "Error starting animation", e);
        }
    }

    /**
     * Static so callers can check for saved progress before building a renderer; any read error
     * counts as no saved state.
     */
    public static boolean isNavigationSaved(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "navigation_polyline_state", Context.MODE_PRIVATE);
            return prefs.getBoolean("is_navigating", false);
        } catch (Exception e) {
            Log.e(TAG, "Error checking saved state", e);
            return false;
        }
    }

    /**
     * Creates the three lines once, empty. The completed line sits on top at z 2, and the cyan
     * inner line at z 1 lies over the wider blue outer line at z 0, so blue shows as a border
     * around cyan. If map is null, all three stay null and setPolylinePoints skips them.
     */
    private void createPolylines() {
        try {
            if (map == null) {
                Log.e(TAG, "Map is null");
                return;
            }
            PolylineOptions completedOpts = new PolylineOptions()
                    .width(context.getResources().getDimensionPixelSize(R.dimen._6sdp))
                    .color(0xFF4F708B)
                    .jointType(JointType.ROUND)
                    .startCap(new RoundCap())
                    .endCap(new RoundCap())
                    .zIndex(2f);
            completedPolyline = map.addPolyline(completedOpts);
            PolylineOptions outerOpts = new PolylineOptions()
                    .width(context.getResources().getDimensionPixelSize(R.dimen._6sdp))
                    .color(Color.BLUE)
                    .jointType(JointType.ROUND)
                    .startCap(new RoundCap())
                    .endCap(new RoundCap())
                    .zIndex(0f);
            outerPolyline = map.addPolyline(outerOpts);
            PolylineOptions innerOpts = new PolylineOptions()
                    .width(context.getResources().getDimensionPixelSize(R.dimen._4sdp))
                    .color(Color.CYAN)
                    .jointType(JointType.ROUND)
                    .startCap(new RoundCap())
                    .endCap(new RoundCap())
                    .zIndex(1f);
            innerPolyline = map.addPolyline(innerOpts);
        } catch (Exception e) {
            Log.e(TAG, "Error initializing polylines", e);
        }
    }

    /**
     * Example: with 10 waypoints, progress 35 gives 10 * 35 / 100 = 3 points. At least one point
     * is always shown, and progress 100 shows all 10.
     */
    private void updateAnimatedRoute(ValueAnimator animation) {
        try {
            // A cleanup during the animation stops it on the next frame.
            if (!active.get()) {
                animation.cancel();
                return;
            }
            int progress = (int) animation.getAnimatedValue();
            int visiblePoints = Math.max(1, waypoints.size() * progress / 100);
            List<LatLng> visiblePath = waypoints.subList(0, Math.min(visiblePoints, waypoints.size()));
            setPolylinePoints(outerPolyline, visiblePath);
            setPolylinePoints(innerPolyline, visiblePath);
        } catch (Exception e) {
            Log.e(TAG, "Animation update error", e);
        }
    }

    /**
     * The position is narrowed to float, so a restored position can differ slightly from the live
     * one. Nothing is written after cleanup.
     */
    private void persistState() {
        try {
            if (!active.get()) return;
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "navigation_polyline_state", Context.MODE_PRIVATE).edit();
            editor.putBoolean("is_navigating", true);
            editor.putInt("current_waypoint_index", waypointIndex);
            if (currentPosition != null) {
                editor.putFloat("current_position_lat",
                        (float) currentPosition.latitude);
                editor.putFloat("current_position_lng",
                        (float) currentPosition.longitude);
            }
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "Persist error", e);
        }
    }

    /**
     * Marks navigation as not saved and drops the stored progress, so a later renderer's
     * isNavigationSaved check fails and it animates the route afresh.
     */
    private void clearPersistedState() {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "navigation_polyline_state", Context.MODE_PRIVATE).edit();
            editor.remove("current_position_lat");
            editor.remove("current_position_lng");
            editor.remove("current_waypoint_index");
            editor.putBoolean("is_navigating", false);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "Error clearing persisted state", e);
        }
    }

    /**
     * Empties the route-ahead lines directly, without the active check, before setRoute draws a
     * new path.
     */
    private void clearPolylines() {
        try {
            outerPolyline.setPoints(new ArrayList<>());
            innerPolyline.setPoints(new ArrayList<>());
        } catch (Exception e) {
        }
    }

    /**
     * Reloads waypointIndex and currentPosition from preferences and redraws the completed and
     * remaining lines from them.
     */
    private void restoreState() {
        try {
            SharedPreferences prefs = context.getSharedPreferences("navigation_polyline_state", Context.MODE_PRIVATE);
            waypointIndex = prefs.getInt("current_waypoint_index", 0);
            float lat = prefs.getFloat("current_position_lat", 0);
            float lng = prefs.getFloat("current_position_lng", 0);
            // A stored position of exactly 0,0 is read as no position, because 0 is also the
            // default when the keys are missing.
            if (lat != 0 || lng != 0) {
                currentPosition = new LatLng(lat, lng);
            }
            // Without a position nothing is redrawn, since updateCompletedPolyline needs one.
            if (currentPosition != null) {
                updateCompletedPolyline();
                updateRemainingPolylines();
            }
            Log.d(TAG, "Restored: waypoint " + waypointIndex);
        } catch (Exception e) {
            Log.e(TAG, "Restore error", e);
            // Falls back to the full static route when reading the saved state fails.
            try {
                showInitialRoute(false);
            } catch (Exception ex) {
                Log.e(TAG, "Error showing initial route after restore failure", ex);
            }
        }
    }

    /**
     * Single gate for polyline writes: it skips null lines, null lists and any call after cleanup,
     * and passes a copy so the map never holds a subList view of waypoints.
     */
    private void setPolylinePoints(Polyline polyline, List<LatLng> points) {
        try {
            if (polyline != null && active.get() && points != null) {
                polyline.setPoints(new ArrayList<>(points));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting polyline points", e);
        }
    }

    /**
     * An empty route draws nothing. The static form draws the full route and the marker at once;
     * the animated form leaves the marker to the animation's end.
     */
    private void showInitialRoute(boolean animate) {
        try {
            if (waypoints.isEmpty()) return;

            if (!animate) {
                setPolylinePoints(outerPolyline, waypoints);
                setPolylinePoints(innerPolyline, waypoints);
                addEndMarker();
                Log.d(TAG, "Initial route shown (no animation)");
            } else {
                startRouteAnimation();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing initial route", e);
        }
    }

    /**
     * The completed line runs through waypoints up to waypointIndex, then the current position.
     * Example: index 3 gives waypoints 0–3 plus the current position. Index 0 gives waypoint 0
     * and the current position.
     */
    private void updateCompletedPolyline() {
        try {
            if (currentPosition == null) {
                Log.w(TAG, "Cannot update completed polyline - current position is null");
                return;
            }
            List<LatLng> points = new ArrayList<>();
            if (waypointIndex >= 0) {
                // A saved index beyond this route's size throws here; the error is logged and the
                // line still ends at the current position.
                try {
                    points.addAll(waypoints.subList(0, waypointIndex + 1));
                } catch (Exception e) {
                    Log.e(TAG, "Error adding passed waypoints", e);
                }
            }
            points.add(currentPosition);
            setPolylinePoints(completedPolyline, points);
        } catch (Exception e) {
            Log.e(TAG, "Error in updateCompletedPolyline", e);
        }
    }

    /**
     * Clears active first so a running animation and later progress calls stop drawing. It then
     * removes the lines and the marker, wipes saved progress and drops the map.
     */
    public void cleanup() {
        try {
            active.set(false);
            removePolylines();
            if (endMarker != null) endMarker.remove();
            clearPersistedState();
            map = null;
            Log.d(TAG, "Cleanup");
        } catch (Exception e) {
            Log.e(TAG, "Error during cleanup", e);
        }
    }

    /**
     * Each line is removed in its own try, so a failure on one does not stop the others from being
     * removed.
     */
    public void removePolylines() {
        try {
            if (completedPolyline != null) {
                completedPolyline.remove();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing completed polyline", e);
        }
        try {
            if (outerPolyline != null) {
                outerPolyline.remove();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing outer polyline", e);
        }
        try {
            if (innerPolyline != null) {
                innerPolyline.remove();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing inner polyline", e);
        }
    }

    /**
     * Replaces only the route-ahead lines with the given path; a path of zero or one point leaves
     * them empty. The completed line and the end marker are untouched.
     */
    public void setRoute(List<LatLng> path) {
        clearPolylines();
        if (path.size() <= 1) return;

        setPolylinePoints(outerPolyline, path);
        setPolylinePoints(innerPolyline, path);
    }

    /**
     * Returns to the start: clears progress, empties the completed line and redraws the full route
     * at once. It also wipes saved state, so a new renderer will not restore the old progress.
     */
    public synchronized void reset() {
        try {
            waypointIndex = 0;
            currentPosition = null;
            setPolylinePoints(completedPolyline, new ArrayList<>());
            showInitialRoute(false);
            clearPersistedState();
            Log.d(TAG, "Reset");
        } catch (Exception e) {
            Log.e(TAG, "Error during reset", e);
        }
    }

    /**
     * Sets progress from an outside source and redraws both the completed and remaining lines,
     * unlike updateProgress; nothing is persisted here. A null position reloads saved progress
     * instead.
     */
    public synchronized void syncProgress(int waypointIndex, LatLng currentPosition) {
        try {
            if (currentPosition == null) {
                Log.w(TAG, "Sync called with null position, restoring from prefs");
                restoreState();
                return;
            }

            if (waypointIndex < 0 || waypointIndex >= waypoints.size()) {
                Log.w(TAG, "Invalid sync index: " + waypointIndex);
                return;
            }

            this.waypointIndex = waypointIndex;
            this.currentPosition = currentPosition;

            updateCompletedPolyline();
            updateRemainingPolylines();

            Log.d(TAG, String.format("Synced: waypoint %d at (%.6f, %.6f)",
                    waypointIndex, currentPosition.latitude, currentPosition.longitude));

        } catch (Exception e) {
            Log.e(TAG, "Error syncing with service", e);
        }
    }

    /**
     * Moves the completed line on every call but saves to preferences only when the waypoint index
     * changes, so many position updates within one segment cost a single write. The remaining
     * lines are not redrawn here.
     */
    public synchronized void updateProgress(int index, LatLng currentPos) {
        try {
            if (!active.get() || !initialized) return;

            if (index < 0 || index >= waypoints.size()) {
                Log.w(TAG, "Invalid index: " + index);
                return;
            }
            if (currentPos == null) {
                Log.w(TAG, "Current position is null");
                return;
            }

            boolean indexChanged = (index != waypointIndex);
            waypointIndex = index;
            currentPosition = currentPos;

            updateCompletedPolyline();
            if (indexChanged) {
                persistState();
                Log.d(TAG, "Reached waypoint " + index);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating progress", e);
        }
    }
}
