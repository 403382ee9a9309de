/*
 * Replays a scripted session in one JUnit test. launch builds and sets up an activity, idles the
 * looper, answers a new permission request and prints. A click that starts an activity replaces
 * current and controller. Output covers every window's root view, read from WindowManagerGlobal by
 * reflection, so dialogs are printed and drawn next to the activity. Clicks, permission answers
 * and prints always act on the last launched activity.
 */
package launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way its host does, for the README's start command: the Application comes from the
 * manifest, the launcher Activity (or the one named by -Dstart.activity, with -Dstart.extras=key=value,...)
 * starts from its intent, and the main looper runs. Then it prints the shown views (class, id, text) and
 * writes a screenshot to target/screens/. -Dstart.clicks=id1,android:button1 clicks those views in turn, as
 * a user would, printing the screen after each (-Dstart.grant=true allows the permissions that the app asks for); -Dstart.again=true then starts the app a second time in the
 * same process (a later start, with what the first one stored).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Activity current;
    private org.robolectric.android.controller.ActivityController<? extends Activity> controller;
    /**
     * Compared by identity, so the same last request is not granted again on a later idle.
     */
    private Object answeredRequest;

    @Test
    public void start() throws Exception {
        localweb.LocalWeb.install();
        // Creates and attaches this provider as the system would at process start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        launch(intent(), "first");
        for (String id : System.getProperty("start.clicks", "").split(",")) {
            // Empty entries, from an unset property or stray commas, are skipped. An id with no
            // shown view is reported, and the rest still run.
            if (id.isEmpty()) continue;
            View view = findShown(id);
            if (view == null) {
                System.out.println("START: no shown view with id " + id);
                continue;
            }
            view.performClick();
            idle();
            answerPermissionRequest();
            // A click that starts an activity with a component is followed into it. Otherwise the
            // current screen is printed again under the click's name, with ':' replaced by '-'.
            Intent next = org.robolectric.Shadows.shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                launch(next, "after-" + id.replace(':', '-'));
            } else {
                print("after-" + id.replace(':', '-'));
            }
        }
        // Boolean.getBoolean is true only when the property reads true, in any case. The first
        // activity is finished and destroyed before a new one is built from a fresh intent.
        if (Boolean.getBoolean("start.again")) {
            current.finish();
            controller.pause().stop().destroy();
            idle();
            launch(intent(), "again");
        }
    }

    /** Starts the Activity of the intent, as the system does, and prints the screen. */
    private void launch(Intent intent, String name) throws Exception {
        // setup runs create, start, resume and makes the window visible, so the view tree has a
        // size when print draws it.
        controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        current = controller.get();
        idle();
        answerPermissionRequest();
        print(name);
    }

    /**
     * The system's permission dialog: with -Dstart.grant=true the user allows what the app asked for last.
     */
    private void answerPermissionRequest() {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                org.robolectric.Shadows.shadowOf(current).getLastRequestedPermission();
        // Does nothing without a request, for one already answered, or unless start.grant is true.
        if (request == null || request == answeredRequest || !Boolean.getBoolean("start.grant")) return;
        answeredRequest = request;
        // Granted on the application before the callback, so checks inside
        // onRequestPermissionsResult see them. The results array stays all zeros, which is
        // PERMISSION_GRANTED for each permission.
        org.robolectric.Shadows.shadowOf(current.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        System.out.println("START: allowed " + String.join(", ", request.requestedPermissions));
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    private Intent intent() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // start.activity names a class in the app package. Without it, the package manager's
        // launch intent is used.
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            PackageManager pm = context.getPackageManager();
            intent = pm.getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent().setClassName(context, name);
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            // Each pair is split at its first '=', so a=b=c gives key a with value b=c. A pair
            // with no '=' or an empty key (eq <= 0) is dropped.
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The intent must carry an explicit component. The unchecked cast does not verify that the
        // class is an Activity.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private void idle() {
        // Twenty 100 ms steps advance the clock by 2 s, running delayed posts that fall due. A
        // final idle runs what is due now.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    private void print(String name) throws Exception {
        Activity activity = current;
        System.out.println("START: screen '" + name + "' of " + activity.getClass().getName());
        List<View> roots = windowRoots();
        File dir = new File("target/screens");
        dir.mkdirs();
        int n = 0;
        for (View root : roots) {
            dump(root, activity, "  ");
            // Every visible root is dumped, but only roots with a size are drawn. The first image
            // is name.png, then name-2.png, name-3.png, because n is incremented before the suffix
            // is built.
            if (root.getWidth() == 0 || root.getHeight() == 0) continue;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(dir, name + (n++ == 0 ? "" : "-" + n) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("START: wrote " + file);
        }
    }

    @SuppressWarnings("unchecked")
    private List<View> windowRoots() throws Exception {
        // WindowManagerGlobal is hidden API, so its singleton and private mViews list are reached
        // by reflection. The list is copied, so windows opening during the loop don't change it.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field field = global.getClass().getDeclaredField("mViews");
        field.setAccessible(true);
        return new java.util.ArrayList<>((List<View>) field.get(global));
    }

    private void dump(View view, Activity activity, String indent) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // An id with no resource entry falls back to its number.
            try {
                line.append(" #").append(activity.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), activity, indent + "  ");
        }
    }

    private View findShown(String idName) throws Exception {
        // An android: prefix looks the name up among platform ids; any other name is looked up in
        // the app's package. A name without ':' is used whole, since indexOf returns -1. The first
        // shown match across all windows wins.
        String pkg = idName.startsWith("android:") ? "android" : current.getPackageName();
        int id = current.getResources().getIdentifier(idName.substring(idName.indexOf(':') + 1), "id", pkg);
        for (View r : windowRoots()) {
            View v = r.findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }
}
