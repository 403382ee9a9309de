/*
 * Same pattern as the cancel listener: the route dialog's views are captured at attach time and
 * handed, with the clicked view, to RoutingHistoryAdapter.startEditing, which switches the dialog
 * into edit mode.
 */
package app.locationhistory.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.button.MaterialButton;

import app.route.RouteRecord;

/**
 * The edit button of the route details dialog: puts the dialog into edit mode for the route's
 * source and destination names.
 */
class EditButtonClickListener implements View.OnClickListener {
    final RoutingHistoryAdapter adapter;
    final MaterialButton saveButton;
    final AppCompatEditText sourceEditText;
    final AppCompatEditText destinationEditText;
    final RouteRecord route;
    final TextView sourceView;
    final TextView destinationView;
    final ImageView editButton;

    /**
     * saveButton comes second here but last in CancelButtonClickListener. Several parameters share
     * types, so a misordered call still compiles; match the order against startEditing.
     */
    EditButtonClickListener(RoutingHistoryAdapter adapter, MaterialButton saveButton, AppCompatEditText sourceEditText,
            AppCompatEditText destinationEditText, RouteRecord route, TextView sourceView, TextView destinationView,
            ImageView editButton) {
        this.adapter = adapter;
        this.saveButton = saveButton;
        this.sourceEditText = sourceEditText;
        this.destinationEditText = destinationEditText;
        this.route = route;
        this.sourceView = sourceView;
        this.destinationView = destinationView;
        this.editButton = editButton;
    }

    @Override
    public void onClick(View view) {
        // Forwards exactly the constructor's references, so the views must belong to the same
        // dialog as the route.
        RoutingHistoryAdapter.startEditing(adapter, saveButton, sourceEditText, destinationEditText, route, sourceView,
                destinationView, editButton, view);
    }
}
