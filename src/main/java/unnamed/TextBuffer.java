/*
 * Holds text as an array of lines, with the count in size, loaded from a stream or a single
 * string. It can rewrap every line to a pixel width through TextUtil.wrap and MainCanvas.font,
 * replacing the array with the wrapped lines.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;


// 多行文字：来自 "raw" 的一项（short 行数，再是行数个 UTF）或单个字符串
public final class TextBuffer {
    public int size;
    private String[] lines;

    public TextBuffer() {
        this.lines = new String[0];
        this.size = 0;
    }

    public final void setText(DataInputStream in) throws IOException {
        // readShort is signed: a count above 32767 reads as negative, and the array allocation
        // then throws NegativeArraySizeException.
        int count = in.readShort();
        this.lines = new String[count];
        for (int i = 0; i < count; ++i) {
            this.lines[i] = in.readUTF();
        }
        this.size = count;
    }

    public final void setText(String text) {
        this.lines = new String[]{text};
        this.size = 1;
    }

    public final String getText(int index) {
        return this.lines[index];
    }

    // 按宽度和分隔符把每行重新断行
    public final void wrap(int width, char separator) {
        Vector all = new Vector();
        for (int i = 0; i < this.size; ++i) {
            String[] part = wrap(this.lines[i], separator, width);
            for (int j = 0; j < part.length; ++j) {
                all.addElement(part[j]);
            }
        }
        this.lines = new String[all.size()];
        all.copyInto(this.lines);
        this.size = this.lines.length;
    }

    public static String[] wrap(String text, char separator, int width) {
        // Each separator becomes a newline and so forces a break: with '|', "a|b" gives the lines
        // "a" and "b" even when both would fit on one line.
        return TextUtil.wrap(text.replace(separator, '\n'), MainCanvas.font, width);
    }
}
