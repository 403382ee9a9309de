/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.melsarix.toolkit.fake.pro.activity;

public abstract class AbstractBase {
}
