/*
 * Shows a map dialog for RoutingActivity in which the user picks a source point (type 0) or a
 * destination point (other types) by tapping the map, keeping the camera centre, or geocoding a
 * typed or spoken query. onCreate turns "lat,lng" argument strings into the starting location,
 * onCreateView wires the map, search box and submit button, and setupMap centres the camera and
 * drops a pin. Searches geocode on a background thread and return through onSearchResult on the
 * main thread. Confirming hands coordinates and zoom to the activity, saves the camera and
 * dismisses.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButton;
import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;
import com.melsarix.toolkit.fake.pro.directions.DirectionsHttpV2;
import com.melsarix.toolkit.fake.pro.fragments.MapWrapperLayout;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdManager;

import java.util.List;

import app.ads.AppExecutors;
import app.ads.BitmapCache;
import app.alarm.MapUtils;
import app.ui.ViewUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class LocationSearchFragment extends SearchBaseFragment {

    private MaterialButton submitButton;
    private MaterialDialog progressDialog;
    private FloatingSearchView searchView;

    private View rootView;

    /**
     * Set only when the host is a RoutingActivity; every host call in this class goes through this
     * field.
     */
    private RoutingActivity activity;

    private GoogleMap map;

    private Marker marker;

    /**
     * searchPending is set by any query edit and makes the submit button run a search;
     * searchInProgress is held from performSearch until onSearchResult, so a second search cannot
     * start meanwhile.
     */
    private boolean searchPending;
    private boolean searchInProgress;
    /**
     * 0 selects the source labels and text; any other value is handled as the destination in
     * onCreate and in the button labels.
     */
    private int type;

    private UserPreferenceEntity userPreference;

    /**
     * -1 means no zoom argument, so setupMap keeps the saved camera zoom.
     */
    private float zoom = -1;
    /**
     * Parsed from the source or destination argument; stays null when that text is not a "lat,lng"
     * pair.
     */
    private LatLng initialLocation;

    private String sourceText;
    private String destinationText;

    private BannerAdManager adManager;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RoutingActivity) {
            this.activity = (RoutingActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null){
            type = getArguments().getInt("type");
            try {
                userPreference = (UserPreferenceEntity) getArguments().get("userPreferenceEntity");
            }catch (Exception ignore){}

            try {
                zoom = getArguments().getFloat("zoom",-1);
            }catch (Exception ignore){}

            try {
                sourceText = getArguments().getString("source",null);
                LatLng source = null;

                // Accepts exactly two comma-separated numbers: "48.85, 2.35" becomes LatLng(48.85,
                // 2.35), while "1,2,3" or "48.85,abc" leave source null without error.
                if (sourceText != null && !sourceText.isEmpty()){
                    try {
                        if (sourceText.contains(",")){
                            String[] sourceParts = sourceText.trim().split(",");
                            if (sourceParts.length == 2) {
                                String lat = sourceParts[0].trim();
                                String lng = sourceParts[1].trim();
                                source = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                            }
                        }
                    }catch (Exception ignore){}
                }

                destinationText = getArguments().getString("destination",null);
                LatLng dest = null;
                if (destinationText != null && !destinationText.isEmpty()){
                    try {
                        if (destinationText.contains(",")){
                            String[] destParts = destinationText.trim().split(",");
                            if (destParts.length == 2) {
                                String lat = destParts[0].trim();
                                String lng = destParts[1].trim();
                                dest = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                            }
                        }
                    }catch (Exception ignore){}
                }

                // The side being edited falls back to the other side's text and point when its own
                // text is empty, so a destination-only route opens the source picker at the
                // destination.
                if (type == 0){
                    if (TextUtils.isEmpty(sourceText) && source == null){
                        sourceText = destinationText;
                        initialLocation = dest;
                    }else {
                        initialLocation = source;
                    }
                }else {
                    if (TextUtils.isEmpty(destinationText) && dest == null){
                        destinationText = sourceText;
                        initialLocation = source;
                    }else {
                        initialLocation = dest;
                    }
                }
            }catch (Exception ignore){}
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog gets its content, which is why it sits here
        // rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.routing_map_fragment,container);

        FrameLayout adContainer = rootView.findViewById(R.id.adViewContainer);
        adManager = BannerAdManager.create(activity, adContainer);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        if (mapFragment != null) {

            // setupMap runs later, once the map is ready, while the view changes below act on the
            // map fragment's view right away.
            mapFragment.getMapAsync(map -> setupMap(mapFragment, map));

            try {

                View buttonView = mapFragment.getView();
                if (buttonView != null) {

                    // When the map view contains a view with id 1, the view tagged as the
                    // my-location button and the child at index 4 of that view's parent are
                    // re-anchored above the zoom controls' container. A missing view or an
                    // unexpected layout-params type throws, and the catch keeps the default
                    // layout.
                    if (buttonView.findViewById(Integer.parseInt("1")) != null) {

                        View locButton = buttonView.findViewWithTag("GoogleMapMyLocationButton");

                        View mapZoomControls = (View) buttonView.findViewWithTag("GoogleMapZoomInButton").getParent();
                        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) locButton.getLayoutParams();

                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        buttonParams.addRule(RelativeLayout.ABOVE, mapZoomControls.getId());


                        ViewGroup compassParent = (ViewGroup) buttonView.findViewById(Integer.parseInt("1")).getParent();
                        if (compassParent != null) {
                            View compass = compassParent.getChildAt(4);
                            if (compass != null) {
                                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) compass.getLayoutParams();
                                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                                rlp.addRule(RelativeLayout.ABOVE, mapZoomControls.getId());
                            }
                        }

                    }


                }
            } catch (Exception ignore) {

            }

        }

        submitButton = rootView.findViewById(R.id.submitButton);
        if (type == 0){
            submitButton.setText(R.string.set_source_location);
        }else {
            submitButton.setText(R.string.set_destination_location);
        }

        // Clicks go to onSubmitClicked, whose action depends on searchPending.
        submitButton.setOnClickListener(this::onSubmitClicked);

        searchView = rootView.findViewById(R.id.floating_search_view);
        searchView.setLeftActionMode(2);
        searchView.setShowKeyboardOnFocus(true);

        searchInput = searchView.findViewById(R.id.search_bar_text);
        // The dimension is already in pixels, hence COMPLEX_UNIT_PX.
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen._20sdp));
        searchView.setOnQueryChangeListener(this::onQueryChanged);
        searchInput.addTextChangedListener(textWatcher);

        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onSuggestionRemoved(SearchSuggestion suggestion, boolean refresh) {

            }

            @Override
            public void onActionMenuItemSelected(MenuItem item) {

                // Order 300 marks the voice menu item; recognition ends after 1500 ms of silence,
                // and its text returns in onActivityResult under request code 501.
                if (item.getOrder() == 300) { //Voice

                    searchView.clearSearchFocus();

                    try {

                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1500);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500);

                        startActivityForResult(intent, 501);

                    }catch (Exception e){

                        // Starting recognition throws when no installed app can handle it; a store
                        // listing for a speech app is opened instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox"));
                        activity.startActivity(intent);

                    }

                }
            }
        });
        // The keyboard search key searches directly, whatever the button currently shows.
        searchInput.setOnSearchKeyListener(this::performSearch);

        // With no starting point, the stored argument text is put back into the search box 100 ms
        // later on the main thread, for example a place name that did not parse as coordinates.
        if (initialLocation == null){
            AppExecutors.runDelayedOnMain(this::restoreSearchText,100);
        }

        return rootView;
    }


    private void setupMap(SupportMapFragment mapFragment,GoogleMap googleMap) {
        map = googleMap;

        CameraPosition cameraPosition = MapUtils.loadCameraPosition(activity);

        // Without a saved camera position the camera is left alone and no pin is placed, even when
        // initialLocation is set. With one, the target becomes initialLocation and bearing and
        // tilt are kept. The zoom comes from the argument unless it is -1, so a saved zoom of 12
        // stays 12 for -1 and becomes 17 for 17.
        if (cameraPosition != null) {
            if (initialLocation != null) {
                float adjustedZoom = (zoom == -1 ? cameraPosition.zoom : zoom);
                cameraPosition = new CameraPosition.Builder()
                        .target(initialLocation)
                        .zoom(adjustedZoom)
                        .bearing(cameraPosition.bearing)
                        .tilt(cameraPosition.tilt)
                        .build();
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(initialLocation)
                        .icon(BitmapCache.getBitmapDescriptor(activity, R.drawable.red_pin, app.ads.MapUtils.getDefaultSize())));
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // Each tap replaces the single pin at the tapped point.
        map.setOnMapClickListener(latLng -> placeMarker(googleMap, latLng));

        // Without location permission, setMyLocationEnabled throws SecurityException, which skips
        // the button setup. Tapping the my-location button clears the pin and returns false, so
        // the map still moves to the user and a later confirm uses the camera centre.
        try {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setOnMyLocationButtonClickListener(this::clearMarker);
        } catch (SecurityException ignore) {
        }

        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);

        try {
            MapUtils.adjustMapControls(mapFragment.getView());
        } catch (Exception ignore) {
        }

        try {
            map.setTrafficEnabled(false);

            // prefOrder 1 turns the compass on, and prefPriority 1 selects satellite imagery while
            // any other value selects the normal map; with no preference entity the map defaults
            // are kept.
            if (userPreference != null) {
                map.getUiSettings().setCompassEnabled(userPreference.getPrefOrder() == 1);
                if (userPreference.getPrefPriority() == 1) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }

        } catch (Exception ignore) {

        }

        MapWrapperLayout mapWrapperLayout = rootView.findViewById(R.id.mapWrapperLayout);
        mapWrapperLayout.setMap(googleMap, ViewUtils.dpToPx(activity, 59));

    }

    /**
     * Returning false lets the map run its default my-location behaviour after the pin is removed.
     */
    private boolean clearMarker() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
        return false;
    }

    private void placeMarker(GoogleMap googleMap, LatLng latLng) {

        if (marker != null) marker.remove();
        marker = googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapCache.getBitmapDescriptor(activity, R.drawable.red_pin,
                        app.ads.MapUtils.getDefaultSize())));
    }

    /**
     * While the query has changed since the last search, the button acts as Search. Otherwise,
     * once the map is ready, a visible pin wins over the camera centre, and the zoom and camera are
     * stored for the next time the picker opens.
     */
    private void onSubmitClicked(View view) {
        // Cleared before searching so that, unless the query changes again, the next tap confirms
        // a point.
        if (searchPending){
            searchPending = false;
            performSearch();
        }else if (map != null) {

            LatLng coordinates = null;
            if (marker != null && marker.isVisible()) {
                coordinates = marker.getPosition();
            } else {
                coordinates = map.getCameraPosition().target;
            }

            // The point is written to the source or destination according to type, and the zoom
            // handed over is the map's current one, not the argument.
            activity.setCoordinateText(coordinates,type);
            activity.setZoom(map.getCameraPosition().zoom);

            MapUtils.saveCameraPosition(map.getCameraPosition());
            dismiss();
        }
    }

    private void onQueryChanged(String oldValue, String newValue) {
        // Any edit, including a deletion, turns the button into Search until the next search
        // resets its label.
        submitButton.setText(R.string.search2);
        searchPending = true;
    }

    private void restoreSearchText() {
        String textToRestore = null;
        if (type == 0) {
            textToRestore = sourceText;
        } else if (type == 1) {
            textToRestore = destinationText;
        }

        // Nothing is restored for null text or for a type other than 0 and 1.
        if (textToRestore != null) {
            searchView.setSearchText(textToRestore);
            searchView.clearSuggestions();
        }
    }

    private void updateSubmitText() {
        if (type == 0) {
            submitButton.setText(R.string.set_source_location);
        } else {
            submitButton.setText(R.string.set_destination_location);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the first recognition result is used; it is put into the input and searched at
        // once, while a cancelled recognition or null data does nothing.
        if (requestCode == 501 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                List<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (result != null && !result.isEmpty()) {
                    String latLaValue = result.get(0);
                    searchInput.setText(latLaValue);
                    performSearch();
                } else {
                    Toast.makeText(activity, getString(R.string.voice_invalid), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void onSearchResult(LatLng latLng) {

        // Runs on the main thread after geocoding, and the catch covers getString failing once the
        // fragment is detached. Both flags are cleared whether or not a point was found.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            searchInProgress = false;
            searchPending = false;

            if (latLng == null) {
                Toast.makeText(activity, getString(R.string.no_results_found_for_search), Toast.LENGTH_SHORT).show();
            } else moveToLocation(latLng);

        }catch (Exception ignore){}

    }

    private void geocodeQuery(String queryText){
        // Called on a background thread. The blocking geocode result, null when nothing matched,
        // is handed to the main thread because the map and the views are touched there.
        LatLng latLng = DirectionsHttpV2.geocodeAddress(queryText.trim(),activity);
        AppExecutors.runOnMain(() -> onSearchResult(latLng));
    }

    private void showProgressDialog(){
        // Indeterminate and not cancelable, so the user waits until onSearchResult dismisses it.
        progressDialog = new MaterialDialog.Builder(activity)
                .content(R.string.please_wait)
                .cancelable(false).positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .backgroundColorRes(R.color.transparent)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .widgetColorRes(R.color.green)
                .progress(true, 0)
                .show();
        MapUtils.applyDialogTextSizes(progressDialog,activity);
    }

    private void moveToLocation(LatLng latLng){
        if (marker != null){
            marker.remove();
        }
        // The builder leaves bearing and tilt at zero, so a search result always shows north-up
        // and flat at zoom 15, with the old pin replaced.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(15)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(BitmapCache.getBitmapDescriptor(activity,R.drawable.red_pin,app.ads.MapUtils.getDefaultSize()));
        marker = map.addMarker(markerOptions);
    }

    @Override
    public void performSearch(){

        // A second request while a geocode is running is ignored.
        if (searchInProgress) return;
        searchInProgress = true;
        searchView.clearSearchFocus();

        // The button label returns to its set-location text even when the query turns out to be
        // empty.
        AppExecutors.runOnMain(this::updateSubmitText);

        String queryText = searchView.getQuery();
        // A blank query such as "   " resets both flags and shows a toast instead of searching.
        if (queryText == null || queryText.trim().isEmpty()){
            searchPending = false;
            searchInProgress = false;
            Toast.makeText(activity, getString(R.string.location_search_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressDialog();

        // queryText is read here on the main thread and captured for the background task.
        AppExecutors.runInBackground(() -> geocodeQuery(queryText));

    }


    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window spans the full screen width and 80% of its height: for example, 1080 x
            // 2400 px gives 1080 x 1920.
            dialog.getWindow().setLayout(dm.widthPixels, (int) (dm.heightPixels * 0.80));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before super.onDestroy, and any error it throws is ignored.
        try {
            if (adManager != null) {
                adManager.destroy();
            }
        }catch (Exception ignore){}
        super.onDestroy();
    }
}
