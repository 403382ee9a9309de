/*
 * Click handler that captures a row's adapter, a shared confirmation flag, the name holder, the
 * location item, the row position and the row's edit widgets and bottom sheet. On click it passes
 * all of them, plus the clicked view, to the static LocationListAdapter.saveName. That call is its
 * only action; the class deletes nothing by itself.
 */
package app.favorites;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

import java.util.concurrent.atomic.AtomicBoolean;

import app.alarm.BannerBottomSheetDialog;
import app.db.LocationItem;

public final class DeleteClickListener implements View.OnClickListener {
    public final LocationListAdapter owner;
    /**
     * The AtomicBoolean is kept by reference, so a change made through saveName or any other
     * holder of the same instance is seen by later clicks.
     */
    public final AtomicBoolean confirmed;
    public final LocationListAdapter.NameHolder item;
    public final LocationItem locationItem;
    public final TextView titleView;
    /**
     * This is the adapter position captured at construction; it is final and is not refreshed if
     * rows move before the click.
     */
    public final int position;
    public final AppCompatEditText inputField;
    public final TextView latitudeView;
    public final TextView longitudeView;
    public final View contentView;
    public final ImageView iconView;
    public final ChipGroup chipGroup;
    public final MaterialButton actionButton;
    public final View rootView;
    public final BannerBottomSheetDialog sheet;

    public DeleteClickListener(
            LocationListAdapter owner,
            AtomicBoolean confirmed,
            LocationListAdapter.NameHolder item,
            LocationItem locationItem,
            TextView titleView,
            int position,
            AppCompatEditText inputField,
            TextView latitudeView,
            TextView longitudeView,
            View contentView,
            ImageView iconView,
            ChipGroup chipGroup,
            MaterialButton actionButton,
            View rootView,
            BannerBottomSheetDialog sheet
    ) {
        this.owner = owner;
        this.confirmed = confirmed;
        this.item = item;
        this.locationItem = locationItem;
        this.titleView = titleView;
        this.position = position;
        this.inputField = inputField;
        this.latitudeView = latitudeView;
        this.longitudeView = longitudeView;
        this.contentView = contentView;
        this.iconView = iconView;
        this.chipGroup = chipGroup;
        this.actionButton = actionButton;
        this.rootView = rootView;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        // Arguments follow the constructor order with the clicked view appended. saveName's
        // parameter list must match this order, because several arguments share a type (three
        // TextViews, two plain Views) and a swap would still compile.
        LocationListAdapter.saveName(
                owner,
                confirmed,
                item,
                locationItem,
                titleView,
                position,
                inputField,
                latitudeView,
                longitudeView,
                contentView,
                iconView,
                chipGroup,
                actionButton,
                rootView,
                sheet,
                view
        );
    }
}
