/*
 * Routes Runnables either to the main thread or to a pool of background HandlerThreads, through
 * one lazily created singleton that every static helper reaches via getInstance. The pool's
 * threads and Loopers are created eagerly when the singleton is first built and keep running for
 * the life of the process. ActivityCounter is a lifecycle-callback base class that keeps a count
 * of existing activities for subclasses to read.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class AppExecutors {
    private static volatile AppExecutors instance;
    private final MainThreadExecutor mainExecutor;
    private final BackgroundExecutor backgroundExecutor;

    private AppExecutors(MainThreadExecutor mainExecutor, BackgroundExecutor backgroundExecutor) {
        this.mainExecutor = mainExecutor;
        this.backgroundExecutor = backgroundExecutor;
    }

    private AppExecutors() {
        this(new MainThreadExecutor(), new BackgroundExecutor());
    }

    private BackgroundExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    /**
     * Double-checked locking on the volatile field means only one instance, and so only one thread
     * pool, is built even if several threads call this at once.
     */
    public static AppExecutors getInstance() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }

        return instance;
    }

    private MainThreadExecutor getMainExecutor() {
        return mainExecutor;
    }

    public static void runInBackground(Runnable work) {
        getInstance().getBackgroundExecutor().execute(work);
    }

    public static void runOnMain(Runnable work) {
        getInstance().getMainExecutor().execute(work);
    }

    public static void runDelayedOnMain(Runnable work, long delay) {
        getInstance().getMainExecutor().postDelayed(work, delay);
    }

    private static class BackgroundExecutor implements Executor {
        /**
         * Pool size is twice the processor count, so a 4-core device gets 8 threads; the value is
         * fixed when the class loads.
         */
        private static final int threadCount = Runtime.getRuntime().availableProcessors() * 2;

        private final List handlers = new ArrayList();
        private final List threads = new ArrayList();

        /**
         * Starts at -1 so the first execute call picks index 0.
         */
        private int nextIndex = -1;

        public BackgroundExecutor() {
            for (int i = 0; i < threadCount; i++) {
                HandlerThread thread = new HandlerThread("BackgroundThread-" + i);
                thread.start();

                threads.add(thread);
                handlers.add(new Handler(thread.getLooper()));
            }
        }

        // Distributes work round-robin over the handler threads
        @Override
        public void execute(Runnable command) {
            // With 8 threads, nextIndex 7 gives (7+1)%8 = 0 and wraps back to the first handler.
            // Each HandlerThread runs its queue in order, so tasks sent to the same index never
            // overlap.
            int next = ((nextIndex + 1) % threadCount);
            nextIndex = next;

            ((Handler) handlers.get(next)).post(command);
        }
    }

    public static class ActivityCounter implements Application.ActivityLifecycleCallbacks {
        /**
         * Incremented on create and decremented on destroy, so it counts existing activities
         * rather than visible ones; a subclass reads it to spot the first activity being created.
         */
        protected int activityCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityCount++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // no op
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // no op
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // no op
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // no op
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // no op
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityCount--;
        }
    }

    public static class MainThreadExecutor implements Executor {
        /**
         * Bound to the main Looper, so posted work runs on the UI thread whichever thread posts
         * it.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public void postDelayed(Runnable runnable, long delay) {
            handler.postDelayed(runnable, delay);
        }

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
