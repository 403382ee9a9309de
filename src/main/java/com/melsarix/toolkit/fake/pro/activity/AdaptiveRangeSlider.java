package com.melsarix.toolkit.fake.pro.activity;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link com.google.android.material.slider.Slider} with an extended logarithmic
 * scale (from 1 to 999) and adaptive behavior depending on the drag speed.
 * <p>
 * The visual position of the slider thumb follows a logarithmic curve,
 * allowing finer control when the value is low and larger steps when
 * the value is high. When the slider is dragged slowly, the
 * reported value is smoothed.
 * </p>
 */
public class AdaptiveRangeSlider extends com.google.android.material.slider.Slider {

    // region Fields

    /** Lowest possible internal value (maps to slider minimum). */
    private float minValue = 1f;
    /** Highest possible internal value (maps to slider maximum). */
    private float maxValue = 999f;
    /** Current logical value represented by this slider (e.g., 1-999). */
    private float currentValue = minValue;

    /**
     * Kept apart from the base slider's own registry. The overridden add/remove/clear methods only
     * touch these lists, so outside listeners never receive raw thumb positions.
     */
    private final List changeListeners = new ArrayList();
    private final List touchListeners = new ArrayList();

    /** Timestamp (ms) when touch started. */
    private long touchStartTime;
    /** Value when touch started. */
    private float touchStartValue;
    /** Last measured drag speed (units per ms). Used for adaptive smoothing. */
    private float changeSpeed;

    // endregion

    // region Constructor

    public AdaptiveRangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the field initializers, so minValue, maxValue and currentValue are already 1,
        // 999 and 1 here.
        initSlider();
    }

    // endregion

    // region Initialization

    /**
     * Initializes slider internals and listeners.
     */
    private void initSlider() {
        // Thumb positions use the same 1..999 span as logical values. Step size 0 keeps the thumb
        // continuous.
        super.setValueFrom(minValue);
        super.setValueTo(maxValue);
        super.setStepSize(0);
        super.setValue(toLogPosition(currentValue));

        // The only listener registered on the base slider. Every change, even after
        // clearOnChangeListeners, still passes through dispatchChange.
        super.addOnChangeListener((slider, value, fromUser) -> dispatchChange(slider, value, fromUser));
        super.addOnSliderTouchListener(new OnSliderTouchListener() {

            @Override
            public void onStartTrackingTouch(Slider slider) {
                // Starts the interval for the first speed measurement of this drag.
                touchStartTime = SystemClock.elapsedRealtime();
                touchStartValue = slider.getValue();

                for (OnSliderTouchListener l : (List<OnSliderTouchListener>) touchListeners) {
                    l.onStartTrackingTouch(AdaptiveRangeSlider.this);
                }
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                // Resetting to 0 puts the next drag below FAST_GESTURE_THRESHOLD.
                changeSpeed = 0f;
                for (OnSliderTouchListener l : (List<OnSliderTouchListener>) touchListeners) {
                    l.onStopTrackingTouch(AdaptiveRangeSlider.this);
                }
            }
        });

    }


    /**
     * Handles user-initiated value changes of the underlying slider.
     * Converts logarithmic position to logical value,
     * smoothing it when moving slowly.
     */
    private void dispatchChange(Slider slider, float value, boolean fromUser) {
        // Programmatic moves, including setValue, never reach the registered listeners.
        if (!fromUser) return;

        // Must run before smoothValue, which reads changeSpeed; it also moves touchStartValue to
        // this event, so the previous value is kept for smoothing first.
        float previousValue = touchStartValue;
        updateChangeSpeed(value);
        float newValue = toSliderValue(smoothValue(value, previousValue));
        currentValue = newValue;

        for (Object o : changeListeners) {
            OnChangeListener l = (OnChangeListener) o;
            // Listeners get the logical value, rounded to a whole number, with fromUser always
            // true.
            l.onValueChange(this, currentValue, true);
        }
    }

    // endregion

    // region Logarithmic Mapping

    /**
     * Converts a logical value (1-999) into a logarithmic slider position.
     */
    private float toLogPosition(float value) {
        // Clamping keeps log() away from values below 1, where the ratio would go negative or NaN.
        float clamped = Math.max(minValue, Math.min(maxValue, value));
        // 1 gives position 1, 999 gives 999, and about 31.6 gives ratio ~0.5 and position ~500.
        double ratio = Math.log(clamped / minValue) / Math.log(maxValue / minValue);
        return (float) ratio * (maxValue - minValue) + minValue;
    }

    /**
     * Converts a logarithmic slider position into a logical value (1-999).
     */
    private float toSliderValue(float position) {
        double ratio = (position - minValue) / (maxValue - minValue);
        // Inverse of toLogPosition: position 500 gives 999^0.5 ≈ 31.6, which rounds to 32.
        return Math.round((float) (minValue * Math.pow(maxValue / minValue, ratio)));
    }

    // endregion

    // region Adaptive Behavior

    /**
     * Smooths the slider movement when dragging slowly.
     * For fast gestures, no smoothing is applied.
     */
    private float smoothValue(float rawValue, float previousValue) {
        // Speed is in position units per millisecond, so 0.15 is 150 units per second.
        final float FAST_GESTURE_THRESHOLD = 0.15f;
        final float SMOOTHING_FACTOR = 0.25f;

        return (changeSpeed < FAST_GESTURE_THRESHOLD)
                ? previousValue + (rawValue - previousValue) * SMOOTHING_FACTOR
                : rawValue;
    }

    /**
     * Updates the last known drag speed based on elapsed time and value difference.
     */
    private void updateChangeSpeed(float currentValue) {
        long now = SystemClock.elapsedRealtime();
        long elapsedMs = now - touchStartTime;

        // Two events in the same millisecond keep the previous speed instead of dividing by zero.
        if (elapsedMs > 0) {
            changeSpeed = Math.abs(currentValue - touchStartValue) / elapsedMs;
        }

        // Each event becomes the reference point for the next one, so speed is measured between
        // successive events.
        touchStartTime = now;
        touchStartValue = currentValue;
    }

    // endregion

    @Override
    public void clearOnChangeListeners() {
        // The internal dispatcher stays registered on the base slider.
        changeListeners.clear();
    }

    @Override
    public void clearOnSliderTouchListeners() {
        touchListeners.clear();
    }

    // region Event Handling

    @Override
    public void addOnChangeListener(OnChangeListener changeListener) {
        // A listener that is already registered (by equals) is ignored, so it is notified once per
        // change.
        if (!changeListeners.contains(changeListener)) {
            changeListeners.add(changeListener);
        }
    }

    @Override
    public void addOnSliderTouchListener(OnSliderTouchListener touchListener) {
        if (!touchListeners.contains(touchListener)) {
            touchListeners.add(touchListener);
        }
    }

    // endregion

    @Override
    public void removeOnChangeListener(OnChangeListener changeListener) {
        changeListeners.remove(changeListener);
    }

    @Override
    public void removeOnSliderTouchListener(OnSliderTouchListener touchListener) {
        touchListeners.remove(touchListener);
    }

    // region Value Accessors

    /**
     * Sets the logical value and updates the slider's visual position.
     * Clamps the value within supported range (1-999).
     */
    @Override
    public void setValue(float value) {
        currentValue = Math.max(minValue, Math.min(maxValue, value));
        // The base slider receives the log position, while getValue keeps returning the logical
        // value.
        super.setValue(toLogPosition(currentValue));
    }

    /**
     * Returns the current logical slider value (not the logarithmic position).
     */
    @Override
    public float getValue() {
        return currentValue;
    }

    // endregion
}
