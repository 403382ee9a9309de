/*
 * Collects the PNG files directly inside the app's internal files directory, reads each one fully
 * and Base64-encodes it. It returns a JSON array of objects with the keys "path" and "base64". The
 * reading happens in the constructor, so creating one instance per file is what loads the data.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.common.util.IOUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class ThumbnailBackupDataGenerator {
    @Expose
    @SerializedName("path")
    @KeepName
    public final String path;
    @Expose
    @SerializedName("base64Data")
    @KeepName
    public final String base64Data;

    /**
     * Reads the whole file into memory and lets an IOException propagate. The encoding uses the
     * URL-safe alphabet with no line breaks and no padding, so a 10-byte file gives 14 characters
     * instead of 16.
     */
    public ThumbnailBackupDataGenerator(final String filePath) throws IOException {
        path = filePath;
        try (final FileInputStream inputStream = new FileInputStream(filePath)) {
            base64Data = new String(Base64.encode(IOUtils.toByteArray(inputStream), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
        }
    }

    public static JSONArray generateJson(final Context context) throws IOException {
        // The extension match ignores case, and subdirectories are skipped. If the directory
        // cannot be listed, files is null and the result is an empty array.
        final File[] files = context.getFilesDir().listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(".png"));
        final List<ThumbnailBackupDataGenerator> finalList = new ArrayList<>();
        if (files != null) {
            for (final File file : files) {
                // One unreadable file throws and aborts the whole export.
                finalList.add(new ThumbnailBackupDataGenerator(file.getAbsolutePath()));
            }
        }
        final JSONArray jsonArray = new JSONArray();
        try {
            for (final ThumbnailBackupDataGenerator mapToFavorite : finalList) {
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("path", mapToFavorite.path);
                jsonObject.put("base64", mapToFavorite.base64Data);
                jsonArray.put(jsonObject);
            }
        } catch (Exception ignore) {
        }
        return jsonArray;
    }
}
