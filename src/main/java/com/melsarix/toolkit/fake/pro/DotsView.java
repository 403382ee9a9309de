/*
 * A single static accessor returns the PBE password as a char array, a new one per call, so a
 * caller may wipe it after use.
 */
package com.melsarix.toolkit.fake.pro;

/**
 * Holds the password of the PBE cipher that AppSettings.createCipher builds for the backups.
 */
public abstract class DotsView {
    /**
     * The password is a hidden piece that the sources do not hold, so it is empty.
     */
    public static char[] getAnimationRes() {
        return new char[0];
    }
}
