/*
 * Keeps one process-wide interstitial ad holder and decides when its ad may show. A new holder
 * starts loading an ad at once unless the 20-minute cooldown since the stored last-shown time is
 * still running. SharedPreferences keep the last-shown time, a persisted action counter and a flag
 * that an ad has already shown since the last reload. LifecycleListener counts started activities
 * and drops the holder when the app goes to the background. The show methods show the loaded ad,
 * or set showOnResume so the load callback shows it on arrival. Callbacks dismiss the loading
 * dialog and post a HistoryThumbnailEvent for a pending tag.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import events.JoystickHistoryEvents;
import org.greenrobot.eventbus.EventBus;

import java.util.Date;

public class AdManager {
  /**
   * Guards the null check and creation of instance in obtainForDisplay and getOrCreate.
   */
  private static final Object lock = new Object();
  private static AdManager instance;

  /**
   * In-memory entry counter; obtainForDisplay raises it and the show methods accept only the value
   * 1.
   */
  private int launchCount = 0;
  /**
   * Null until a load succeeds; cleared again once the ad shows, is dismissed or fails.
   */
  private InterstitialAd interstitialAd;
  /**
   * Activity that a late-arriving ad is shown in; cleared on dismissal.
   */
  private Activity activity;
  /**
   * Set when a show was requested before the ad had loaded, so onAdLoaded shows it as soon as it
   * arrives.
   */
  private boolean showOnResume;

  /**
   * Tag posted in a HistoryThumbnailEvent when the ad is dismissed or fails; the untagged show
   * methods set it to null so nothing is posted.
   */
  private String pendingTag;

  /**
   * Counts started activities across the whole app to tell foreground from background.
   */
  public static class LifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * True while at least one activity is started; onAdLoaded reads it before showing a deferred
     * ad.
     */
    public static boolean isForeground;
    private boolean reloadPending;

    private int startedCount = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    public void markReloadPending() {
      this.reloadPending = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
      // A reload is considered only on the step from zero started activities, meaning the app is
      // returning to the foreground.
      if (startedCount == 0) {
        if (reloadPending) {
          AdManager.reload(activity);
        }
      }
      startedCount++;
      isForeground = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
      startedCount--;

      // When the last started activity stops, the holder is dropped, so the next obtain builds a
      // new one and starts a fresh load.
      if (startedCount == 0) {
        isForeground = false;
        AdManager.releaseInstance();
      }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
        Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
  }

  /**
   * Unlike reload, this leaves the stored show-on-resume flag untouched.
   */
  private static void releaseInstance() {
    try {
      if (instance != null) {
        instance.interstitialAd = null;
        instance = null;
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Each accessor calls initPrefs first, so callers need no setup order. The file is opened once,
   * through the application context.
   */
  public static abstract class AdPrefs {
    private static SharedPreferences prefs;

    public static void initPrefs(Context context) {
      if (prefs == null) {
        String prefsName = context.getPackageName() + ".lac2";
        prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
      }
    }

    public static long getLastShownTime(Context context) {
      initPrefs(context);
      // The default of -1 means no time is stored; isCooldownOver treats any value of 0 or below
      // as cooldown over.
      return prefs.getLong("hjx", -1);
    }

    public static void setLastShownTime(Context context, long time) {
      initPrefs(context);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("hjx", time);
      editor.apply();
    }

    public static int getLaunchCount(Context context) {
      initPrefs(context);
      return prefs.getInt("hjx2", 1);
    }

    public static void setLaunchCount(Context context, int count) {
      initPrefs(context);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("hjx2", count);
      editor.apply();
    }

    public static boolean getShowOnResume(Context context) {
      initPrefs(context);
      // True once an ad has shown (set in onAdShowedFullScreenContent) and until reload clears it;
      // while true, the show methods show nothing.
      return prefs.getBoolean("hjx3", false);
    }

    public static void setShowOnResume(Context context, boolean flag) {
      initPrefs(context);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("hjx3", flag);
      editor.apply();
    }

    /**
     * Example: last shown at t. At t+1,000,000 ms the difference does not exceed 1,200,000, so
     * this returns false. At t+1,300,000 ms it returns true. If an exception occurs, the result
     * stays true.
     */
    public static boolean isCooldownOver(Context context) {
      initPrefs(context);

      boolean isOver = true;

      try {
        long lastShown = getLastShownTime(context);

        if (lastShown <= 0) {
          return true;
        }

        Date ct = new Date();

        long diff = ct.getTime() - lastShown;

        // Cooldown of 20 minutes
        isOver = diff > (1_200_000);
      } catch (Exception ignored) {
      }

      return isOver;
    }
  }

  /**
   * Timing of the remove-ads prompt.
   */
  public static abstract class AppPromptCadence {
    /**
     * The prompt is not offered while the ad-free time bought with a rewarded ad is still running.
     */
    public static boolean isEligibleByTime(Context context) {
      return AdPrefs.isCooldownOver(context);
    }
  }

  /**
   * Attached to every loaded ad. Dismissal and failure both post the pending tag, so a waiting
   * caller goes on whether or not the ad was seen.
   */
  private final FullScreenContentCallback fullScreenCallback =
      new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
          AdManager.this.interstitialAd = null;
          AdManager.this.activity = null;
          JoystickHistoryEvents.dismissLoadingDialog();

          if (AdManager.this.pendingTag != null) {
            EventBus.getDefault().post(new JoystickHistoryEvents.HistoryThumbnailEvent(AdManager.this.pendingTag));
          }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
          AdManager.this.interstitialAd = null;
          JoystickHistoryEvents.dismissLoadingDialog();

          if (AdManager.this.pendingTag != null) {
            EventBus.getDefault().post(new JoystickHistoryEvents.HistoryThumbnailEvent(AdManager.this.pendingTag));
          }
        }

        @Override
        public void onAdShowedFullScreenContent() {
          // Marks that an ad has shown, which blocks every show method until reload clears the
          // flag.
          AdPrefs.setShowOnResume(activity, true);
          AdManager.this.interstitialAd = null;
          JoystickHistoryEvents.dismissLoadingDialog();
        }
      };

  /**
   * If the cooldown is still running, no load starts. launchCount is set to the remote entry count
   * instead, so the first obtainForDisplay after the cooldown ends reloads.
   */
  private AdManager(Activity activity) {
    this.activity = activity;
    AdPrefs.initPrefs(activity.getApplicationContext());

    final InterstitialAdLoadCallback adLoadCallback =
        new InterstitialAdLoadCallback() {
          @Override
          public void onAdLoaded(InterstitialAd ad) {
            AdManager.this.interstitialAd = ad;

            // Immersive mode is turned on for every config value except DISABLED.
            if (RemoteConfigManager.getInstance().getImmersiveModeConfig() !=
                RemoteConfigManager.ImmersiveModeConfig.DISABLED) {
              AdManager.this.interstitialAd.setImmersiveMode(true);
            }

            AdManager.this.interstitialAd.setFullScreenContentCallback(fullScreenCallback);

            // Deferred show: the ad is shown now only if a show was requested earlier, the app is
            // in the foreground and the activity is ready.
            if (showOnResume && LifecycleListener.isForeground && AdsHelper.isActivityReady(
                AdManager.this.activity)) {
              AdManager.this.interstitialAd.show(AdManager.this.activity);
            }
          }

          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Clears the ad, dismisses the loading dialog and releases any waiter on the pending
            // tag, just as a failed show does.
            AdManager.this.interstitialAd = null;
            JoystickHistoryEvents.dismissLoadingDialog();
            if (AdManager.this.pendingTag != null) {
              EventBus.getDefault().post(new JoystickHistoryEvents.HistoryThumbnailEvent(AdManager.this.pendingTag));
            }
          }
        };

    if (AdPrefs.isCooldownOver(activity)) {
      loadAd(activity, adLoadCallback);
    } else {
      launchCount = RemoteConfigManager.getInstance().getAdManagerEntryCount();
    }
  }

  /**
   * Example with an entry count of 3: a fresh holder that loaded has launchCount 0, and calls
   * raise it to 1, 2, 3. The next call sees 3, reloads, resets to 0 and raises it to 1, so only
   * every third call can show. During the cooldown nothing is counted.
   */
  public static AdManager obtainForDisplay(Activity activity) {
    synchronized (lock) {
      if (AdManager.instance == null) {
        AdManager.instance = new AdManager(activity);
      }
    }

    if (!AdPrefs.isCooldownOver(activity)) {
      return AdManager.instance;
    }

    if (AdManager.instance.launchCount == RemoteConfigManager.getInstance().getAdManagerEntryCount()) {
      AdManager.reload(activity);
      AdManager.instance.launchCount = 0;
    }

    AdManager.instance.launchCount++;
    return AdManager.instance;
  }

  /**
   * Same lazy creation as obtainForDisplay, but launchCount is not touched.
   */
  public static AdManager getOrCreate(Activity activity) {
    synchronized (lock) {
      if (AdManager.instance == null) {
        AdManager.instance = new AdManager(activity);
      }
    }
    return AdManager.instance;
  }

  /**
   * Clears the show-on-resume flag so the new holder's ad may show. The new holder loads at once
   * if the cooldown is over.
   */
  public static void reload(Activity activity) {
    if (AdManager.instance != null) {
      AdManager.instance.release();
    }

    AdPrefs.setShowOnResume(activity, false);

    AdManager.instance = null;
    AdManager.instance = new AdManager(activity);
  }

  /**
   * The extras bundle is empty. Exceptions are swallowed, so interstitialAd then stays null.
   */
  private static void loadAd(
      Context context,
      InterstitialAdLoadCallback callback) {
    try {
      final Bundle extras = new Bundle();
      final AdRequest request =
          new AdRequest.Builder()
              .addNetworkExtrasBundle(AdMobAdapter.class, extras)
              .build();
      InterstitialAd.load(
          context,
          context.getString(AdUnitIds.interstitialAdUnitId),
          request,
          callback);
    } catch (Exception ignored) {
    }
  }

  /**
   * Clears the static instance whichever holder it is called on. If instance is already null, the
   * resulting NullPointerException is caught and ignored.
   */
  public void release() {
    try {
      AdManager.instance.interstitialAd = null;
      AdManager.instance = null;
      this.activity = null;
    } catch (Exception ignored) {
    }
  }

  public void showOnFirstLaunch(Activity activity) {
    pendingTag = null;

    if (!AdPrefs.isCooldownOver(activity)) {
      return;
    }

    // Shows only on the first entry of a cycle, and only when no ad was shown since the last
    // reload. Otherwise the loading dialog is dismissed.
    if (instance.launchCount != 1 || AdPrefs.getShowOnResume(activity)) {
      JoystickHistoryEvents.dismissLoadingDialog();
      return;
    }

    JoystickHistoryEvents.showLoadingDialog();

    this.activity = activity;

    // If the ad is not yet loaded or the activity is not ready, the show is deferred to
    // onAdLoaded.
    if (AdManager.instance.interstitialAd != null && AdsHelper.isActivityReady(activity)) {
      AdManager.instance.interstitialAd.show(activity);
    } else {
      this.showOnResume = true;
    }
  }

  /**
   * Returns true when the ad was shown or deferred with the tag stored. The callbacks then post a
   * HistoryThumbnailEvent with the tag on dismissal or failure. On false, no event is posted for
   * this call.
   */
  public boolean showWithTag(Activity activity, String tag) {
    if (!AdPrefs.isCooldownOver(activity)) {
      return false;
    }

    if (instance.launchCount != 1 || AdPrefs.getShowOnResume(activity)) {
      JoystickHistoryEvents.dismissLoadingDialog();
      return false;
    }

    JoystickHistoryEvents.showLoadingDialog();

    this.pendingTag = tag;
    this.activity = activity;

    if (instance.interstitialAd != null && AdsHelper.isActivityReady(activity)) {
      instance.interstitialAd.show(activity);
    } else {
      this.showOnResume = true;
    }

    return true;
  }

  /**
   * Uses the persisted counter against the remote action count. Example with 3: stored 1 becomes
   * 2, then 3. At 3 the ad shows and 1 is stored. If an ad has already shown since the last
   * reload, the count is cut to 2 and 3 is stored, so the next call tries again.
   */
  public void showEveryNth(Activity activity) {
    pendingTag = null;

    if (!AdPrefs.isCooldownOver(activity)) {
      return;
    }

    int count = AdPrefs.getLaunchCount(activity);

    if (count == RemoteConfigManager.getInstance().getAdManagerActionCount()) {
      if (!AdPrefs.getShowOnResume(activity)) {
        JoystickHistoryEvents.showLoadingDialog();

        this.activity = activity;

        if (instance.interstitialAd != null && AdsHelper.isActivityReady(activity)) {
          AdManager.instance.interstitialAd.show(activity);
        } else {
          this.showOnResume = true;
        }
        count = 0;
      } else {
        count--;
      }
    }

    // Stores one more than the working count: 1 after a show, otherwise the old value plus one.
    AdPrefs.setLaunchCount(activity, count + 1);
  }
}
