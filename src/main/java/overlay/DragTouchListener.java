/*
 * Turns drags of a knob view inside a circular container into joystick readings. On press, onTouch
 * sets the origin to the knob's centred position. While moving, it keeps the knob inside a circle
 * whose radius is the container's half-width minus the knob's half-width, and stores the angle and
 * distance percent. A repeating runnable reports those fields to the TouchCallback every 20 ms
 * while dragging is true. The pause flag comes from a BooleanValueEvent on the event bus and is
 * passed with each update and with the release.
 */
package overlay;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.ThreadMode;

import app.favorites.BooleanValueEvent;

public class DragTouchListener implements View.OnTouchListener {

    private int startX;
    private int startY;
    private int parentRadius;
    private int viewRadius;

    private TouchCallback listener;

    private int angle;
    private int percent;

    private View container;
    private final Handler handler;

    private boolean dragging;
    /**
     * Only ever set to 0, so every update reports 0 here.
     */
    private int lastValue;
    private final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Registers with the event bus and starts the 20 ms updates on construction; unregister() must
     * be called or the instance stays subscribed and the updates keep running.
     */
    DragTouchListener() {

        EventBus.getDefault().register(this);
        handler = new Handler();
        // The first run happens on the new thread; after that, each run re-posts itself through
        // handler every 20 ms until unregister() removes the callbacks.
        Runnable updater = new Runnable() {
            @Override
            public void run() {
                if (dragging) {
                    listener.onDragUpdate(lastValue, percent, angle, paused.get());
                }
                handler.postDelayed(this, 20);
            }
        };
        new Thread(updater).start();
    }

    private int angleBetween(int x, int centerX, int y, int centerY)
    {
        // Uses screen deltas, so 0 degrees points right and, because y grows downward, a knob
        // moved straight down gives atan2(positive, 0) = 90; the result lies in -180 to 180.
        return (int)(Math.toDegrees(Math.atan2(y - centerY, x - centerX)));
    }

    private int percentOf(double distance, int maxRadius)
    {
        // Example: a radius of 100 and a distance of 50 give 50, and any distance past the radius
        // gives 100; with a radius of 0, a distance of 0 becomes NaN, which casts to 0.
        if (distance <= maxRadius) {
            return (int) ((100 * distance) / maxRadius);
        }
        return 100;
    }

    /**
     * Ends both the event-bus subscription and the repeating updates.
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
    }

    void setView(View container) {
        this.container = container;
    }

    void setListener(TouchCallback touchListener) {
        this.listener = touchListener;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBroadcastPauseResumeState(BooleanValueEvent event) {
        // paused is written here and read by the repeating updater, hence the AtomicBoolean.
        paused.set(event.value);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = (int) (v.getX());
                startY = (int) (v.getY());
                // ACTION_DOWN reads container, so setView must come before the first touch.
                parentRadius = container.getWidth() / 2;
                viewRadius = v.getWidth() / 2;
                // These overwrite the getX/getY values just read, so the origin is always the
                // centred position, not where the knob happens to sit.
                startX = (container.getWidth() - v.getWidth()) / 2;
                startY = (container.getHeight() - v.getHeight()) / 2;
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(100);
                if (listener != null) {
                    listener.onDragStart();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // On release or cancel the knob animates back to its start point and dragging stops
                // the periodic updates.
                v.animate().x(startX).y(startY).setDuration(100).start();
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100);
                dragging = false;
                if (listener != null) {
                    listener.onRelease(paused.get());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Uses v.getWidth() for both axes, which treats the knob as square when centring
                // it under the finger.
                int currentX = (int) (v.getX() + event.getX() - v.getWidth() / 2);
                int currentY = (int) (v.getY() + event.getY() - v.getWidth() / 2);
                double distance = Math.sqrt(((currentX - startX) * (currentX - startX))
                    + ((currentY - startY)*(currentY-startY)));
                int radius = parentRadius - viewRadius;
                // Example: with a radius of 100 and the finger 200 px right of the origin,
                // distance is 200 and x becomes startX + 100, keeping the direction but stopping
                // at the rim.
                if (distance > radius) {
                    currentX = (int) ((((currentX - startX) * radius) / distance) + startX);
                    currentY = (int) ((((currentY - startY) * radius) / distance) + startY);
                }
                //noinspection SuspiciousNameCombination
                v.animate().x(currentX).y(currentY).setDuration(0).start();
                // The angle uses the clamped position but percent uses the unclamped distance,
                // which percentOf caps at 100.
                angle = angleBetween(currentX, startX, currentY, startY);
                percent = percentOf(distance, radius);
                lastValue = 0;
                dragging = true;
                break;
        }
        // Runs for every action, not just on release.
        v.performClick();
        return true;
    }
}
