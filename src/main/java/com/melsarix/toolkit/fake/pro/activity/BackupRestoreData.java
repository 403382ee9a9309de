/*
 * Gson model for one backup: a list of thumbnail entries plus four string payloads for the routing
 * database, the db handler, settings and the preference manager. Every JSON key equals its field
 * name, and @Keep and @KeepName keep those names through code shrinking, so serialized keys keep
 * matching.
 */
package com.melsarix.toolkit.fake.pro.activity;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class BackupRestoreData {

    @Expose
    @SerializedName("thumbnailBackupData")
    @KeepName
    private List<ThumbnailBackupData> thumbnailBackupData;

    @Expose
    @SerializedName("routingdb")
    @KeepName
    private String routingdb;

    @Expose
    @SerializedName("dbHandler")
    @KeepName
    private String dbHandler;

    @Expose
    @SerializedName("settings")
    @KeepName
    private String settings;

    @Expose
    @SerializedName("preferenceManager")
    @KeepName
    private String preferenceManager;


    /**
     * The accessor names differ from the JSON keys: getDbHandlerData reads "dbHandler" and
     * getRoutingDBData reads "routingdb".
     */
    public String getDbHandlerData() {
        return dbHandler;
    }


    public String getPreferenceManager() {
        return preferenceManager;
    }

    public String getRoutingDBData() {
        return routingdb;
    }


    public String getSettings() {
        return settings;
    }

    /**
     * Returns the stored list itself, which is null when the JSON had no "thumbnailBackupData"
     * key.
     */
    public List<ThumbnailBackupData> getThumbnailBackupData() {
        return thumbnailBackupData;
    }

    public void setDbHandlerData(String dbHandler) {
        this.dbHandler = dbHandler;
    }



    public void setPreferenceManager(String preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    public void setRoutingDBData(String routingdb) {
        this.routingdb = routingdb;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }


    public void setThumbnailBackupData(List<ThumbnailBackupData> thumbnailBackupData) {
        this.thumbnailBackupData = thumbnailBackupData;
    }
}
