/*
 * Backs a RecyclerView of saved routes, mixes banner ads in among the route rows and filters the
 * routes by text. The adapter keeps three lists: routes is the displayed mix of RouteRecord and
 * AdView items, allRoutes is an ad-free copy that filtering reads, and adViews holds the banners
 * made once in the constructor and put back in after every setRoutes or filter result. Tapping a
 * row opens a bottom sheet whose main button either saves renamed endpoints or starts the route
 * through the activity, decided by the shared editing flag. Before starting a route it runs the
 * MapUtils.isMockLocationAllowed and MockLocations checks. Database writes and deletions run on a
 * background executor, and their UI follow-ups return to the main thread.
 */
package app.locationhistory.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.melsarix.toolkit.fake.pro.activity.InstructionsDialogManager;
import com.melsarix.toolkit.fake.pro.activity.RoutingHistoryActivity;
import com.melsarix.toolkit.fake.pro.activity.TextChangeWatcher;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.AdBannerPool;

import app.alarm.BannerBottomSheetDialog;
import app.alarm.KeyboardHelper;
import app.alarm.MapUtils;
import app.ads.AppExecutors;
import app.ads.RemoteConfigManager;
import app.ads.ToastWrapper;
import app.route.RouteDatabase;
import app.route.RouteRecord;
import app.ui.ViewUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Item type 0 is a RouteRecord row and type 1 is a banner; any item that is not a RouteRecord
 * counts as a banner and is cast to AdView when bound.
 */
public class RoutingHistoryAdapter extends RecyclerView.Adapter implements Filterable {
    private final RoutingHistoryActivity activity;
    /**
     * This is the caller's list from the constructor, kept and changed in place. It holds
     * RouteRecord and AdView items in display order, and setRoutes and updateFilteredRoutes clear
     * and refill it.
     */
    private final List routes;
    /**
     * Every banner created in the constructor. insertAdViews reuses these by index rather than
     * making new ones, so their count caps how many banners any later list can show.
     */
    private final List adViews;
    /**
     * Ad-free copy of the unfiltered routes. The filter searches this list, so clearing the query
     * brings back every route.
     */
    private final List allRoutes;
    /**
     * When true, every row and the details dialog show the path icon instead of the flight or
     * driving icon.
     */
    private final boolean pathMode;
    /**
     * One flag for the whole adapter, reset to false whenever showRouteDetails opens a dialog. It
     * decides what the save button, the Back key and the Done action do.
     */
    private boolean editing;

    public RoutingHistoryAdapter(RoutingHistoryActivity activity, List routes, boolean pathMode) {
        this.adViews = new ArrayList();
        this.pathMode = pathMode;
        this.activity = activity;
        this.allRoutes = new ArrayList();
        // The copy is taken before banners are inserted, so allRoutes holds only routes. Each
        // element is cast to RouteRecord, so a list with any other type fails here with
        // ClassCastException.
        Iterator iterator = routes.iterator();
        while (iterator.hasNext()) {
            this.allRoutes.add((RouteRecord) iterator.next());
        }
        // An empty list gets no banners and leaves adViews empty, so later insertAdViews calls add
        // none.
        if (!routes.isEmpty()) {
            // Interleave a banner ad every "interval" rows, starting at the top
            int interval = RemoteConfigManager.getInstance().getRecyclerViewBannerCount();
            int index = 0;
            // The size grows by one with each insertion, so banners land at positions 0, interval,
            // 2*interval with interval-1 routes between them. With 5 routes and interval 3,
            // inserts at 0, 3 and 6 give ad,r0,r1,ad,r2,r3,ad,r4; index 9 then exceeds size 8 and
            // the loop stops.
            while (index <= routes.size()) {
                AdView adView = AdBannerPool.getAdaptiveBannerOrPlaceholder(this.activity);
                this.adViews.add(adView);
                routes.add(index, adView);
                index += interval;
            }
            // A banner can end up last. With 4 routes and interval 3, the insert at 6 appends one;
            // that trailing banner is dropped from the list but stays in adViews.
            int lastIndex = routes.size() - 1;
            if (lastIndex >= 0 && (routes.get(lastIndex) instanceof AdView)) {
                routes.remove(lastIndex);
            }
        }
        this.routes = routes;
        // The returned instance is not kept; the later deleteRoute and updateRouteNames calls are
        // static.
        RouteDatabase.getInstance(this.activity);
    }

