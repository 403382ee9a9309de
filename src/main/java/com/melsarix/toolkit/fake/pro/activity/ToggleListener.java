/*
 * Declares one callback reporting whether something became visible.
 */
package com.melsarix.toolkit.fake.pro.activity;

public interface ToggleListener {
    void onToggled(boolean isVisible);
}
