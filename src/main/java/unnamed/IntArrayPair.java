package unnamed;

public final class IntArrayPair {
    public int status = -1;
    public int[] ids;
    public int[] values;

    public IntArrayPair(int[] ids, int[] values) {
        this.status = 1;
        this.ids = ids;
        this.values = values;
    }
}
