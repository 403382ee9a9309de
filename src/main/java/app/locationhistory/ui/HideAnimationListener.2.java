package app.locationhistory.ui;

import android.view.animation.Animation;

/**
 * Tells the activity about a deletion only after the row's hide animation has finished.
 */
class HideAnimationListener implements Animation.AnimationListener {

    final LocationHistoryAdapter adapter;

    HideAnimationListener(LocationHistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        LocationHistoryAdapter.getActivity(adapter).onItemDeleted();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