    /**
     * Static accessor the filter's anonymous class uses to reach the ad-free route list.
     */
    static List getAllRoutes(RoutingHistoryAdapter adapter) {
        return adapter.allRoutes;
    }

    /**
     * Switches the details dialog between showing the labels and showing the edit fields. Setting
     * the field text fires their TextWatchers, which is how RouteData gets the current names when
     * editing starts.
     */
    protected void setEditMode(AppCompatEditText sourceEditText, AppCompatEditText destinationEditText, RouteRecord routeRecord, View sourceLabel, View destinationLabel, View editButton, boolean isEditing) {
        if (isEditing) {
            ViewUtils.fadeOutInvisible(editButton);
            // The labels and the text fields swap places.
            sourceLabel.setVisibility(View.GONE);
            destinationLabel.setVisibility(View.GONE);
            sourceEditText.setVisibility(View.VISIBLE);
            destinationEditText.setVisibility(View.VISIBLE);
            sourceEditText.setText(routeRecord.getSourceName());
            // Places the cursor at the end of the prefilled name.
            sourceEditText.setSelection(sourceEditText.length());
            sourceEditText.requestFocus();
            destinationEditText.setText(routeRecord.getDestinationName());
            destinationEditText.setSelection(destinationEditText.length());
            KeyboardHelper.showKeyboard(this.activity, sourceEditText);
        } else {
            ViewUtils.fadeIn(editButton);
            sourceLabel.setVisibility(View.VISIBLE);
            destinationLabel.setVisibility(View.VISIBLE);
            sourceEditText.setVisibility(View.GONE);
            destinationEditText.setVisibility(View.GONE);
        }
    }

