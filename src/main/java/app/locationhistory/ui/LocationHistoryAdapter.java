/*
 * Backs a RecyclerView that lists saved coordinate entries with banner ads placed between them at
 * a remotely configured interval, and lets the user filter, select or delete entries through
 * confirmation dialogs. The displayed list mixes CoordinateEntry and AdView objects, while a
 * separate list holding only entries is the source for filtering. The banners are created once in
 * the constructor and put back by insertAds whenever setItems or a filter result replaces the
 * displayed list. Tapping a row opens a select dialog that checks mock-location permission before
 * handing the entry to the activity. The delete button removes the entry from the database on a
 * background thread, then animates the row away on the main thread, and pauseAds, resumeAds and
 * destroyAds forward lifecycle calls to the banners.
 */
package app.locationhistory.ui;

import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.melsarix.toolkit.fake.pro.activity.InstructionsDialogManager;
import com.melsarix.toolkit.fake.pro.database.routehistory.LocationsHistoryActivity;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.AdBannerPool;

import java.util.ArrayList;
import java.util.List;

import app.ads.AppExecutors;
import app.ads.RemoteConfigManager;
import app.alarm.MapUtils;
import app.route.CoordinateEntry;
import app.route.RouteDatabase;
import app.ui.ViewUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * View type 0 is a coordinate row and view type 1 is a banner; the type methods,
 * onCreateViewHolder and onBindViewHolder all rely on these two values.
 */
