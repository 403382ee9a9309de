/*
 * Before an AdActivity is created on Android 15 or later, reads the immersive-mode setting from
 * RemoteConfigManager and hides the system bars for both force-insets modes. Any exception is
 * swallowed, so the superclass callback below always runs.
 */
package app.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;

import com.google.android.gms.ads.AdActivity;

public class AdActivityInsetsCallbacks extends LifecycleCallbacksBase {
  /**
   * Does nothing when the window or its insets controller is null. Otherwise it hides the status
   * and navigation bars together.
   */
  private void hideSystemBars(Activity activity) {
    if (activity.getWindow() != null) {
      View decorView = activity.getWindow().getDecorView();
      if (decorView.getWindowInsetsController() != null) {
        decorView.getWindowInsetsController().hide(WindowInsets.Type.systemBars());
      }
    }
  }
  private void skipOptOut(Activity activity) {

  }

  @Override
  public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
    try {
      // Both checks must pass: other activities, or an AdActivity on an older Android version,
      // fall straight through to the superclass call.
      if (activity instanceof AdActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        RemoteConfigManager.ImmersiveModeConfig mode = RemoteConfigManager.getInstance().getImmersiveModeConfig();

        if (mode ==
            RemoteConfigManager.ImmersiveModeConfig.ENABLED_FORCE_INSETS) {
          hideSystemBars(activity);
        } else if (mode ==
            RemoteConfigManager.ImmersiveModeConfig.ENABLED_NO_OPT_OUT) {
          skipOptOut(activity);
        } else if (mode ==
            RemoteConfigManager.ImmersiveModeConfig.ENABLED_FORCE_INSETS_AND_NO_OPT_OUT) {
          skipOptOut(activity);
          hideSystemBars(activity);
        }
      }
    } catch (Exception ignored) {
    }

    super.onActivityPreCreated(activity, savedInstanceState);
  }
}
