/*
 * Base activity that shows a non-cancelable loading dialog with a progress bar when a ShowLoading
 * event arrives on the main thread. The dialog closes when a DismissLoading event arrives or when
 * a countdown of the event's duration ends. The paused flag is set on pause and cleared on resume
 * and on activity results, and it keeps the dialog from opening while the activity is in the
 * background. The subscriber methods receive events only while the instance is registered with
 * EventBus.
 */
package app.ads;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.Subscribe;
import events.JoystickHistoryEvents;
import ui.LoadingDialog;

import org.greenrobot.eventbus.ThreadMode;

public abstract class InterstitialLoadingActivity extends AppCompatActivity {
    private LoadingDialog loadingDialog;
    private CountDownTimer dismissTimer;
    private boolean paused;

    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        paused = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDismissInterstitialLoadingDialog(JoystickHistoryEvents.DismissLoading event) {
        dismissLoadingDialog();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowInterstitialLoadingDialog(JoystickHistoryEvents.ShowLoading event) {
        try {
            // Any earlier dialog is closed first so at most one is open; this happens even when
            // the method then returns early because the activity is paused or ads are disabled.
            dismissLoadingDialog();

            if (paused) {
                return;
            }

            if (!AdsHelper.getInstance(this).isEnabled()) {
                return;
            }

            loadingDialog = new LoadingDialog(this, LayoutRes.layoutId);
            loadingDialog.setCancelable(false);

            try {
                if (loadingDialog.getWindow() != null) {
                    loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            } catch (Exception ignored) {
            }

            loadingDialog.show();

            // A messageResId of -1 keeps the layout's own message text.
            if (event.messageResId != -1) {
                TextView tvMessage = loadingDialog.findViewById(ViewIds.messageViewId);

                if (tvMessage != null) {
                    tvMessage.setText(event.messageResId);
                }
            }

            SeekBar progressBar = loadingDialog.findViewById(ViewIds.progressViewId);

            try {
                // Cancelling the previous timer stops it from dismissing the new dialog early.
                if (dismissTimer != null) {
                    dismissTimer.cancel();
                }
            } catch (Exception ignored) {
            }

            // Ticks every 80 ms. With durationMillis 2000 and 500 ms left, progress is set to
            // 1500, so the bar fills only if its max equals durationMillis.
            CountDownTimer countDownTimer = new CountDownTimer(event.durationMillis, 80) {
                @Override
                public void onFinish() {
                    dismissLoadingDialog();
                    dismissTimer = null;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        if (progressBar != null) {
                            progressBar.setProgress((event.durationMillis - (int) millisUntilFinished), true);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };

            dismissTimer = countDownTimer.start();
        } catch (Exception e) {
        }
    }
}
