/*
 * An image button that keeps moving a joystick presenter in the direction matching its view id
 * while the user holds it. A touch down records the time and schedules a repeating runnable after
 * 900 ms. On each tick the runnable posts a map toggle event, calls the matching move and reposts
 * itself every 180 ms while the pressed flag stays true. A release after more than 900 ms, or a
 * cancel, removes the runnable and posts a visibility event 100 ms later on the main thread.
 */
package com.melsarix.toolkit.fake.pro.joystick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import org.greenrobot.eventbus.EventBus;

import app.favorites.MapToggleEvent;
import app.favorites.VisibilityEvent;

import app.joystick.JoystickPresenter;

import app.ads.AppExecutors;

public class JoyStickButton extends AppCompatImageButton {
    /**
     * Cleared on up and on cancel, so a tick that is already running does not repost itself.
     */
    private boolean pressed = false;
    /**
     * Set on touch down; the up handler subtracts it from the current time to tell a short tap
     * from a hold.
     */
    private long pressStartTime;
    // Repeats the move every 180 ms while the button is held down.
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            var controller = JoystickPresenter.getInstance();
            if (JoyStickButton.this.pressed) {
                EventBus.getDefault().post(new MapToggleEvent(false));
                // An id other than the four arrow buttons makes no move, but the toggle event is
                // still posted and the runnable still reposts itself.
                switch (getId()) {
                    case R.id.btn_right:
                        controller.moveRight();
                        break;
                    case R.id.btn_down:
                        controller.moveDown();
                        break;
                    case R.id.btn_left:
                        controller.moveLeft();
                        break;
                    case R.id.btn_up:
                        controller.moveUp();
                        break;
                }
                JoyStickButton.this.postDelayed(this, 180);
            }
        }
    };

    public JoyStickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressStartTime = System.currentTimeMillis();
                this.pressed = true;
                // The first move waits 900 ms, so a quick tap moves nothing.
                this.postDelayed(this.repeatRunnable, 900);
                break;
            case MotionEvent.ACTION_UP:
                this.pressed = false;
                var pressDuration = System.currentTimeMillis() - pressStartTime;
                // A press of 900 ms or less made no move: its pending runnable is removed, so it
                // cannot run in a later press, and no release event is posted.
                if (pressDuration > 900)
                    releaseDelayed();
                else
                    removeCallbacks(repeatRunnable);
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseDelayed();
                this.pressed = false;
                break;
        }
        // Returns the superclass result so that click and pressed-state handling still take place.
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Stops the repeat chain, then posts the visibility event 100 ms later through the app
     * executor.
     */
    private void releaseDelayed() {
        removeCallbacks(repeatRunnable);
        AppExecutors.runDelayedOnMain(JoyStickButton::postReleaseEvent, 100);
    }

    /**
     * Static, so the delayed task holds no reference to this view.
     */
    private static void postReleaseEvent() {
        EventBus.getDefault().post(new VisibilityEvent(true));
    }
}
