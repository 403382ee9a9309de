// Stand-in for interactive-info-window's MapInfoWindowFragment (library not served): the map stand-in plus an InfoWindowManager.
package com.appolica.interactiveinfowindow.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * A fragment holding a {@link MapView} and, over it, the container of an {@link InfoWindowManager}.
 * Its manager exists once the view is created; it gets the map as soon as the map is ready.
 */
public class MapInfoWindowFragment extends Fragment {

    private MapView mapView;
    private InfoWindowManager infoWindowManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mapView = new MapView(inflater.getContext());
        root.addView(mapView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        infoWindowManager = new InfoWindowManager(getChildFragmentManager());
        infoWindowManager.onParentViewCreated((FrameLayout) view, savedInstanceState);
        mapView.getMapAsync(map -> infoWindowManager.onMapReady(map));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        infoWindowManager.onDestroy();
        mapView = null;
    }

    /** The manager that shows and hides InfoWindows over this map; null before the view exists. */
    public InfoWindowManager infoWindowManager() {
        return infoWindowManager;
    }

    /** The callback gets the map on the main thread. Call it once the view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mapView.getMapAsync(callback);
    }
}
