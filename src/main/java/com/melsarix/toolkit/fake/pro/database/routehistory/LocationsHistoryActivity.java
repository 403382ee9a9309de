/*
 * Shows the saved coordinate batches from RouteDatabase in a searchable list and hands a picked
 * batch back to the caller. Every database read or write runs through
 * AppExecutors.runInBackground, and every view change hops back through runOnMain. As a result,
 * the list, the label and the result are only touched on the main thread. The adapter is created
 * once, after the first load; later loads, after a single delete or a delete-all, only swap its
 * items. The lifecycle callbacks forward pause, resume and destroy to the adapter for its ads.
 */
package com.melsarix.toolkit.fake.pro.database.routehistory;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import java.util.List;

import app.ads.AppExecutors;
import app.ads.SystemBarActivity;
import app.alarm.AppSettings;
import app.alarm.MapUtils;
import app.db.DatabaseHelper;
import app.locationhistory.ui.LocationHistoryAdapter;
import app.route.CoordinateEntry;
import app.route.RouteDatabase;

/**
 * Lists the coordinate batches saved in the "coordinates" table, newest first. Picking one (the
 * adapter confirms first) restores its interval and returns its coordinates as the result, which
 * LocationsActivity forwards to the map screen unchanged.
 */
public class LocationsHistoryActivity extends SystemBarActivity {

    /**
     * Stays null until the first background load finishes, which is why every use checks for null.
     */
    private LocationHistoryAdapter adapter;
    /**
     * The "empty history" label, visible only while the loaded list has no entries.
     */
    private TextView label;
    /** The toolbar search field; the adapter clears it when an entry is picked. */
    public SearchView searchField;

    /**
     * Saves the entry's interval where LocationsActivity and the mock service read it (userPrefs
     * "unit" and "notificationTone", which holds the spinner position, one less than the stored
     * frequency), makes it the current batch, and returns it as "coordinates" with no zoom.
     */
    public void selectLocation(final CoordinateEntry entry) {
        AppExecutors.runInBackground(() -> {
            ContentValues values = new ContentValues();
            values.put("unit", String.valueOf(entry.getFrequencyUnit()));
            values.put("notificationTone", String.valueOf(entry.getFrequency() - 1));
            DatabaseHelper.updateUserPrefs(values, null);
            // For example, frequency 5 with unit 1 (minutes) stores unit "1" and notificationTone
            // "4" and sets a 300-second interval. With unit 0, the same entry gives 5 seconds.
            int seconds = entry.getFrequencyUnit() == 1 ? entry.getFrequency() * 60 : entry.getFrequency();
            MockLocations.getInstance().setUpdateInterval(seconds);
            AppSettings.setBatchCoordinates(entry.getCoordinates());
            AppSettings.setIntervalUnit(-1);
            AppSettings.setIntervalValue(-1);

            Intent result = new Intent();
            result.putExtra("coordinates", entry.getCoordinates());
            result.putExtra("zoom", -1f);
            // setResult and finish must run on the main thread. They run only after the preference
            // and batch writes above have completed, so the caller reads the new values.
            AppExecutors.runOnMain(() -> {
                setResult(RESULT_OK, result);
                finish();
            });
        });
    }

    /**
     * Called by the adapter once a deleted row's hide animation ends: reloads the list.
     */
    public void onItemDeleted() {
        refreshHistory();
    }

    /**
     * Reloads from the database off the main thread. INVISIBLE rather than GONE keeps the label's
     * space in the layout. The items are only applied once the adapter exists.
     */
    private void refreshHistory() {
        AppExecutors.runInBackground(() -> {
            final List<CoordinateEntry> entries = RouteDatabase.getCoordinates();
            AppExecutors.runOnMain(() -> {
                label.setVisibility(entries.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                if (adapter != null) {
                    adapter.setItems(entries);
                }
            });
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtains the database and settings objects with this activity's context before any of
        // their static calls below or in selectLocation are made.
        RouteDatabase.getInstance(this);
        DatabaseHelper.getInstance(this);
        new AppSettings(this);
        setContentView(R.layout.activity_routing_history);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.coordinates_history));
        }

        FrameLayout adContainer = findViewById(R.id.ad_view_container);
        BannerAdLifecycleObserver.start(this, adContainer);

        label = findViewById(R.id.historyLabel);
        // The first load builds the adapter through populateList rather than refreshHistory,
        // because refreshHistory only updates an adapter that already exists.
        AppExecutors.runInBackground(() -> {
            final List<CoordinateEntry> entries = RouteDatabase.getCoordinates();
            AppExecutors.runOnMain(() -> populateList(entries));
        });
    }

    /**
     * Runs once, on the main thread. The progress indicator is hidden only here, so it stays up
     * until the first load is done, and the bottom-up layout animation plays on this first fill.
     */
    private void populateList(final List<CoordinateEntry> entries) {
        // This method can only show the label; hiding it again is left to refreshHistory.
        if (entries.isEmpty()) label.setVisibility(View.VISIBLE);
        adapter = new LocationHistoryAdapter(this, entries);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route_history, menu);
        // Kept in a field so that onBackPressed can collapse the search view and the adapter can
        // clear it.
        searchField = (SearchView) menu.findItem(R.id.search).getActionView();
        searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering happens only on submit, so typing alone changes nothing. Returning
                // false leaves the submit to the SearchView's default handling.
                if (adapter != null) adapter.filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // As in the other history screens, the "instructions" item is "delete all".
        if (item.getItemId() == R.id.instructions) {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getString(R.string.delete_all_coordinates))
                    .positiveText(getString(R.string.yes))
                    .negativeText(getString(R.string.no))
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .backgroundColorRes(R.color.transparent)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .cancelable(true)
                    .build();
            dialog.show();
            MapUtils.applyDialogTextSizes(dialog, this);
            // Setting the button listener directly replaces the dialog's own click handling, so
            // each button dismisses the dialog itself.
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> {
                dialog.dismiss();
                AppExecutors.runInBackground(() -> {
                    // Deletes every row and then reloads, which shows the empty label.
                    // refreshHistory posts its view work back to the main thread itself, so it can
                    // be called from this background task.
                    RouteDatabase.clearCoordinates();
                    refreshHistory();
                });
            });
            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> dialog.dismiss());
        } else if (item.getItemId() == android.R.id.home) {
            // Up behaves like back, so an open search is collapsed first and the slide-out
            // animation plays.
            onBackPressed();
        } else if (item.getItemId() == R.id.search) {
            // Returning false lets normal menu processing go on for the search item.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While the search view is expanded, back collapses it instead of leaving.
        if (searchField != null && !searchField.isIconified()) {
            searchField.setIconified(true);
            return;
        }
        super.onBackPressed();
        // Called after super so this closing transition replaces the default one.
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    @Override
    public void onResume() {
        // The adapter's ads follow the activity's lifecycle. The null check covers the time before
        // the first load has built the adapter.
        if (adapter != null) adapter.resumeAds();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adapter != null) adapter.pauseAds();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) adapter.destroyAds();
        super.onDestroy();
    }
}
