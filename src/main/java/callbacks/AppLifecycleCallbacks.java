/*
 * Takes the Application in its constructor but does not keep it. Every callback is inherited
 * empty, so registering it has no effect.
 */
package callbacks;

import android.app.Application;

import app.ads.LifecycleCallbacksBase;

/**
 * The last activity-lifecycle callback that ApplicationMain registers. Nothing in the code says
 * what it should do, so it reacts to no lifecycle event.
 */
public class AppLifecycleCallbacks extends LifecycleCallbacksBase {

    public AppLifecycleCallbacks(Application application) {
    }
}
