/*
 * Reads one level's grid into the shared size and attributes fields. The stream comes from
 * create(0, level) and holds a column count byte, a row count byte and then cols*rows cell bytes.
 */
package unnamed;

import java.io.DataInputStream;

// MapLoader 的基类：从 "mapdata" 读取一关的布局
// 第 n 项：u8 列数，u8 行数，再逐行 cols*rows 个字节（1 表示该格有方块）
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
            // readFully blocks until all size bytes arrive. A short stream throws EOFException,
            // which is caught below; cols, rows, width and size are already set by then, and
            // unread cells stay zero.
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
