/*
 * Pairs two dimension resource ids; BitmapCache reads the first as height and the second as width.
 */
package app.ads;

public class DimenPair {
    public final int firstDimenRes;
    public final int secondDimenRes;

    public DimenPair(int firstDimenRes, int secondDimenRes) {
        this.firstDimenRes = firstDimenRes;
        this.secondDimenRes = secondDimenRes;
    }
}
