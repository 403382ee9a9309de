/*
 * Gson fills routes directly, so it is null, not empty, when the server sends no routes field.
 */
package com.melsarix.toolkit.fake.pro.directions;

import java.util.List;

/**
 * Answer of the route server, read by Gson: the routes found, each with a GeoJSON line.
 */
public class RouteResponse {
    private List<Route> routes;

    public List<Route> getRoutes() {
        return routes;
    }
}
