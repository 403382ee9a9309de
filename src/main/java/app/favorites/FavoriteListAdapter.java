package app.favorites;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filterable;

import com.melsarix.toolkit.fake.pro.activity.FavoriteActivity;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.util.List;

import app.ads.AppExecutors;
import app.alarm.MapUtils;
import app.db.DatabaseHelper;
import app.ui.ViewUtils;

import f2.a_2;

import z1.b_2;
import z1.f_2;

/**
 * Favorites list: the base-class onShareRequested hook opens a delete confirmation, and removal
 * ends in a full reload rather than a single-row update.
 */
public class FavoriteListAdapter extends LocationListAdapter implements Filterable {

    private final FavoriteActivity activity2;

    /**
     * Static nested class holding an explicit adapter reference; it reaches the activity through
     * getActivity.
     */
    static class RemoveAnimationListener extends a_2 {

        final FavoriteListAdapter outer;

        RemoveAnimationListener(FavoriteListAdapter outer) {
            this.outer = outer;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The reload runs only after the hide animation ends, so the row fades out before the
            // list changes.
            getActivity(outer).reloadFavorites();
        }

    }

    public FavoriteListAdapter(FavoriteActivity activity, List list) {
        super(activity, list);
        this.activity2 = activity;
    }

    private void animateRemoval(
            final ItemViewHolder holder
    ) {
        Animation animation = AnimationUtils.loadAnimation(activity2, R.anim.view_hide);
        animation.setAnimationListener(new RemoveAnimationListener(this));
        holder.itemView.startAnimation(animation);
    }

    private void deleteLocation(
            final double latitude,
            final double longitude,
            final ItemViewHolder holder
    ) {
        // Runs on a background thread; the row is matched by exact latitude and longitude.
        DatabaseHelper.deleteGeofence(latitude, longitude);

        // The animation touches views, so it is posted back to the main thread.
        AppExecutors.runOnMain(() -> animateRemoval(holder));
    }

    @Override
    protected void onShareRequested(
            final ItemViewHolder holder,
            double latitude,
            double longitude
    ) {
        f_2.d_2 builder = new f_2.d_2(activity2);
        final f_2 dialog = builder
                .B(activity2.getResources().getString(R.string.delete_this_location))
                .x(activity2.getResources().getString(R.string.yes))
                .r(activity2.getResources().getString(R.string.no))
                .v(R.color.positive_text_color)
                .t(R.color.neutral_text_color)
                .q(R.color.negative_text_color)
                .b(R.color.transparent)
                .c(R.drawable.md_button_selector_negative, b_2.NEGATIVE)
                .c(R.drawable.md_button_selector_negative, b_2.NEUTRAL)
                .c(R.drawable.md_button_selector_positive, b_2.POSITIVE)
                .e(true)
                .d();

        // Text sizes and button listeners are applied only after show().
        dialog.show();
        MapUtils.applyDialogTextSizes(dialog, activity2);
        // Only the POSITIVE and NEGATIVE buttons get listeners.
        dialog.e(b_2.POSITIVE).setOnClickListener(
                view -> onDeleteConfirmed(
                        dialog,
                        latitude,
                        longitude,
                        holder,
                        view
                )
        );
        dialog.e(b_2.NEGATIVE).setOnClickListener(view -> onDeleteCancelled(dialog, view));
    }

    private void onDeleteConfirmed(
            final f_2 dialog,
            final double latitude,
            final double longitude,
            final ItemViewHolder holder,
            final View view
    ) {
        // The dialog is dismissed before the background delete is queued.
        dialog.dismiss();

        AppExecutors.runInBackground(() -> deleteLocation(latitude, longitude, holder));
    }

    private static void onDeleteCancelled(
            final f_2 dialog,
            final View view
    ) {
        dialog.dismiss();
    }

    @Override
    protected void onOptionsDismissed() {
        // Any exception from clearing the search is ignored.
        try {
            if (activity2 != null) {
                ViewUtils.clearSearch(activity2.searchView);
            }
        } catch (Exception e) {
        }
    }

    static FavoriteActivity getActivity(FavoriteListAdapter adapter) {
        return adapter.activity2;
    }

}
