/*
 * Lets the user build an ordered route of map points in a dialog fragment and hand it to the
 * hosting MultiPointRouteActivity. Points come from map taps, from text or voice searches that are
 * geocoded, and from a newline-separated coordinate string passed in the arguments. Every point is
 * a numbered marker in the markers list, and a NavPolylineRenderer draws the path through them in
 * list order. onCreate reads the arguments and onCreateView wires the views and requests the map.
 * Map setup and marker restoring wait for onMapReady. Searches geocode on a background executor
 * and post the result to the main thread. Submit passes the positions and the camera zoom back to
 * the activity.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.button.MaterialButton;
import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;
import com.melsarix.toolkit.fake.pro.directions.DirectionsHttpV2;
import com.melsarix.toolkit.fake.pro.fragments.MapWrapperLayout;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdManager;

import java.util.ArrayList;
import java.util.List;

import app.ads.AppExecutors;
import app.alarm.MapUtils;
import app.ui.ViewUtils;
import navigation.NavPolylineRenderer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class MultiPointRouteMapDialog extends SearchBaseFragment {

    /**
     * Markers in route order. Each label is the marker's 1-based index, so adding appends the next
     * number and removing relabels the markers that remain.
     */
    private final List<Marker> markers = new ArrayList<>();
    /**
     * Set in onAttach only when the host is a MultiPointRouteActivity. The rest of the class uses
     * it without a null check, so it expects that host.
     */
    private MultiPointRouteActivity activity;
    private View rootView;
    private com.arlib.floatingsearchview.FloatingSearchView searchView;
    /**
     * Null until the asynchronous map callback reaches onMapReady.
     */
    private GoogleMap map;
    private MaterialButton submitButton;
    /**
     * Blocks a second performSearch while a geocode is running. It is cleared when the result
     * arrives or when the query is rejected as empty.
     */
    private boolean searching;
    /**
     * Set by a query edit: the button then reads Search and searches instead of submitting.
     */
    private boolean searchPending;
    /**
     * Spinner for the running search. showProgress replaces it on each search and onSearchResult
     * dismisses it.
     */
    private MaterialDialog progressDialog;
    private BannerAdManager adManager;
    private UserPreferenceEntity userPreference;
    /**
     * Newline-separated "lat,lng" text from the arguments. It is turned into markers only after
     * the map is ready.
     */
    private String savedCoordinates;
    /**
     * Created the first time refreshPolylines runs. clearMarkers sets it back to null so the next
     * point builds a fresh renderer.
     */
    private navigation.NavPolylineRenderer polylineRenderer;

    /**
     * map.clear wipes all markers and polylines from the map first. Then the list is emptied and
     * the renderer is released, and errors while removing polylines are ignored. After this,
     * adding a point starts again at label 1.
     */
    private void clearMarkers() {
        map.clear();
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        try {
            if (polylineRenderer != null) {
                polylineRenderer.removePolylines();
            }
        } catch (Exception ignored) {
        }
        polylineRenderer = null;
    }

    private void onMapReady(SupportMapFragment mapFragment, GoogleMap googleMap) {
        this.map = googleMap;
        CameraPosition savedPosition = MapUtils.loadCameraPosition(activity);

        // Starts at the saved camera position, if one was saved; restoreSavedMarkers may move it
        // again to fit restored points.
        if (savedPosition != null) map.moveCamera(CameraUpdateFactory.newCameraPosition(savedPosition));

        // Each tap adds a marker at the end of the route.
        map.setOnMapClickListener(latLng -> addMarkerAt(googleMap, latLng));

        map.setOnMarkerClickListener(this::onMarkerClick);

        // This needs location permission. Without it the SecurityException is swallowed and the
        // map shows no my-location layer or button.
        try {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        } catch (SecurityException ignored) {
        }
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);

        try {
            MapUtils.adjustMapControls(mapFragment.getView());
        } catch (Exception ignored) {
        }
        // Traffic is always off. Compass and satellite mode follow the stored preference, where
        // the value 1 means on. With no preference entity, the map keeps its default compass and
        // map type.
        try {
            map.setTrafficEnabled(false);
            if (userPreference != null) {
                map.getUiSettings().setCompassEnabled(userPreference.getCompassEnabled() == 1);
                if (userPreference.getSatelliteMode() == 1)
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                else
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } catch (Exception ignored) {
        }

        MapWrapperLayout mapWrapperLayout = rootView.findViewById(R.id.mapWrapperLayout);
        mapWrapperLayout.setMap(googleMap, ViewUtils.dpToPx(activity, 59.0F));

        // Runs last so that restored points can reframe the camera after the saved position was
        // applied.
        restoreSavedMarkers();
    }

    /**
     * Labels the new marker with its 1-based place in the route: with two markers already placed,
     * this tap becomes marker 3. The polyline is then extended to reach it.
     */
    private void addMarkerAt(GoogleMap googleMap, LatLng latLng) {
        Marker marker = MarkerFactory.createRedCloseMarker(activity, googleMap, latLng, String.valueOf(markers.size() + 1));
        markers.add(marker);
        refreshPolylines();
    }

    /**
     * Returning true consumes the click, so the map skips its default info window and camera move
     * for the tapped marker.
     */
    private boolean onMarkerClick(Marker marker) {
        removeMarker(marker);
        return true;
    }

    /**
     * While a query edit is pending, the button searches instead of submitting. An empty route
     * only shows a notice and keeps the dialog open. A non-empty route is handed to the activity
     * and the dialog closes.
     */
    private void onSubmitClick(View view) {
        if (searchPending) {
            performSearch();
            return;
        }
        if (markers.isEmpty()) {
            MaterialDialog dialog = new MaterialDialog.Builder(activity).title(getResources().getString(R.string.select_title)).content(getResources().getString(R.string.select_content)).positiveText(getResources().getString(R.string.back))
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
            MapUtils.applyDialogTextSizes(dialog, activity);
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> dialog.dismiss());
            return;
        }

        // Positions are copied in list order, so the activity gets the same sequence the polyline
        // shows, along with the current zoom.
        java.util.List<LatLng> points = new java.util.ArrayList<>(markers.size());
        for (Marker marker : markers) points.add(marker.getPosition());
        activity.setRouteCoordinates(points, map.getCameraPosition().zoom);
        dismiss();
    }

    private void onClearClick(View view) {
        showClearConfirmation();
    }

    /**
     * Any query edit switches the button to search mode. performSearch switches it back to submit.
     */
    private void onQueryChanged(String oldQuery, String newQuery) {
        submitButton.setText(R.string.search2);
        searchPending = true;
    }

    @Override
    public void performSearch() {
        // Returns at once while a search is already running.
        if (searching) {
            return;
        }

        // The flags and label reset before the query is checked. So an empty or blank query also
        // leaves search mode, shows a notice and releases the guard.
        searching = true;
        searchPending = false;
        submitButton.setText(R.string.submit);
        searchView.clearSearchFocus();
        String query = searchView.getQuery();
        if (query == null || query.trim().isEmpty()) {
            searching = false;
            Toast.makeText(activity, getString(R.string.location_search_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress();
        // The geocode runs off the main thread. The spinner stays up until onSearchResult
        // dismisses it.
        AppExecutors.runInBackground(() -> runSearch(query));
    }

    /**
     * Runs on the background executor. The geocode result is posted back to the main thread, and a
     * null result means nothing was found.
     */
    private void runSearch(String query) {
        LatLng result = DirectionsHttpV2.geocodeAddress(query.trim(), activity);
        AppExecutors.runOnMain(() -> onSearchResult(result));
    }

    /**
     * Dismisses the spinner and clears the guard. A found location becomes the next route point.
     * Exceptions from this UI work are ignored.
     */
    private void onSearchResult(LatLng result) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            searching = false;
            if (result == null) {
                Toast.makeText(activity, getString(R.string.no_results_found_for_search), Toast.LENGTH_SHORT).show();
                return;
            }
            moveToLocation(result);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles the voice request that the search menu starts with code 501. The first
        // recognized phrase goes into the search field and is searched at once. An empty result
        // list shows a notice instead.
        if (requestCode == 501 && resultCode == android.app.Activity.RESULT_OK && data != null) {
            java.util.List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                String query = results.get(0);
                searchInput.setText(query);
                performSearch();
            } else {
                Toast.makeText(activity, getString(R.string.voice_invalid), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handler for Yes in the clear confirmation. It closes the dialog and then empties the whole
     * route.
     */
    private void confirmClear(MaterialDialog dialog, View view) {
        dialog.dismiss();
        clearMarkers();
    }

    // Saved coordinates hold one "lat,lng" pair per line
    private void restoreSavedMarkers() {
        // Nothing is restored when the argument is absent or empty.
        if (savedCoordinates == null || savedCoordinates.isEmpty()) return;
        String[] lines = savedCoordinates.split("\\n");
        for (String line : lines) {
            // Splits each line on commas. A line that does not give exactly two parts, such as a
            // blank line or a line with three fields, adds no marker. "12.5, 40.25" is trimmed to
            // a point at latitude 12.5 and longitude 40.25.
            String[] parts = line.split(",");
            if (parts.length == 2) {
                String latStr = parts[0].trim();
                String lngStr = parts[1].trim();
                LatLng point = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lngStr));
                Marker marker = MarkerFactory.createRedCloseMarker(activity, map, point, String.valueOf(markers.size() + 1));
                markers.add(marker);
            }
        }
        if (!markers.isEmpty()) {
            refreshPolylines();
            // Frames all restored points. The bounds are fitted into a box the size of the screen
            // with padding of 35% of the screen width, so a 1080 px wide screen leaves 378 px.
            // Passing the size explicitly lets the move work before the map view has been
            // measured.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker m : markers) {
                builder.include(m.getPosition());
            }
            LatLngBounds bounds = builder.build();
            android.util.DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            int padding = (int) (screenWidth * 0.35);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, padding);
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Rebuilds the point list from the markers and pushes it to the renderer, creating the
     * renderer on first use. Every add, restore and remove calls this, so the drawn path keeps the
     * list order.
     */
    private void refreshPolylines() {
        java.util.List<LatLng> points = new java.util.ArrayList<>(markers.size());
        for (Marker m : markers) points.add(m.getPosition());
        if (polylineRenderer == null) {
            polylineRenderer = new navigation.NavPolylineRenderer(activity, map, points);
        }
        polylineRenderer.setRoute(points);
    }

    /**
     * Removes the tapped marker, then removes and recreates each remaining marker with a label
     * that matches its new position. Removing marker 2 of 3 leaves markers labelled 1 and 2, where
     * the old marker 3 becomes 2. The list is then swapped for the recreated markers and the path
     * is redrawn.
     */
    private void removeMarker(Marker marker) {
        markers.remove(marker);
        marker.remove();
        List<Marker> updated = new ArrayList<>();
        for (int i = 0; i < markers.size(); i++) {
            Marker m = markers.get(i);
            m.remove();
            Marker newMarker = MarkerFactory.createRedCloseMarker(activity, map, m.getPosition(), String.valueOf(i + 1));
            updated.add(newMarker);
        }
        markers.clear();
        markers.addAll(updated);
        refreshPolylines();
    }

    /**
     * The dialog cannot be cancelled by the back key or an outside touch, so the user must choose
     * Yes or No. Only Yes clears the route.
     */
    private void showClearConfirmation() {
        MaterialDialog dialog = new MaterialDialog.Builder(activity).title(getResources().getString(R.string.strres_clear_existing_points_title)).content(getResources().getString(R.string.strres_clear_existing_points_message)).positiveText(getResources().getString(R.string.yes)).negativeText(getResources().getString(R.string.no))
                .backgroundColorRes(R.color.transparent)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .cancelable(false)
                .build();
        dialog.show();
        MapUtils.applyDialogTextSizes(dialog, activity);
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(view -> confirmClear(dialog, view));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(view -> dismissDialogOnCancel(dialog, view));
    }

    private static void dismissDialogOnCancel(MaterialDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Shows an indeterminate, non-cancelable spinner. The new instance replaces the field, so
     * onSearchResult dismisses the latest one.
     */
    private void showProgress() {
        progressDialog = new MaterialDialog.Builder(activity).content(R.string.please_wait).cancelable(false).positiveColorRes(R.color.positive_text_color).neutralColorRes(R.color.neutral_text_color).negativeColorRes(R.color.negative_text_color).backgroundColorRes(R.color.transparent).btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE).btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL).btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE).widgetColorRes(R.color.green).progress(true, 0).show();
        MapUtils.applyDialogTextSizes(progressDialog, activity);
    }

    /**
     * Animates to the found place at zoom 15 and appends it as the next numbered route point, as a
     * map tap would.
     */
    private void moveToLocation(LatLng latLng) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(15f)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        Marker marker = MarkerFactory.createRedCloseMarker(activity, map, latLng, String.valueOf(markers.size() + 1));
        markers.add(marker);
        refreshPolylines();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MultiPointRouteActivity) {
            activity = (MultiPointRouteActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the preference entity and the saved coordinates. If the cast throws, the
        // coordinates are not read and both fields stay null.
        if (getArguments() != null) {
            try {
                userPreference = (UserPreferenceEntity) getArguments().get("userPreferenceEntity");
                savedCoordinates = getArguments().getString("savedCoordinates");
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the window gets content, so it is set
        // right after the base dialog is built.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.multipoint_route_map_fragment, container);

        FrameLayout adContainer = rootView.findViewById(R.id.adViewContainer);
        adManager = BannerAdManager.create(activity, adContainer);

        // The map arrives asynchronously, and onMapReady does all setup that needs it.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        if (mapFragment != null) {
            mapFragment.getMapAsync(googleMap -> onMapReady(mapFragment, googleMap));
            // Moves the built-in map buttons above the zoom controls
            try {
                View view = mapFragment.getView();
                final String GOOGLE_MAP_MY_LOCATION_BUTTON_TAG = "GoogleMapMyLocationButton";
                final String GOOGLE_MAP_ZOOM_IN_BUTTON_TAG = "GoogleMapZoomInButton";
                // These layout changes run only when the map view holds a child with id 1. Any
                // failed lookup or cast is caught, and the default button layout is kept.
                if (null != view && view.findViewById(Integer.parseInt("1")) != null) {
                    View googleMapMyLocationButton = view.findViewWithTag(GOOGLE_MAP_MY_LOCATION_BUTTON_TAG);
                    View googleMapZoomInButton = view.findViewWithTag(GOOGLE_MAP_ZOOM_IN_BUTTON_TAG);
                    View parent = (View) googleMapZoomInButton.getParent();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) googleMapMyLocationButton.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.ABOVE, parent.getId());
                    View myLocationCompass = view.findViewById(Integer.parseInt("1"));
                    if (myLocationCompass != null) {
                        ViewGroup compassParent = (ViewGroup) myLocationCompass.getParent();
                        if (compassParent != null) {
                            int compassIndex = 4;
                            // The child at index 4 of that parent gets the same rules, which also
                            // place it above the zoom controls' parent.
                            View compassView = compassParent.getChildAt(compassIndex);
                            if (compassView != null) {
                                params = (RelativeLayout.LayoutParams) compassView.getLayoutParams();
                                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                                params.addRule(RelativeLayout.ABOVE, parent.getId());
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        submitButton = rootView.findViewById(R.id.submitButton);
        submitButton.setText(R.string.submit);
        submitButton.setOnClickListener(this::onSubmitClick);

        rootView.findViewById(R.id.clearButton).setOnClickListener(this::onClearClick);

        searchView = rootView.findViewById(R.id.floating_search_view);
        searchView.setLeftActionMode(2);
        searchView.setShowKeyboardOnFocus(true);
        searchInput = searchView.findViewById(R.id.search_bar_text);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen._20sdp));
        searchView.setOnQueryChangeListener(this::onQueryChanged);
        searchInput.addTextChangedListener(textWatcher);
        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                // The menu item with order 300 starts voice recognition, and its result comes back
                // through onActivityResult under request code 501. If no recognizer can be
                // launched, the catch opens a store listing through a view intent instead.
                if (item.getOrder() == 300) {
                    searchView.clearSearchFocus();
                    try {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        // Both silence limits are 1500 ms. Speech capture ends after that much
                        // quiet.
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1500);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500);
                        startActivityForResult(intent, 501);
                    } catch (Exception e) {
                        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox"));
                        activity.startActivity(playStoreIntent);
                    }
                }
            }

            @Override
            public void onSuggestionRemoved(SearchSuggestion searchSuggestion, boolean refresh) {
            }
        });
        // The keyboard's search key uses the same performSearch path as the button.
        searchInput.setOnSearchKeyListener(this::performSearch);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the banner ad before the fragment is destroyed. A failure here does not prevent
        // super.onDestroy from running.
        try {
            if (adManager != null) {
                adManager.destroy();
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs on every start. It stretches the dialog window to the full screen width and 80% of the
     * height, which is 1920 px on a screen 2400 px tall, and makes the window background
     * transparent.
     */
    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = displayMetrics.widthPixels;
            int height = (int) (displayMetrics.heightPixels * 0.8);

            dialog.getWindow().setLayout(width, height);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
