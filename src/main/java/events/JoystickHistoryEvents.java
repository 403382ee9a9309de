package events;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus events around interstitial ads, the joystick history thumbnail and route progress,
 * gathered in one holder, with the two calls that show and close the interstitial loading dialog.
 */
public final class JoystickHistoryEvents {

    private JoystickHistoryEvents() {
    }

    /** An interstitial is about to show: asks the screen to show its loading dialog. */
    public static void markShown() {
        EventBus.getDefault().post(new ShowLoading());
    }

    /** The interstitial is gone, failed or was refused: asks the screen to close its loading dialog. */
    public static void reset() {
        EventBus.getDefault().post(new DismissLoading());
    }

    /**
     * Posted once the interstitial that delayed a history entry is over; the map then captures the
     * thumbnail for the entry with this key.
     */
    public static final class HistoryThumbnailEvent {
        public final String key;

        public HistoryThumbnailEvent(String key) {
            this.key = key;
        }
    }

    /** Asks the map screen to show an interstitial ad. */
    public static final class InterstitialAdEvent {
    }

    /** Posted when the route line has been drawn to its end. */
    public static final class RouteCompletedEvent {
    }

    /** Posted when a banner request starts: a resource to show while loading, and for how long (ms). */
    public static final class RequestEvent {
        public final int resource;
        public final int duration;

        public RequestEvent(int resource, int duration) {
            this.resource = resource;
            this.duration = duration;
        }
    }

    /** Posted when a banner request has finished, loaded or not. */
    public static final class AdLoadedEvent {
    }

    /** Asks the screen to show the interstitial loading dialog. */
    public static final class ShowLoading {
    }

    /** Asks the screen to close the interstitial loading dialog. */
    public static final class DismissLoading {
    }
}
