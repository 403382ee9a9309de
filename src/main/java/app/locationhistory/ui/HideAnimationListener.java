package app.locationhistory.ui;

import android.view.animation.Animation;

/**
 * Triggers the reload that actually takes a deleted route out of the list, or tells the
 * coordinates history screen about a deletion, once the row's hide animation has finished.
 */
class HideAnimationListener implements Animation.AnimationListener {
    final RoutingHistoryAdapter adapter;
    final LocationHistoryAdapter locationAdapter;

    HideAnimationListener(RoutingHistoryAdapter adapter) {
        this.adapter = adapter;
        this.locationAdapter = null;
    }

    HideAnimationListener(LocationHistoryAdapter adapter) {
        this.adapter = null;
        this.locationAdapter = adapter;
    }

    /**
     * The row is removed only by this reload, after the hide animation has finished.
     */
    public void onAnimationEnd(Animation animation) {
        if (this.adapter != null) {
            RoutingHistoryAdapter.getActivity(this.adapter).refreshHistory();
        } else {
            LocationHistoryAdapter.getActivity(this.locationAdapter).onItemDeleted();
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
