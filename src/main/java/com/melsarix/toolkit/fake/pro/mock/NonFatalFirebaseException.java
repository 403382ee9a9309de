/*
 * A runtime exception that wraps another exception as its cause.
 */
package com.melsarix.toolkit.fake.pro.mock;

public class NonFatalFirebaseException extends RuntimeException {

    public NonFatalFirebaseException(Exception e) {
        super(e);
    }

}
