/*
 * Test helpers that bring the app up inside Robolectric as on a device and then act on it as a
 * user. View lookups search the root of every window, so overlay and dialog views are found the
 * same way as activity views. Timing is driven by hand: the main looper is advanced in 100 ms
 * steps, and the app's background loopers are idled in rounds between those steps. Static state
 * that outlives a test in the shared JVM must be reset before launch. Most actions end with
 * idle(), so callers see the app after it has reacted.
 */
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
    /**
     * Static helpers only; the class is never instantiated.
     */
    private AppStart() {
    }

    /** Starts MainActivity from the launcher intent; on a first start the licence sheet shows. */
    public static ActivityController<MainActivity> launch() {
        localweb.LocalWeb.install();
        // Sets up the provider that initialises ProcessLifecycleOwner before the activity is
        // built, so the process lifecycle sees the activity's first start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives create, start, postCreate, resume and visible in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Lets work posted during the first frame run, including short timers, so the licence
        // sheet is shown when this returns.
        idle();
        return controller;
    }

    /**
     * A first start up to the map: accepts the licence, allows the location permissions and answers
     * the consent form with No.
     */
    public static ActivityController<MainActivity> toMap() {
        ActivityController<MainActivity> controller = launch();
        // Follows the first-start order: licence sheet, then the permission request, then the
        // consent dialog's negative button (button2).
        click(R.id.accept);
        allowPermissions(controller.get());
        click(android.R.id.button2);
        return controller;
    }

    /**
     * A real start is a new process, but Robolectric keeps the app's static fields (settings stores,
     * singletons, activity counters, ad pools) and EventBus subscribers from the tests run before in
     * the same JVM. This puts that state back as a new process has it, keeping what this test's
     * Application set up. Call it before launch(), e.g. in @Before.
     */
    public static void newProcess() {
        // Each pair names a class and one of its static fields; both are found by name because
        // many are private or belong to nested classes.
        String[][] fields = {
                {"app.alarm.AppSettings", "prefs"}, {"app.alarm.SettingsPrefs", "prefs"},
                {"app.favorites.HistoryItemClickSettings", "prefs"}, {"app.favorites.RouteStartSettings", "prefs"},
                {"app.favorites.JoystickPreferences", "prefs"}, {"app.ads.NotificationPermissionHelper$RationaleStore", "prefs"},
                {"app.ads.AdManager$AdPrefs", "prefs"}, {"com.solraNia.BannerAdManager$AdPrefs", "prefs"},
                {"com.melsarix.toolkit.fake.pro.activity.AppUpdateHelper$UpdatePrefs", "prefs"},
                {"app.ads.AdsHelper", "instance"}, {"app.ads.AdManager", "instance"}, {"app.ads.RemoteConfigManager", "instance"},
                {"app.ads.BitmapCache", "instance"}, {"com.solraNia.DrawableCache", "instance"},
                {"com.melsarix.toolkit.fake.pro.activity.InstructionsDialogManager", "instance"},
                {"app.ads.AdManager$LifecycleListener", "isForeground"},
                {"com.melsarix.toolkit.fake.pro.activity.AppOpenManager", "isFullScreenShowing"},
                {"com.melsarix.toolkit.fake.pro.activity.ActivityLifecycleTracker", "startedCount"},
                {"com.solraNia.AdBannerPool$ActivityTracker", "startedCount"},
                {"com.solraNia.AdBannerPool", "adaptivePool"}, {"com.solraNia.AdBannerPool", "rectanglePool"},
                {"com.solraNia.BannerAdLifecycleObserver", "skipNextResume"}, {"app.ads.ToastThrottle", "lastShownMillis"},
        };
        try {
            for (String[] entry : fields) {
                java.lang.reflect.Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                Class<?> type = field.getType();
                // Primitive fields get their zero value, because Field.set with null throws on a
                // primitive; every other field becomes null.
                field.set(null, type == int.class ? (Object) 0 : type == long.class ? (Object) 0L
                        : type == boolean.class ? (Object) false : null);
            }
            // Reset outside the loop because its reset value is -1, not the zero the loop would
            // give.
            com.solraNia.AdBannerPool.cachedBannerHeight = -1;
            // Both databases are reset against this test's Application, so queries run on the
            // current test's files.
            app.db.DatabaseHelper.reset(RuntimeEnvironment.getApplication());
            app.route.RouteDatabase.resetInstance(RuntimeEnvironment.getApplication());
            // FileProvider keeps the roots it read (the last test's folders) per authority.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            // The app-open store was opened by this test's Application, from the last test's file.
            Class<?> store = Class.forName("com.melsarix.toolkit.fake.pro.activity.AppOpenManager$LastShownStore");
            java.lang.reflect.Field storePrefs = store.getDeclaredField("prefs");
            storePrefs.setAccessible(true);
            storePrefs.set(null, null);
            java.lang.reflect.Constructor<?> open = store.getDeclaredConstructor(android.content.Context.class);
            open.setAccessible(true);
            // The constructor runs only for its effect on the store; the instance it returns is
            // dropped.
            open.newInstance(RuntimeEnvironment.getApplication());
            // Subscribers of earlier tests' activities and Applications.
            org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
            java.lang.reflect.Field subscribers = bus.getClass().getDeclaredField("typesBySubscriber");
            subscribers.setAccessible(true);
            // The keys are copied first, because unregister changes typesBySubscriber while the
            // loop walks it, which would throw ConcurrentModificationException.
            for (Object subscriber : new ArrayList<>(((java.util.Map<?, ?>) subscribers.get(bus)).keySet())) {
                // This test's Application stays registered, as a new process would have it.
                if (subscriber != RuntimeEnvironment.getApplication()) bus.unregister(subscriber);
            }
            // Otherwise, sticky events from earlier tests would reach the first subscriber of this
            // test.
            bus.removeAllStickyEvents();
            // The mock-location holder that earlier tests' services and screens filled.
            java.lang.reflect.Constructor<com.melsarix.toolkit.fake.pro.mock.MockLocations> holder =
                    com.melsarix.toolkit.fake.pro.mock.MockLocations.class.getDeclaredConstructor();
            holder.setAccessible(true);
            // A fresh instance from the private constructor replaces whatever earlier tests'
            // services and screens left in the holder.
            com.melsarix.toolkit.fake.pro.mock.MockLocations.instance = holder.newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class or field fails the test at once, instead of leaving part of the
            // state unreset.
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a Remote Config server would serve for one key (the stand-in serves what it is given);
     * every other key keeps the app's default. Undo it with {@link #serveAppDefaults()}.
     */
    public static void serveRemoteValue(String key, Object value) {
        // Starts from a copy of the app's defaults, so the put changes only this key, and every
        // other key keeps the app's value.
        java.util.Map<String, Object> values = appRemoteDefaults();
        values.put(key, value);
        // The task returned by setDefaultsAsync is not awaited here.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    /** The stand-in serves the app's own Remote Config defaults again. */
    public static void serveAppDefaults() {
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(appRemoteDefaults());
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> appRemoteDefaults() {
        try {
            // The app sets its defaults when its config manager is made; make it first.
            app.ads.RemoteConfigManager.getInstance();
            java.lang.reflect.Field defaults = app.ads.RemoteConfigManager.class.getDeclaredField("defaults");
            defaults.setAccessible(true);
            // Returns a copy, so callers' changes stay out of the static defaults map.
            return new java.util.HashMap<>((java.util.Map<String, Object>) defaults.get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Like {@link #toMap()}, but answers the consent form with Yes, so the ads paths run. */
    public static ActivityController<MainActivity> toMapAllowingAds() {
        ActivityController<MainActivity> controller = launch();
        click(R.id.accept);
        allowPermissions(controller.get());
        // button1 is the dialog's positive button.
        click(android.R.id.button1);
        return controller;
    }

    /** The system's permission dialog, answered with Allow for what the activity asked for last. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no request on record, there is nothing to answer and the call does nothing.
        if (request == null) return;
        // Granting before the callback makes checkSelfPermission agree with the result the
        // activity receives.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        idle();
    }

    /** Clicks the shown view with this id, in whichever window it is, and lets the app react. */
    public static void click(int id) {
        View view = shown(id);
        // Failing here with the id names the missing view, instead of a NullPointerException
        // later.
        if (view == null) throw new AssertionError("no shown view " + id);
        view.performClick();
        idle();
    }

    /** The shown view with this id in any window, or null. */
    public static View shown(int id) {
        // Windows are searched bottom first, so when several windows hold the id, the lowest one
        // that is shown wins.
        for (View root : windowRoots()) {
            View view = root.findViewById(id);
            // isShown also requires every ancestor to be visible, so a view inside a hidden parent
            // is skipped.
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    /** The root views of all windows, topmost last. */
    @SuppressWarnings("unchecked")
    public static List<View> windowRoots() {
        try {
            // WindowManagerGlobal is hidden platform API reached by reflection; its mViews list
            // holds the root of every added window, whether activity, dialog or overlay.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field field = global.getClass().getDeclaredField("mViews");
            field.setAccessible(true);
            // Returns a copy, so windows added or removed while a caller walks the list do not
            // change it.
            return new ArrayList<>((List<View>) field.get(global));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app's background threads (AppExecutors' loopers) finish their queued work and the main
     * looper run what they posted back, a few rounds over.
     */
    public static void settle() {
        // Four rounds let work pass back and forth between the background threads and the main
        // thread: each round empties the background queues, then runs about two seconds of main
        // looper time.
        for (int round = 0; round < 4; round++) {
            for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is left to idle(), and loopers of threads that have ended are
                // skipped.
                if (looper != android.os.Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            idle();
        }
    }

    /** Opens the drawer of the map screen and clicks its row at this position, as a user does. */
    public static void clickDrawerRow(Activity activity, int position) {
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .openDrawer(androidx.core.view.GravityCompat.START);
        idle();
        androidx.recyclerview.widget.RecyclerView menu = activity.findViewById(R.id.menuRv);
        // Scrolls first so the row has a view holder; findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        menu.scrollToPosition(position);
        idle();
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The user's choice of this app as the mock-location app in the developer options. */
    public static void chooseAsMockApp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Sets the app-op that TestProviders.checkMockApp reads, for this uid and package.
        shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(),
                        app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
    }

    /** Runs the main looper and the app's background loopers until the condition holds (at most ~20 s). */
    public static void settleUntil(java.util.function.BooleanSupplier condition) {
        // Up to 100 rounds, each about two seconds of main looper time plus a 50 ms real sleep.
        // The loop stops as soon as the condition holds, and it returns without failing when the
        // condition never does.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            settle();
            try {
                // The real sleep gives threads that are not driven by a looper time to finish.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A finger's tap at (x, y) of the view: a press and a release at the same point. */
    public static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up come at the same point, 50 ms apart, so the view sees a tap rather than a
        // drag.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger's drag across the view's centre by (dx, dy): a press, a move and a release. */
    public static void drag(View view, float dx, float dy) {
        long now = android.os.SystemClock.uptimeMillis();
        // The press starts at the view's centre, with the width used for x and the height for y.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The move and release come at +100 and +200 ms in event time only; no looper time passes
        // between them, so no timers run during the gesture.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 200, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /**
     * The device's part of a started service: creates and starts the service that the app asked for
     * last and lists it among the running services. Destroy the returned controller at the end.
     */
    public static org.robolectric.android.controller.ServiceController<? extends android.app.Service> runStartedService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The intent is removed from Robolectric's record, so a second call returns the next one,
        // or null.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) throw new AssertionError("no service was started");
        try {
            Class<? extends android.app.Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
            // The service is listed as running for callers that ask ActivityManager; setServices
            // replaces any earlier list with this one entry.
            android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
            running.service = intent.getComponent();
            shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                    .setServices(java.util.Collections.singletonList(running));
            // startCommand(0, 1) means no flags and start id 1.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The joystick's singletons (presenter, mock-point holder, last map point) as a new process has
     * them; call it with newProcess().
     */
    public static void newJoystickState() {
        // The presenter is not among the fields newProcess resets, so its references to earlier
        // tests' views and activities are cleared by name.
        Object presenter = app.joystick.JoystickPresenter.getInstance();
        for (String name : new String[]{"joystickView", "overlayController", "location", "fragment", "context", "activity"}) {
            org.robolectric.util.ReflectionHelpers.setField(presenter, name, null);
        }
        ((java.util.concurrent.atomic.AtomicBoolean) org.robolectric.util.ReflectionHelpers.getField(presenter, "paused")).set(false);
        // Replaces the holder with a fresh one, as newProcess also does, so calling the two in
        // either order leaves it new.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.melsarix.toolkit.fake.pro.mock.MockLocations.class, "instance",
                org.robolectric.util.ReflectionHelpers.callConstructor(com.melsarix.toolkit.fake.pro.mock.MockLocations.class));
        // Clears the map's remembered point so nothing from an earlier test carries over.
        app.favorites.MapLocationFragment.lastLatLng = null;
    }

    /**
     * Lets this much simulated time pass in steps of 100 ms; after each step the app's background
     * loopers (services' and AppExecutors' threads) run what has fallen due.
     */
    public static void pass(long millis) {
        // Runs in whole 100 ms steps, so a value that is not a multiple of 100 rounds up:
        // pass(250) runs three steps, 300 ms in all.
        for (long passed = 0; passed < millis; passed += 100) {
            // Each step advances the clock and runs what has fallen due, so a timer set for 150 ms
            // runs in the second step.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != android.os.Looper.getMainLooper() && looper.getThread().isAlive()) {
                    // The background loopers run after every step, so their due work keeps pace
                    // with the advancing clock.
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Clicks the shown view with this tag in the topmost window that has one (a dialog button's DialogAction). */
    public static void clickTagged(Object tag) {
        List<View> roots = windowRoots();
        // Searches from the topmost window down, so a dialog's view wins over a view with the same
        // tag beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewWithTag(tag);
            if (view != null && view.isShown()) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no shown view tagged " + tag);
    }

    /** Clicks the shown clickable view with this text, in the topmost window that has one. */
    public static void clickText(String text) {
        List<View> roots = windowRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            ArrayList<View> found = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case,
            // so more than one view can match.
            roots.get(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                // Labels that are not clickable are passed over; the first clickable match in the
                // topmost window that has one is clicked.
                if (view.isShown() && view.isClickable()) {
                    view.performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no shown button " + text);
    }

    /** Clicks the first row of the list that takes clicks (ad rows take none), as a user taps an entry. */
    public static void clickFirstEntry(androidx.recyclerview.widget.RecyclerView list) {
        // Only children that are laid out are checked, in their attached order.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).hasOnClickListeners()) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no entry in the list");
    }

    /** Runs the main looper, timers included, for about two seconds. */
    public static void idle() {
        // Twenty 100 ms steps: each advances the clock and runs what falls due, so timers up to
        // about two seconds ahead fire.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
