/*
 * Holds one elevation value as a whole number; @Keep and @KeepName preserve the class and field
 * name so that Gson can still fill it by name after code shrinking.
 */
package com.melsarix.toolkit.fake.pro.mock.elevation;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;
import com.google.gson.annotations.Expose;

@Keep
public class Result {

    @KeepName
    @Expose
    private long elevation;

    public long getElevation() {
        return elevation;
    }

    public void setElevation(long elevation) {
        this.elevation = elevation;
    }
}
