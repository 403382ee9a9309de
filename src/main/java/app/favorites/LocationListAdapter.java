/*
 * Shows saved locations in a RecyclerView, with banner ads placed between the rows at a spacing
 * read from remote config, and opens a bottom sheet of options for each row. A tap on a row goes
 * through onItemClick to showItemOptions, which builds the sheet and wires its handlers. Those
 * handlers share the editing flag, a NameHolder and a validity flag. Saving a new name writes it
 * to the database on a background thread, then saveName updates the views on the main thread.
 * Start instead puts the chosen location and chip choice into a result intent and finishes the
 * host activity. Filtering and list replacement rebuild the displayed list from the full item list
 * and reuse the same banner instances.
 */
package app.favorites;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.melsarix.toolkit.fake.pro.activity.FavoriteActivity;
import com.melsarix.toolkit.fake.pro.activity.HistoryActivity;
import com.melsarix.toolkit.fake.pro.activity.ShareLocationActivity;
import com.melsarix.toolkit.fake.pro.activity.TextChangeWatcher;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.AdBannerPool;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.alarm.AppSettings;
import app.alarm.BannerBottomSheetDialog;
import app.alarm.KeyboardHelper;
import app.alarm.MapUtils;

import app.ads.AppExecutors;
import app.ads.BitmapCache;
import app.ads.RemoteConfigManager;
import app.ads.ToastWrapper;

import app.db.DatabaseHelper;
import app.db.LocationItem;
import app.ui.ViewUtils;

/**
 * Abstract because subclasses supply onOptionsDismissed and onShareRequested. View type 0 is a
 * location row and type 1 is a banner, and the type decides which holder is created and how it is
 * bound.
 */
