/*
 * Sets up edge-to-edge drawing for an activity's content view. enableEdgeToEdge turns off decor
 * fitting so content lays out under the bars. An instance from create, after the optional color
 * setters, then has apply make both bars transparent. apply also paints the content background
 * with the status-bar color and pads the content by the system-bar and cutout insets.
 */
package app.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class EdgeToEdgeStyler {
  private final Activity activity;
  private final ViewGroup contentView;
  private int statusBarColor = Color.TRANSPARENT;
  private int navigationBarColor = Color.TRANSPARENT;

  private EdgeToEdgeStyler(Activity activity) {
    this.activity = activity;
    this.contentView = activity.findViewById(android.R.id.content);
  }

  private static void clearStatusBarColor(Window window) {
    window.setStatusBarColor(Color.TRANSPARENT);
  }

  private static void clearNavigationBarColor(Window window) {
    window.setNavigationBarColor(Color.TRANSPARENT);
  }

  /**
   * The padding is the union of the bar and cutout insets. For example, a 24px status bar and a
   * 48px navigation bar give padding (0, 24, 0, 48). Returning CONSUMED keeps child views from
   * receiving these insets again.
   */
  private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
    Insets combinedInsets = insets.getInsets(
        WindowInsetsCompat.Type.systemBars()
            | WindowInsetsCompat.Type.displayCutout()
    );
    view.setPadding(combinedInsets.left, combinedInsets.top, combinedInsets.right, combinedInsets.bottom);
    return WindowInsetsCompat.CONSUMED;
  }

  public static EdgeToEdgeStyler create(Activity activity) {
    return new EdgeToEdgeStyler(activity);
  }

  public static void enableEdgeToEdge(AppCompatActivity activity) {
    // androidx.activity 1.2.4 has no EdgeToEdge, so its part is done here: decor fitting is turned
    // off, so content lays out under the bars and the insets arrive at the listener instead;
    // apply() makes the bars transparent.
    WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
  }

  public void apply() {
    Window window = activity.getWindow();
    if (window.getStatusBarColor() != Color.TRANSPARENT) {
      // The clearing is posted to the decor view's message queue, so it runs after the work
      // already under way on the UI thread.
      window.getDecorView().post(() -> clearStatusBarColor(window));
    }

    if (window.getNavigationBarColor() != Color.TRANSPARENT) {
      window.getDecorView().post(() -> clearNavigationBarColor(window));
    }

    // The padded strips behind the transparent bars show this background color.
    contentView.setBackgroundColor(statusBarColor);

    ViewCompat.setOnApplyWindowInsetsListener(contentView, EdgeToEdgeStyler::applyWindowInsets);
    // Forces an inset pass now, so padding is applied without waiting for the next insets change.
    ViewCompat.requestApplyInsets(contentView);
  }

  public EdgeToEdgeStyler setNavigationBarColor(int provideColor) {
    // The argument is a color resource id resolved through ContextCompat, not a color value.
    this.navigationBarColor = ContextCompat.getColor(activity, provideColor);
    return this;
  }

  public EdgeToEdgeStyler setStatusBarColor(int provideColor) {
    this.statusBarColor = ContextCompat.getColor(activity, provideColor);
    return this;
  }
}
