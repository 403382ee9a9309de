package com.melsarix.toolkit.fake.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The joystick's step field takes a number with at most two decimals. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DecimalInputFilterTest {
    @Test
    public void acceptsUpToTwoDecimalsAndRejectsMore() {
        DecimalInputFilter filter = new DecimalInputFilter(2);
        assertNull(filter.filter("4", 0, 1, new SpannedString("12.3"), 4, 4));
        assertEquals("", filter.filter("5", 0, 1, new SpannedString("12.34"), 5, 5));
        assertEquals("", filter.filter(",", 0, 1, new SpannedString("1"), 1, 1));
    }
}
