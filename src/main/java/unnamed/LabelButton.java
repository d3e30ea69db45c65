/*
 * Draws a button element as a rounded outline with an optional label. The text colour depends on
 * whether its tabIndex equals the screen's selected menu index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabelButton extends HtmlElement {
    public LabelButton(int line, int index, int linkId) {
        super((byte) 2, line, true, linkId);
    }

    public final void paint(Graphics g) {
        drawX = x;
        drawY = y + topPadding;
        if (tabIndex == AccountScreen.selectedMenuIndex) {
            g.setColor(0x013b61);
            g.drawRoundRect(drawX, drawY, elementWidth, elementHeight, 3, 3);
            g.setColor(colorWhite);
        } else {
            g.setColor(0x013b61);
            g.drawRoundRect(drawX, drawY, elementWidth, elementHeight, 3, 3);
            g.setColor(colorBackground);
        }
        if (label != null)
            g.drawString(label, drawX + (elementWidth >> 1), drawY + 1, 17);
    }

    String label;
}
