package unnamed;

import java.io.DataInputStream;

// Base of MapLoader: reads one level layout from "mapdata".
// Item n: u8 cols, u8 rows, then cols*rows bytes, row by row (1 = a cell with a tile).
public abstract class AttributeLoader implements ElementFactory {
    public Size size = new Size();
    public Attributes attributes = new Attributes();

    public final void selectLevel(int level) {
        try {
            BinResource bin = create(0, level);
            DataInputStream in = bin.openStream(level);
            size.cols = in.readUnsignedByte();
            size.rows = in.readUnsignedByte();
            attributes.width = size.cols;
            attributes.size = size.cols * size.rows;
            attributes.data = new byte[attributes.size];
            in.readFully(attributes.data);
            bin.closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final class Size {
        public int cols;
        public int rows;
    }

    public static final class Attributes {
        public byte[] data;
        public int width;
        public int size;
    }
}
