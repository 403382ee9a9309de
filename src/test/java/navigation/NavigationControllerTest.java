/*
 * Checks NavigationController only from the outside. walk() pulls points while hasNext holds, and
 * meters() measures each point against the route's corners with Location.distanceBetween. The
 * tests therefore pin step length, heading and segment changes without relying on how points are
 * computed. Fresh points, two legs of a bit under 20 m each, are built before every test.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.melsarix.toolkit.fake.pro.mock.Geoloc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alarm.SettingsPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The mock service's walk along a route: steps from speed and interval, segment advance, the end. */
@RunWith(RobolectricTestRunner.class)
public class NavigationControllerTest {
    private Geoloc a;
    private Geoloc b;
    private Geoloc c;

    /** About 20 m north, then about 20 m east (points read altitude and accuracy from the settings, as in the service). */
    @Before
    public void points() {
        new SettingsPrefs(RuntimeEnvironment.getApplication());
        a = new Geoloc(48.0, 2.0);
        b = new Geoloc(48.000175, 2.0);
        c = new Geoloc(48.000175, 2.00026);
    }

    private static List<Geoloc> walk(NavigationController controller) {
        List<Geoloc> out = new ArrayList<>();
        while (controller.hasNext()) out.add(controller.nextPoint());
        return out;
    }

    private static float meters(Geoloc a, Geoloc b) {
        float[] d = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), d);
        return d[0];
    }

    @Test
    public void walksEachSegmentInStepsOfSpeedTimesIntervalThenStaysAtTheEnd() {
        NavigationController controller = new NavigationController(Arrays.asList(a, b, c));
        controller.setSpeed(80, 50); // 4 m every 50 ms
        List<Geoloc> points = walk(controller);

        // Each leg gives five points, at 0, 4, 8, 12 and 16 m, with b opening the second leg: ten
        // in all. The walk stops short of c. One more nextPoint after hasNext turns false returns
        // c, and progress is 100.
        assertEquals(10, points.size());
        assertEquals(0, meters(a, points.get(0)), 0.01);
        for (int i = 1; i < 5; i++) {
            assertEquals(4 * i, meters(a, points.get(i)), 0.2);
            assertEquals(0, points.get(i).getHeading(), 0.5); // northwards
        }
        assertEquals(0, meters(b, points.get(5)), 0.01); // a segment's end starts the next one
        assertEquals(90, points.get(7).getHeading(), 0.5); // eastwards
        assertEquals(12, meters(b, points.get(8)), 0.2);
        assertFalse(controller.hasNext());
        assertEquals(0, meters(c, controller.nextPoint()), 0.01);
        assertEquals(100.0, controller.getProgressPercent(), 0.01);

        // reset rewinds to the start: hasNext is true again and the next point is a.
        controller.reset();
        assertTrue(controller.hasNext());
        assertEquals(0, meters(a, controller.nextPoint()), 0.01);
    }

    @Test
    public void speedSetsTheStepWhichIsClampedAndMustBePositive() {
        NavigationController slow = new NavigationController(Arrays.asList(a, b));
        slow.setSpeed(10, 500); // 5 m steps: 0, 5, 10, 15
        assertEquals(4, walk(slow).size());

        NavigationController fast = new NavigationController(Arrays.asList(a, b, c));
        fast.setSpeed(1e6, 50); // 50 km per step, clamped to 1 km: one point per segment
        assertEquals(2, walk(fast).size());

        // A speed or interval of zero is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> slow.setSpeed(0, 50));
        assertThrows(IllegalArgumentException.class, () -> slow.setSpeed(10, 0));
    }

    @Test
    public void repeatedPointsAreSkipped() {
        // Consecutive copies of a count as one point, so this walks a single a-to-b leg: five
        // points, the last 16 m along, then b.
        NavigationController controller = new NavigationController(Arrays.asList(a, a, a, b));
        controller.setSpeed(80, 50);
        List<Geoloc> points = walk(controller);
        assertEquals(5, points.size());
        assertEquals(16, meters(a, points.get(4)), 0.2);
        assertEquals(0, meters(b, controller.nextPoint()), 0.01);
    }
}
