/*
 * Lists the history entries read by DatabaseHelper.getHistory, along with a banner ad, search,
 * sort and a confirmation dialog that clears the whole history. Reads and the clear run through
 * AppExecutors.runInBackground, and results are applied to views through AppExecutors.runOnMain.
 * initList creates the adapter on the first load only, and reloadHistory later re-reads and swaps
 * the items into it. The back and up handling, the "cancel" result and the ad lifecycle forwarding
 * mirror FavoriteActivity.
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
import app.favorites.HistoryListAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class HistoryActivity extends SystemBarActivity {

    /**
     * Null until the first background load reaches initList; the lifecycle methods check for that.
     */
    private HistoryListAdapter adapter;

    /**
     * Filled in by onCreateOptionsMenu and read by onBackPressed to collapse an expanded search.
     */
    public SearchView searchView;

    /**
     * Executed on the background task from confirmClear. reloadHistory is queued only after
     * clearHistory returns, so the fresh read follows the clear.
     */
    private void clearAllAndReload() {
        DatabaseHelper.clearHistory();
        reloadHistory();
    }

    /**
     * Here the dialog closes first and the clear is queued after; the clear still runs off the
     * main thread.
     */
    private void confirmClear(MaterialDialog dialog, View view) {
        dialog.dismiss();
        AppExecutors.runInBackground(this::clearAllAndReload);
    }

    /**
     * Only dismisses the dialog; history stays as it was.
     */
    private static void cancelDialog(MaterialDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Main-thread step after a reload: 0 entries shows the empty label, 5 entries hides it, then
     * the new list replaces the adapter's items.
     */
    private void showHistory(List items) {
        TextView label = findViewById(R.id.label);
        if (items.isEmpty())
            label.setVisibility(View.VISIBLE);
        else
            label.setVisibility(View.GONE);
        adapter.replaceItems(items);
    }

    /**
     * Reads history off the UI thread and hands the list to showHistory on the main thread.
     */
    private void loadHistory() {
        var history = DatabaseHelper.getHistory(this);
        AppExecutors.runOnMain(() -> showHistory(history));
    }

    /**
     * First-load setup: creates the adapter, gives the RecyclerView its animation and vertical
     * layout, sets the empty label, and hides the loading progress view.
     */
    private void initList(List items) {
        adapter = new HistoryListAdapter(this, items);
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
     * Queued from onCreate; the same read as loadHistory, but it builds the list through initList.
     */
    private void loadAndInitList() {
        var history = DatabaseHelper.getHistory(this);
        AppExecutors.runOnMain(() -> initList(history));
    }

    /**
     * RESULT_OK plus a true "cancel" extra; a caller must read the extra to see that nothing was
     * chosen.
     */
    public void finishWithCancel() {
        Intent data = new Intent();
        data.putExtra("cancel", true);
        setResult(Activity.RESULT_OK, data);
        this.finish();
        this.overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }

    /**
     * Each call queues a complete re-read of history in the background.
     */
    public void reloadHistory() {
        AppExecutors.runInBackground(this::loadHistory);
    }

    @Override
    public void onBackPressed() {
        // With search expanded, back only collapses it; otherwise the activity finishes with the
        // cancel result.
        if (searchView != null && !searchView.isIconified())
            searchView.setIconified(true);
        else
            finishWithCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.menu_system_history));
        }
        FrameLayout adViewContainer = findViewById(R.id.ad_view_container);

        // The banner is handled here, while the adapter's ads follow onPause, onResume and
        // onDestroy.
        BannerAdLifecycleObserver.start(this, adViewContainer);

        // initialise the database helper before loading
        DatabaseHelper.getInstance(this);
        // The progress view stays shown until initList hides it on the main thread.
        AppExecutors.runInBackground(this::loadAndInitList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the same menu resource as FavoriteActivity, so the instructions, sort and search
        // ids handled below are the same.
        getMenuInflater().inflate(R.menu.menu_favorites, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchMenu = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only a submitted query filters; text changes return false without filtering.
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
        // The adapter may not exist yet if the activity is destroyed before the first load
        // completes.
        if (adapter != null)
            adapter.destroyAds();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This menu id opens the clear-history confirmation.
        if (item.getItemId() == R.id.instructions) {
            var dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.clear_history))
                    .positiveText(getResources().getString(R.string.yes))
                    .negativeText(getResources().getString(R.string.no))
                    .backgroundColorRes(R.color.transparent)
                    .positiveColorRes(R.color.positive_text_color)
                    .neutralColorRes(R.color.neutral_text_color)
                    .negativeColorRes(R.color.negative_text_color)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                    .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                    .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                    .cancelable(true)
                    .build();
            dialog.show();
            MapUtils.applyDialogTextSizes(dialog, this);
            // Handlers are attached to the dialog's buttons after it is shown and styled.
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> confirmClear(dialog, v));
            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(v -> cancelDialog(dialog, v));
        } else if (item.getItemId() == android.R.id.home) {
            try {
                // Up behaves like back, including collapsing an open search; exceptions are
                // swallowed.
                this.onBackPressed();
            } catch (Exception ignored) {
            }
        } else if (item.getItemId() == R.id.sort) {
            // The sort dialog gets false here, against true in FavoriteActivity.
            if (item.getItemId() == R.id.sort)
                MapUtils.showSortDialog(this, false);
        } else if (item.getItemId() == R.id.search) {
            // The search item is left to its action view rather than passed to the superclass.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pauses ads before the superclass pause; resume runs in the opposite order.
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
