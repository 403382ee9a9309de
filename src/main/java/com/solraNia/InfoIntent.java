/*
 * An Intent subclass that adds no members and behaves exactly like Intent.
 */
package com.solraNia;

import android.content.Intent;

public class InfoIntent extends Intent {}