    /**
     * A new Filter is built on each call. Android's Filter runs performFiltering on a worker
     * thread and publishResults on the main thread.
     */
    public Filter getFilter() {
        return new Filter() {
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList matches;
                String query = charSequence.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();

                // An empty query returns a copy of every route, not the list itself, since
                // updateFilteredRoutes clears routes and then adds these items.
                if (query.isEmpty()) {
                    filterResults.values = new ArrayList(RoutingHistoryAdapter.getAllRoutes(RoutingHistoryAdapter.this));
                } else {
                    matches = new ArrayList();
                    Iterator routeIterator = RoutingHistoryAdapter.getAllRoutes(RoutingHistoryAdapter.this).iterator();
                    while (routeIterator.hasNext()) {
                        RouteRecord routeRecord = (RouteRecord) routeIterator.next();
                        // A route matches when any of six fields contains the lowercased query:
                        // display names, raw destination and source, speed and saved time. The
                        // fields are tested in that order and the check stops at the first hit.
                        if (MapUtils.containsIgnoreCase(routeRecord.getDestinationName(), query) || MapUtils.containsIgnoreCase(routeRecord.getSourceName(), query) || MapUtils.containsIgnoreCase(routeRecord.getDestination(), query) || MapUtils.containsIgnoreCase(routeRecord.getSource(), query) || MapUtils.containsIgnoreCase(routeRecord.getSpeed(), query) || MapUtils.containsIgnoreCase(routeRecord.getSavedTime(), query)) {
                            matches.add(routeRecord);
                        }
                    }
                    filterResults.values = matches;
                }
                return filterResults;
            }

            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The filter results hold only routes; updateFilteredRoutes puts the banners back
                // in.
                RoutingHistoryAdapter.this.updateFilteredRoutes((List) filterResults.values);
            }
        };
    }

    public int getItemCount() {
        return this.routes == null ? 0 : this.routes.size();
    }

    /**
     * The id is just the adapter position, so it changes whenever banners or filtering shift rows.
     */
    public long getItemId(int i) {
        return i;
    }

    public int getItemViewType(int i) {
        return (this.routes.get(i) instanceof RouteRecord) ? 0 : 1;
    }

    public synchronized void onBindViewHolder(RecyclerView.ViewHolder view_holder, int i) {

        int itemViewType = getItemViewType(i);
        // The banner view moves into this holder. A View can have only one parent, so it is first
        // detached from any container it was bound to before, and the holder's old content is
        // cleared.
        if (itemViewType == 1) {
            AdView adView = (AdView) this.routes.get(i);
            AdViewHolder viewHolder = (AdViewHolder) view_holder;

            ViewGroup itemView = (ViewGroup) viewHolder.itemView;

            if (itemView.getChildCount() > 0) {
                itemView.removeAllViews();
            }
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            itemView.addView(adView);
        } else {
            ViewHolderItem viewHolderItem = (ViewHolderItem) view_holder;
            // A reused holder may still be GONE from earlier use; rebinding makes it visible
            // again.
            if (viewHolderItem.itemView.getVisibility() == View.GONE) {
                viewHolderItem.itemView.setVisibility(View.VISIBLE);
            }
            RouteRecord routeRecord = (RouteRecord) this.routes.get(i);
            if (routeRecord != null) {
                final String id = routeRecord.getId();
                final String source = routeRecord.getSource();
                final String destination = routeRecord.getDestination();
                final String sourceDisplayName = routeRecord.getSourceName();
                final String destinationDisplayName = routeRecord.getDestinationName();
                final String speed = routeRecord.getSpeed();
                // Speed unit 0 means km/hr; any other value shows mi/hr.
                final String type = routeRecord.getSpeedUnit() == 0 ? " km/hr" : " mi/hr";

                String displaySource = source;
                String displayDestination = destination;
                // Display names replace the raw source and destination only when both are
                // non-empty. If either is missing, the row shows both raw values.
                if (sourceDisplayName != null && !sourceDisplayName.isEmpty() && destinationDisplayName != null && !destinationDisplayName.isEmpty()) {
                    displaySource = sourceDisplayName;
                    displayDestination = destinationDisplayName;
                }
                if (this.pathMode) {
                    viewHolderItem.modeIcon.setImageResource(R.drawable.ic_map_marker_path);
                }
                else {
                    viewHolderItem.modeIcon.setImageResource(routeRecord.isFlyMode() ? R.drawable.ic_flight : R.drawable.ic_driving);
                }
                // The delete handler captures this holder so the hide animation runs on the same
                // row view after the database delete.
                viewHolderItem.deleteButton.setOnClickListener(view -> showDeleteDialog(id, viewHolderItem, view));

                // The details dialog gets the stored display names, not the fallback text shown in
                // the row, and the speed joined with its unit.
                View.OnClickListener onClickListener = view -> onRouteItemClicked(routeRecord, sourceDisplayName, destinationDisplayName, speed, type, viewHolderItem, view);

                viewHolderItem.sourceView.setText(displaySource);
                viewHolderItem.destinationView.setText(displayDestination);
                viewHolderItem.speedView.setText(speed + type);
                viewHolderItem.itemView.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * View type 1 inflates the banner container; every other type inflates a route row.
     */
    public synchronized RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_banner_ad_container, viewGroup, false);
            return new AdViewHolder(view);
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.routing_history_list_item, viewGroup, false);
        return new ViewHolderItem(view);
    }

    /**
     * Every banner the adapter made is reached, shown or not. Any exception ends the pass
     * without a message.
     */
    public void destroyAds() {
        try {
            Iterator iterator = this.adViews.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                if (item instanceof AdView) {
                    ((AdView) item).destroy();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Walks routes, so it reaches only banners currently in the list, unlike destroyAds.
     * Exceptions are swallowed.
     */
    public void pauseAds() {
        try {
            Iterator iterator = this.routes.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                if (item instanceof AdView) {
                    ((AdView) item).pause();
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Like pauseAds, it resumes only banners present in routes.
     */
    public void resumeAds() {
        try {
            Iterator iterator = this.routes.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                if (item instanceof AdView) {
                    ((AdView) item).resume();
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Filtering is asynchronous; the results reach the list later through publishResults.
     */
    public void filterRoutes(String query) {
        getFilter().filter(query);
    }

    /**
     * Replaces both the displayed and the unfiltered list. routeList must hold only RouteRecords,
     * because the filter casts every allRoutes item, and the banners come back from adViews.
     */
    public void setRoutes(List routeList) {
        this.routes.clear();
        this.routes.addAll(routeList);
        this.allRoutes.clear();
        this.allRoutes.addAll(new ArrayList(routeList));
        insertAdViews();
        notifyDataSetChanged();
    }

    /**
     * allRoutes is left untouched, so a later empty query brings back the full list.
     */
    public void updateFilteredRoutes(List filteredList) {
        this.routes.clear();
        this.routes.addAll(filteredList);
        insertAdViews();
        notifyDataSetChanged();
    }

    private void insertAdViews() {
        // An empty list gets no banners; otherwise placement follows the constructor's pattern.
        if (!this.routes.isEmpty()) {
            // Reuses the banners created in the constructor; stops once they run out
            try {
                int nthRow = RemoteConfigManager.getInstance().getRecyclerViewBannerCount();
                int adIndex = 0;
                int position = 0;
                while (position <= this.routes.size()) {
                    // get throws once adIndex passes the last stored banner, and at once if the
                    // constructor got an empty list. The catch ends the loop and keeps the banners
                    // already placed. With 2 stored banners, interval 3 and 7 routes, banners go
                    // to 0 and 3, then get(2) throws.
                    AdView adView = (AdView) this.adViews.get(adIndex);
                    this.routes.add(position, adView);
                    position += nthRow;
                    ++adIndex;
                }
            } catch (Exception e) {

            }
        }
        // Also runs for an empty list, where lastAdIndex is -1 and nothing is removed.
        int lastAdIndex = this.routes.size() - 1;
        if (lastAdIndex >= 0 && (this.routes.get(lastAdIndex) instanceof AdView)) {
            this.routes.remove(lastAdIndex);
        }
    }

    /**
     * position is the adapter position at tap time. It is used later to refresh the row after an
     * edit is saved.
     */
    protected void showRouteDetails(RouteRecord route, String source, String destination, String speed, int position) {
        RoutingHistoryActivity activity = this.activity;
        BannerBottomSheetDialog dialog = new BannerBottomSheetDialog(activity, false, R.layout.dialog_routing_history_item_click);
        dialog.setCancelable(true);
        dialog.enableExpandOnShow();
        dialog.show();

        ViewUtils.applyInsetsToDialog(dialog);
        ViewUtils.clearSearch(this.activity.searchView);
        // The shared flag is reset so each dialog opens in view mode, whatever state an earlier
        // dialog left.
        this.editing = false;
        ImageView modeIcon = dialog.findViewById(R.id.IvRouteMode);
        if (modeIcon != null) {
            if (this.pathMode) {
                modeIcon.setImageResource(R.drawable.ic_map_marker_path);
            }
            else {
                modeIcon.setImageResource(route.isFlyMode() ? R.drawable.ic_flight : R.drawable.ic_driving);
            }
        }

        TextView headerView = dialog.findViewById(R.id.headerTv);
        if (headerView != null) {
            headerView.setText(R.string.route_details);
        }

        View closeButton = dialog.findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> dialog.dismiss());
        }

        TextView sourceView = dialog.findViewById(R.id.source);
        if (sourceView != null) {
            sourceView.setText(source);
        }

        TextView destinationView = dialog.findViewById(R.id.destination);
        if (destinationView != null) {
            destinationView.setText(destination);
        }

        TextView speedView = dialog.findViewById(R.id.speed);
        if (speedView != null) {
            speedView.setText(speed);
        }

        MaterialButton saveButton = dialog.findViewById(R.id.save);
        // AtomicBoolean serves as a mutable holder the listeners can capture. Both flags start
        // true, so an untouched field counts as valid.
        AtomicBoolean sourceValid = new AtomicBoolean(true);
        // RouteData keys the database update by route id and collects the edited names from the
        // watchers.
        RouteData routeData = new RouteData(route.getId());
        ImageView editButton = dialog.findViewById(R.id.edit_fav);
        AppCompatEditText destinationEditText = dialog.findViewById(R.id.destinationET);
        AppCompatEditText sourceEditText = dialog.findViewById(R.id.sourceET);
        if (sourceEditText != null) {
            sourceEditText.addTextChangedListener(new TextChangeWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    routeData.source = s.toString();
                    // An emptied field is marked invalid with a shake and an error stroke, and the
                    // save path then refuses to save.
                    sourceValid.set(s.length() != 0);
                    if (!sourceValid.get()) {
                        ViewUtils.shakeAndVibrate(sourceEditText);
                        ViewUtils.applyErrorStroke(sourceEditText);
                    } else {
                        ViewUtils.applyNormalStroke(sourceEditText);
                    }
                }
            });
            // Next or Enter on the source field moves focus to the destination field.
            sourceEditText.setOnEditorActionListener((v, actionId, event) ->
                    focusNextOnEnter(destinationEditText, v, actionId, event));
        }
        AtomicBoolean destinationValid = new AtomicBoolean(true);
        if (destinationEditText != null) {
            destinationEditText.addTextChangedListener(new TextChangeWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    routeData.destination = s.toString();
                    destinationValid.set(s.length() != 0);
                    if (!destinationValid.get()) {
                        ViewUtils.shakeAndVibrate(destinationEditText);
                        ViewUtils.applyErrorStroke(destinationEditText);
                    } else {
                        ViewUtils.applyNormalStroke(destinationEditText);
                    }
                }
            });
            // Done or Enter on the destination field acts as a tap on save while editing.
            destinationEditText.setOnEditorActionListener((v, actionId, event) ->
                    onDestinationEditorAction(saveButton, v, actionId, event));
        }
        if (editButton != null) {
            editButton.setOnClickListener(new EditButtonClickListener(this, saveButton, sourceEditText, destinationEditText, route, sourceView, destinationView, editButton));
        }
        View cancelButton = dialog.findViewById(R.id.cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new CancelButtonClickListener(this, sourceEditText, destinationEditText, route, sourceView, destinationView, editButton, saveButton, dialog));
        }
        if (saveButton != null) {
            // One button with two roles, chosen by the editing flag: save the edits or start the
            // route.
            saveButton.setOnClickListener(view ->
                    onSaveClicked(sourceValid, destinationValid, routeData, route, sourceView, destinationView, position, sourceEditText, destinationEditText, editButton, saveButton, dialog, view));
        }
        // Back leaves edit mode first and closes the dialog only on a second press.
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) ->
                onBackKey(sourceEditText, destinationEditText, route, sourceView, destinationView, editButton, saveButton, dialog, dialogInterface, keyCode, keyEvent));
    }

    private boolean onBackKey(AppCompatEditText sourceEditText, AppCompatEditText destinationEditText, RouteRecord route, TextView sourceView, TextView destinationView, ImageView editButton, MaterialButton saveButton, BannerBottomSheetDialog dialog, DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Only the key-up of Back is handled. Returning false leaves other keys, and the key-down
        // of Back, to the dialog's default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        if (this.editing) {
            this.editing = false;
            setEditMode(sourceEditText, destinationEditText, route, sourceView, destinationView, editButton, false);
            if (saveButton != null) {
                saveButton.setText(R.string.start_navigation);
                saveButton.setIcon(ContextCompat.getDrawable(this.activity, R.drawable.ic_navigation));
            }
        } else {
            dialog.dismiss();
        }
        return true;
    }

    /**
     * Consumes Next and every Enter key event, down or up, even when destinationEditText is null.
     */
    private static boolean focusNextOnEnter(AppCompatEditText destinationEditText, TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (destinationEditText != null) {
                destinationEditText.requestFocus();
            }
            return true;
        }
        return false;
    }

    private boolean onDestinationEditorAction(MaterialButton saveButton, TextView view, int actionId, KeyEvent event) {
        // Enter counts only on key-down here. The event is consumed even when not editing, and in
        // that case nothing happens.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (this.editing && saveButton != null) {
                saveButton.performClick();
            }
            return true;
        }
        return false;
    }

    private void onSaveClicked(AtomicBoolean sourceValid, AtomicBoolean destinationValid, RouteData routeData, RouteRecord route, TextView sourceView, TextView destinationView, int position, AppCompatEditText sourceEditText, AppCompatEditText destinationEditText, ImageView editButton, MaterialButton saveButton, BannerBottomSheetDialog dialog, View view) {
        if (this.editing) {
            // Source is checked before destination, so with both fields empty only the source
            // toast shows.
            if (!sourceValid.get()) {
                ToastWrapper.showShortRes(this.activity, R.string.invalid_source_name);
                return;
            } else if (!destinationValid.get()) {
                ToastWrapper.showShortRes(this.activity, R.string.invalid_destination_name);
                return;
            } else {
                this.editing = false;
                // The database write runs in the background while the UI leaves edit mode at once.
                // applyEditedRoute updates the record and labels only when the write's callback
                // arrives on the main thread.
                saveRoute(routeData, updatedRoute -> applyEditedRoute(route, sourceView, destinationView, position, sourceEditText, updatedRoute));
                setEditMode(sourceEditText, destinationEditText, route, sourceView, destinationView, editButton, this.editing);
                saveButton.setText(R.string.start_navigation);
                saveButton.setIcon(ContextCompat.getDrawable(this.activity, R.drawable.ic_navigation));
            }
        } else if (!MapUtils.isMockLocationAllowed(this.activity)) {
            InstructionsDialogManager.getInstance().show(this.activity);
        } else {
            dialog.dismiss();
            // A running mock or a pending pause each needs a confirmation before the new route
            // starts. Neither dialog is cancelable, so only Yes or No closes it.
            if (MockLocations.getInstance().isMocked()) {
                MaterialDialog dialogMock = new MaterialDialog.Builder(this.activity).title(this.activity.getString(R.string.mock_route_dialog_title_2)).content(this.activity.getString(R.string.mock_route_dialog_msg_2)).positiveText(this.activity.getString(R.string.yes)).negativeText(this.activity.getString(R.string.no)).backgroundColorRes(R.color.transparent).positiveColorRes(R.color.positive_text_color).neutralColorRes(R.color.neutral_text_color).negativeColorRes(R.color.negative_text_color)
                        .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                        .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                        .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                        .cancelable(false).build();
                dialogMock.show();
                MapUtils.applyDialogTextSizes(dialogMock, this.activity);
                dialogMock.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> onMockRouteConfirmed(dialogMock, route, v));
                dialogMock.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> dismissMockRouteDialog(dialogMock, v));
            } else if (MockLocations.getInstance().isPauseRequested()) {
                MaterialDialog dialogPause = new MaterialDialog.Builder(this.activity).title(this.activity.getString(R.string.mock_locations_dialog_title)).content(this.activity.getString(R.string.mock_locations_dialog_title_msg)).positiveText(this.activity.getString(R.string.yes)).negativeText(this.activity.getString(R.string.no)).backgroundColorRes(R.color.transparent).positiveColorRes(R.color.positive_text_color).neutralColorRes(R.color.neutral_text_color).negativeColorRes(R.color.negative_text_color)
                        .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                        .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                        .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                        .cancelable(false).build();
                dialogPause.show();
                MapUtils.applyDialogTextSizes(dialogPause, this.activity);
                dialogPause.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> onMockLocationsConfirmed(dialogPause, route, v));
                dialogPause.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> dismissMockLocationsDialog(dialogPause, v));
            } else {
                // No mock is running and no pause is pending, so the route goes straight to the
                // activity.
                this.activity.onHistoryItemSelected(route);
            }
        }
    }

    /**
     * Changes the in-memory RouteRecord so a rebind shows the new names, then refreshes the row at
     * the position captured when the dialog opened.
     */
    private void applyEditedRoute(RouteRecord route, TextView sourceView, TextView destinationView, int position, AppCompatEditText sourceEditText, RouteData updatedRoute) {
        route.setSourceName(updatedRoute.source);
        route.setDestinationName(updatedRoute.destination);
        if (sourceView != null) {
            sourceView.setText(updatedRoute.source);
        }
        if (destinationView != null) {
            destinationView.setText(updatedRoute.destination);
        }
        notifyItemChanged(position);
        KeyboardHelper.hideKeyboard(this.activity, sourceEditText);
    }

    /**
     * On Yes it calls MapUtils.stopTracking before handing the route to the activity;
     * onMockLocationsConfirmed does the same for the pause case.
     */
    private void onMockRouteConfirmed(MaterialDialog dialogMock, RouteRecord route, View view) {
        dialogMock.dismiss();
        MapUtils.stopTracking();
        this.activity.onHistoryItemSelected(route);
    }

    private static void dismissMockRouteDialog(MaterialDialog dialogMock, View view) {
        dialogMock.dismiss();
    }

    private void onMockLocationsConfirmed(MaterialDialog dialogPause, RouteRecord route, View view) {
        dialogPause.dismiss();
        MapUtils.stopTracking();
        this.activity.onHistoryItemSelected(route);
    }

    private static void dismissMockLocationsDialog(MaterialDialog dialogPause, View view) {
        dialogPause.dismiss();
    }

    /**
     * Acts as a cancel. If editing, it leaves edit mode and hides the keyboard without writing the
     * edited text to the database; otherwise it closes the dialog.
     */
    private void finishEditing(AppCompatEditText sourceEditText, AppCompatEditText destinationEditText, RouteRecord route, TextView sourceView, TextView destinationView, ImageView editButton, MaterialButton saveButton, BannerBottomSheetDialog dialog, View view) {
        if (this.editing) {
            this.editing = false;
            setEditMode(sourceEditText, destinationEditText, route, sourceView, destinationView, editButton, this.editing);
            KeyboardHelper.hideKeyboard(this.activity, sourceEditText);
            if (saveButton != null) {
                saveButton.setText(R.string.start_navigation);
                saveButton.setIcon(ContextCompat.getDrawable(this.activity, R.drawable.ic_navigation));
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Static forwarder that lets code holding an adapter reference reach the private
     * enterEditMode.
     */
    public static void startEditing(RoutingHistoryAdapter adapter, MaterialButton materialButton, AppCompatEditText sourceEditText, AppCompatEditText destinationEditText, RouteRecord routeRecord, TextView sourceLabel, TextView destinationLabel, ImageView editButton, View view) {
        adapter.enterEditMode(materialButton, sourceEditText, destinationEditText, routeRecord, sourceLabel, destinationLabel, editButton, view);
    }

    /**
     * Static forwarder to the private finishEditing.
     */
    public static void onEditorDone(RoutingHistoryAdapter adapter, AppCompatEditText sourceEditText, AppCompatEditText destinationEditText, RouteRecord routeRecord, TextView sourceLabel, TextView destinationLabel, ImageView editButton, MaterialButton materialButton, BannerBottomSheetDialog dialog, View view) {
        adapter.finishEditing(sourceEditText, destinationEditText, routeRecord, sourceLabel, destinationLabel, editButton, materialButton, dialog, view);
    }

    /**
     * Turns the navigation button into a Save button with a tick icon and shows the edit fields
     * prefilled with the current names.
     */
    private void enterEditMode(MaterialButton button, AppCompatEditText sourceEditText, AppCompatEditText destinationEditText, RouteRecord routeRecord, TextView sourceLabel, TextView destinationLabel, ImageView editButton, View view) {
        this.editing = true;
        if (button != null) {
            button.setText(R.string.save);
            button.setIcon(ContextCompat.getDrawable(this.activity, R.drawable.ic_tick));
        }
        setEditMode(sourceEditText, destinationEditText, routeRecord, sourceLabel, destinationLabel, editButton, this.editing);
    }

    private void onRouteItemClicked(RouteRecord routeRecord, String sourceDisplayName, String destinationDisplayName, String speed, String type, ViewHolderItem viewHolderItem, View view) {
        // getAdapterPosition is read at tap time, so it matches the current mix of routes and
        // banners rather than the position bound earlier.
        this.showRouteDetails(routeRecord, sourceDisplayName, destinationDisplayName, speed + type, viewHolderItem.getAdapterPosition());
    }

    /**
     * Cancelable, unlike the mock dialogs, so tapping outside or pressing Back dismisses it
     * without deleting.
     */
    private void showDeleteDialog(String id, ViewHolderItem viewHolderItem, View view) {
        MaterialDialog dialogRemove = new MaterialDialog.Builder(this.activity).title(this.activity.getResources().getString(R.string.delete)).content(this.activity.getResources().getString(R.string.delete_route)).positiveText(this.activity.getResources().getString(R.string.yes)).negativeText(this.activity.getResources().getString(R.string.no)).positiveColorRes(R.color.positive_text_color).neutralColorRes(R.color.neutral_text_color).negativeColorRes(R.color.negative_text_color).backgroundColorRes(R.color.transparent)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .cancelable(true).build();
        dialogRemove.show();
        MapUtils.applyDialogTextSizes(dialogRemove, this.activity);
        dialogRemove.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> onDeleteConfirmed(dialogRemove, id, viewHolderItem, v));
        dialogRemove.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> dismissDeleteDialog(dialogRemove, v));
    }

    private void onDeleteConfirmed(MaterialDialog dialogRemove, String id, ViewHolderItem viewHolderItem, View view) {
        dialogRemove.dismiss();
        // The database delete runs off the main thread.
        AppExecutors.runInBackground(() -> this.deleteRoute(id, viewHolderItem));
    }

    private static void dismissDeleteDialog(MaterialDialog dialogRemove, View view) {
        dialogRemove.dismiss();
    }

    /**
     * The row is only animated here. HideAnimationListener asks the activity to refreshHistory
     * when the animation ends, and that reload is what removes the route from the list.
     */
    private void deleteRoute(String id, ViewHolderItem viewHolderItem) {
        RouteDatabase.deleteRoute(id);
        AppExecutors.runOnMain(() -> this.animateOutItem(viewHolderItem));
    }

    private void animateOutItem(ViewHolderItem viewHolderItem) {
        Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.view_hide);
        animation.setAnimationListener(new HideAnimationListener(this));
        viewHolderItem.itemView.startAnimation(animation);
    }

    /**
     * The callback runs on the main thread, and only after updateRouteNames returns; a null
     * callback just skips the notification.
     */
    private void saveRoute(RouteData routeData, RouteCallback routeCallback) {
        AppExecutors.runInBackground(() -> {
            RouteDatabase.updateRouteNames(routeData.name, routeData.source, routeData.destination);
            if (routeCallback != null) {
                AppExecutors.runOnMain(() -> notifyCallback(routeCallback, routeData));
            }
        });
    }

    private static void notifyCallback(RouteCallback routeCallback, RouteData routeData) {
        routeCallback.onComplete(routeData);
    }

    /**
     * Static accessor HideAnimationListener uses to reach the activity.
     */
    static RoutingHistoryActivity getActivity(RoutingHistoryAdapter adapter) {
        return adapter.activity;
    }

    /**
     * Holder for banner rows; onBindViewHolder adds the banner to the root itemView.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout adContainer;

        AdViewHolder(View view) {
            super(view);
            this.adContainer = view.findViewById(R.id.ad_view_container);
        }
    }

    /**
     * Views of one route row, looked up once per holder.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        public TextView sourceView;
        public TextView destinationView;
        public TextView speedView;
        public View deleteButton;
        public ImageView modeIcon;

        public ViewHolderItem(View view) {
            super(view);
            this.sourceView = view.findViewById(R.id.source);
            this.destinationView = view.findViewById(R.id.destination);
            this.speedView = view.findViewById(R.id.speed);
            this.deleteButton = view.findViewById(R.id.delete_fav);
            this.modeIcon = view.findViewById(R.id.IvRouteMode);
        }
    }

    /**
     * name holds the route id passed from showRouteDetails. source and destination start null and
     * are set by the text watchers.
     */
    public static final class RouteData {
        String source;
        String destination;
        final String name;

        public RouteData(String name) {
            this.name = name;
        }
    }

    /**
     * Called on the main thread by saveRoute once the names are stored.
     */
    interface RouteCallback {
        void onComplete(RouteData routeData);
    }
}
