// Stand-in for interactive-info-window's InfoWindowManager (library not served): shows and hides an InfoWindow's fragment over its marker.
package com.appolica.interactiveinfowindow;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;

/**
 * Puts an {@link InfoWindow}'s fragment into a container over the map and keeps it above its
 * marker as the camera moves. It takes the map's click and camera listeners (see
 * {@link #onMapReady}) and passes them on to the ones set here; a tap on the map hides the window.
 */
public class InfoWindowManager implements GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    private static final String FRAGMENT_TAG_INFO = "InfoWindow";

    private final FragmentManager fragmentManager;
    private FrameLayout container;
    private GoogleMap googleMap;
    private InfoWindow currentWindow;
    private Animation showAnimation;
    private Animation hideAnimation;
    private boolean hideOnFling;
    private WindowShowListener windowShowListener;
    private GoogleMap.OnMapClickListener onMapClickListener;
    private GoogleMap.OnCameraMoveStartedListener onCameraMoveStartedListener;
    private GoogleMap.OnCameraIdleListener onCameraIdleListener;

    public InfoWindowManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** Adds the window container to the map's parent and drops a window fragment left from before. */
    public void onParentViewCreated(FrameLayout parent, Bundle savedInstanceState) {
        container = new FrameLayout(parent.getContext());
        container.setId(View.generateViewId());
        container.setVisibility(View.INVISIBLE);
        parent.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Fragment old = fragmentManager.findFragmentByTag(FRAGMENT_TAG_INFO);
        if (old != null) {
            fragmentManager.beginTransaction().remove(old).commitNow();
        }
    }

    public void onDestroy() {
        container = null;
        currentWindow = null;
    }

    /** Takes the map's click and camera listeners; set yours on this manager instead. */
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setOnMapClickListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnCameraIdleListener(this);
    }

    /** Shows the window's fragment over its marker, in place of any window shown before. */
    public void show(InfoWindow window, boolean animated) {
        FrameLayout view = container;
        if (view == null) {
            return;
        }
        InfoWindow previous = currentWindow;
        currentWindow = window;
        if (previous != null && previous != window && windowShowListener != null) {
            windowShowListener.onWindowHidden(previous);
        }
        fragmentManager.beginTransaction()
                .replace(view.getId(), window.getWindowFragment(), FRAGMENT_TAG_INFO)
                .commitNow();
        view.setVisibility(View.VISIBLE);
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                place();
                return true;
            }
        });
        place();
        if (windowShowListener != null) {
            windowShowListener.onWindowShowStarted(window);
        }
        if (animated && showAnimation != null) {
            view.startAnimation(showAnimation);
            view.postDelayed(() -> shown(window), showAnimation.getDuration());
        } else {
            shown(window);
        }
    }

    private void shown(InfoWindow window) {
        if (currentWindow == window && windowShowListener != null) {
            windowShowListener.onWindowShown(window);
        }
    }

    /** Hides the window (after the hide animation when animated) and removes its fragment. */
    public void hide(InfoWindow window, boolean animated) {
        FrameLayout view = container;
        if (view == null) {
            return;
        }
        if (windowShowListener != null) {
            windowShowListener.onWindowHideStarted(window);
        }
        if (animated && hideAnimation != null && currentWindow == window) {
            view.startAnimation(hideAnimation);
            view.postDelayed(() -> hidden(window), hideAnimation.getDuration());
        } else {
            hidden(window);
        }
    }

    private void hidden(InfoWindow window) {
        Fragment fragment = window.getWindowFragment();
        if (fragment.isAdded()) {
            fragmentManager.beginTransaction().remove(fragment).commitNow();
        }
        if (currentWindow == window) {
            currentWindow = null;
            if (container != null) {
                container.clearAnimation();
                container.setVisibility(View.INVISIBLE);
            }
        }
        if (windowShowListener != null) {
            windowShowListener.onWindowHidden(window);
        }
    }

    /** Centres the container on the marker's point, its bottom offsetY pixels above it. */
    private void place() {
        InfoWindow window = currentWindow;
        if (window == null || container == null || googleMap == null) {
            return;
        }
        Point point = googleMap.getProjection().toScreenLocation(window.getPosition());
        container.setX(point.x - container.getWidth() / 2f);
        container.setY(point.y - container.getHeight() - window.getMarkerSpec().getOffsetY());
    }

    @Override
    public void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
        if (currentWindow != null) {
            hide(currentWindow, true);
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    @Override
    public void onCameraMove() {
        place();
    }

    @Override
    public void onCameraIdle() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setShowAnimation(Animation animation) {
        showAnimation = animation;
    }

    public void setHideAnimation(Animation animation) {
        hideAnimation = animation;
    }

    /** Kept only: the map stand-in has no fling gesture. */
    public void setHideOnFling(boolean hideOnFling) {
        this.hideOnFling = hideOnFling;
    }

    public void setWindowShowListener(WindowShowListener listener) {
        windowShowListener = listener;
    }

    /** Told when a window starts to show, is shown, starts to hide and is hidden. */
    public interface WindowShowListener {
        void onWindowShowStarted(InfoWindow infoWindow);

        void onWindowShown(InfoWindow infoWindow);

        void onWindowHideStarted(InfoWindow infoWindow);

        void onWindowHidden(InfoWindow infoWindow);
    }
}
