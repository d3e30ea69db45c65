/*
 * An input element that paints its box and text, and keeps both the full entered string and the
 * text shown. Its look depends on whether tabIndex equals AccountScreen.selectedMenuIndex and
 * whether editing is set. setText decides what is displayed, and only level 0 fields own a
 * TextEditor, which is what isReady reports on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextField extends HtmlElement
{
    TextEditor editor;
    public int maxLength;
    public int style;
    public int level;
    int textWidth;
    String label;
    String name;
    String hint;
    public boolean editing;
    String text;
    String fullText;
    static int sampleCharWidth;
    public TextField(int line, int index, int linkId, int constraints, int maxLen, int level, GameHost app)
    {
        super((byte)1, line, true, linkId);
        style = 0;
        this.level = level;
        maxLength = maxLen;
        editing = false;
        text = "";
        fullText = "";
        // Static, so each new field measures it again and all fields share the value.
        sampleCharWidth = GameScreen.font.charWidth('a');
        textWidth = 0;
        style = constraints;
        if(level == 0)
            editor = new TextEditor(constraints, maxLen, app);
    }

    public final void paint(Graphics graphics)
    {
        drawX = x;
        drawY = y + HtmlElement.topPadding;
        if(tabIndex == AccountScreen.selectedMenuIndex)
        {
            if(editing)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(drawX, drawY, elementWidth, elementHeight);
                graphics.setColor(HtmlElement.colorHover);
                graphics.drawRect(drawX, drawY, elementWidth - 1, elementHeight - 1);
                graphics.setColor(0x28ffa);
                graphics.drawRect(drawX + 1, drawY + 1, elementWidth - 3, elementHeight - 3);
                graphics.setColor(HtmlElement.colorDivider);
            } else
            {
                graphics.setColor(HtmlElement.colorHeader);
                graphics.fillRect(drawX, drawY, elementWidth, elementHeight);
                graphics.setColor(HtmlElement.colorHover);
                graphics.drawRect(drawX, drawY, elementWidth - 1, elementHeight - 1);
                graphics.setColor(0x28ffa);
                graphics.drawRect(drawX + 1, drawY + 1, elementWidth - 3, elementHeight - 3);
                graphics.setColor(HtmlElement.colorDivider);
            }
        } else
        {
            graphics.setColor(HtmlElement.colorBorder);
            graphics.fillRect(drawX, drawY, elementWidth, elementHeight);
            graphics.setColor(HtmlElement.colorVisited);
            graphics.drawRect(drawX, drawY, elementWidth - 1, elementHeight - 1);
            graphics.setColor(HtmlElement.colorShadow);
        }
        if(text.length() > 0)
        {
            // Example: with elementWidth 80 and sampleCharWidth 6, text 68 pixels or wider is
            // clipped to the box and right-aligned (anchor 24, top and right) at drawX + 68, so
            // its end stays visible; style 0x10000 text is always drawn from the left.
            if(style != 0x10000 && 
               GameScreen.font.stringWidth(text) >= (elementWidth - 6) - sampleCharWidth)
            {
                graphics.setClip(drawX + 2, drawY, elementWidth - 4, elementHeight);
                graphics.drawString(text, (drawX + elementWidth) - 6 - sampleCharWidth, drawY + 3, 24);
                // Restores the clip to the full screen for later drawing.
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            } else
            {
                graphics.drawString(text, drawX + 3, drawY + 3, 20);
            }
        }
    }

    public final void setText(String s)
    {
        fullText = s;
        if(style != 0x10000)
        {
            text = s;
            textWidth = GameScreen.font.stringWidth(text);
        } else
        if(textWidth < elementWidth - 6 || s.length() < text.length())
        {
            text = TextUtil.stars(s.length());
            textWidth = GameScreen.font.stringWidth(text);
        }
    }

    public final boolean isReady()
    {
        // editor exists only for level 0, so other levels return false without touching it.
        if(level == 0)
            return editor.ready;
        else
            return false;
    }
}
