/*
 * Gson fills the coordinates list from the route server's JSON; the list stays null if the field
 * is absent.
 */
package com.melsarix.toolkit.fake.pro.directions;

import java.util.List;

/**
 * GeoJSON line of a Route. Each coordinate is a [longitude, latitude] pair.
 */
public class Geometry {
    private List<List<Double>> coordinates;

    public List<List<Double>> getCoordinates() {
        return coordinates;
    }
}
