/*
 * A serializable location point. Latitude and longitude come from the constructor, and altitude
 * and accuracy are read from SettingsPrefs when the point is created. Heading, speed and satellite
 * count start at fixed defaults, and the timestamp is set when the object is built.
 */
package com.melsarix.toolkit.fake.pro.mock;

import java.io.Serializable;

import app.alarm.SettingsPrefs;

public class Geoloc implements Serializable {
    protected double latitude;
    protected double longitude;
    protected double altitude;
    protected float accuracy;
    /**
     * These defaults hold until a setter changes them; speed and timestamp have no setter in this
     * class.
     */
    protected float heading = 193;
    protected float speed = 1;
    protected Long timestamp = System.currentTimeMillis();
    protected int satellites = 15;

    public Geoloc(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        // The preferences are read once, so a later change to them does not alter points that
        // already exist.
        altitude = SettingsPrefs.getAltitude();
        accuracy = SettingsPrefs.getAccuracy();
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getHeading() {
        return heading;
    }

    public int getSatellites() {
        return satellites;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Only latitude and longitude appear in the text.
     */
    public String toString() {
        return "Geoloc [latitude=" + this.latitude + ", longitude=" + this.longitude + "]";
    }

}
