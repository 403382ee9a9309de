// Stand-in for Play services' PendingResult (no Play services here): a call's result, handed over on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** The result of a client call, delivered to a callback on the main thread. */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
