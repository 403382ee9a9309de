/*
 * Read-only Gson model: the fields are private with no setters, so Gson fills them by reflection.
 * @Keep and @KeepName stop shrinking from renaming the class or its fields, which would break the
 * match with the JSON keys. @Expose matters only when the Gson instance skips unexposed fields.
 */
package com.melsarix.toolkit.fake.pro.activity;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one thumbnail entry read back from a backup file: the PNG's absolute path and its
 * content in URL-safe Base64, under the keys that {@link ThumbnailBackupDataGenerator#generateJson}
 * writes ("path", "base64").
 */
@Keep
public class ThumbnailBackupData {
    @Expose
    @SerializedName("path")
    @KeepName
    private String path;

    @Expose
    @SerializedName("base64")
    @KeepName
    private String base64;

    public String getPath() {
        return path;
    }

    public String getBase64() {
        return base64;
    }
}
