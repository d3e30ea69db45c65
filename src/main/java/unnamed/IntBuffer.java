/*
 * Pairs a 30-slot int array with a count of used slots; reset zeroes the count and swaps in a new
 * zeroed array.
 */
package unnamed;

public final class IntBuffer {

    public IntBuffer() {
        values = new int[30];
        count = 0;
    }

    protected final void reset() {
        count = 0;
        values = null;
        values = new int[30];
    }

    int values[];
    int count;
}
