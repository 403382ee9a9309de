/*
 * Consent gate for ads. A lazily created singleton answers every check by reading one boolean from
 * a private SharedPreferences file, and the static helpers all route through it. ConsentForm
 * either replays the stored answer or asks with a dialog that cannot be dismissed without an
 * answer. showPrivacyOptions forces that dialog, writes the new answer to the store and then posts
 * EventBus events for the banner managers. The presence of the stored key means "answered" and its
 * value means "consented", so a no keeps the first-run form from showing again.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The consent and ad gate. Ads are requested, shown and offered only after the user has said yes
 * in the consent form; until the user answers, and after a no, every check here says no.
 */
public final class AdsHelper {
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a half-built instance.
     */
    private static volatile AdsHelper instance;
    private final Context context;

    private AdsHelper(Context context) {
        // The singleton lives as long as the process, so it keeps the application context rather
        // than an Activity. Only the first caller's context is used.
        this.context = context.getApplicationContext();
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each building one.
     */
    public static AdsHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AdsHelper.class) {
                if (instance == null) {
                    instance = new AdsHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * True only when the user has given consent to ads.
     */
    public boolean canRequestAds() {
        return ConsentStore.hasUserConsent(context);
    }

    /**
     * Whether the loading dialog before an ad is switched on: ads must be allowed and remote config
     * must turn the dialog on.
     */
    public boolean isEnabled() {
        // The check short-circuits, so remote config is not consulted while consent is missing.
        return canRequestAds() && RemoteConfigManager.getInstance().shouldShowAdLoadDialog();
    }

    /**
     * Shows the consent form again, whatever the stored answer, so the user can change it. The new
     * answer is stored and announced like the first one.
     */
    public void showPrivacyOptions(Activity activity) {
        // askAgain true skips the stored-answer shortcut in start, so the dialog appears even
        // after an earlier answer.
        new ConsentForm(activity, true).setCallback(new ConsentCallback() {
            @Override
            public void onSuccess() {
                // The answer is stored before the events are posted, so a subscriber that calls
                // canRequestAds already sees it. apply updates the in-memory prefs at once.
                ConsentStore.setUserConsent(activity, true);
                EventBus.getDefault().post(new ReservedStub());
                EventBus.getDefault().post(new AdsReadyEvent());
            }

            @Override
            public void onFailure() {
                // A no is stored as false, which makes hasAnswered true, so only this method will
                // ask again.
                ConsentStore.setUserConsent(activity, false);
                EventBus.getDefault().post(new AdsUnavailableEvent());
            }
        }).start();
    }

    /**
     * Same result as canRequestAds, as are canShowAds and shouldShowAppOpenAd below.
     */
    public static boolean shouldShowAds(Context context) {
        return getInstance(context).canRequestAds();
    }

    public static boolean canShowAds(Context context) {
        return getInstance(context).canRequestAds();
    }

    public static boolean shouldShowAppOpenAd(Context context) {
        return getInstance(context).canRequestAds();
    }

    /**
     * A rewarded ad can be offered when ads are allowed and a rewarded ad unit is configured. The ad
     * itself is loaded only when the user accepts the offer.
     */
    public static boolean isRewardedAdAvailable(Context context) {
        // Consent is checked first. A rewardedAdUnitId resource that is an empty string makes this
        // false even with consent.
        return getInstance(context).canRequestAds() && !context.getString(R.string.rewardedAdUnitId).isEmpty();
    }

    /**
     * The privacy options entry is offered once the user has answered the consent form, so there is
     * a choice to revisit.
     */
    public static boolean isPrivacyOptionsRequired(Context context) {
        // Becomes true after either a yes or a no, and is false only before the first answer.
        return ConsentStore.hasAnswered(context);
    }

    /**
     * True when the activity can host a full-screen ad or a dialog: it exists and is neither
     * finishing nor destroyed.
     */
    public static boolean isActivityReady(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static ConsentForm createConsentForm(Activity activity) {
        // askAgain false: a stored answer is delivered through the callback without any dialog.
        return new ConsentForm(activity, false);
    }

    /**
     * The answer of the consent form.
     */
    public interface ConsentCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * A dialog asking the user to allow ads. When the user has answered before, the stored answer
     * is delivered at once and nothing is shown, unless the form is opened from the privacy
     * options.
     */
    public static class ConsentForm {
        private final Activity activity;
        private final boolean askAgain;
        /**
         * May stay null. deliver then drops the answer, and the dialog still closes.
         */
        private ConsentCallback callback;

        ConsentForm(Activity activity, boolean askAgain) {
            this.activity = activity;
            this.askAgain = askAgain;
        }

        public ConsentForm setCallback(ConsentCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Must run on the main thread. If the activity cannot show a dialog, nothing is asked and
         * nothing is delivered, so the form is shown on a later start.
         */
        public void start() {
            // The replay runs synchronously inside start, so setCallback must be called before
            // start or the answer is lost.
            if (!askAgain && ConsentStore.hasAnswered(activity)) {
                deliver(ConsentStore.hasUserConsent(activity));
                return;
            }
            // Returns without calling either callback method, so the caller hears nothing and
            // nothing is stored.
            if (!isActivityReady(activity)) {
                return;
            }
            // setCancelable(false) stops back and outside touches from closing the dialog without
            // an answer. Each button closes it and delivers the matching answer. Storing the
            // answer is left to the callback.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.ads_consent_title)
                    .setMessage(R.string.ads_consent_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, which) -> deliver(true))
                    .setNegativeButton(R.string.no, (dialog, which) -> deliver(false))
                    .show();
        }

        private void deliver(boolean granted) {
            if (callback == null) {
                return;
            }
            if (granted) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }

    /**
     * The user's answer to the consent form, kept in the prefs file named after the package plus
     * ".consent".
     */
    public static abstract class ConsentStore {
        /**
         * Key present means answered; its boolean value means consent.
         */
        private static final String KEY_CONSENT = "user_consent";

        private static SharedPreferences prefs(Context context) {
            // Example: for package "a.b" the file is "a.b.consent". It is opened through the
            // application context whatever context is passed.
            return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".consent", Context.MODE_PRIVATE);
        }

        public static void setUserConsent(Context context, boolean granted) {
            // apply changes the in-memory value at once, so hasUserConsent sees it immediately,
            // while the disk write happens later.
            prefs(context).edit().putBoolean(KEY_CONSENT, granted).apply();
        }

        static boolean hasUserConsent(Context context) {
            // The default false makes a missing answer read as no consent.
            return prefs(context).getBoolean(KEY_CONSENT, false);
        }

        static boolean hasAnswered(Context context) {
            return prefs(context).contains(KEY_CONSENT);
        }
    }

    /**
     * Registered for the app's activities; holds whether the ad SDK setup that follows consent has
     * started, so it runs once per process.
     */
    public static class ConsentCallbacks extends LifecycleCallbacksBase {
        /**
         * Public and atomic, so compareAndSet(false, true) lets exactly one caller start the
         * setup. This class overrides no lifecycle method itself.
         */
        public final AtomicBoolean setupStarted = new AtomicBoolean(false);
    }
}
