/*
 * Abstract base for positioned page elements that subclasses paint with a Graphics. Each element
 * keeps a type code, a line index, a box set by setBounds or setPosition, and a focus index. The
 * static colors and spacing are shared by every element.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class HtmlElement {
    public static final String[] TAG_NAMES = {"a", "input", "button", "cache", "br", "img", "tab", "return", "partline", "blank", "redirect", "struct"};

    public int tabIndex;
    public boolean selected;

    public byte type;
    public int lineIndex;
    public int elementWidth;
    public int elementHeight;
    public int x;
    public int y;
    /**
     * These are static, so one value applies to all elements; TextElement adds topPadding to y
     * when it draws.
     */
    public static int lineSpacing;
    public static int topPadding;
    public int drawX;
    public int drawY;

    public static int colorNormal = 12574712;// 文字颜色
    public static int colorFocus = 16631433;// 选中颜色
    public static int colorLink = 8829414;// 链接颜色
    public static int colorVisited = 865624;
    public static int colorHover = 16213002;
    public static int colorBorder = 11719149;
    public static int colorHeader = 7918079;
    public static int colorShadow = 1397123;
    public static int colorDivider = 1397123;
    public static int colorBackground = 9295103;
    public static int colorWhite = 16777215; // 白色
    public static int colorBlue = 255;

    /**
     * Only elements created with selected true keep tabIndex; every other element gets -1.
     */
    public HtmlElement(byte type, int line, boolean selected, int tabIndex) {
        this.type = type;
        this.lineIndex = line;
        this.selected = selected;
        if (this.selected) {
            this.tabIndex = tabIndex;
        } else {
            this.tabIndex = -1;
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.elementWidth = width;
        this.elementHeight = height;
    }

    /**
     * Moves the box without changing elementWidth or elementHeight.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public abstract void paint(Graphics g);
}
