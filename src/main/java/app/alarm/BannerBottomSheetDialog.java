/*
 * A bottom-sheet dialog that inflates the given layout and, once shown, places a banner from
 * BannerAdPopupManager into the layout's nativeBanner frame if the layout has one. show adds the
 * banner and optionally dims the window behind. dismiss destroys the banner manager and removes it
 * from the activity's lifecycle before closing. enableExpandOnShow makes the sheet open fully
 * expanded and unable to be dragged.
 */
package app.alarm;

import android.content.DialogInterface;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdPopupManager;

import app.ads.BannerSize;

public class BannerBottomSheetDialog extends BottomSheetDialog {
    private final AppCompatActivity activity;
    private final BannerAdPopupManager bannerManager;
    private final boolean dimBackground;

    public interface Callback {
    }

    /**
     * Short form that uses the adaptive banner size and no callback. Its boolean and layout-id
     * parameters come in the opposite order to the full constructor.
     */
    public BannerBottomSheetDialog(AppCompatActivity activity, boolean dimBehind, int layoutId) {
        this(activity, layoutId, dimBehind, BannerSize.AdaptiveBanner, null);
    }

    public BannerBottomSheetDialog(AppCompatActivity activity, int layoutId,
                                   boolean dimBackground, BannerSize bannerSize, Callback callback) {
        super(activity, R.style.BottomSheetDialog);
        this.activity = activity;
        this.dimBackground = dimBackground;
        bannerManager = new BannerAdPopupManager(activity, bannerSize);
        // The layout is inflated with no parent, so the root view's own layout params are not
        // applied.
        setContentView(activity.getLayoutInflater().inflate(layoutId, null));
    }

    @Override
    public void show() {
        super.show();

        // Looked up after super.show so the content is attached. A layout without this id simply
        // gets no banner.
        FrameLayout nativeBannerLayout = findViewById(R.id.nativeBanner);
        if (nativeBannerLayout != null) {
            bannerManager.showIn(nativeBannerLayout);
        }
        if (dimBackground) {
            try {
                // Lightens the dim to 0.3; any failure to reach the window is ignored.
                getWindow().setDimAmount(0.3f);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void dismiss() {
        // The banner is destroyed and unregistered before super.dismiss, so it is released on any
        // dismissal that goes through this method.
        if (bannerManager != null) {
            bannerManager.destroy();
            activity.getLifecycle().removeObserver(bannerManager);
        }
        super.dismiss();
    }

    public void enableExpandOnShow() {
        setOnShowListener(BannerBottomSheetDialog::expandSheet);
    }

    private static void expandSheet(DialogInterface dialog) {
        BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
        // design_bottom_sheet is the Material library's sheet container; if it is missing, the
        // sheet keeps its default behaviour.
        FrameLayout sheet = sheetDialog.findViewById(R.id.design_bottom_sheet);

        if (sheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
            // Force expanded
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // Disable dragging
            behavior.setDraggable(false);
        }
    }
}
