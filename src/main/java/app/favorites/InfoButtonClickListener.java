/*
 * Click handler that captures a row's adapter, its title and coordinate views, input field,
 * content and icon views, location item, chip group, action button and root view. On click it
 * passes them with the clicked view to LocationListAdapter.enableEditing. It holds the same views
 * as ExtendedButtonClickListener, minus the bottom sheet.
 */
package app.favorites;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

import app.db.LocationItem;

public final class InfoButtonClickListener implements View.OnClickListener {
    public final LocationListAdapter owner;
    public final TextView titleView;
    public final TextView latitudeView;
    public final TextView longitudeView;
    public final AppCompatEditText inputField;
    public final View contentView;
    public final ImageView iconView;
    public final LocationItem locationItem;
    public final ChipGroup chipGroup;
    public final MaterialButton actionButton;
    public final View rootView;

    public InfoButtonClickListener(
            LocationListAdapter owner,
            TextView titleView,
            TextView latitudeView,
            TextView longitudeView,
            AppCompatEditText inputField,
            View contentView,
            ImageView iconView,
            LocationItem locationItem,
            ChipGroup chipGroup,
            MaterialButton actionButton,
            View rootView
    ) {
        this.owner = owner;
        this.titleView = titleView;
        this.latitudeView = latitudeView;
        this.longitudeView = longitudeView;
        this.inputField = inputField;
        this.contentView = contentView;
        this.iconView = iconView;
        this.locationItem = locationItem;
        this.chipGroup = chipGroup;
        this.actionButton = actionButton;
        this.rootView = rootView;
    }

    @Override
    public final void onClick(View view) {
        // Argument order mirrors the constructor with the clicked view appended. enableEditing
        // must declare its parameters in this same order, because the TextView and View arguments
        // could be swapped without a compile error.
        LocationListAdapter.enableEditing(
                owner,
                titleView,
                latitudeView,
                longitudeView,
                inputField,
                contentView,
                iconView,
                locationItem,
                chipGroup,
                actionButton,
                rootView,
                view
        );
    }
}
