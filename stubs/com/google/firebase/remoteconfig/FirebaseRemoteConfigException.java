// Stand-in for Remote Config's exception (Google's servers are not here).
package com.google.firebase.remoteconfig;

import com.google.firebase.FirebaseException;

/** An error of Remote Config, handed to ConfigUpdateListener.onError. */
public class FirebaseRemoteConfigException extends FirebaseException {

    public FirebaseRemoteConfigException(String detailMessage) {
        super(detailMessage);
    }
}
