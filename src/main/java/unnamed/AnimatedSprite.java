package unnamed;

public final class AnimatedSprite {

    protected AnimatedSprite(ElementFactory factory, int id) {
        image = null;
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
        image = null;
        frameIds = null;
        image = null;
    }

    protected final void paint(int i, int j, int flags,
            int pose, int mode) {

        if ((flags & 0x20) == 32)
            j -= height;
        if ((flags & 8) == 8)
            i -= width;
        if ((flags & 1) == 1)
            i -= width >> 1;
        if ((flags & 2) == 2)
            j -= height >> 1;
        for (int l = frameCount - 1; l >= 0; l--) {
            int frame = frameFlags[l] & 0xfff;
            image = source.create(3, frameIds[l]);
            image.getImage(frame, (byte) -1);
            FrameDrawer.drawFrame(image.image, frameX[l], frameY[l], i,
                    j, width, height, frameFlags[l] >> 12 & 7, pose);
        }
    }

    protected final void load(byte data[], int off) {
        try {
            int start = off;
            byte buffer[] = data;
            frameCount = data[start] & 0xff;
            off++;
            width = readShortAsInt(buffer, off);
            off += 2;
            height = readShortAsInt(buffer, off);
            off += 2;
            originX = readShort(buffer, off);
            off += 2;
            originY = readShort(buffer, off);
            off += 2;
            frameFlags = new int[frameCount];
            frameX = new int[frameCount];
            frameY = new int[frameCount];
            frameIds = new int[frameCount];
            for (int l = 0; l < frameCount; l++) {
                frameFlags[l] = readShortAsInt(buffer, off);
                off += 2;
                frameIds[l] = buffer[off] & 0xff;
                off++;
                frameX[l] = readShort(buffer, off);
                off += 2;
                frameY[l] = readShort(buffer, off);
                off += 2;
            }

        } catch (Exception e) {
            clear();
        }
    }

    private static short readShort(byte data[], int j) {
        return (short) (data[j] << 8 | data[j + 1] & 0xff);
    }

    private static int readShortAsInt(byte data[], int j) {
        short value = readShort(data, j);
        return value;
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
    private BinResource image;
    private ElementFactory source;
}