public abstract class LocationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * The host activity's type decides which table a rename is written to, and the activity is
     * finished with a result when a location is started.
     */
    private final AppCompatActivity activity;
    // Displayed rows: location items with banner ads interleaved
    private final List<Object> items;
    // Full list of location items used as the source for filtering
    private final List<LocationItem> filteredItems;
    /**
     * Holds every banner made by the constructor. refreshAds reuses these same instances in order,
     * and destroyAds walks this list rather than items, so banners that are currently filtered out
     * of view are destroyed too.
     */
    private final List<AdView> adViews = new ArrayList();
    /**
     * Edit state of the open options sheet. Every sheet handler reads it, and showItemOptions
     * resets it to false each time it opens a sheet.
     */
    private boolean editing;

    /**
     * onBindViewHolder gives the sorted column black text and the other columns grey.
     */
    private static final int blackColor = Color.parseColor("#000000");
    private static final int greyColor = Color.parseColor("#525252");

    /**
     * The passed list is kept as items and changed in place, so the caller sees the inserted ad
     * rows. Every element must be a LocationItem, or the cast in the copy loop throws.
     */
    public LocationListAdapter(AppCompatActivity activity, List list) {
        this.activity = activity;
        this.filteredItems = new ArrayList<>();
        for (Object o : list) {
            this.filteredItems.add((LocationItem) o);
        }
        // k is the number of slots from one banner to the next. It must be positive, or the insert
        // loops here and in refreshAds never advance.
        int k = RemoteConfigManager.getInstance().getRecyclerViewBannerCount();
        if (!list.isEmpty()) {
            // Insert a banner ad every k rows
            for (int j = 0; j <= list.size(); j += k) {
                // Each insert grows the list, which moves the loop bound. With k=3 and five items:
                // ad at 0 gives size 6, ad at 3 gives size 7, ad at 6 gives size 8, and j=9
                // exceeds 8. The result is ad, L0, L1, ad, L2, L3, ad, L4, with k-1 items after
                // each ad.
                AdView adView = AdBannerPool.getAdaptiveBannerOrPlaceholder(activity);
                this.adViews.add(adView);
                list.add(j, adView);
            }
            // A banner can land at the very end: two items with k=3 become ad, L0, L1, ad. The
            // trailing ad is removed so the list never ends on a banner, but its AdView stays in
            // adViews.
            int j = list.size() - 1;
            if (j >= 0 && list.get(j) instanceof AdView)
                list.remove(j);
        }
        this.items = list;
        // The return value is not kept; the call is made only for its side effect with this
        // activity.
        DatabaseHelper.getInstance(activity);
    }

    /**
     * Editor-action handler for the sheet's name field. actionId 6 is EditorInfo.IME_ACTION_DONE,
     * and a hardware Enter counts on key-down only. In edit mode it clicks Save, so a keyboard
     * submit takes the same validation path as a tap. The event is consumed even when not editing.
     */
    private boolean onEditorEvent(MaterialButton button, TextView tv, int action, KeyEvent event) {
        if (action == 6 || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (editing && button != null) {
                button.performClick();
            }
            return true;
        }
        return false;
    }

    /**
     * Edit button handler. It sets the flag before swapping the views, so the Save and Back
     * handlers see edit mode from then on.
     */
    private void enableEditing(TextView tvName, TextView latTv, TextView dateTv, AppCompatEditText nameEt, View editBtn, ImageView copyIcon, LocationItem locationItem, ChipGroup chipGroup, MaterialButton saveBtn, View shareBtn, View v) {
        editing = true;
        setEditMode(tvName, latTv, dateTv, nameEt, editBtn, copyIcon, locationItem, chipGroup, saveBtn, shareBtn, true);
    }

    /**
     * Cancel leaves edit mode and hides the keyboard without saving. The typed text is dropped,
     * because setEditMode reloads the item's stored name on the next entry. When not editing,
     * Cancel closes the sheet.
     */
    private void finishEditing(TextView tvName, TextView latTv, TextView dateTv, AppCompatEditText nameEt, View editBtn, ImageView copyIcon, LocationItem locationItem, ChipGroup chipGroup, MaterialButton saveBtn, View shareBtn, BannerBottomSheetDialog bsd, View v) {
        if (editing) {
            editing = false;
            setEditMode(tvName, latTv, dateTv, nameEt, editBtn, copyIcon, locationItem, chipGroup, saveBtn, shareBtn, false);
            KeyboardHelper.hideKeyboard(activity, nameEt);
        } else {
            bsd.dismiss();
        }
    }

    /**
     * Main-thread step after the background rename. It updates the in-memory item and the sheet's
     * name text, then rebinds the list row at pos, the adapter position captured when the sheet
     * opened.
     */
    private void saveName(LocationItem locationItem, TextView tvName, int pos, AppCompatEditText nameEt, String newName) {
        locationItem.setName(newName);
        if (tvName != null) {
            tvName.setText(newName);
        }
        notifyItemChanged(pos);
        KeyboardHelper.hideKeyboard(activity, nameEt);
    }

    /**
     * Handler for the row's delete_fav button. It passes the parsed coordinates at full precision,
     * not the 5-decimal display values, to the subclass hook.
     */
    private void onMapClick(ItemViewHolder holder, double lat, double lng, View v) {
        onShareRequested(holder, lat, lng);
    }

    /**
     * Reads the adapter position when the tap happens rather than at bind time, so a row that has
     * moved since binding reports its current slot.
     */
    private void onItemClick(LocationItem locationItem, String title, SpannableString latLngSpan, String dateTime, double lat, double lng, ItemViewHolder holder, View v) {
        int pos = holder.getAdapterPosition();
        LocationListAdapter.this.showItemOptions(locationItem, title, latLngSpan.toString(), dateTime, lat, lng, pos);
    }

    /**
     * Yes handler of the mock-route confirmation. It stops MapUtils tracking, then takes the same
     * return path as a direct Start.
     */
    private void onRouteConfirmed(MaterialDialog dialog, Dialog sheet, AppCompatActivity activity, Coordinates coord, int choice, View v) {
        dialog.dismiss();
        MapUtils.stopTracking();
        returnLocation(sheet, activity, coord, choice);
    }

    private static void dismissDialog(MaterialDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Runs on the main thread and reads holder.text when it runs, so it passes the latest text the
     * watcher recorded.
     */
    private static void notifyCopied(StringConsumer callback, NameHolder holder) {
        String name = holder.text.toString();
        callback.accept(name);
    }

    /**
     * Runs on a background thread through runAsync; holder.value is the item id. The host type
     * picks the table to update; with any other host nothing is written, but the callback still
     * runs. The callback is posted to the main thread because it touches views.
     */
    private void onHistoryOption(NameHolder holder, StringConsumer callback) {
        if (activity instanceof HistoryActivity) {
            DatabaseHelper.renameHistory(holder.text.toString(), holder.value);
        } else if (activity instanceof FavoriteActivity) {
            DatabaseHelper.renameGeofence(holder.text.toString(), holder.value);
        }
        if (callback != null) {
            AppExecutors.runOnMain(() -> LocationListAdapter.notifyCopied(callback, holder));
        }
    }

    /**
     * Ends the picking flow. It dismisses the sheet, delivers the 6-decimal coordinates, the zoom
     * and the chip index (0 to 4, or -1) as RESULT_OK, and finishes with a slide-out animation.
     */
    private void returnLocation(Dialog sheet, AppCompatActivity activity, Coordinates coord, int choice) {
        sheet.dismiss();
        Intent result = new Intent();
        result.putExtra("latitude", coord.latitude);
        result.putExtra("longitude", coord.longitude);
        result.putExtra("zoom", coord.zoom);
        result.putExtra("choice", choice);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    /**
     * Reached only when Start is pressed with the first chip checked while MockLocations reports
     * an active mock. The dialog is not cancelable, so only its buttons close it. No closes just
     * this dialog and leaves the sheet open.
     */
    private void showMockRouteDialog(Dialog sheet, AppCompatActivity activity, Coordinates coord, int choice) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.mock_route_dialog_title_2))
                .content(activity.getString(R.string.mock_route_dialog_msg_2))
                .positiveText(activity.getString(R.string.yes))
                .negativeText(activity.getString(R.string.no))
                .backgroundColorRes(R.color.transparent)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .cancelable(false);
        MaterialDialog dialog = builder.build();
        dialog.show();
        MapUtils.applyDialogTextSizes(dialog, activity);

        // These listeners replace the library's own button handling, so each handler dismisses the
        // dialog itself.
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> onRouteConfirmed(dialog, sheet, activity, coord, choice, v));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> LocationListAdapter.dismissDialog(dialog, v));
    }

    /**
     * Keeps the database rename off the main thread; onHistoryOption hands the callback back to
     * the main thread.
     */
    private void runAsync(NameHolder holder, StringConsumer callback) {
        AppExecutors.runInBackground(() -> LocationListAdapter.this.onHistoryOption(holder, callback));
    }

    /**
     * The sheet's save button has two roles, chosen by the editing flag: Save while editing and
     * Start otherwise.
     */
    private void onSaveClick(AtomicBoolean validName, NameHolder holder, LocationItem locationItem, TextView tvName, int pos, AppCompatEditText nameEt, TextView latTv, TextView dateTv, View editBtn, ImageView copyIcon, ChipGroup chipGroup, MaterialButton saveBtn, View shareBtn, BannerBottomSheetDialog bsd, View v) {
        int choice;
        if (editing) {
            // validName is false only after the field has been emptied. In that case a toast is
            // shown and the sheet stays in edit mode.
            if (!validName.get()) {
                ToastWrapper.showShortRes(activity, R.string.invalid_name);
                return;
            }
            // The rename runs asynchronously, but edit mode ends at once. The sheet shows the old
            // name until saveName runs.
            runAsync(holder, newName -> LocationListAdapter.this.saveName(locationItem, tvName, pos, nameEt, newName));
            setEditMode(tvName, latTv, dateTv, nameEt, editBtn, copyIcon, locationItem, chipGroup, saveBtn, shareBtn, false);
            editing = false;
        } else {
            // Without permission to mock locations, the sheet closes and instructions are shown
            // instead of returning a location.
            if (!MapUtils.isMockLocationAllowed(this.activity)) {
                bsd.dismiss();
                MapUtils.showInstructions(activity);
                return;
            }
            // If the sheet has no chip group, Start does nothing.
            if (chipGroup != null) {
                int checked = chipGroup.getCheckedChipId();
                // Stays -1 when no chip is checked, unlike onUnitChecked, which falls back to 0.
                // For example, radio3 gives 2, which is returned directly without the dialog.
                choice = -1;
                if (checked == R.id.radio1) {
                    choice = 0;
                } else if (checked == R.id.radio2) {
                    choice = 1;
                } else if (checked == R.id.radio3) {
                    choice = 2;
                } else if (checked == R.id.radio4) {
                    choice = 3;
                } else if (checked == R.id.radio5) {
                    choice = 4;
                }
                // Rounded to 6 decimals, one place finer than the 5 shown in the list.
                Coordinates coord = Coordinates.fromItem(locationItem);
                if (choice == 0 && MockLocations.getInstance().isMocked()) {
                    showMockRouteDialog(bsd, activity, coord, choice);
                } else {
                    returnLocation(bsd, activity, coord, choice);
                }
            }
        }
    }

    /**
     * Back-key handler that acts on key-up only. Consuming the up event keeps the dialog's own
     * back handling from cancelling it, so Back first leaves edit mode and closes the sheet only
     * when not editing. Key-down returns false.
     */
    private boolean onDialogKey(TextView tvName, TextView latTv, TextView dateTv, AppCompatEditText nameEt, View editBtn, ImageView copyIcon, LocationItem locationItem, ChipGroup chipGroup, MaterialButton saveBtn, View shareBtn, BannerBottomSheetDialog bsd, DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (editing) {
                setEditMode(tvName, latTv, dateTv, nameEt, editBtn, copyIcon, locationItem, chipGroup, saveBtn, shareBtn, false);
                editing = false;
            } else {
                bsd.dismiss();
            }
            return true;
        }
        return false;
    }

    private static void dismissOptions(BannerBottomSheetDialog bsd, View v) {
        bsd.dismiss();
    }

    /**
     * Saves the chip choice at once, to be pre-checked in the next sheet. An id that matches no
     * chip, such as View.NO_ID when the selection is cleared, is stored as 0.
     */
    private void onUnitChecked(ChipGroup group, int checkedId) {
        int unit = 0;
        if (checkedId == R.id.radio1) {
            unit = 0;
        } else if (checkedId == R.id.radio2) {
            unit = 1;
        } else if (checkedId == R.id.radio3) {
            unit = 2;
        } else if (checkedId == R.id.radio4) {
            unit = 3;
        } else if (checkedId == R.id.radio5) {
            unit = 4;
        }
        HistoryItemClickSettings.setHistoryItemClick(this.activity, unit);
    }

    /**
     * Subclass hook called by showItemOptions right after the sheet is shown.
     */
    protected abstract void onOptionsDismissed();

    /**
     * Subclass hook called from a row's delete_fav button with unrounded coordinates.
     */
    protected abstract void onShareRequested(ItemViewHolder holder, double lat, double lng);

    /**
     * Opens the share screen with the item's screenshot path (which may be null), its name as the
     * address and its zoom. Any exception while starting is swallowed, so a failure leaves the
     * sheet as it was.
     */
    private void openShareLocation(LocationItem locationItem, double lat, double lng, View v) {
        try {
            Intent intent = new Intent(this.activity, ShareLocationActivity.class);
            intent.putExtra("path", locationItem.getScreenshotPath());
            intent.putExtra("latitude", lat);
            intent.putExtra("longitude", lng);
            intent.putExtra("address", locationItem.getName());
            intent.putExtra("zoom", locationItem.getZoom());
            intent.putExtra("isFromHistory", true);
            intent.putExtra("keepThumbnail", true);

            this.activity.startActivity(intent);
            this.activity.overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_nothing);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the text by concatenating the doubles. The values are the 5-decimal rounded ones from
     * the row, so 48.8566 and 2.3522 give "48.8566,2.3522".
     */
    private void copyCoordinates(double lat, double lng, View v) {
        String coordinates = lat + "," + lng;
        ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(this.activity.getString(R.string._coordinates), coordinates);
        clipboard.setPrimaryClip(clip);
        ToastWrapper.showShortRes(this.activity, R.string.coordinates_copied);
    }

    /**
     * Views of favorite_list_item. The name field is hidden at creation because list rows are
     * never edited in place; editing happens in the sheet's own nameET.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView latitudeView;
        public TextView savedOnView;
        public TextView nameView;
        public View deleteButton;
        public View showFavButton;
        public View thumbnailContainer;
        public ImageView screenshotView;
        public ImageView placeholderView;
        public AppCompatEditText nameEditText;

        public ItemViewHolder(View view) {
            super(view);
            this.latitudeView = view.findViewById(R.id.latitude);
            this.savedOnView = view.findViewById(R.id.saved_on);
            this.nameView = view.findViewById(R.id.name);
            this.deleteButton = view.findViewById(R.id.delete_fav);
            this.showFavButton = view.findViewById(R.id.show_fav);
            this.thumbnailContainer = view.findViewById(R.id.thumbnailContainer);
            this.screenshotView = view.findViewById(R.id.screenshot);
            this.placeholderView = view.findViewById(R.id.iv_placeholder);
            this.nameEditText = view.findViewById(R.id.nameET);
            this.nameEditText.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses only the banners currently in items; banners that have been filtered out are left as
     * they are. Errors are swallowed.
     */
    public void pauseAds() {
        try {
            for (Object o : this.items) {
                if (o instanceof AdView) {
                    AdView ad = (AdView) o;
                    ad.pause();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Walks adViews so every banner created is destroyed, including ones not shown. refreshAds
     * reuses these same instances, so this is meant for teardown.
     */
    public void destroyAds() {
        try {
            for (Object o : this.adViews) {
                if (o instanceof AdView) {
                    AdView ad = (AdView) o;
                    ad.destroy();
                }
            }
        } catch (Exception e) {
        }
    }

    public void resumeAds() {
        try {
            for (Object o : this.items) {
                if (o instanceof AdView) {
                    AdView ad = (AdView) o;
                    ad.resume();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Filtering runs asynchronously, and its results reach the list through publishResults and
     * setItems.
     */
    public void filterItems(String query) {
        getFilter().filter(query);
    }

    /**
     * Replaces both the displayed rows and the filter source. The source gets its own copy, so
     * banners inserted into items never enter it.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void replaceItems(List<LocationItem> list) {
        this.items.clear();
        this.items.addAll(list);
        this.filteredItems.clear();
        this.filteredItems.addAll(new ArrayList(list));
        refreshAds();
        notifyDataSetChanged();
    }

    // Re-inserts the existing banner ads every N rows; stops once the ad pool runs out
    private void refreshAds() {
        // Banners go back in constructor order. For example, five items with k=3 made three
        // banners; after a filter leaves two items, ad at 0 gives A,L0,L1, position 3 ≤ 3 gives
        // A,L0,L1,A, position 6 > 4 ends the loop, and the trailing removal leaves A,L0,L1.
        if (!this.items.isEmpty()) {
            try {
                int k = RemoteConfigManager.getInstance().getRecyclerViewBannerCount();
                int position = 0;
                int adIndex = 0;
                while (position <= this.items.size()) {
                    AdView adView = this.adViews.get(adIndex);
                    this.items.add(position, adView);
                    position += k;
                    adIndex++;
                }
            } catch (Exception ignored) {
            }
        }
        // Runs outside the try, so the trailing banner is still removed after the loop stops on an
        // exception.
        int last = this.items.size() - 1;
        if (last >= 0 && this.items.get(last) instanceof AdView) {
            this.items.remove(last);
        }
    }

    /**
     * Binds the no-screenshot state. A recycled holder may still carry the previous item's
     * screenshot and thumbnail listener, so both are cleared and the pin icon is loaded through
     * Glide.
     */
    protected void bindPlaceholder(ItemViewHolder holder, View.OnClickListener clickListener) {
        holder.screenshotView.setImageBitmap(null);
        holder.showFavButton.setVisibility(View.VISIBLE);
        holder.showFavButton.setOnClickListener(clickListener);
        holder.thumbnailContainer.setVisibility(View.GONE);
        holder.thumbnailContainer.setOnClickListener(null);
        Glide.with(this.activity).load(BitmapCache.getBitmap(this.activity, R.drawable.red_pin)).into(holder.placeholderView);
    }

    /**
     * Replaces only the displayed rows and leaves the filter source alone, so a later empty query
     * brings back the full list.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<LocationItem> list) {
        this.items.clear();
        this.items.addAll(list);
        refreshAds();
        notifyDataSetChanged();
    }

    /**
     * Entering edit mode swaps the name text for the name field and fades out the edit button,
     * copy icon and share button; it also swaps the button to Save and shows the keyboard. Leaving
     * it swaps the button back to Start.
     */
    protected void setEditMode(View tvName, View latTv, View dateTv, AppCompatEditText nameEt, View editBtn, View copyIcon, LocationItem locationItem, ChipGroup chipGroup, MaterialButton saveBtn, View shareBtn, boolean isEditing) {
        if (isEditing) {
            ViewUtils.fadeOutInvisible(copyIcon);
            ViewUtils.fadeOutInvisible(editBtn);
            ViewUtils.fadeOutInvisible(shareBtn);
            tvName.setVisibility(View.GONE);
            nameEt.setVisibility(View.VISIBLE);
            // setText fires the sheet's text watcher, so nameHolder.text and validName reflect the
            // stored name before the user types. setSelection then puts the cursor at the end.
            nameEt.setText(locationItem.getName());
            nameEt.setSelection(nameEt.length());
            nameEt.requestFocus();
            KeyboardHelper.showKeyboard(this.activity, nameEt);
            if (saveBtn != null) {
                saveBtn.setText(R.string.save);
                saveBtn.setIcon(ContextCompat.getDrawable(this.activity, R.drawable.ic_tick));
            }
        } else {
            ViewUtils.fadeIn(copyIcon);
            ViewUtils.fadeIn(editBtn);
            ViewUtils.fadeIn(shareBtn);
            tvName.setVisibility(View.VISIBLE);
            nameEt.setVisibility(View.GONE);
            if (saveBtn != null) {
                saveBtn.setText(R.string.start);
                saveBtn.setIcon(ContextCompat.getDrawable(this.activity, R.drawable.ic_navigation));
            }
        }
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. As with any android.widget.Filter, performFiltering
        // runs on a worker thread and publishResults runs on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is lowercased once and matched as a substring of the name, latitude,
                // longitude and saved-on strings. For example, "48.8" keeps an item whose latitude
                // is "48.8566".
                String query = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                if (query.isEmpty()) {
                    // An empty query returns every item from the full source list.
                    filterResults.values = new ArrayList(LocationListAdapter.this.filteredItems);
                } else {
                    ArrayList<LocationItem> arrayList = new ArrayList();
                    for (LocationItem locationItem : LocationListAdapter.this.filteredItems) {
                        if (MapUtils.containsIgnoreCase(locationItem.getName(), query) ||
                                MapUtils.containsIgnoreCase(locationItem.getLatitude(), query)
                                || MapUtils.containsIgnoreCase(locationItem.getLongitude(), query)
                                || MapUtils.containsIgnoreCase(locationItem.getSavedOn(), query)) {
                            arrayList.add(locationItem);
                        }
                    }
                    filterResults.values = arrayList;
                }
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // setItems puts banners back between the matching rows.
                LocationListAdapter.this.setItems((List<LocationItem>) results.values);
            }
        };
    }

    @Override
    public int getItemCount() {
        // The count includes the banner rows.
        return (this.items == null) ? 0 : this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever rows shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a location row and type 1 is any other element, that is, a banner.
        // onCreateViewHolder and onBindViewHolder both depend on this split.
        return (this.items.get(position) instanceof LocationItem) ? 0 : 1;
    }

    @Override
    public synchronized void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == 1) {
            // The same AdView can be bound to different containers over time, and an Android View
            // can have only one parent. So it is removed from its old container, and this
            // container is emptied, before it is added.
            AdView adView = (AdView) this.items.get(position);
            ViewGroup viewGroup = (ViewGroup) ((AdViewHolder) viewHolder).itemView;
            if (viewGroup.getChildCount() > 0)
                viewGroup.removeAllViews();
            if (adView.getParent() != null)
                ((ViewGroup) adView.getParent()).removeView(adView);

            viewGroup.addView(adView);
            return;
        }
        int i = -1;
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // Maps the sort column to a style index. An unrecognised column leaves -1, and no style is
        // applied.
        String sortOrder = AppSettings.getSortOrderColumn();
        switch (sortOrder) {
            case "featureName":
                i = 0;
                break;
            case "latitude":
                i = 1;
                break;
            case "longitude":
                i = 2;
                break;
            case "_timestamp":
                i = 3;
                break;
        }

        switch (i) {
            case 0:
                holder.nameView.setTypeface(null, Typeface.BOLD);
                holder.latitudeView.setTypeface(null, Typeface.NORMAL);
                holder.savedOnView.setTypeface(null, Typeface.NORMAL);
                holder.nameView.setTextColor(blackColor);
                holder.savedOnView.setTextColor(greyColor);
                holder.latitudeView.setTextColor(greyColor);
                break;
            // For a coordinate sort, name and date are set grey and normal. The latitude line's
            // look comes from the span built by formatLatLng, which receives sortOrder.
            case 1:
            case 2:
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                holder.savedOnView.setTypeface(null, Typeface.NORMAL);
                holder.savedOnView.setTextColor(greyColor);
                holder.nameView.setTextColor(greyColor);
                break;
            case 3:
                holder.savedOnView.setTypeface(null, Typeface.BOLD);
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                holder.latitudeView.setTypeface(null, Typeface.NORMAL);
                holder.savedOnView.setTextColor(blackColor);
                holder.nameView.setTextColor(greyColor);
                holder.latitudeView.setTextColor(greyColor);
                break;
        }
        LocationItem locationItem = (LocationItem) this.items.get(position);
        if (locationItem != null) {
            String latStr = locationItem.getLatitude();
            String lngStr = locationItem.getLongitude();
            // The full-precision values go to the delete_fav handler. The display and click values
            // are rounded to 5 decimals with HALF_UP: "37.4219983" becomes 37.42200, which is
            // 37.422 as a double.
            double latitude = Double.parseDouble(latStr);
            double longitude = Double.parseDouble(lngStr);
            BigDecimal bd_latitude = BigDecimal.valueOf(latitude).setScale(5, RoundingMode.HALF_UP);
            BigDecimal bd_longitude = BigDecimal.valueOf(longitude).setScale(5, RoundingMode.HALF_UP);
            double roundedLat = bd_latitude.doubleValue();
            double roundedLng = bd_longitude.doubleValue();
            String name = "";
            if (locationItem.getName() != null && !locationItem.getName().isEmpty()) {
                name = locationItem.getName();
            }
            holder.nameView.setText(name);
            SpannableString latFormatted = ViewUtils.formatLatLng(sortOrder, roundedLat, roundedLng);
            holder.latitudeView.setText(latFormatted);
            String savedOn = locationItem.getSavedOn();
            holder.savedOnView.setText(savedOn);

            holder.deleteButton.setOnClickListener(vParam -> LocationListAdapter.this.onMapClick(holder, latitude, longitude, vParam));
            // Copied into a local so the lambda can capture a value that does not change.
            String finalName = name;
            View.OnClickListener itemClickListener = vParam -> LocationListAdapter.this.onItemClick(locationItem, finalName, latFormatted, savedOn, roundedLat, roundedLng, holder, vParam);
            String path = locationItem.getScreenshotPath();
            // The thumbnail is shown only when a path is set and the file exists; otherwise the
            // placeholder is bound. The row, the thumbnail and the fav button all open the same
            // sheet.
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    holder.thumbnailContainer.setVisibility(View.VISIBLE);
                    holder.thumbnailContainer.setOnClickListener(itemClickListener);

                    Glide.with(this.activity).load(file).into(holder.screenshotView);
                    holder.showFavButton.setVisibility(View.GONE);
                    holder.showFavButton.setOnClickListener(null);

                } else {
                    bindPlaceholder(holder, itemClickListener);
                }
            } else {
                bindPlaceholder(holder, itemClickListener);
            }
            holder.itemView.setOnClickListener(itemClickListener);
        }
    }

    @Override
    public synchronized RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View bannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_banner_ad_container, parent, false);
            // The container height is set to AdBannerPool's safe banner height when the holder is
            // created, before any banner is bound.
            bannerView.getLayoutParams().height = AdBannerPool.getSafeBannerHeight(this.activity);
            return new AdViewHolder(bannerView);
        }
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_list_item, parent, false);
        return new ItemViewHolder(convertView);
    }

    /**
     * Builds and wires the options sheet. Each looked-up view may be null and is then skipped.
     * position is the adapter position at the time of the tap and is used later to refresh the row
     * after a rename.
     */
    protected void showItemOptions(LocationItem item, String title, String latLngText, String dateTime, double latitude, double longitude, int position) {
        BannerBottomSheetDialog bsd = new BannerBottomSheetDialog(activity, false, R.layout.dialog_history_item_click);
        bsd.setCancelable(true);
        bsd.enableExpandOnShow();
        bsd.show();
        onOptionsDismissed();
        // The flag is shared across sheets, so a sheet closed while editing would otherwise open
        // this one in edit mode.
        editing = false;
        final TextView tvHeader = bsd.findViewById(R.id.headerTv);
        if (tvHeader != null) tvHeader.setText(R.string.item_click_options);
        final TextView tvNameView = bsd.findViewById(R.id.name);
        if (tvNameView != null) tvNameView.setText(title);
        final TextView tvLatView = bsd.findViewById(R.id.latitude);
        if (tvLatView != null) tvLatView.setText(latLngText);
        final TextView tvDateView = bsd.findViewById(R.id.saved_on);
        if (tvDateView != null) tvDateView.setText(dateTime);

        final View showFavButton = bsd.findViewById(R.id.show_fav);
        final View thumbContainer = bsd.findViewById(R.id.thumbnailContainer);
        final ImageView thumbImageView = bsd.findViewById(R.id.screenshot);
        final ImageView placeholderIcon = bsd.findViewById(R.id.iv_placeholder);
        final MaterialButton saveButton = bsd.findViewById(R.id.save);

        if (showFavButton != null && thumbContainer != null && thumbImageView != null && placeholderIcon != null) {
            String path = item.getScreenshotPath();
            boolean isFile = path != null && (new File(path)).exists();
            if (isFile) {
                thumbContainer.setVisibility(View.VISIBLE);
                File file = new File(path);
                Glide.with(activity).load(file).into(thumbImageView);
                showFavButton.setVisibility(View.GONE);
                showFavButton.setOnClickListener(null);
            } else {
                thumbImageView.setImageBitmap(null);
                showFavButton.setVisibility(View.VISIBLE);
                thumbContainer.setVisibility(View.GONE);
                Glide.with(activity).load(BitmapCache.getBitmap(activity, R.drawable.red_pin)).into(placeholderIcon);
            }
        }
        final View btnClose = bsd.findViewById(R.id.btn_close);
        if (btnClose != null) btnClose.setOnClickListener(v -> LocationListAdapter.dismissOptions(bsd, v));

        // The stored choice pre-checks the chips. The listener is attached afterwards, so
        // pre-checking does not save the value again. A stored value outside 0 to 4 leaves every
        // chip unchecked.
        int unit = HistoryItemClickSettings.getHistoryItemClick(activity);
        final ChipGroup unitChipGroup = bsd.findViewById(R.id.unitChipGroup);
        if (unitChipGroup != null) {
            Chip c1 = bsd.findViewById(R.id.radio1);
            Chip c2 = bsd.findViewById(R.id.radio2);
            Chip c3 = bsd.findViewById(R.id.radio3);
            Chip c4 = bsd.findViewById(R.id.radio4);
            Chip c5 = bsd.findViewById(R.id.radio5);
            if (c1 != null && c2 != null && c3 != null && c4 != null && c5 != null) {
                c1.setChecked(unit == 0);
                c2.setChecked(unit == 1);
                c3.setChecked(unit == 2);
                c4.setChecked(unit == 3);
                c5.setChecked(unit == 4);
            }
            unitChipGroup.setOnCheckedChangeListener((group, checkedId) -> LocationListAdapter.this.onUnitChecked(group, checkedId));
        }
        final View shareBtn = bsd.findViewById(R.id.btn_share);
        if (shareBtn != null) {
            shareBtn.setVisibility(View.VISIBLE);

            shareBtn.setOnClickListener(v -> LocationListAdapter.this.openShareLocation(item, latitude, longitude, v));
        }
        final View coTypeBtn = bsd.findViewById(R.id.delete_fav);
        // Set INVISIBLE rather than GONE, so the button's space in the layout is kept.
        if (coTypeBtn != null) coTypeBtn.setVisibility(View.INVISIBLE);

        final ImageView shareAppIcon = bsd.findViewById(R.id.copyIv);
        if (shareAppIcon != null) {
            shareAppIcon.setVisibility(View.VISIBLE);
            shareAppIcon.setOnClickListener(v -> LocationListAdapter.this.copyCoordinates(latitude, longitude, v));
        }
        // Starts true because the field begins with the existing name; the watcher keeps it
        // current.
        final AtomicBoolean validName = new AtomicBoolean(true);
        // Keyed by the item id, which the database rename uses to find the record.
        final NameHolder nameHolder = new NameHolder(item.getId());

        final AppCompatEditText nameEt = bsd.findViewById(R.id.nameET);
        if (nameEt != null) {
            nameEt.addTextChangedListener(new TextChangeWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    super.onTextChanged(cs, start, before, count);
                    nameHolder.text = cs;
                    // Only empty text is invalid; text made of spaces passes.
                    validName.set(cs.length() != 0);
                    if (!validName.get()) {
                        ViewUtils.shakeAndVibrate(nameEt);
                        ViewUtils.applyErrorStroke(nameEt);
                    } else {
                        ViewUtils.applyNormalStroke(nameEt);
                    }
                }
            });
            // saveButton was looked up earlier so that Done can click it.
            nameEt.setOnEditorActionListener((view, actionId, event) -> LocationListAdapter.this.onEditorEvent(saveButton, view, actionId, event));
        }
        final View editBtn = bsd.findViewById(R.id.edit_fav);
        if (editBtn != null) {
            editBtn.setOnClickListener(v -> LocationListAdapter.this.enableEditing(tvNameView, tvLatView, tvDateView,
                    nameEt, editBtn, shareAppIcon,
                    item, unitChipGroup, saveButton, shareBtn, v));
        }
        final View cancelBtn = bsd.findViewById(R.id.cancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(v -> LocationListAdapter.this.finishEditing(tvNameView, tvLatView, tvDateView,
                    nameEt, editBtn, shareAppIcon,
                    item, unitChipGroup, saveButton, shareBtn, bsd, v));
        }
        if (saveButton != null) {
            saveButton.setOnClickListener(v -> LocationListAdapter.this.onSaveClick(validName, nameHolder, item, tvNameView, position,
                    nameEt, tvLatView, tvDateView, editBtn, shareAppIcon,
                    unitChipGroup, saveButton, shareBtn, bsd, v));
        }
        // Back presses in the sheet go through onDialogKey.
        bsd.setOnKeyListener((dialog, keyCode, event) -> LocationListAdapter.this.onDialogKey(tvNameView, tvLatView, tvDateView,
                nameEt, editBtn, shareAppIcon, item,
                unitChipGroup, saveButton, shareBtn, bsd, dialog, keyCode, event));
    }

    /**
     * Callback that receives the new name; notifyCopied invokes it on the main thread.
     */
    interface StringConsumer {
        void accept(String s);
    }

    /**
     * value is the item id. text is the last text from the watcher: it is written on the main
     * thread and read on a background thread in onHistoryOption.
     */
    private static final class NameHolder {
        final String value;
        CharSequence text;

        public NameHolder(String value) {
            this.value = value;
        }
    }

    /**
     * Coordinates for the result intent, rounded to 6 decimals with HALF_UP, so "40.7127753"
     * becomes 40.712775. The zoom is copied unchanged.
     */
    private static final class Coordinates {
        final double latitude;
        final double longitude;
        final float zoom;

        private Coordinates(LocationItem item) {
            this.latitude = BigDecimal.valueOf(Double.parseDouble(item.getLatitude())).setScale(6, RoundingMode.HALF_UP).doubleValue();
            this.longitude = BigDecimal.valueOf(Double.parseDouble(item.getLongitude())).setScale(6, RoundingMode.HALF_UP).doubleValue();
            this.zoom = item.getZoom();
        }

        static Coordinates fromItem(LocationItem item) {
            return create(item);
        }

        private static Coordinates create(LocationItem item) {
            return new Coordinates(item);
        }
    }

    /**
     * Holder for banner rows; onBindViewHolder adds the banner directly to itemView.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout frameLayout;

        AdViewHolder(View view) {
            super(view);
            this.frameLayout = view.findViewById(R.id.ad_view_container);
        }
    }
}
