/*
 * A map dialog where the user drops numbered pins, searches for places by typed or spoken text,
 * and sends the pin positions to the host LocationsActivity. onAttach keeps the host, onCreate
 * reads the preference and saved coordinates from the arguments, and onCreateView inflates the
 * layout, requests the map asynchronously and wires up the submit button and search view. onStart
 * then sizes the window. Once the map is ready, setupMap configures it and redraws the saved pins.
 * The markers list stays ordered so that each pin's label equals its index plus one. A text search
 * geocodes on a background thread and hands the result to onSearchResult on the main thread.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButton;
import com.google.maps.android.ui.IconGenerator;
import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;
import com.melsarix.toolkit.fake.pro.directions.DirectionsHttpV2;
import com.melsarix.toolkit.fake.pro.fragments.MapWrapperLayout;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;
import com.solraNia.BannerAdManager;

import java.util.ArrayList;
import java.util.List;

import app.alarm.MapUtils;
import app.ads.AppExecutors;
import app.ads.BitmapCache;
import app.ui.ViewUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class RoutingMapDialogFragment extends SearchBaseFragment {
    /**
     * Ordered pins; pin i is labelled i+1. Adding always appends to the end, and removeMarker
     * rebuilds every label after a removal.
     */
    private final List markers = new ArrayList();
    /**
     * Set only in onAttach, and only when the host is a LocationsActivity.
     */
    private LocationsActivity activity;
    private FloatingSearchView searchView;
    private GoogleMap map;
    /**
     * Progress dialog for the current search. It is created in showProgressDialog and dismissed in
     * onSearchResult.
     */
    private MaterialDialog dialog;
    private View rootView;
    private MaterialButton submitButton;
    private BannerAdManager adManager;
    /**
     * Pin size in pixels, assigned at the end of onCreateView and used by combineIcon for every
     * pin this class draws.
     */
    private int mapIconSize;
    private UserPreferenceEntity preference;
    /**
     * Newline-separated "lat,lng" pairs taken from the arguments and turned into pins by
     * restoreSavedMarkers.
     */
    private String savedCoordinates;
    /**
     * Blocks a second search while one is running. performSearch sets it, and it is cleared when
     * the result arrives or when the query is empty.
     */
    private boolean searchInProgress;
    /**
     * Set by a query edit: the button then reads Search and searches instead of submitting.
     */
    private boolean searchPending;



    /**
     * The label is the current count plus one, so the first pin reads "1" and each later pin
     * continues the sequence.
     */
    private void addMarkerAt(LatLng point) {
        Marker marker = createMarker(point, String.valueOf(markers.size() + 1));
        markers.add(marker);
    }

    /**
     * Returning true consumes the click, so the map does not run its default marker behaviour; the
     * tapped pin is simply removed.
     */
    private boolean onMarkerClicked(Marker marker) {
        removeMarker(marker);
        return true;

    }

    /**
     * Runs once the async map is ready. Every click listener and every restored pin depends on map
     * being assigned here first.
     */
    private void setupMap(SupportMapFragment mapFragment, GoogleMap googleMap) {
        this.map = googleMap;
        CameraPosition savedPosition = MapUtils.loadCameraPosition(activity);
        // moveCamera jumps to the saved camera position without animation. With nothing saved, the
        // map keeps its default position.
        if (savedPosition != null) this.map.moveCamera(CameraUpdateFactory.newCameraPosition(savedPosition));

        this.map.setOnMapClickListener(latLng -> {
            addMarkerAt(latLng);
        });

        this.map.setOnMarkerClickListener(marker -> {
            return onMarkerClicked(marker);
        });

        // setMyLocationEnabled throws SecurityException when location permission is missing.
        // Catching it lets the map work without the location layer.
        try {
            this.map.setMyLocationEnabled(true);
            this.map.getUiSettings().setMyLocationButtonEnabled(true);
        } catch (SecurityException ignored) {
        }

        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setMapToolbarEnabled(false);
        this.map.getUiSettings().setZoomGesturesEnabled(true);

        try {
            MapUtils.adjustMapControls(mapFragment.getView());
        } catch (Exception ignored) {

        }

        try {

            this.map.setTrafficEnabled(false);

            // The compass is shown only when prefOrder is 1, and satellite view is used only when
            // prefPriority is 1. Without a preference, the compass and map type keep their
            // defaults.
            if (preference != null) {
                this.map.getUiSettings().setCompassEnabled(preference.getPrefOrder() == 1);
                if (preference.getPrefPriority() == 1) {
                    this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else {
                    this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }

        } catch (Exception e) {

        }

        MapWrapperLayout mapWrapperLayout = rootView.findViewById(R.id.mapWrapperLayout);

        mapWrapperLayout.setMap(googleMap, ViewUtils.dpToPx(activity, 59.0F));
        // Saved pins are drawn only after the map and its settings are in place, since each pin is
        // added to this map.
        restoreSavedMarkers();
    }

    private static void dismissDialog(MaterialDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * While the button reads Search, it searches. With no pins, a one-button notice appears and the
     * dialog stays open. Otherwise the positions go out in label order, with the current zoom, and
     * the dialog closes.
     */
    private void onSubmitClicked(View view) {
        if (searchPending) {
            performSearch();
            return;
        }
        if (markers.isEmpty()) {

            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .title(getResources().getString(R.string.select_title))
                    .content(getResources().getString(R.string.select_content))
                    .positiveText(getResources().getString(R.string.back))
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

            // The positive button dismisses the notice explicitly through this listener.
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> dismissDialog(dialog, v));
            return;
        }


        // Positions are collected in list order, which is the same as label order.
        List latLngList = new ArrayList(markers.size());
        for (Marker marker : (List<Marker>) markers) {
            latLngList.add(marker.getPosition());
        }

        activity.populateCoordinates(latLngList, map.getCameraPosition().zoom);

        dismiss();
    }


    /**
     * Any query edit turns the button into Search until the next search starts.
     */
    private void onQueryChanged(String oldQuery, String newQuery) {
        submitButton.setText(R.string.search2);
        searchPending = true;
    }

    //region set search results

    private void onSearchResult(LatLng latLng) {
        // Runs on the main thread. The progress dialog closes and the guard clears before the null
        // check, so a search with no result still allows the next one. Any exception is swallowed.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            searchInProgress = false;
            if (latLng == null) {
                Toast.makeText(activity, getString(R.string.no_results_found_for_search), Toast.LENGTH_SHORT).show();
                return;
            }
            // A found place both moves the camera and adds a new pin there.
            moveCameraTo(latLng);
        } catch (Exception ignored) {
        }
    }
    //endregion

    private void searchLocation(String query) {
        // Runs on a background thread from performSearch. Only the geocoding happens here; the
        // result is posted back to the main thread.
        String trimmedQuery = query.trim();

        LatLng latLng = DirectionsHttpV2.geocodeAddress(trimmedQuery, activity);

        AppExecutors.runOnMain(() -> onSearchResult(latLng));
    }

    /**
     * Each line must split into exactly two comma-separated parts; other lines are skipped. For
     * example, "48.85, 2.35\n51.5,-0.12" gives pins 1 and 2. A part that is not a number makes
     * Double.parseDouble throw NumberFormatException.
     */
    private void restoreSavedMarkers() {
        if (savedCoordinates != null && !savedCoordinates.isEmpty()) {
            String[] coordinatePairs = savedCoordinates.split("\\n");
            for (String pair : coordinatePairs) {
                String[] latLngPair = pair.split(",");
                if (latLngPair.length == 2) {
                    String latStr = latLngPair[0].trim();
                    String lngStr = latLngPair[1].trim();
                    LatLng latLng = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lngStr));
                    // Restored pins use MarkerFactory, which has the same red_pin_close pin and
                    // label layout as createMarker in this class.
                    Marker marker = MarkerFactory.createRedCloseMarker(activity, map, latLng, String.valueOf(markers.size() + 1));
                    markers.add(marker);
                }
            }

            if (!markers.isEmpty()) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : (List<Marker>) markers) {
                    builder.include(marker.getPosition());
                }

                LatLngBounds bounds = builder.build();

                // The bounds are fitted to the full screen size with padding of 35% of the screen
                // width. On a 1080-pixel-wide screen that is 378 pixels.
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                int widthPadding = (int) (width * 0.35);

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, widthPadding);
                map.moveCamera(cu);
            }
        }
    }

    /**
     * Removes the tapped pin and then redraws every remaining pin with its new index label. For
     * example, with pins 1, 2 and 3, tapping 2 leaves two pins labelled 1 and 2 at the positions
     * of the old 1 and 3.
     */
    private void removeMarker(Marker marker) {
        markers.remove(marker);
        marker.remove();

        List updated = new ArrayList();

        for (int i = 0; i < markers.size(); i++) {

            Marker existing = (Marker) markers.get(i);

            existing.remove();

            LatLng pos = existing.getPosition();
            String label = String.valueOf(i + 1);

            updated.add(createMarker(pos, label));
        }

        // The redrawn markers replace the old entries in the same order, so labels and list
        // indexes stay in step.
        markers.clear();
        markers.addAll(updated);

    }

    /**
     * An indeterminate spinner that cannot be cancelled, so the user cannot close it; only
     * onSearchResult dismisses it.
     */
    private void showProgressDialog() {
        dialog = new MaterialDialog.Builder(activity)
                .content(R.string.please_wait)
                .cancelable(false)
                .positiveColorRes(R.color.positive_text_color)
                .neutralColorRes(R.color.neutral_text_color)
                .negativeColorRes(R.color.negative_text_color)
                .backgroundColorRes(R.color.transparent)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                .widgetColorRes(R.color.green)
                .progress(true, 0)
                .show();
        MapUtils.applyDialogTextSizes(dialog, activity);

    }

    /**
     * Animates the camera to zoom 15 on the point and then appends a pin with the next label
     * number.
     */
    private void moveCameraTo(LatLng latLng) {

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(15f)
                .build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        Marker marker = createMarker(latLng, String.valueOf(markers.size() + 1));
        markers.add(marker);
    }

    /**
     * Mirrors MarkerFactory.createMarker, but always uses the red_pin_close drawable and this
     * fragment's mapIconSize. If addMarker returns null, null is returned and that null is stored
     * in the markers list.
     */
    private Marker createMarker(LatLng latLng, String text) {
        TextView textView = createLabelView();
        textView.setText(text);


        MarkerOptions markerOptions = new MarkerOptions().position(latLng);
        Marker marker = map.addMarker(markerOptions);

        IconGenerator iconGenerator = new IconGenerator(activity);
        iconGenerator.setContentView(textView);
        iconGenerator.setColor(0xFFFAFAFA);

        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(combineIcon(BitmapCache.getBitmap(activity,R.drawable.red_pin_close),
                    iconGenerator.makeIcon())));
        }

        return marker;
    }

    private TextView createLabelView() {
        TextView textView = new TextView(activity);

        textView.setTextColor(Color.BLACK);
        textView.setPadding(20, 0, 20, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen._16sdp));
        textView.setTypeface(null, Typeface.BOLD);

        return textView;
    }

    /**
     * Same drawing as MarkerFactory.combineIcons, but the pin size comes from the mapIconSize
     * field, computed once, instead of being read from resources on every call.
     */
    public Bitmap combineIcon(Bitmap pin, Bitmap label) {
        // Resize the pin bitmap to the map icon size
        Bitmap resizedPin = Bitmap.createScaledBitmap(pin, mapIconSize, mapIconSize, false);

        // Create a new bitmap with height = label height + pin height
        int totalHeight = label.getHeight() + resizedPin.getHeight();
        Bitmap combined = Bitmap.createBitmap(resizedPin.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(combined);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Center the label horizontally above the resized pin
        int labelX = (resizedPin.getWidth() - label.getWidth()) / 2;

        // Draw pin at the bottom, label at the top
        canvas.drawBitmap(resizedPin, 0, label.getHeight(), paint);
        canvas.drawBitmap(label, labelX, 0, paint);

        return combined;
    }

    /**
     * Starts a geocoding search for the current query unless one is already running. Because it
     * clears searchPending and restores the Submit text first, the button goes back to submitting
     * even if the query later turns out to be empty.
     */
    @Override
    public void performSearch() {
        if (searchInProgress) return;
        searchInProgress = true;
        searchPending = false;
        submitButton.setText(R.string.submit);

        searchView.clearSearchFocus();

        String query = searchView.getQuery();
        if (query != null && !query.trim().isEmpty()) {
            showProgressDialog();
            // The query string is captured before the background task starts, so later edits do
            // not change the search that is already running.
            AppExecutors.runInBackground(() -> searchLocation(query));
        } else {
            searchInProgress = false;
            Toast.makeText(activity, getString(R.string.location_search_invalid), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 501 matches the speech recognition request started from the search menu.
        // The first entry in the result list is put into the search field and searched.
        if (requestCode == 501 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList resultList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (resultList == null || resultList.isEmpty()) {
                Toast.makeText(activity, getString(R.string.voice_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
            String topResult = (String) resultList.get(0);
            // searchInput is an inherited field, assigned in onCreateView.
            searchInput.setText(topResult);
            performSearch();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of any other type leaves activity unset.
        if (context instanceof LocationsActivity) {
            activity = (LocationsActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            // Any exception while reading is swallowed. If the cast of the preference fails,
            // savedCoordinates is never read and both fields stay null.
            try {
                preference = (UserPreferenceEntity) getArguments().get("userPreferenceEntity");
                savedCoordinates = getArguments().getString("savedCoordinates");
            } catch (Exception e) {

            }


        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the window has content, which is why it is done
        // here, before the view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.routing_map_fragment, container);

        FrameLayout adContainer = rootView.findViewById(R.id.adViewContainer);
        this.adManager = BannerAdManager.create(activity, adContainer);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        if (mapFragment != null) {
            // The map arrives asynchronously, so setupMap runs later. The block below handles only
            // the map fragment's own views.
            mapFragment.getMapAsync(map -> setupMap(mapFragment, map));
            try {
                View mapView = mapFragment.getView();
                // Moves the map's built-in my-location button and one toolbar child, found by id
                // and tag, so they sit above the zoom controls. Any missing view or failed cast
                // throws, the exception is swallowed, and the default layout stays.
                if (mapView != null && mapView.findViewById(Integer.parseInt("1")) != null) {
                    View myLocationButton = mapView.findViewWithTag("GoogleMapMyLocationButton");
                    View zoomControls = mapView.findViewWithTag("GoogleMapZoomInButton");
                    View zoomControlsParent = (View) zoomControls.getParent();
                    RelativeLayout.LayoutParams myLocationLayoutParams = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();
                    myLocationLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    myLocationLayoutParams.addRule(RelativeLayout.ABOVE, zoomControlsParent.getId());
                    int mypos = Integer.parseInt("1");
                    ViewGroup toolbarParent = (ViewGroup) mapView.findViewById(mypos).getParent();

                    if (toolbarParent != null) {
                        View toolbarChild = toolbarParent.getChildAt(4);
                        if (toolbarChild != null) {
                            RelativeLayout.LayoutParams parentLayoutParams = (RelativeLayout.LayoutParams) toolbarChild.getLayoutParams();
                            parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                            parentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                            parentLayoutParams.addRule(RelativeLayout.ABOVE, zoomControlsParent.getId());
                        }
                    }
                }
            } catch (Exception ignore) {

            }
        }


        submitButton = rootView.findViewById(R.id.submitButton);
        submitButton.setText(R.string.submit);
        // The same button either submits the pins or runs a search, depending on searchPending.
        submitButton.setOnClickListener(view -> onSubmitClicked(view));

        searchView = rootView.findViewById(R.id.floating_search_view);
        searchView.setLeftActionMode(2);
        searchView.setShowKeyboardOnFocus(true);
        searchInput = searchView.findViewById(R.id.search_bar_text);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen._20sdp));

        // Any change to the query switches the button into Search mode through onQueryChanged.
        searchView.setOnQueryChangeListener((oldQuery, newQuery) -> onQueryChanged(oldQuery, newQuery));

        searchInput.addTextChangedListener(textWatcher);

        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                // Only the menu item with order 300 starts voice input, with silence lengths of
                // 1500 milliseconds. If no speech activity can be started, the exception is caught
                // and a store page is opened instead.
                if (item.getOrder() == Integer.parseInt("300")) {
                    getSearchView(RoutingMapDialogFragment.this).clearSearchFocus();
                    try {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, Integer.parseInt("1500"));
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, Integer.parseInt("1500"));
                        startActivityForResult(intent, 501);
                    } catch (Exception e) {
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox");
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);
                        getLocationsActivity(RoutingMapDialogFragment.this).startActivity(storeIntent);
                    }
                }
            }

            @Override
            public void onSuggestionRemoved(SearchSuggestion searchSuggestion, boolean refresh) {

            }
        });

        // Pressing the keyboard search key runs the same search path as the button in Search mode.
        searchInput.setOnSearchKeyListener(() -> performSearch());

        // Read here once and used for every pin the map draws after it is ready.
        mapIconSize = activity.getResources().getDimensionPixelSize(R.dimen._40sdp);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The banner is released before super.onDestroy, and any failure in destroy is ignored.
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

    @Override
    public void onStart() {
        super.onStart();

        // The dialog window is sized to the full screen width and 80% of the screen height; on a
        // 1080x2400 screen that is 1080x1920. The window background is made transparent.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dialogWidth = width;
        int dialogHeight = (int) (height * 0.80);

        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Static accessors that the anonymous menu listener uses to reach the activity and search view
     * of the enclosing fragment.
     */
    private static LocationsActivity getLocationsActivity(RoutingMapDialogFragment mapDialogFragment) {
        return mapDialogFragment.activity;
    }

    private static FloatingSearchView getSearchView(RoutingMapDialogFragment mapDialogFragment) {
        return mapDialogFragment.searchView;
    }


}
