/*
 * Shows the saved favourites read by DatabaseHelper.getGeofences in a RecyclerView, along with a
 * banner ad, a search box, a sort dialog and a confirmation dialog that deletes them all. Each
 * database read or delete is handed to AppExecutors.runInBackground, and the result is passed to
 * AppExecutors.runOnMain before any view is touched. The first load builds the adapter in
 * initList, and later loads from reloadFavorites only swap its items. Until that first load ends,
 * adapter is null, so lifecycle and reload code check for it. Leaving by back or up returns
 * RESULT_OK with a "cancel" extra.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.app.Activity;
import android.app.SearchManager;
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
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdLifecycleObserver;

import java.util.List;

import app.ads.AppExecutors;
import app.ads.SystemBarActivity;
import app.alarm.MapUtils;
import app.db.DatabaseHelper;
import app.favorites.FavoriteListAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class FavoriteActivity extends SystemBarActivity {

    /**
     * Assigned only in initList after the first background read, so it can be null during early
     * lifecycle callbacks.
     */
    private FavoriteListAdapter adapter;

    /**
     * Set when the options menu is built; onBackPressed reads it to collapse an open search before
     * leaving.
     */
    public SearchView searchView;

    /**
     * Runs on the background task queued by confirmDelete. The reload is queued only after
     * clearGeofences returns, so the new read happens after the delete.
     */
    private void deleteAllAndReload() {
        DatabaseHelper.clearGeofences();
        reloadFavorites();
    }

    /**
     * Positive-button handler: queues the delete, then closes the dialog without waiting for it to
     * finish.
     */
    private void confirmDelete(MaterialDialog dialog, View v) {
        AppExecutors.runInBackground(this::deleteAllAndReload);
        dialog.dismiss();
    }

    /**
     * Negative-button handler; it only closes the dialog and leaves the favourites untouched.
     */
    private static void cancelDialog(MaterialDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Runs on the main thread with a freshly read list. The empty-state label follows the size: 0
     * items gives VISIBLE, 3 items gives GONE.
     */
    private void showFavorites(List items) {
        TextView label = findViewById(R.id.label);
        if (items.isEmpty()) label.setVisibility(View.VISIBLE);
        else label.setVisibility(View.GONE);
        // A reload can finish before initList has created the adapter; in that case only the label
        // changes.
        if (adapter != null)
            adapter.replaceItems(items);
    }

    /**
     * Background half of reloadFavorites: reads the list off the UI thread, then passes it to
     * showFavorites on the main thread.
     */
    private void loadFavorites() {
        var favs = DatabaseHelper.getGeofences(this);
        AppExecutors.runOnMain(() -> showFavorites(favs));
    }

    /**
     * First-load setup on the main thread: wraps the list in the adapter, attaches it with a
     * bottom-up layout animation and a vertical linear layout, sets the empty label, and hides the
     * progress view that stayed visible while loading.
     */
    private void initList(List items) {
        adapter = new FavoriteListAdapter(this, items);
        RecyclerView rv = findViewById(R.id.reciterListView);
        rv.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom));
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setAdapter(adapter);
        if (items.isEmpty())
            findViewById(R.id.label).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    /**
     * Queued from onCreate. It does the same read as loadFavorites but ends in initList, which
     * creates the adapter, instead of showFavorites.
     */
    private void loadAndInitList() {
        var favs = DatabaseHelper.getGeofences(this);
        AppExecutors.runOnMain(() -> initList(favs));
    }

    /**
     * The result code is RESULT_OK even here, so a caller can tell this exit apart only by the
     * boolean "cancel" extra.
     */
    public void finishWithCancel() {
        Intent data = new Intent();
        data.putExtra("cancel", true);
        setResult(Activity.RESULT_OK, data);
        FavoriteActivity.this.finish();
        FavoriteActivity.this.overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    /**
     * Public so that code holding this activity can refresh the list after a change; each call
     * queues a full re-read.
     */
    public void reloadFavorites() {
        AppExecutors.runInBackground(this::loadFavorites);
    }

    @Override
    public void onBackPressed() {
        // Two-stage back: an expanded search view is collapsed first. Only a back press with
        // search collapsed, or with no menu built yet, finishes the activity.
        if (searchView != null && !searchView.isIconified())
            searchView.setIconified(true);
        else
            finishWithCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.menu_system_fav));
        }
        FrameLayout adViewContainer = findViewById(R.id.ad_view_container);

        // Starts the banner in its container; the adapter's own ads are paused, resumed and
        // destroyed separately below.
        BannerAdLifecycleObserver.start(this, adViewContainer);

        // initialise the database helper before loading
        DatabaseHelper.getInstance(this);
        // The read runs off the main thread; the list appears when initList runs.
        AppExecutors.runInBackground(this::loadAndInitList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_favorites, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchMenu = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering happens only on submit, because onQueryTextChange does nothing.
                // Returning false also lets SearchView go on with its default submit handling.
                adapter.filterItems(query);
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
        // The activity can close before the first load has created the adapter.
        if (adapter != null)
            adapter.destroyAds();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This menu id opens the delete-all confirmation.
        if (item.getItemId() == R.id.instructions) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.delete_all_fav))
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
            // Listeners are set straight on the action buttons, so clicks run confirmDelete and
            // cancelDialog above.
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> confirmDelete(dialog, v));
            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> cancelDialog(dialog, v));
        } else if (item.getItemId() == android.R.id.home) {
            try {
                // The up arrow reuses the back logic, so it also collapses an open search first;
                // any exception from it is ignored.
                this.onBackPressed();
            } catch (Exception ignored) {
            }
        } else if (item.getItemId() == R.id.sort) {
            // Passes true, where HistoryActivity passes false to the same dialog.
            MapUtils.showSortDialog(this, true);
        } else if (item.getItemId() == R.id.search) {
            // Returning false leaves the search item to its action view instead of the superclass
            // handler.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Ads are paused before the superclass pause and resumed after the superclass resume.
        if (adapter != null)
            adapter.pauseAds();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.resumeAds();
    }

}
