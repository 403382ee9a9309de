/*
 * Dispatches a result Intent to one of five actions chosen by mode. Mode 0 goes back to
 * MainActivity's mock-location handler. Modes 1 to 3 open the coordinates, routing or
 * multi-point-route screens, seeded with the intent's position. Mode 4 posts the position to the
 * default EventBus, and any other mode does nothing.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import org.greenrobot.eventbus.EventBus;

import app.favorites.LatLngZoomEvent;

public abstract class IntentRouter {

    public static void route(MainActivity activity, Intent data, int mode) {
        switch (mode) {
            case 0:
                activity.handleMockLocationIntent(data);
                break;

            case 1:
                openCoordinates(activity, data);
                break;

            case 2:
                openRouting(activity, data);
                break;

            case 3:
                openMultiPointRoute(activity, data);
                break;

            case 4:
                postLocationEvent(data);
                break;

            default:
                // no-op
                break;
        }
    }

    /* ---------- Location Extras ---------- */

    private static final class LocationExtras {
        final double latitude;
        final double longitude;
        final float zoom;

        /**
         * Missing extras default to -1, so an intent without latitude yields -1 rather than
         * failing, and those -1 values are forwarded unchanged to the opened screens or the event.
         */
        private LocationExtras(Intent data) {
            this.latitude = data.getDoubleExtra("latitude", -1);
            this.longitude = data.getDoubleExtra("longitude", -1);
            this.zoom = data.getFloatExtra("zoom", -1);
        }

        static LocationExtras from(Intent data) {
            return new LocationExtras(data);
        }
    }

    /* ---------- Feature Openers ---------- */

    private static void openCoordinates(MainActivity activity, Intent data) {

        LocationExtras extras = LocationExtras.from(data);

        // Zoom is read but not passed on here; only the coordinates and the fromHistoryFav flag
        // are.
        Intent intent = new Intent(activity, CoordinatesActivity.class);
        intent.putExtra("fromHistoryFav", true);
        intent.putExtra("latitude", extras.latitude);
        intent.putExtra("longitude", extras.longitude);

        // The result returns to MainActivity.onActivityResult under request code 87; routing and
        // multi-point routing use 570 and 8037.
        activity.startActivityForResult(
                intent,
                87
        );
    }

    private static void openRouting(MainActivity activity, Intent data) {

        LocationExtras extras = LocationExtras.from(data);

        Intent intent = new Intent(activity, RoutingActivity.class);
        intent.putExtra("latitude", extras.latitude);
        intent.putExtra("longitude", extras.longitude);
        intent.putExtra("zoom", extras.zoom);

        activity.startActivityForResult(
                intent,
                570
        );
    }

    private static void openMultiPointRoute(MainActivity activity, Intent data) {

        LocationExtras extras = LocationExtras.from(data);

        Intent intent = new Intent(activity, MultiPointRouteActivity.class);
        intent.putExtra("fromHistoryFav", true);
        intent.putExtra("latitude", extras.latitude);
        intent.putExtra("longitude", extras.longitude);
        intent.putExtra("zoom", extras.zoom);

        activity.startActivityForResult(
                intent,
                8037
        );
    }

    private static void postLocationEvent(Intent data) {

        LocationExtras extras = LocationExtras.from(data);

        // Unlike the other modes, nothing is started here; any registered LatLngZoomEvent
        // subscriber receives the position and zoom.
        EventBus.getDefault().post(
                new LatLngZoomEvent(
                        new LatLng(extras.latitude, extras.longitude),
                        extras.zoom
                )
        );
    }
}
