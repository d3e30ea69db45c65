/*
 * Static helpers that split strings on a separator, break text into lines by per-character font
 * widths, cut text to a width, and build runs of '*'.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** String helpers for the pages. */
public final class TextUtil {

    /** Splits at each separator; an empty string gives no parts. */
    public static String[] split(String text, char separator) {
        return split(text, String.valueOf(separator));
    }

    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        if (text != null && text.length() > 0) {
            int start = 0;
            int pos;
            // Consecutive or trailing separators give empty parts: "a,,b," split on ',' gives "a",
            // "", "b", "".
            while ((pos = text.indexOf(separator, start)) != -1) {
                parts.addElement(text.substring(start, pos));
                start = pos + separator.length();
            }
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Breaks the text into lines no wider than width (also at '\n'). */
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            // A break comes before any character that would overflow, but a line is never left
            // empty, so a character wider than width still gets a line to itself.
            if (lineWidth + w > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        // The last line is always added, so empty text yields one empty line, and a trailing '\n'
        // yields an empty final line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The longest head of the text that fits in width. */
    public static String truncate(String text, int width, Font font) {
        int w = 0;
        int i = 0;
        // Stops at the first character that overflows: width 10 with 4-pixel characters keeps 2,
        // because the third brings the total to 12.
        while (i < text.length()) {
            w += font.charWidth(text.charAt(i));
            if (w > width) {
                break;
            }
            i++;
        }
        return text.substring(0, i);
    }

    /** count asterisks, for password fields. */
    public static String stars(int count) {
        StringBuffer buffer = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            buffer.append('*');
        }
        return buffer.toString();
    }
}
