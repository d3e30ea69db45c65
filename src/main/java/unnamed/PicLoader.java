/*
 * Supplies image resources to sprites as an ElementFactory and keeps shared static caches. create
 * handles only type 3: the first call loads one BinResource and closes its stream, and later calls
 * return that same object whatever the index; any other type gets null. The first constructor call
 * creates the static dataStore. releaseAll releases dataStore and clears the image's cache, but
 * leaves both static fields set.
 */
package unnamed;

public final class PicLoader implements ElementFactory {

    public PicLoader(GameCanvas canvas) {
        loaded = false;
        offsetX = 0;
        offsetY = 0;
        frame = 0;
        state = 0;
        type = 0;
        count = 0;
        index = 0;
        selected = -1;
        posX = 0;
        posY = 0;
        game = canvas;
        if (dataStore == null)
            dataStore = new GroupCache(this, "fengmiandata", 146);
    }

    public static void releaseAll() {

        if (dataStore != null)
            dataStore.release();

        if (fengmianImage != null)
            fengmianImage.clearCache();
    }

    public final BinResource create(int type, int index) {
        switch (type) {
        case 3:
            // If loading throws, the error is printed with the index and null is returned; the
            // field stays null, so the next call tries again.
            if (fengmianImage == null)
                try {
                    fengmianImage = new BinResource("fengmian", 53, 53);
                    fengmianImage.closeStream();
                } catch (Exception exception) {
                    System.out.println((new StringBuffer())
                            .append("create bin npc pic : ").append(index)
                            .toString());
                    exception.printStackTrace();
                }
            return fengmianImage;
        }
        return null;
    }

    private static BinResource fengmianImage;
    public static GameCanvas game;
    public boolean loaded;
    public int offsetX;
    public int offsetY;
    public int frame;
    public int state;
    public int type;
    public int count;
    public int index;
    public int selected;
    public int posX;
    public int posY;
    public static GroupCache dataStore;
}
