/*
 * Click handler that captures a row's adapter, its title and coordinate text views, input field,
 * content and icon views, location item, chip group, action button, root view and bottom sheet. On
 * click it forwards them with the clicked view to LocationListAdapter.finishEditing. Its captured
 * views match InfoButtonClickListener's, which calls enableEditing instead, plus the sheet.
 */
package app.favorites;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

import app.alarm.BannerBottomSheetDialog;
import app.db.LocationItem;

public final class ExtendedButtonClickListener implements View.OnClickListener {
    /**
     * Every field is final and assigned once in the constructor, so a listener keeps the views and
     * item it was built with. Rebinding a row to other data needs a new instance.
     */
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
    /**
     * The listener never touches the sheet itself; it only passes it through to finishEditing.
     */
    public final BannerBottomSheetDialog sheet;

    public ExtendedButtonClickListener(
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
            View rootView,
            BannerBottomSheetDialog sheet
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
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        // Mirrors the constructor order, with sheet just before the clicked view;
        // finishEditing's parameters must keep this order.
        LocationListAdapter.finishEditing(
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
                sheet,
                view
        );
    }
}
