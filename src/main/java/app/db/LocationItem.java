/*
 * Plain mutable holder filled through its setters. No field is checked or derived, so each getter
 * returns what was last set, or null (0 for zoom) before that.
 */
package app.db;

/**
 * One saved point, a row of the geofences (favourites) or history table as DatabaseHelper reads it.
 * The id is the 6-dp latitude and longitude joined; latitude and longitude are kept as the stored text.
 */
public class LocationItem {
    private String id;
    private String latitude;
    private String longitude;
    private String date;
    private String name;
    private String thumbnailPath;
    /**
     * The map zoom saved with the point; 0 until setZoom is called.
     */
    private float zoom;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /** The formatted save date, as stored in the shouldNotify column. */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** The save date shown on the row; the same value as {@link #getDate()}. */
    public String getSavedOn() {
        // Reads the same field as getDate, so setDate changes both getters.
        return date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Path of the map snapshot saved with the point, or null when there is none. */
    public String getScreenshotPath() {
        // Returns the value given to setThumbnailPath; the two names refer to one field.
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }
}
