/*
 * Callbacks for knob press, release and periodic drag readings, each carrying the pause state.
 */
package overlay;

public interface TouchCallback {

    void onDragStart();

    void onRelease(boolean paused);

    void onDragUpdate(int lastValue, int percent, int angle, boolean paused);
}
