/*
 * Carries the single userPrefs row between the database code and the map dialogs as a plain
 * holder. Setters fill the fields, and the row is packed into and out of a Parcel. writeToParcel
 * and the Parcel constructor must handle the eleven fields in the same order and with the same int
 * or String kind, because a Parcel carries no field names. Adding a column therefore means adding
 * it at the same position in both methods. Several getters are aliases that read one field under
 * another name.
 */
package com.melsarix.toolkit.fake.pro.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The single row of the SQLite {@code userPrefs} table as {@code DatabaseHelper.getUserPreferences}
 * reads it, passed to the map dialogs as a Parcelable argument. Each field holds one column; the
 * callers read some columns under two names, so each such pair of getters reads one field.
 */
public class UserPreferenceEntity implements Parcelable {
    /** Column {@code multiColoredMarkers}. */
    private int prefFlags;
    /** Column {@code satelliteView}: 1 shows the satellite map. */
    private int prefPriority;
    /** Column {@code keepScreenOn}. */
    private int prefGroup;
    /** Column {@code showTraffic}. */
    private int prefIndex;
    /** Column {@code enableCompass}: 1 shows the compass. */
    private int prefOrder;
    /** Column {@code notificationTone}, which holds the interval spinner position. */
    private String prefKey;
    /** Column {@code vibration}. */
    private int prefCount;
    /** Column {@code vibrationPattern}. */
    private String prefValue;
    /** Column {@code notificationLights}. */
    private int prefRank;
    /** Column {@code unit}: "0" seconds, "1" minutes. */
    private String prefLabel;
    /** Column {@code start_on_reboot}, which holds the chosen location provider. */
    private int prefType;

    /**
     * Creates an empty instance for the reader to fill through the setters; until a setter is
     * called, the String fields stay null and the ints stay 0.
     */
    public UserPreferenceEntity() {
    }

    /**
     * Reads the fields strictly by position, in exactly the order writeToParcel writes them. A
     * mismatch in order or kind puts later values into the wrong fields.
     */
    protected UserPreferenceEntity(Parcel in) {
        prefFlags = in.readInt();
        prefPriority = in.readInt();
        prefGroup = in.readInt();
        prefIndex = in.readInt();
        prefOrder = in.readInt();
        prefKey = in.readString();
        prefCount = in.readInt();
        prefValue = in.readString();
        prefRank = in.readInt();
        prefLabel = in.readString();
        prefType = in.readInt();
    }

    /**
     * The Parcelable contract requires this Creator so the system can rebuild instances, for
     * example from fragment arguments. newArray only allocates an array, so its slots stay null.
     */
    public static final Creator<UserPreferenceEntity> CREATOR = new Creator<UserPreferenceEntity>() {
        @Override
        public UserPreferenceEntity createFromParcel(Parcel in) {
            return new UserPreferenceEntity(in);
        }

        @Override
        public UserPreferenceEntity[] newArray(int size) {
            return new UserPreferenceEntity[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(prefFlags);
        dest.writeInt(prefPriority);
        dest.writeInt(prefGroup);
        dest.writeInt(prefIndex);
        dest.writeInt(prefOrder);
        // A null String survives the round trip, because Parcel writes a null marker that
        // readString turns back into null.
        dest.writeString(prefKey);
        dest.writeInt(prefCount);
        dest.writeString(prefValue);
        dest.writeInt(prefRank);
        dest.writeString(prefLabel);
        dest.writeInt(prefType);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written, so no content flags apply.
        return 0;
    }

    public void setPrefFlags(int prefFlags) {
        this.prefFlags = prefFlags;
    }

    public int getPrefPriority() {
        return prefPriority;
    }

    /** Same field as {@link #getPrefPriority()}. */
    public int getSatelliteMode() {
        return prefPriority;
    }

    /** Same field as {@link #getPrefPriority()}. */
    public int getMapType() {
        return prefPriority;
    }

    public void setPrefPriority(int prefPriority) {
        this.prefPriority = prefPriority;
    }

    public int getPrefGroup() {
        return prefGroup;
    }

    public void setPrefGroup(int prefGroup) {
        this.prefGroup = prefGroup;
    }

    /** The {@code showTraffic} column. */
    public int getDefaultCount() {
        return prefIndex;
    }

    public void setPrefIndex(int prefIndex) {
        this.prefIndex = prefIndex;
    }

    public int getPrefOrder() {
        return prefOrder;
    }

    /** Same field as {@link #getPrefOrder()}. */
    public int getCompassEnabled() {
        return prefOrder;
    }

    /** Same field as {@link #getPrefOrder()}. */
    public int getCompass() {
        return prefOrder;
    }

    public void setPrefOrder(int prefOrder) {
        this.prefOrder = prefOrder;
    }

    /**
     * Holds the interval spinner position as text, one less than the stored frequency, which is
     * how LocationsHistoryActivity writes it.
     */
    public String getPrefKey() {
        return prefKey;
    }

    /** Same field as {@link #getPrefKey()}. */
    public String getNotificationTone() {
        return prefKey;
    }

    public void setPrefKey(String prefKey) {
        this.prefKey = prefKey;
    }

    public void setPrefCount(int prefCount) {
        this.prefCount = prefCount;
    }

    public void setPrefValue(String prefValue) {
        this.prefValue = prefValue;
    }

    public void setPrefRank(int prefRank) {
        this.prefRank = prefRank;
    }

    /**
     * Returned as stored, so it is null if the column was never set.
     */
    public String getPrefLabel() {
        return prefLabel;
    }

    /** Same field as {@link #getPrefLabel()}. */
    public String getUnit() {
        return prefLabel;
    }

    public void setPrefLabel(String prefLabel) {
        this.prefLabel = prefLabel;
    }

    /**
     * Holds the location provider's spinner position exactly as ProviderSpinnerListener saves it.
     */
    public int getPrefType() {
        return prefType;
    }

    public void setPrefType(int prefType) {
        this.prefType = prefType;
    }
}
