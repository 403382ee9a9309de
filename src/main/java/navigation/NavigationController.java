/*
 * Steps a position along a route of Geoloc points by a fixed distance per call, for a caller that
 * asks for the next point on a timer. Progress is held as a segment index plus a fraction of that
 * segment. nextPoint returns the point at the current fraction, then advances the fraction by
 * stepSize divided by the segment length. setSpeed derives stepSize from a speed and an update
 * interval. The mutating methods are synchronized, while getSegmentIndex and getSegmentFraction
 * read the volatile fields without the lock.
 */
package navigation;

import android.location.Location;
import android.util.Log;

import com.melsarix.toolkit.fake.pro.mock.Geoloc;

import java.util.ArrayList;
import java.util.List;

import app.alarm.MapUtils;

public class NavigationController {
    private volatile int segmentIndex = 0;
    private volatile double segmentFraction = 0.0;
    /**
     * Metres moved per nextPoint call; it stays 4 until setSpeed changes it.
     */
    private volatile double stepSize = 4.0;
    private final List<Geoloc> points;
    private final int pointCount;

    private Geoloc currentPoint;

    /**
     * The route must hold at least one point, because get(0) throws on an empty list.
     */
    public NavigationController(List<Geoloc> route) {
        this.points = new ArrayList<>(route);
        this.pointCount = points.size();
        this.currentPoint = points.get(0);
    }

    /**
     * Distance in metres, as computed by Location.distanceBetween.
     */
    private float segmentLength(Geoloc start, Geoloc end) {
        float[] results = new float[1];
        Location.distanceBetween(
                start.getLatitude(), start.getLongitude(),
                end.getLatitude(), end.getLongitude(),
                results);
        return results[0];
    }

    /**
     * Straight-line blend of latitude and longitude degrees, with the fraction clamped to 0..1.
     */
    private Geoloc interpolate(Geoloc start, Geoloc end, double fraction) {
        fraction = Math.max(0.0, Math.min(1.0, fraction));
        double lat = start.getLatitude() + (end.getLatitude() - start.getLatitude()) * fraction;
        double lng = start.getLongitude() + (end.getLongitude() - start.getLongitude()) * fraction;
        return new Geoloc(lat, lng);
    }

    public int getSegmentIndex() { return segmentIndex; }
    public double getSegmentFraction() { return segmentFraction; }

    public synchronized int getCurrentSegment() {
        return segmentIndex;
    }

    public synchronized Geoloc nextPoint() {

        // Once past the last segment, every call returns the final point.
        if (segmentIndex >= pointCount - 1) {
            return currentPoint = points.get(pointCount - 1); }
        Geoloc start = points.get(segmentIndex);
        Geoloc end = points.get(segmentIndex + 1);
        // The start point's heading is kept if the bearing calculation throws.
        float bearing = start.getHeading();
        try {
            bearing = MapUtils.getBearingTo(start, end);

        }catch (Exception e){

        }
        double segLen = segmentLength(start, end);
        // Skip segments whose endpoints coincide
        if (segLen < 1e-3) {
            segmentIndex++;
            segmentFraction = 0.0;
            // Recursion moves on to the next segment, and a trailing run of zero-length segments
            // ends at the last point.
            if (segmentIndex < pointCount - 1) return nextPoint();
            return currentPoint = points.get(pointCount - 1);
        }
        double deltaFraction = stepSize / segLen;
        Geoloc out = interpolate(start, end, Math.min(segmentFraction, 1.0));
        currentPoint = out;
        segmentFraction += deltaFraction;
        // Example: with a 10 m segment and a 4 m step, calls return fractions 0, 0.4 and 0.8. The
        // sum then reaches 1.2, so the next call starts the following segment at fraction 0, which
        // is the same spot as this segment's end.
        if (segmentFraction >= 0.999) {
            segmentIndex++;
            segmentFraction = 0.0;
        }
        out.setHeading(bearing);
        return out;
    }

    /**
     * Example: 5 points make 4 segments, so segment 2 at fraction 0.5 gives 2.5 / 4 = 62.5%.
     */
    public synchronized double getProgressPercent() {
        if (pointCount <= 1) return 100.0;
        double totalSegments = pointCount - 1;
        return ((segmentIndex + segmentFraction) / totalSegments) * 100.0;
    }

    public synchronized boolean hasNext() {
        return segmentIndex < pointCount - 1;
    }

    public synchronized void reset() {
        segmentIndex = 0;
        segmentFraction = 0.0;
        currentPoint = points.get(0);
        Log.d("NavigationControllerV2", "Navigation reset to start");
    }

    /**
     * Example: 5 m/s with a 1000 ms interval gives a 5 m step. At 0.05 m/s and 1000 ms the step
     * computes to 0.05 m and is raised to 0.1.
     */
    public synchronized void setSpeed(double metersPerSecond, int updateIntervalMs) {
        if (metersPerSecond <= 0) {
            throw new IllegalArgumentException("Speed must be positive, got: " + metersPerSecond);
        }
        if (updateIntervalMs <= 0) {
            throw new IllegalArgumentException("Update interval must be positive, got: " + updateIntervalMs);
        }

        double intervalSeconds = updateIntervalMs / 1000.0;
        double calculatedStepSize = intervalSeconds * metersPerSecond;

        this.stepSize = Math.max(0.1, Math.min(1000, calculatedStepSize));
        if (calculatedStepSize != stepSize) {
            Log.w("NavigationControllerV2", String.format(
                    "Requested step size %.2f clamped to %.2f",
                    calculatedStepSize, stepSize));
        }

        Log.d("NavigationControllerV2", String.format("Speed set to %.2f m/s, interval %d ms, step size %.2f m",
                metersPerSecond, updateIntervalMs, stepSize));
    }

    @Override
    public String toString() {
        return String.format("NavigationController{points=%d, segment=%d/%d, fraction=%.3f, progress=%.1f%%}",
                pointCount, segmentIndex, pointCount - 1, segmentFraction, getProgressPercent());
    }
}
