/*
 * Draws a run of text in one of three styles. Plain text uses the normal color, and a link is
 * underlined in the link color. The link whose tabIndex equals AccountScreen.selectedMenuIndex is
 * underlined and drawn over two offset copies in the focus color.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextElement extends HtmlElement {
    String text;
    int fontStyle;
    int fontSize;
    int color;

    public TextElement(String text, int line, int index, boolean isLink, int linkId) {
        super((byte) 0, line, isLink, linkId);
        this.text = text;
    }

    public final void paint(Graphics g) {
        if (this.text == null || this.text.length() == 0) {
            return;
        }

        this.drawX = this.x;
        this.drawY = this.y + HtmlElement.topPadding;
        int spacing;

        if (this.selected) {
            if (this.tabIndex == AccountScreen.selectedMenuIndex) {
                g.setColor(HtmlElement.colorFocus);
                spacing = 0;
                // With anchor 20 (TOP|LEFT), drawY is the text top, so the underline sits one
                // elementHeight below it.
                g.drawLine(this.drawX + spacing, this.drawY + this.elementHeight, this.drawX + this.elementWidth - spacing, this.drawY + this.elementHeight);
                // These two copies, at -1 and +1 pixels, are drawn before applyFont, so they use
                // whatever font g already holds.
                g.setColor(6177536);
                spacing = -1;
                g.drawString(this.text, this.drawX + spacing, this.drawY + spacing, 20);
                spacing = 1;
                g.drawString(this.text, this.drawX + spacing, this.drawY + spacing, 20);
                g.setColor(HtmlElement.colorFocus);
                applyFont(g);
                g.drawString(this.text, this.drawX, this.drawY, 20);
            } else {
                g.setColor(HtmlElement.colorLink);
                spacing = 0;
                g.drawLine(this.drawX + spacing, this.drawY + this.elementHeight, this.drawX + this.elementWidth - spacing, this.drawY + this.elementHeight);
                g.setColor(HtmlElement.colorLink);
                applyFont(g);
                g.drawString(this.text, this.drawX, this.drawY, 20);
            }
        } else {
            g.setColor(HtmlElement.colorNormal);
            applyFont(g);
            g.drawString(this.text, this.drawX, this.drawY, 20);
        }
    }

    /**
     * Runs after the state color is set, so color replaces that color unless it equals -16777216.
     * The font always comes from fontStyle and fontSize.
     */
    private void applyFont(Graphics g) {
        if (color != -16777216) {
            g.setColor(color);
        }

        g.setFont(Font.getFont(0, fontStyle, fontSize));
    }
}