public class LocationHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private final LocationsHistoryActivity activity;
    /**
     * Labels for frequency units, indexed by CoordinateEntry.getFrequencyUnit(); both binding and
     * filtering read them.
     */
    private final String[] timeUnits;
    /**
     * The list the RecyclerView shows, which is the caller's own list object with banners
     * inserted, so positions count ads as well as entries.
     */
    private final List items;
    /**
     * Holds entries only, with no ads; filtering always starts from this list, so clearing the
     * query restores every entry even after a narrower filter.
     */
    private final List<CoordinateEntry> originalItems;
    /**
     * Every banner created in the constructor. insertAds reuses them by index rather than making
     * new ones, and destroyAds walks this list so banners not currently shown are destroyed too.
     */
    private final List<AdView> adViews = new ArrayList<>();

    /**
     * The given list must hold only CoordinateEntry objects, since each is cast when copied. It is
     * also changed in place: banners are inserted into it and it becomes the displayed list.
     */
    public LocationHistoryAdapter(LocationsHistoryActivity activity, List items) {
        this.activity = activity;
        this.originalItems = new ArrayList<>();
        for (Object item : items) {
            this.originalItems.add((CoordinateEntry) item);
        }
        this.timeUnits = activity.getResources().getStringArray(R.array.time_unit);

        // Put a banner ad in front of every block of entries
        if (!items.isEmpty()) {
            int adInterval = RemoteConfigManager.getInstance().getRecyclerViewBannerCount();
            // Each inserted banner shifts the rest, so stepping i by adInterval leaves adInterval
            // - 1 entries between banners. With 5 entries and an interval of 3, banners go in at
            // 0, 3 and 6, giving 8 items; the next index, 9, exceeds the size of 8 and the loop
            // stops.
            for (int i = 0; i <= items.size(); i += adInterval) {
                AdView adView = AdBannerPool.getAdaptiveBannerOrPlaceholder(this.activity);
                this.adViews.add(adView);
                items.add(i, adView);
            }
            // The <= bound can append a banner after the last entry. With 4 entries and an
            // interval of 3, banners land at 0, 3 and 6 (the end), and this step removes that
            // trailing one, leaving 6 items; the removed banner stays in adViews.
            int lastIndex = items.size() - 1;
            if (lastIndex >= 0 && items.get(lastIndex) instanceof AdView) {
                items.remove(lastIndex);
            }
        }

        this.items = items;
        RouteDatabase.getInstance(this.activity);
    }

    static LocationsHistoryActivity getActivity(LocationHistoryAdapter adapter) {
        return adapter.activity;
    }

    /**
     * Holds one coordinate row; the locations text scrolls horizontally instead of wrapping, so a
     * long coordinate string stays on one line.
     */
    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        public TextView locationsView;
        public TextView frequencyView;
        public View deleteButton;

        public LocationViewHolder(View itemView) {
            super(itemView);
            this.locationsView = itemView.findViewById(R.id.locations);
            this.locationsView.setMovementMethod(new ScrollingMovementMethod());
            this.locationsView.setHorizontallyScrolling(true);
            this.frequencyView = itemView.findViewById(R.id.frequency);
            this.deleteButton = itemView.findViewById(R.id.delete_fav);
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout adContainer;

        AdViewHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.ad_view_container);
        }
    }

    // Re-inserts the already created banner ads into the current item list
    private void insertAds() {
        if (!items.isEmpty()) {
            try {
                int adInterval = RemoteConfigManager.getInstance().getRecyclerViewBannerCount();
                int adIndex = 0;
                // Placement follows the same rule as the constructor, but banners come from
                // adViews in order. When the list needs more slots than the constructor created,
                // adViews.get throws and the empty catch leaves the rest of the list without
                // banners.
                for (int i = 0; i <= items.size(); i += adInterval) {
                    AdView adView = adViews.get(adIndex);
                    items.add(i, adView);
                    adIndex = adIndex + 1;
                }
            } catch (Exception e) {
            }
        }
        // Runs even for an empty list, where lastIndex is -1 and nothing is removed; otherwise it
        // trims a banner appended after the last entry.
        int lastIndex = items.size() - 1;
        if (lastIndex >= 0 && items.get(lastIndex) instanceof AdView) {
            items.remove(lastIndex);
        }
    }

    /**
     * Plays the hide animation on the row; what happens when it ends is left to
     * HideAnimationListener, which receives this adapter.
     */
    private void animateHide(LocationViewHolder holder) {
        Animation hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.view_hide);
        hideAnimation.setAnimationListener(new HideAnimationListener(this));
        holder.itemView.startAnimation(hideAnimation);
    }

    /**
     * Runs on a background thread from onDeleteConfirmed, so the database delete happens there.
     * The animation is posted to the main thread because Android views may only be animated from
     * it.
     */
    private void deleteItem(String id, LocationViewHolder holder) {
        RouteDatabase.deleteCoordinate(id);
        AppExecutors.runOnMain(() -> animateHide(holder));
    }

    private void onDeleteConfirmed(MaterialDialog dialog, String id, LocationViewHolder holder, View view) {
        dialog.dismiss();
        AppExecutors.runInBackground(() -> deleteItem(id, holder));
    }

    private static void dismissDialog(MaterialDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Asks before deleting the entry with the given id. Yes dismisses the dialog and starts the
     * background delete, No only dismisses it, and tapping outside cancels it because the dialog
     * is cancelable.
     */
    private void showDeleteDialog(String id, LocationViewHolder holder, View v) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(activity.getResources().getString(R.string.delete))
                .content(activity.getResources().getString(R.string.delete_coordinates))
                .positiveText(activity.getResources().getString(R.string.yes))
                .negativeText(activity.getResources().getString(R.string.no))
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

        MapUtils.applyDialogTextSizes(dialog, activity);

        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(view -> onDeleteConfirmed(dialog, id, holder, view));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(view -> dismissDialog(dialog, view));
    }

    private void onSelectConfirmed(MaterialDialog dialog, CoordinateEntry entry, View view) {
        dialog.dismiss();
        activity.selectLocation(entry);
    }

    private static void dismissMockDialog(MaterialDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Runs when the user confirms the select dialog. Without mock-location permission it shows the
     * instructions and returns before dismissing, so the select dialog stays open.
     */
    private void selectWithMockCheck(MaterialDialog dialog, CoordinateEntry entry, View view) {
        if (!MapUtils.isMockLocationAllowed(activity)) {
            InstructionsDialogManager.getInstance().show(activity);
            return;
        }

        dialog.dismiss();

        // If a mock location is already active, a non-cancelable second dialog asks before
        // switching; only its Yes button reaches selectLocation, while No just closes it.
        // Otherwise the entry is selected at once.
        if (MockLocations.getInstance().isMocked()) {
            MaterialDialog mockDialog = new MaterialDialog.Builder(activity)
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
                    .cancelable(false)
                    .build();
            mockDialog.show();

            MapUtils.applyDialogTextSizes(mockDialog, activity);

            mockDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> onSelectConfirmed(mockDialog, entry, v));
            mockDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> dismissMockDialog(mockDialog, v));
        } else {
            activity.selectLocation(entry);
        }
    }

    private static void dismissSelectDialog(MaterialDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Opened by tapping a coordinate row; its Yes button leads to selectWithMockCheck.
     */
    private void showSelectDialog(CoordinateEntry entry, View v) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(activity.getResources().getString(R.string.select_location))
                .content(activity.getResources().getString(R.string.saved_coordinates_dialog_title))
                .positiveText(activity.getResources().getString(R.string.yes))
                .negativeText(activity.getResources().getString(R.string.no))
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

        MapUtils.applyDialogTextSizes(dialog, activity);
        // The activity's search field is cleared as soon as the dialog shows, before the user
        // answers either button.
        ViewUtils.clearSearch(activity.searchField);

        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(view -> selectWithMockCheck(dialog, entry, view));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(view -> dismissSelectDialog(dialog, view));
    }

    /**
     * Resumes only the banners currently in the displayed list; an exception ends the loop
     * silently.
     */
    public void resumeAds() {
        try {
            for (Object item : items) {
                if (item instanceof AdView) {
                    AdView adView = (AdView) item;
                    adView.resume();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Goes through Android's Filter, so matching runs off the main thread and setFilteredItems is
     * called on the main thread afterwards.
     */
    public void filter(String query) {
        getFilter().filter(query);
    }

    /**
     * Replaces both the displayed list and the entries-only source, so later filters search the
     * new data. Banners come from insertAds, not from the given list.
     */
    public void setItems(List list) {
        items.clear();
        items.addAll(list);

        originalItems.clear();
        originalItems.addAll(new ArrayList<>(list));
        insertAds();
        notifyDataSetChanged();
    }

    /**
     * Unlike setItems, it leaves originalItems untouched, so the full set stays available for the
     * next query.
     */
    public void setFilteredItems(List list) {
        items.clear();
        items.addAll(list);
        insertAds();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The query is lowercased here. An empty query returns a copy of every original
                // entry without checking any field.
                String query = charSequence.toString().toLowerCase();
                FilterResults results = new FilterResults();

                if (query.isEmpty()) {
                    results.values = new ArrayList<>(originalItems);
                } else {
                    List<CoordinateEntry> filtered = new ArrayList<>();
                    for (CoordinateEntry entry : originalItems) {
                        // Stays null when the unit index is outside timeUnits, so the unit label
                        // is matched as null and the other fields still decide.
                        String timeUnit = null;
                        try {
                            timeUnit = timeUnits[entry.getFrequencyUnit()];
                        } catch (Exception e) {
                        }

                        // An entry matches if the query occurs in its coordinates, frequency, unit
                        // label or saved time.
                        if (MapUtils.containsIgnoreCase(entry.getCoordinates(), query)
                                || MapUtils.containsText(entry.getFrequency(), query)
                                || MapUtils.containsIgnoreCase(timeUnit, query)
                                || MapUtils.containsIgnoreCase(entry.getSavedTime(), query)) {
                            filtered.add(entry);
                        }
                    }
                    results.values = filtered;
                }
                return results;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults results) {
                setFilteredItems((List) results.values);
            }
        };
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot rather than an entry, and it
        // shifts when ads are reinserted or the list is filtered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a CoordinateEntry, which in this list means an AdView, gets type 1.
        return items.get(position) instanceof CoordinateEntry ? 0 : 1;
    }

    /**
     * Walks adViews instead of items, so banners trimmed from the end or absent from the current
     * filtered list are destroyed as well.
     */
    public void destroyAds() {
        try {
            for (Object item : adViews) {
                if (item instanceof AdView) {
                    AdView adView = (AdView) item;
                    adView.destroy();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            AdView adView = (AdView) items.get(position);
            // The inflated root of the banner layout serves as the container the banner is
            // attached to.
            ViewGroup adContainer = (ViewGroup) ((AdViewHolder) holder).itemView;

            // A recycled holder may still carry the banner from its previous position, and that
            // banner must go before this one is added.
            if (adContainer.getChildCount() > 0) {
                adContainer.removeAllViews();
            }

            // An ad view can only have one parent
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            adContainer.addView(adView);
            return;
        }

        LocationViewHolder locationHolder = (LocationViewHolder) holder;
        // A recycled row may have been left GONE, so it is made visible again before reuse.
        if (locationHolder.itemView.getVisibility() == View.GONE) {
            locationHolder.itemView.setVisibility(View.VISIBLE);
        }

        CoordinateEntry entry = (CoordinateEntry) items.get(position);
        if (entry == null) return;

        final String id = entry.getId();
        final String frequency = String.valueOf(entry.getFrequency());

        String unit;
        // An out-of-range unit index throws and falls back to the first label. For example,
        // frequency 5 with unit index 1 shows "5 " followed by timeUnits[1].
        try {
            unit = " " + timeUnits[entry.getFrequencyUnit()];
        } catch (Exception e) {
            unit = " " + timeUnits[0];
        }

        final String timeInterval = unit;

        locationHolder.deleteButton.setOnClickListener(view -> showDeleteDialog(id, locationHolder, view));
        View.OnClickListener onClickListener = view -> showSelectDialog(entry, view);

        locationHolder.frequencyView.setText((frequency + timeInterval));
        // Multi-line coordinates become a single line joined by a bullet separator, which the
        // holder's horizontal scrolling lets the user pan through.
        locationHolder.locationsView.setText(entry.getCoordinates().replaceAll("\n", " \u25cf "));
        locationHolder.itemView.setOnClickListener(onClickListener);
    }

    @Override
    public synchronized RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Layout choice follows getItemViewType: 1 inflates the banner container, and any other
        // value inflates the coordinate row.
        if (viewType == 1) {
            View item_view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_banner_ad_container, parent, false);
            return new AdViewHolder(item_view);
        }

        View item_view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.coordinates_history_list_item, parent, false);
        return new LocationViewHolder(item_view);
    }

    /**
     * Like resumeAds, this pauses only the banners in the displayed list and ends silently on an
     * exception.
     */
    public void pauseAds() {
        try {
            for (Object item : items) {
                if (item instanceof AdView) {
                    AdView adView = (AdView) item;
                    adView.pause();
                }
            }
        } catch (Exception e) {
        }
    }
}
