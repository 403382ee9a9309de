// Stand-in for interactive-info-window's SimpleAnimationListener (library not served): an AnimationListener that does nothing.
package com.appolica.interactiveinfowindow.animation;

import android.view.animation.Animation;

/** An {@link Animation.AnimationListener} with empty methods, to override only those needed. */
public class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
