/*
 * Static drawing helpers over MainCanvas: placing a frame part, outlined text, a translucent white
 * fill drawn one row at a time from a shared pixel buffer, and nearest-neighbour image scaling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameDrawer {
    // fillBox 用的一行 ARGB 像素
    private static int[] rowBuffer;

    public static void init() {
        if (rowBuffer == null) {
            rowBuffer = new int[176];
        }
    }

    // 绘制动画帧的一个部件，部件偏移相对于帧的左上角 (x, y)
    // width、height 和 pose 描述整帧；调用者都只画 pose 0
    public static void drawFrame(Image image, int partX, int partY, int x, int y, int width, int height, int transform, int pose) {
        // A null image draws nothing.
        if (image == null) {
            return;
        }
        MainCanvas.drawImage(image, x + partX, y + partY, transform);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor) {
        // Equal colours skip the four offset copies and give plain text; otherwise the outline is
        // drawn first so the centred copy covers it.
        if (outlineColor != textColor) {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }

        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    // 铺一层半透明白底（alpha 为不透明度 0..255），其上的黑字可读；唯一的调用者 style 为 0
    public static void fillBox(int x, int y, int width, int height, int style, int alpha) {
        init();
        // A width above the buffer's length gets a fresh array for this call only; the shared
        // buffer is not grown.
        int[] row = rowBuffer.length >= width ? rowBuffer : new int[width];
        // alpha goes into the top byte over white, so alpha 128 gives 0x80FFFFFF; it is not masked
        // to 0..255.
        int argb = alpha << 24 | 0xffffff;
        for (int i = 0; i < width; ++i) {
            row[i] = argb;
        }
        for (int j = 0; j < height; ++j) {
            MainCanvas.graphics.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }

    // 按原尺寸的百分比缩放（最近邻取样）
    public static Image scaleImage(Image image, int percent) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Integer percent scaling, clamped to at least one pixel: a 30x20 image at 50 gives 15x10,
        // and at 1 gives 1x1.
        int newW = w * percent / 100;
        int newH = h * percent / 100;
        if (newW < 1) {
            newW = 1;
        }
        if (newH < 1) {
            newH = 1;
        }
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[newW * newH];
        for (int j = 0; j < newH; ++j) {
            // Target pixel (i, j) reads source (i*w/newW, j*h/newH); scaling 30x20 to 15x10,
            // target (3,2) reads source (6,4).
            int srcRow = j * h / newH * w;
            for (int i = 0; i < newW; ++i) {
                dst[j * newW + i] = src[srcRow + i * w / newW];
            }
        }
        return Image.createRGBImage(dst, newW, newH, true);
    }
}
