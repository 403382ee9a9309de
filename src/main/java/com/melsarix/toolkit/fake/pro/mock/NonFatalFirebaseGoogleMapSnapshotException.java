/*
 * A runtime exception built either from a message or by wrapping another exception as its cause.
 */
package com.melsarix.toolkit.fake.pro.mock;

public class NonFatalFirebaseGoogleMapSnapshotException extends RuntimeException {
    public NonFatalFirebaseGoogleMapSnapshotException(String message) {
        super(message);
    }

    public NonFatalFirebaseGoogleMapSnapshotException(Exception e) {
        super(e);
    }
}
