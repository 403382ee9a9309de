/*
 * Base activity that enables edge-to-edge drawing, locks portrait orientation, requests light
 * system bar icons and reapplies one color to both bars every time content is set. onCreate first
 * initializes AppContextHolder from the activity itself.
 */
package app.ads;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

public abstract class SystemBarActivity extends InterstitialLoadingActivity {
    private void applyStatusBarColor() {
        EdgeToEdgeStyler.create(this)
                .setStatusBarColor(StatusBarColorRes.statusBarColorRes)
                .setNavigationBarColor(StatusBarColorRes.statusBarColorRes)
                .apply();
    }

    private void setupSystemBars() {
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Window window = getWindow();
            View decorView = window.getDecorView();

            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);

            // false selects light foreground icons, the variant meant for dark bar backgrounds.
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppContextHolder.initSafely(this);
        // Called before super.onCreate, so it runs ahead of any content being set.
        EdgeToEdgeStyler.enableEdgeToEdge(this);
        super.onCreate(savedInstanceState);

        setupSystemBars();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView overload reapplies the bar colors after the new content replaces the
        // view tree.
        super.setContentView(layoutResID);
        applyStatusBarColor();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyStatusBarColor();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applyStatusBarColor();
    }
}
