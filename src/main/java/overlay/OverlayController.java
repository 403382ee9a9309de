/*
 * Shows and removes a floating control window over other apps. show() inflates the layout, adds it
 * to the WindowManager as a non-focusable overlay, connects a new DragTouchListener to the knob
 * and sets up the close button. Dragging the container moves the whole window, and its position is
 * restored from and saved to SharedPreferences under "jps". hide() removes the view and stops the
 * touch listener. Each show() replaces the fields that hide() uses.
 */
package overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.joystick.JoystickPresenter;

public class OverlayController {

    private DragTouchListener touchController;
    private final TouchCallback listener;
    private WindowManager windowManager;
    private final Context context;
    private View overlayView;

    public OverlayController(Context context, TouchCallback listener) {
        // The application context is kept, so no Activity is held; inflation and the WindowManager
        // both use it.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Stops mock locations and, if one exists, the joystick presenter; an exception from either
     * call is caught and ignored.
     */
    private static void onCloseClicked(View view) {
        try {
            MockLocations.getInstance().deactivate();
            if (JoystickPresenter.getInstance() != null) {
                JoystickPresenter.getInstance().stopJoystick();
            }
        } catch (Exception e) {
        }
    }

    public void show() {

        // Inflate the layout using LayoutInflater
        LayoutInflater inflater = LayoutInflater.from(context);
        overlayView = inflater.inflate(R.layout.controlv2, null);
        WindowManager.LayoutParams params;
        // Before Android O the phone window type is used, and from O on TYPE_APPLICATION_OVERLAY;
        // in both, FLAG_NOT_FOCUSABLE leaves key input to the window underneath.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without the service, an error toast appears and nothing is added or set up.
        if (windowManager == null) {
            Toast.makeText(context, R.string.error_occurred, Toast.LENGTH_LONG).show();
            return;
        }

        // Add the view to the window.
        windowManager.addView(overlayView, params);

        View knobView = overlayView.findViewById(R.id.collapsed_iv);
        View closeView = overlayView.findViewById(R.id.close);
        // This id comes from the Material library's R class, so the layout must declare a view
        // with that id.
        RelativeLayout container = overlayView.findViewById(com.google.android.material.R.id.container);

        // Each show call creates a new listener; hide() unregisters it from the event bus.
        touchController = new DragTouchListener();
        knobView.setOnTouchListener(touchController);
        touchController.setView(container);
        touchController.setListener(listener);
        closeView.setOnClickListener(v -> {
            onCloseClicked(v);
        });

        // The saved position is read after addView, so it reaches the screen only through the
        // updateViewLayout call at the end of show().
        SharedPreferences prefs = context.getSharedPreferences("jps", Context.MODE_PRIVATE);
        params.x = prefs.getInt("screen_x",params.x);
        params.y = prefs.getInt("screen_y",params.y);

        container.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float touchX;
            private float touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the container itself moves, so
                        // view-relative coordinates would shift under the finger.
                        initialX = params.x;
                        initialY = params.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: a window at x 40, pressed at raw x 300 and moved to 350, ends
                        // up at x 90.
                        params.x = initialX + (int) (event.getRawX() - touchX);
                        params.y = initialY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(overlayView, params);
                        return true;
                    case MotionEvent.ACTION_UP:

                        // The position is saved only on ACTION_UP, and apply() writes it in the
                        // background.
                        prefs.edit().putInt("screen_x",params.x).putInt("screen_y",params.y).apply();
                        return true;
                }
                // Other actions, ACTION_CANCEL among them, are not consumed.
                return false;
            }
        });

        windowManager.updateViewLayout(overlayView, params);
    }

    public void hide() {

        // The fields keep their values after this, and the next show() overwrites them.
        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }
        if (touchController != null) {
            touchController.unregister();
        }
    }
}
