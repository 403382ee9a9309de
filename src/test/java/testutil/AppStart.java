package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.melsarix.toolkit.fake.pro.activity.MainActivity;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test support: starts the app as a user does, and does the device's part (its windows, the permission
 * dialog, the main looper).
 */
public final class AppStart {
    private AppStart() {
    }

    /** Starts MainActivity from the launcher intent; on a first start the licence sheet shows. */
    public static ActivityController<MainActivity> launch() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * A first start up to the map: accepts the licence, allows the location permissions and answers
     * the consent form with No.
     */
    public static ActivityController<MainActivity> toMap() {
        ActivityController<MainActivity> controller = launch();
        click(R.id.accept);
        allowPermissions(controller.get());
        click(android.R.id.button2);
        return controller;
    }

    /** The system's permission dialog, answered with Allow for what the activity asked for last. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        idle();
    }

    /** Clicks the shown view with this id, in whichever window it is, and lets the app react. */
    public static void click(int id) {
        View view = shown(id);
        if (view == null) throw new AssertionError("no shown view " + id);
        view.performClick();
        idle();
    }

    /** The shown view with this id in any window, or null. */
    public static View shown(int id) {
        for (View root : windowRoots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    /** The root views of all windows, topmost last. */
    @SuppressWarnings("unchecked")
    public static List<View> windowRoots() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field field = global.getClass().getDeclaredField("mViews");
            field.setAccessible(true);
            return new ArrayList<>((List<View>) field.get(global));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, timers included, for about two seconds. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
