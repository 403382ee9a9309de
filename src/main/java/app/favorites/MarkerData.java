/*
 * Immutable record of a Geoloc item with its distance and index. The constructor takes the item
 * first, which differs from the order of the field declarations.
 */
package app.favorites;

import com.melsarix.toolkit.fake.pro.mock.Geoloc;

public final class MarkerData {
    public final double distance;
    public final int index;
    public final Geoloc item;

    public MarkerData(final Geoloc clusterItem, final double distance, final int index) {
        this.distance = distance;
        this.index = index;
        this.item = clusterItem;
    }

}
