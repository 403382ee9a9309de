/*
 * Shows the saved routes for one mode, either single-point or multi-point, chosen by the
 * "isMultiPointRoute" extra on the launching intent. Routes load on a background thread and reach
 * a RoutingHistoryAdapter on the main thread. Picking a record saves its speed to the settings for
 * that mode, returns the record's fields as the activity result and finishes. The options menu has
 * a search that filters the adapter when a query is submitted, and a delete-all action behind a
 * confirmation dialog, after which the list reloads. The adapter exists only after the first load
 * finishes, so the lifecycle hooks check it for null before pausing, resuming or destroying its
 * ads.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import java.util.List;

import app.alarm.AppSettings;
import app.alarm.MapUtils;
import app.ads.AppExecutors;
import app.ads.SystemBarActivity;
import app.locationhistory.ui.RoutingHistoryAdapter;
import app.route.RouteDatabase;
import app.route.RouteRecord;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class RoutingHistoryActivity extends SystemBarActivity {

    /**
     * Assigned in populateList once the first background load ends. Until then it is null, so
     * onPause, onResume and onDestroy guard against that.
     */
    private RoutingHistoryAdapter adapter;
    /**
     * Set once in onCreate from the intent extra. It chooses which routes are loaded and deleted
     * and which pair of speed settings a selection writes.
     */
    private boolean multiPointRoute;
    /**
     * Visible when the loaded list is empty and invisible otherwise.
     */
    private TextView label;
    /**
     * Assigned in onCreateOptionsMenu. onBackPressed uses it to collapse an expanded search before
     * leaving.
     */
    public SearchView searchView;

    /**
     * Runs on a background thread. The speed string is parsed as an int, and any failure, such as
     * "12.5" or null, leaves the settings unchanged while the result intent is still built and
     * sent. The same id goes out under both "historyDatabaseId" and "historyId".
     */
    public void onHistoryItemSelected(final RouteRecord selected) {
        AppExecutors.runInBackground(() -> {
            try {
                final int speed = Integer.parseInt(selected.getSpeed());
                final int speedUnit = selected.getSpeedUnit();
                if (multiPointRoute) {
                    AppSettings.setMultiPointRouteSpeed(speed);
                    AppSettings.setMultiPointRouteSpeedUnit(speedUnit);
                } else {
                    AppSettings.setRouteSpeed(speed);
                    AppSettings.setRouteSpeedUnit(speedUnit);
                }
            } catch (Exception ignore) {
            }

            Intent i = new Intent();
            i.putExtra("source", selected.getSource());
            i.putExtra("destination", selected.getDestination());
            i.putExtra("sourceName", selected.getSourceName());
            i.putExtra("destinationName", selected.getDestinationName());
            // Each flag is true only for a non-null, non-empty string, so a record whose source is
            // "" sends isSourceGeocoded false.
            i.putExtra("isDestinationGeocoded", selected.getDestination() != null && !selected.getDestination().isEmpty());
            i.putExtra("isSourceGeocoded", selected.getSource() != null && !selected.getSource().isEmpty());
            i.putExtra("fromHistory", true);
            i.putExtra("historyDatabaseId", selected.getId());
            // The speed extra keeps the record's original string, not the parsed int.
            i.putExtra("speed", selected.getSpeed());
            i.putExtra("speedUnit", selected.getSpeedUnit());
            i.putExtra("isFlyMode", selected.isFlyMode());
            i.putExtra("historyId", selected.getId());

            // setResult and finish are posted to the main thread because the intent is built off
            // it.
            AppExecutors.runOnMain(() -> {
                setResult(RESULT_OK, i);
                finish();
            });
        });
    }

    /**
     * Reloads from the database off the main thread, then toggles the empty label and replaces the
     * adapter's data on the main thread. It relies on populateList having created the adapter.
     */
    public void refreshHistory() {
        AppExecutors.runInBackground(() -> {
            List<RouteRecord> routes = RouteDatabase.getRoutesByMultiPoint(multiPointRoute);
            AppExecutors.runOnMain(() -> {
                if (routes.isEmpty()) label.setVisibility(View.VISIBLE);
                else label.setVisibility(View.INVISIBLE);

                adapter.setRoutes(routes);
            });
        });
    }

    /**
     * While the search view is expanded, back only collapses it. A later press leaves with the
     * slide-out animation.
     */
    @Override
    public void onBackPressed() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            return;
        }
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RouteDatabase.getInstance(this);
        setContentView(R.layout.activity_routing_history);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the extras or the key are missing, the flag stays false and the single-point
            // history is shown.
            multiPointRoute = extras.getBoolean("isMultiPointRoute", false);
        }
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            if (multiPointRoute)
                ab.setTitle(getString(R.string.strres_multi_point_route_history));
            else ab.setTitle(getString(R.string.routing_history));
        }

        FrameLayout adContainer = findViewById(R.id.ad_view_container);
        BannerAdLifecycleObserver.start(this, adContainer);

        label = findViewById(R.id.historyLabel);
        // The first load goes through populateList rather than refreshHistory, because the adapter
        // has to be created first.
        AppExecutors.runInBackground(() -> {
            final List<RouteRecord> routes = RouteDatabase.getRoutesByMultiPoint(multiPointRoute);
            AppExecutors.runOnMain(() -> populateList(routes));
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route_history, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem item = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The list is filtered only on submit, and typing alone changes nothing. Returning
                // false lets the SearchView also carry out its default submit action.
                adapter.filterRoutes(query);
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
    protected void onDestroy() {
        if (adapter != null) {
            adapter.destroyAds();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // This menu item opens the delete-all confirmation.
        if (item.getItemId() == R.id.instructions) {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.delete_all_routes))
                    .positiveText(getResources().getString(R.string.yes))
                    .negativeText(getResources().getString(R.string.no))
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
            MapUtils.applyDialogTextSizes(dialog, this);

            // The dialog closes before deletion runs on a background thread. deleteAllHistory then
            // posts its own reload.
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> {
                dialog.dismiss();
                AppExecutors.runInBackground(RoutingHistoryActivity.this::deleteAllHistory);
            });
            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> {
                dialog.dismiss();
            });
        } else if (item.getItemId() == android.R.id.home) {
            try {
                onBackPressed();
            } catch (Exception ignore) {
            }
        } else if (item.getItemId() == R.id.search) {
            // Returning false leaves the search item to its action view.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            adapter.pauseAds();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adapter != null) {
            adapter.resumeAds();
        }
        super.onResume();
    }

    /**
     * Runs on a background thread and deletes only the routes of the current mode. The reload it
     * triggers queues another background query.
     */
    private void deleteAllHistory() {
        RouteDatabase.deleteRoutesByMultiPoint(multiPointRoute);
        refreshHistory();
    }

    /**
     * Runs once on the main thread with the first query's result. The layout animation is set
     * before the adapter, so the first rows animate in. The progress view is hidden last.
     */
    private void populateList(final List<RouteRecord> routes) {
        if (routes.isEmpty()) label.setVisibility(View.VISIBLE);
        adapter = new RoutingHistoryAdapter(this, routes, multiPointRoute);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        Context context = recyclerView.getContext();

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom);
        recyclerView.setLayoutAnimation(controller);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
