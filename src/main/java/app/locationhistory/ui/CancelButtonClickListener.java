/*
 * Captures the route dialog's views when the listener is attached and keeps no other state. On
 * click it hands all of them, plus the clicked view, to RoutingHistoryAdapter.onEditorDone, which
 * does the work. Behaviour changes therefore belong in that method, not here.
 */
package app.locationhistory.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.button.MaterialButton;

import app.alarm.BannerBottomSheetDialog;
import app.route.RouteRecord;

/**
 * The cancel button of the route details dialog: leaves edit mode, or closes the dialog when not
 * editing.
 */
class CancelButtonClickListener implements View.OnClickListener {
    final RoutingHistoryAdapter adapter;
    final AppCompatEditText sourceEditText;
    final AppCompatEditText destinationEditText;
    final RouteRecord route;
    final TextView sourceView;
    final TextView destinationView;
    final ImageView editButton;
    final MaterialButton saveButton;
    final BannerBottomSheetDialog dialog;

    /**
     * Two AppCompatEditTexts and two TextViews share types, so swapping source and destination
     * compiles without complaint. Keep this order in line with onEditorDone's parameters.
     */
    CancelButtonClickListener(RoutingHistoryAdapter adapter, AppCompatEditText sourceEditText,
            AppCompatEditText destinationEditText, RouteRecord route, TextView sourceView, TextView destinationView,
            ImageView editButton, MaterialButton saveButton, BannerBottomSheetDialog dialog) {
        this.adapter = adapter;
        this.sourceEditText = sourceEditText;
        this.destinationEditText = destinationEditText;
        this.route = route;
        this.sourceView = sourceView;
        this.destinationView = destinationView;
        this.editButton = editButton;
        this.saveButton = saveButton;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The static method takes the adapter explicitly, since it is called outside an adapter
        // instance. The clicked view goes last.
        RoutingHistoryAdapter.onEditorDone(adapter, sourceEditText, destinationEditText, route, sourceView,
                destinationView, editButton, saveButton, dialog, view);
    }
}
