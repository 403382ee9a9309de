/*
 * Info card fragment for a map point. It reads fromSearch, latitude, longitude and zoom from its
 * arguments, rounds the coordinates to six decimals and shows them in a card sized to 85% of the
 * screen width. Its close, directions and share buttons post events on the default EventBus, while
 * copy puts the coordinates on the clipboard. When opened from search it also offers a start-mock
 * action: this checks that mock locations are allowed, posts a pinned LocationEvent and a
 * LatLngPair, and calls the ad manager.
 */
package app.favorites;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.nativead.NativeAd;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.greenrobot.eventbus.EventBus;

import app.alarm.MapUtils;
import app.ads.AdManager;
import app.ads.BaseFragment;
import app.ads.ToastWrapper;

public class InfoWindowFragment extends BaseFragment {

    /**
     * Both start at -1 and stay there when the fragment has no arguments bundle.
     */
    private double mLatitude = -1, mLongitude = -1;
    /**
     * Defaults to 18 when the bundle lacks a zoom entry, and stays 0 when there is no bundle at
     * all.
     */
    private float zoom;
    private AppCompatActivity activity;
    private boolean mFromSearch;
    private NativeAd nativeAd;
    private int screenWidth;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // activity stays null for other hosts, but copy and start-mock use it unchecked, so the
        // host must be an AppCompatActivity.
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_window_form_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // The ad is released before super tears down the view hierarchy.
        destroyAd();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(
            @NonNull final View view,
            final Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle bundle = this.getArguments();

        if (bundle != null) {
            // getBoolean returns false when the key is absent, and false hides the start-mock
            // layout.
            mFromSearch = bundle.getBoolean("fromSearch");
            mLatitude = bundle.getDouble("latitude");
            mLongitude = bundle.getDouble("longitude");
            zoom = bundle.getFloat("zoom", 18f);

            // Rounds HALF_UP to six places; for example 12.3456785 becomes 12.345679. valueOf uses
            // the double's shortest decimal string, so rounding acts on the digits that would be
            // printed.
            mLatitude = BigDecimal.valueOf(mLatitude).setScale(6, RoundingMode.HALF_UP).doubleValue();
            mLongitude = BigDecimal.valueOf(mLongitude).setScale(6, RoundingMode.HALF_UP).doubleValue();

        }

        view.findViewById(R.id.contentLayout).setOnClickListener(v -> onContentClick(v));

        // Resources.getSystem() reports the whole display, not this window. For example, a display
        // 1080 px wide gives (int) 918.0, which is 918 px.
        screenWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.85f);
        view.findViewById(R.id.rootLayout).getLayoutParams().width = screenWidth;
        
        final TextView latitudeView = view.findViewById(R.id.latitude);
        final TextView longitudeView = view.findViewById(R.id.longitude);
        latitudeView.setText(String.valueOf(mLatitude));
        longitudeView.setText(String.valueOf(mLongitude));
        
        final View layStartMock = view.findViewById(R.id.mockLocationStartLayout);
        
        // From search, the content section is hidden and only the start-mock row is active;
        // otherwise the start-mock row is hidden instead.
        if (mFromSearch) {
            view.findViewById(R.id.contentParent).setVisibility(View.GONE);
            layStartMock.setOnClickListener(v -> startMockLocation(v));
        } else {
            layStartMock.setVisibility(View.GONE);
        }
        
        view.findViewById(R.id.close_layout).setOnClickListener(v -> onCloseClick(v));
        view.findViewById(R.id.directionsIv).setOnClickListener(v -> onDirectionsClick(v));
        view.findViewById(R.id.copyIv).setOnClickListener(v -> copyCoordinates(v));
        view.findViewById(R.id.shareIv).setOnClickListener(v -> onShareClick(v));

    }

    private static void onCloseClick(final View view) {
        // Only posts true; the subscriber decides what closing means, and this fragment does not
        // remove itself.
        EventBus.getDefault().post(new MapToggleEvent(true));
    }

    // Consumes clicks so they do not reach the views below.
    private static void onContentClick(final View view) {
    }

    private void onDirectionsClick(final View view) {
        EventBus.getDefault().post(new RouteDataEvent(mLatitude, mLongitude, zoom));
    }

    private void copyCoordinates(final View view) {
        // Plain double concatenation: for example 12.345679 and 98.7654 give "12.345679,98.7654".
        // Magnitudes below 0.001 print in exponent form, such as 1.0E-4.
        String coordinates = mLatitude + "," + mLongitude;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string._coordinates), coordinates);
        clipboard.setPrimaryClip(clip);
        ToastWrapper.showShortRes(activity, R.string.coordinates_copied);
    }

    private void onShareClick(final View view) {
        // Carries the same three values as RouteDataEvent, but as a different type, so subscribers
        // can tell the share button from directions.
        EventBus.getDefault().post(new HistoryRouteEvent(mLatitude, mLongitude, zoom));
    }

    private void startMockLocation(final View view) {
        // When isMockLocationAllowed is false, showInstructions runs and nothing is posted.
        if (!MapUtils.isMockLocationAllowed(activity)) {
            MapUtils.showInstructions(activity);
            return;
        }
        // Fields are set one by one; selectedIndex keeps its -1 default and isSet stays false.
        LocationEvent event = new LocationEvent();
        event.latitude = mLatitude;
        event.longitude = mLongitude;
        event.zoom = zoom;
        event.isPinned = true;
        // The stop request comes before activate, so any existing mock is told to stop before the
        // new one is switched on.
        MockLocations.getInstance().requestStop();
        // The map takes a location event only while a mock is active (as MainActivity's mock-here does).
        MockLocations.getInstance().activate();

        EventBus.getDefault().post(event);
        final AdManager adManager = AdManager.getOrCreate(activity);
        // Ad handling is left to AdManager after the location is posted; whether an ad appears on
        // this call is decided there.
        adManager.showEveryNth(activity);

        try {
            // The coordinates were already rounded in onViewCreated, so rounding again leaves them
            // unchanged. Any exception here only skips posting the LatLngPair.
            final double latitude = BigDecimal.valueOf(mLatitude).setScale(6, RoundingMode.HALF_UP).doubleValue();
            final double longitude = BigDecimal.valueOf(mLongitude).setScale(6, RoundingMode.HALF_UP).doubleValue();

            EventBus.getDefault().post(new LatLngPair(latitude, longitude));
        } catch (final Exception e) {
        }
    }

    private void destroyAd() {
        // Errors from destroy are swallowed so view teardown always continues.
        try {
            if (nativeAd != null) {
                nativeAd.destroy();
            }
        } catch (final Exception e) {
        }
    }

}
