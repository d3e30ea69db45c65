/*
 * A horizontal rule element. setLabel sets the width to the screen width less 7 and less twice the
 * side space. paint draws the optional text, then a line from just after the text to the right
 * edge. The line is centred on the text height when there is text, and on the element height
 * otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A partline: a dividing line across the page, with an optional text in front. */
public final class TextLabel extends HtmlElement {
    String text;
    int space;
    int color;

    public TextLabel(int line, int index, boolean isLink, int linkId) {
        super((byte) 8, line, isLink, linkId);
    }

    public final void setLabel(String text, int space, int height, int color) {
        this.text = text;
        this.space = space;
        this.color = color;
        this.x = space;
        // On a 176-pixel screen with space 4, the width is 176 - 7 - 8 = 161.
        this.elementWidth = GameScreen.screenWidth - 7 - (space << 1);
        this.elementHeight = height;
    }

    public final void paint(Graphics g) {
        drawX = x;
        drawY = y + topPadding;
        // The focus colour wins over both the element's own colour and colorNormal.
        if (selected && tabIndex == AccountScreen.selectedMenuIndex) {
            g.setColor(colorFocus);
        } else if (color != -16777216) {
            g.setColor(color);
        } else {
            g.setColor(colorNormal);
        }
        int lineX = drawX;
        int lineY = drawY + (elementHeight >> 1);
        if (text != null) {
            g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            lineX += GameScreen.font.stringWidth(text) + 2;
            lineY = drawY + (GameScreen.font.getHeight() >> 1);
        }
        g.drawLine(lineX, lineY, drawX + elementWidth, lineY);
    }
}
