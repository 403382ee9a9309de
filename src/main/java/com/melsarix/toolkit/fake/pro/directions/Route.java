/*
 * Filled by Gson; geometry is null when the route has no geometry field.
 */
package com.melsarix.toolkit.fake.pro.directions;

/**
 * One route of a RouteResponse; only its line is read.
 */
public class Route {
    private Geometry geometry;

    public Geometry getGeometry() {
        return geometry;
    }
}
