/*
 * Holds plain, immutable event carriers that are posted on the default EventBus. Only subscribers
 * registered with a matching @Subscribe method receive them. showLoadingDialog and
 * dismissLoadingDialog bracket an interstitial, and the duration carried in ShowLoading closes the
 * dialog even if the dismiss never arrives.
 */
package events;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus events around ads (the loading dialog), the joystick history thumbnail and route
 * progress, gathered in one holder, with the two calls that show and close the loading dialog
 * before an interstitial.
 */
public final class JoystickHistoryEvents {

    /** How long the loading dialog before an interstitial stays up at most, in ms. */
    private static final int INTERSTITIAL_LOADING_MILLIS = 2000;

    /**
     * The private constructor prevents instances; only the static helpers and the nested classes
     * are used.
     */
    private JoystickHistoryEvents() {
    }

    /** An interstitial is about to show: asks the screen to show its loading dialog. */
    public static void showLoadingDialog() {
        // Passing -1 keeps the layout's own text. The dialog closes after at most 2000 ms, even if
        // dismissLoadingDialog is never called.
        EventBus.getDefault().post(new ShowLoading(-1, INTERSTITIAL_LOADING_MILLIS));
    }

    /** The interstitial is gone, failed or was refused: asks the screen to close its loading dialog. */
    public static void dismissLoadingDialog() {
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

    /**
     * Asks the screen to show its loading dialog: the message to show (-1 keeps the layout's own
     * text) and the time in ms after which the dialog closes by itself.
     */
    public static final class ShowLoading {
        public final int messageResId;
        public final int durationMillis;

        public ShowLoading(int messageResId, int durationMillis) {
            this.messageResId = messageResId;
            this.durationMillis = durationMillis;
        }
    }

    /** Asks the screen to close its loading dialog. */
    public static final class DismissLoading {
    }
}
