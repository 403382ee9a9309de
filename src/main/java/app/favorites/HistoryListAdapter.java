/*
 * Specializes LocationListAdapter for visit history: its onShareRequested hook opens a yes/no
 * dialog that deletes the history entry. Confirming dismisses the dialog and deletes the history
 * record at the row's coordinates on a background thread. The row's hide animation then runs on
 * the main thread, and when it ends HistoryActivity reloads the history. Dismissing the options
 * also clears the activity's search view, and any exception there is ignored.
 */
package app.favorites;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filterable;

import com.melsarix.toolkit.fake.pro.activity.HistoryActivity;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.util.List;

import app.ads.AppExecutors;
import app.alarm.MapUtils;
import app.db.DatabaseHelper;
import app.ui.ViewUtils;

import com.appolica.interactiveinfowindow.animation.SimpleAnimationListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class HistoryListAdapter extends LocationListAdapter implements Filterable {

    private final HistoryActivity historyActivity;

    /**
     * Triggers reloadHistory only once the hide animation ends, so the row disappears visually
     * before the list data is rebuilt.
     */
    static class RemoveAnimationListener extends SimpleAnimationListener {

        final HistoryListAdapter outer;

        RemoveAnimationListener(HistoryListAdapter outer) {
            this.outer = outer;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            getActivity(outer).reloadHistory();
        }

    }

    public HistoryListAdapter(HistoryActivity activity, List list) {
        super(activity, list);
        this.historyActivity = activity;
    }

    private void animateRemoval(
            final ItemViewHolder holder
    ) {
        // A fresh view_hide animation is loaded for every removal, each with its own listener tied
        // to this adapter.
        Animation animation = AnimationUtils.loadAnimation(historyActivity, R.anim.view_hide);
        animation.setAnimationListener(new RemoveAnimationListener(this));
        holder.itemView.startAnimation(animation);
    }

    private void deleteHistory(
            final double latitude,
            final double longitude,
            final ItemViewHolder holder
    ) {
        // This executes on the background task launched from onDeleteConfirmed, keeping the
        // database work off the main thread.
        DatabaseHelper.deleteHistory(latitude, longitude);

        // Animation must start on the main thread, so it is posted there once the delete call has
        // returned.
        AppExecutors.runOnMain(() -> animateRemoval(holder));
    }

    @Override
    protected void onShareRequested(
            final ItemViewHolder holder,
            double latitude,
            double longitude
    ) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(historyActivity);
        final MaterialDialog dialog = builder
                .title(historyActivity.getResources().getString(R.string.delete_this_history))
                .positiveText(historyActivity.getResources().getString(R.string.yes))
                .negativeText(historyActivity.getResources().getString(R.string.no))
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .backgroundColorRes(R.color.transparent)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .cancelable(true)
                .build();

        dialog.show();
        MapUtils.applyDialogTextSizes(dialog, historyActivity);
        // The positive button's click handling is replaced by onDeleteConfirmed, which dismisses
        // the dialog before the delete starts.
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(
                view -> onDeleteConfirmed(
                        dialog,
                        latitude,
                        longitude,
                        holder,
                        view
                )
        );
        // Negative only closes the dialog. cancelable(true) means a back press or an outside tap
        // also closes it without deleting.
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(view -> onDeleteCancelled(dialog, view));
    }

    private void onDeleteConfirmed(
            final MaterialDialog dialog,
            final double latitude,
            final double longitude,
            final ItemViewHolder holder,
            final View view
    ) {
        // Dismiss happens first, so the dialog is closed before the background delete and the
        // animation.
        dialog.dismiss();

        AppExecutors.runInBackground(() -> deleteHistory(latitude, longitude, holder));
    }

    private static void onDeleteCancelled(
            final MaterialDialog dialog,
            final View view
    ) {
        dialog.dismiss();
    }

    @Override
    protected void onOptionsDismissed() {
        try {
            if (historyActivity != null) {
                ViewUtils.clearSearch(historyActivity.searchView);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Package-level accessor that lets RemoveAnimationListener reach the activity and call
     * reloadHistory.
     */
    static HistoryActivity getActivity(HistoryListAdapter adapter) {
        return adapter.historyActivity;
    }

}
