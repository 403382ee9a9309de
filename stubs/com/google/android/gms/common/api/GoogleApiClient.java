// Stand-in for Play services' GoogleApiClient (no Play services here): connects at once and calls onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of the Play services stand-ins. There is no service to bind, so {@link #connect()}
 * succeeds at once and calls onConnected on the main thread; the location stand-ins work through
 * the client's context.
 */
public class GoogleApiClient {

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = new ArrayList<>(builder.callbacks);
    }

    public Context getContext() {
        return context;
    }

    /** Connects, unless already connected, and tells every ConnectionCallbacks on the main thread. */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) {
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /** As in Play services, mock mode stays on only while the client that set it is connected. */
    public void disconnect() {
        connected = false;
        com.google.android.gms.location.LocationServices.FusedLocationApi.setMockMode(this, false);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Builds a client from a context, its callbacks and the APIs it uses. */
    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Never called back: connecting to the stand-ins does not fail. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API is dropped. Play services' build() throws IllegalArgumentException when no API
         * was added, and this stub skips that check.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        /**
         * This stub never calls it, as it has no service connection to lose; Play services calls
         * it when that connection drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
