/*
 * Holds two int arrays by reference; status starts at -1, but the constructor sets it to 1.
 */
package unnamed;

public final class IntArrayPair {
    public int status = -1;
    public int[] fromColors;
    public int[] toColors;

    public IntArrayPair(int[] fromColors, int[] toColors) {
        this.status = 1;
        this.fromColors = fromColors;
        this.toColors = toColors;
    }
}
