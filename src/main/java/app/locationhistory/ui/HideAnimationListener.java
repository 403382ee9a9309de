package app.locationhistory.ui;

import android.view.animation.Animation;

/**
 * Triggers the reload that actually takes a deleted route out of the list.
 */
class HideAnimationListener implements Animation.AnimationListener {
    final RoutingHistoryAdapter adapter;

    HideAnimationListener(RoutingHistoryAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The row is removed only by this reload, after the hide animation has finished.
     */
    public void onAnimationEnd(Animation animation) {
        RoutingHistoryAdapter.getActivity(this.adapter).refreshHistory();
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
