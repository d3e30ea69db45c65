/*
 * Parses a multi-frame sprite from a byte array and draws it. load reads a header of a one-byte
 * frame count, then big-endian width, height, originX and originY, then one record per frame: a
 * flags word, a one-byte id, and x and y offsets. paint shifts the position by the anchor bits,
 * then fetches each frame's BinResource from the factory with type 3 and the frame's id, and hands
 * its image to FrameDrawer. load must succeed before paint, because paint reads the per-frame
 * arrays that load fills.
 */
package unnamed;

public final class AnimatedSprite {

    protected AnimatedSprite(ElementFactory factory, int id) {
        bin = null;
        this.id = 0;
        this.id = id;
        source = factory;
    }

    public final void clear() {
        frameCount = 0;
        height = 0;
        width = 0;
        frameFlags = null;
        frameX = null;
        frameY = null;
        bin = null;
        frameIds = null;
        bin = null;
    }

    protected final void paint(int x, int y, int anchor,
            int pose, int mode) {

        // Anchor bit 32 moves up by the full height, 8 moves left by the full width, 1 moves left
        // by half the width and 2 moves up by half the height; for example width 40 with bit 1
        // gives x - 20.
        if ((anchor & 32) == 32)
            y -= height;
        if ((anchor & 8) == 8)
            x -= width;
        if ((anchor & 1) == 1)
            x -= width >> 1;
        if ((anchor & 2) == 2)
            y -= height >> 1;
        // Frames are drawn from last to first. The low 12 bits of a frame's flags select the image
        // and bits 12 to 14 go to FrameDrawer as a separate argument.
        for (int l = frameCount - 1; l >= 0; l--) {
            int imageIndex = frameFlags[l] & 0xfff;
            bin = source.create(3, frameIds[l]);
            bin.getImage(imageIndex, (byte) -1);
            FrameDrawer.drawFrame(bin.image, frameX[l], frameY[l], x,
                    y, width, height, frameFlags[l] >> 12 & 7, pose);
        }
    }

    /**
     * The header takes 9 bytes and each frame 7, so data needs 9 + 7 * count bytes from off. A
     * short array throws, and clear then leaves zero frames and null arrays.
     */
    protected final void load(byte data[], int off) {
        try {
            frameCount = data[off] & 0xff;
            off++;
            width = readShortAsInt(data, off);
            off += 2;
            height = readShortAsInt(data, off);
            off += 2;
            originX = readShort(data, off);
            off += 2;
            originY = readShort(data, off);
            off += 2;
            frameFlags = new int[frameCount];
            frameX = new int[frameCount];
            frameY = new int[frameCount];
            frameIds = new int[frameCount];
            for (int l = 0; l < frameCount; l++) {
                frameFlags[l] = readShortAsInt(data, off);
                off += 2;
                frameIds[l] = data[off] & 0xff;
                off++;
                frameX[l] = readShort(data, off);
                off += 2;
                frameY[l] = readShort(data, off);
                off += 2;
            }

        } catch (Exception e) {
            clear();
        }
    }

    /**
     * Big-endian signed 16-bit read: bytes 0xFF 0xFE give -2. readShortAsInt sign-extends the same
     * way.
     */
    private static short readShort(byte data[], int offset) {
        return (short) (data[offset] << 8 | data[offset + 1] & 0xff);
    }

    private static int readShortAsInt(byte data[], int offset) {
        return readShort(data, offset);
    }

    private int frameFlags[];
    private int frameCount;
    protected int originY;
    protected int originX;
    protected int height;
    protected int width;
    protected int id;
    private int frameX[];
    private int frameY[];
    private int frameIds[];
    private BinResource bin;
    private ElementFactory source;
}
