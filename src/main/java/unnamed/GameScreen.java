/*
 * Base full-screen canvas that paints a shared frame around content drawn by subclasses: the body
 * gradient, a bottom soft-key bar, a loading progress bar and a modal prompt. Input is deferred:
 * keyPressed and pointerPressed only record the key code or touch point. paint turns them into
 * events through dispatchEvent, which either handles the prompt's soft keys or hands off to
 * updateScreen. run repaints every 100 ms until running goes false, so each repaint is also an
 * input tick and a loader-progress tick. initLayout must run before the first paint because it
 * builds the gradient arrays that paint and drawBar index, and release drops them again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public abstract class GameScreen extends Canvas
    implements Runnable, CommandListener
{
    protected GameHost app;
    public PageResponseHandler loader;
    /**
     * Shared by every screen; release empties it and sets it to null.
     */
    public static Vector images;
    protected boolean running;
    public boolean menuOpen;
    protected int mode;
    public static final Font font = Font.getFont(
        0, 0, 8
    );
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Pending key to handle on the next paint; -9999 means none, and soft keys and mapped
     * directions are stored as -501 to -507 instead of raw codes.
     */
    protected int keyCode;
    protected int gameAction;
    private boolean pointerDown;
    private int pointerX;
    private int pointerY;
    protected int topBarHeight;
    protected int bottomBarHeight;
    public static int lineHeight;
    /**
     * Soft-key captions indexed by leftLabel and rightLabel; the prompt logic relies on index 0
     * for the left key, 1 for the right key and 6 as a plain close.
     */
    public static String[] labels = {
        "是",
        "否",
        "登录",
        "验证",
        "返回",
        "菜单",
        "确定",
        "加入专区",
        "更换QQ",
        "返回",
        "",
        ""
    };
    private static String cancelText = "取消";
    /**
     * Index into labels, or -1 for no caption on that side.
     */
    protected byte leftLabel;
    protected byte rightLabel;
    /**
     * The pair replaced by the last setSoftKeys call, used to restore the labels when a prompt
     * closes.
     */
    public byte savedLeft;
    public byte savedRight;
    /**
     * Colour ramps built by initLayout and dropped by release; each entry is the colour of one row
     * or band.
     */
    private int[] barGradient;
    private int[] headerGradient;
    private int[] progressGradient;
    private int[] promptGradient;
    protected int[] footerGradient;
    private int[] bodyGradient;
    public Thread thread;
    protected boolean active;
    private boolean showingPrompt;
    protected boolean hasPending;
    public boolean hasMenu;
    private String[] promptLines;
    public TextBox textBox;
    public Command leftCommand;
    public Command rightCommand;

    /**
     * Also records whether the device sends pointer events, which paint checks before looking at
     * touches.
     */
    public GameScreen(GameHost app)
    {
        leftLabel = -1;
        rightLabel = -1;
        this.setFullScreenMode(true);
        running = true;
        showingPrompt = false;
        hasPending = false;
        menuOpen = false;
        active = false;
        this.app = app;
        this.app.hasPointer = this.hasPointerEvents();
        loader = new PageResponseHandler(app);
    }

    public final void initLayout(boolean landscape)
    {
        // Heights derive from the font: with a 12-pixel font, lineHeight is 14, the top bar 14,
        // the bottom bar 24 and gradientHeight 16.
        screenWidth = app.width;
        screenHeight = app.height;
        font.stringWidth("国");
        font.charWidth('*');
        lineHeight = font.getHeight() + 2;
        topBarHeight = lineHeight;
        bottomBarHeight = lineHeight + 10;
        int gradientHeight = (font.getHeight() + 4);
        barGradient = makeGradient(12, 0x304860, 0x193042);
        headerGradient = makeGradient(screenWidth / 4, 0x234560, 0x75a4ce);
        // One colour per 4-pixel band plus one spare, so the bands reach the bottom bar.
        bodyGradient = makeGradient((screenHeight - bottomBarHeight - topBarHeight) / 4 + 1, 0xb3252, 0x154b7a);
        // The progress ramp has gradientHeight - 2 rows up to a gradientHeight of 18, else 16: a
        // gradientHeight of 16 gives 14, and 20 gives 16.
        progressGradient = makeGradient(gradientHeight <= 18? (gradientHeight - 2): 16, 0x2c7bbf, 0x134b7b);
        footerGradient = makeGradient(gradientHeight, 0x32a2ff, 0x114d7f);
        makeGradient(gradientHeight, 0xa5fc, 0x167b7);
        promptGradient = makeGradient(gradientHeight, 0xe5282, 0xd375b);
    }

    public abstract void updateState();

    public final void setListener(ClickListener listener)
    {
        loader.resultListener = listener;
    }

    /**
     * Handles any pending key first, then turns a touch in the bottom bar into a soft key, and
     * only then draws; an input that calls release therefore stops drawing in the same frame.
     */
    protected void paint(Graphics g)
    {
        dispatchEvent();
        if(!running)
            return;
        if(app.hasPointer && pointerDown)
        {
            int hit = 0;
            // A touch counts as the left soft key in the bar's first 25 pixels and as the right
            // soft key in its last 25.
            if(isInside(pointerX, pointerY, 0, screenHeight - bottomBarHeight, 25, bottomBarHeight))
                hit = 1;
            else
            if(isInside(pointerX, pointerY, screenWidth - 25, screenHeight - bottomBarHeight, 25, bottomBarHeight))
                hit = 2;
            switch(hit)
            {
            case 1:
                keyCode = -506;
                dispatchEvent();
                break;

            case 2:
                keyCode = -507;
                dispatchEvent();
                break;
            }
            // Each touch is consumed once, whether or not it hit a soft key.
            clearPointer();
        }
        g.setColor(0x155183);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        // While waiting, progress creeps by 1 every 8th frame but stops at 40; once finished it
        // jumps by 15 per frame (40, 55, 70, 85, 100), and then loading ends.
        if(loader.loadState == 1)
            if(loader.finished)
            {
                loader.progress += 15;
                if(loader.progress > 100)
                    loader.progress = 100;
                if(loader.progress == 100)
                    loader.loadState = 0;
            } else
            {
                if(loader.progress < 40 && loader.progressFrames++ % 8 == 0)
                    loader.progress++;
                loader.waitFrames++;
                // After 300 waiting frames (roughly 30 seconds at run's 100 ms pace), queued
                // requests are cancelled and a message is shown.
                if(loader.waitFrames > 300)
                {
                    loader.connector.queue.cancelAll();
                    loader.showMessage("\u8FDE\u63A5\u8D85\u65F6, \u8BF7\u91CD\u8BD5!");
                    loader.loadState = 0;
                }
            }
        // Fills the area between the bars in 4-pixel bands, one colour each; if the ramp runs out
        // first, the rest takes its last colour.
        int band = 0;
        int lowY = screenHeight - bottomBarHeight;
        int len = bodyGradient.length;
        int bandY = topBarHeight;
        while(bandY < lowY && band < len) 
        {
            g.setColor(bodyGradient[band++]);
            g.fillRect(0, bandY, screenWidth, 4);
            bandY += 4;
        }
        if(bandY < lowY)
        {
            g.setColor(bodyGradient[len - 1]);
            g.fillRect(0, bandY, screenWidth, lowY - bandY);
        }
        drawContent(g);
        drawBar(g, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        // While loading, the bar replaces the right caption with the cancel text. Its width is
        // screenWidth - 84 capped at 112, so a 240-wide screen gives a 112-wide bar at x 64,
        // because subtraction binds before the shift. At 50% the fill is 56 pixels.
        if(loader.loadState == 1)
        {
            int barW = screenWidth - 84 <= 112? screenWidth - 84: 112;
            int barX = screenWidth - barW >> 1;
            int barY = screenHeight - bottomBarHeight;
            g.setColor(0x41724);
            g.fillRect(barX, barY + 2, barW, lineHeight);
            fillGradient(g, barX + 1, barY + 2, loader.progress * barW / 100, lineHeight, progressGradient);
            g.setColor(0x1b3242);
            g.drawRect(barX, barY + 2, barW, lineHeight);
            g.setColor(0x86b9e6);
            if(loader.progress != 100)
                g.drawString((new StringBuffer()).append("\u8FDE\u63A5\u4E2D...").append(loader.progress).append("%").toString(), screenWidth >> 1, barY + 2, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(g, cancelText, screenWidth - 5, (screenHeight - bottomBarHeight) + 4, 0x5e4300, 0xffe62a, Graphics.TOP | Graphics.RIGHT);
        } else
        if(rightLabel != -1)
            drawOutlinedText(g, labels[rightLabel], screenWidth - 5, (screenHeight - bottomBarHeight) + 4, 0x5e4300, 0xffe62a, Graphics.TOP | Graphics.RIGHT);
        if(leftLabel != -1)
            drawOutlinedText(g, labels[leftLabel], 5, (screenHeight - bottomBarHeight) + 4, 0x5e4300, 0xffe62a, Graphics.TOP | Graphics.LEFT);
        // Drawn last so it sits over the content, just above the bottom bar.
        if(showingPrompt)
            drawPrompt(g);
    }

    public abstract void drawContent(Graphics graphics);

    /**
     * Draws from row y: a dark line, then a header row whose ramp is painted in 2-pixel steps from
     * both edges toward the middle, then one row per barGradient entry from index 1, and a solid
     * fill for any remaining height. With width 240 the header ramp has 60 colours, so the left
     * side covers pixels 0 to 119 and the right side 239 down to 120.
     */
    public final void drawBar(Graphics g, int x, int y, int w, int h)
    {
        int i = 0;
        g.setColor(0x31625);
        g.drawLine(0, y, w, y);
        i++;
        for(int p = 0; p < headerGradient.length; p++)
        {
            g.setColor(headerGradient[p]);
            g.drawLine(p << 1, y + 1, (p << 1) + 1, y + 1);
            g.drawLine(w - (p << 1) - 1, y + 1, w - (p << 1) - 2, y + 1);
        }

        i++;
        for(int q = 1; q < barGradient.length; q++)
        {
            g.setColor(barGradient[q]);
            g.drawLine(0, y + i, w, y + i);
            i++;
        }

        if(h > i)
        {
            g.setColor(0x11321);
            g.fillRect(0, y + i, w, h - i);
        }
    }

    /**
     * Paints one horizontal line per row using colors[i]. Rows past the array reuse the last
     * colour, and colours past h are ignored, so 5 colours over 8 rows paint rows 5 to 7 with
     * colors[4]. Each line spans x to x + w inclusive.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int colors[])
    {
        int max = colors.length;
        if(max > h)
            max = h;
        int i = 0;
        for(i = 0; i < max; i++)
        {
            g.setColor(colors[i]);
            g.drawLine(x, y + i, x + w, y + i);
        }

        if(h > max)
        {
            for(; i < h; i++)
            {
                g.setColor(colors[max - 1]);
                g.drawLine(x, y + i, x + w, y + i);
            }

        }
    }

    /**
     * Repaint loop for the thread in the thread field; it ends once release clears running, and an
     * exception from sleep is printed while the loop carries on.
     */
    public void run()
    {
        do
        {
            if(!running)
                break;
            try
            {
                Thread.sleep(100L);
                repaint();
            }
            catch(Exception exception) { exception.printStackTrace(); }
        } while(true);
    }

    /**
     * Saves the current labels before replacing them, so only one level can be restored; restoring
     * with the saved pair also makes the outgoing labels the new saved pair.
     */
    protected final void setSoftKeys(byte leftLabel, byte rightLabel)
    {
        savedLeft = this.leftLabel;
        savedRight = this.rightLabel;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    public abstract void handleAction(int i);

    /**
     * Draws the string offset one pixel up-left and one pixel down-right in the outline colour,
     * then on top in the text colour.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int textColor, int anchor)
    {
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Splits each colour into 8-bit channels and steps them linearly in hundredths to avoid
     * fractions; the first and last entries are exactly start and end. For red going from 0x30
     * (48) to 0x19 (25) over 12 entries, the step is (25 - 48) * 100 / 10 = -230, so entry 5 is 48
     * + (-1150 / 100) = 37. size must be at least 3.
     */
    private static int[] makeGradient(int size, int start, int end)
    {
        int sr = start >> 16;
        int sg = start >> 8 & 0xff;
        int sb = start & 0xff;
        int er = end >> 16;
        int eg = end >> 8 & 0xff;
        int eb = end & 0xff;
        int dr = ((er - sr) * 100) / (size - 2);
        int dg = ((eg - sg) * 100) / (size - 2);
        int db = ((eb - sb) * 100) / (size - 2);
        int colors[] = new int[size];
        colors[0] = start;
        colors[size - 1] = end;
        for(int i = 1; i < size - 1; i++)
        {
            int r = (sr + (i * dr) / 100) << 16;
            int g = (sg + (i * dg) / 100) << 8;
            int b = sb + (i * db) / 100;
            colors[i] = r | g | b;
        }

        return colors;
    }

    /**
     * Only records the key; paint handles it. The configured soft keys become -506 (left) and -507
     * (right) and skip the game-action lookup. For UP, DOWN, LEFT, RIGHT and FIRE (Canvas values
     * 1, 6, 2, 5, 8), the digit keys 2, 8, 4, 6 and 5 (codes 50, 56, 52, 54, 53) keep their own
     * code, while any other key with that action becomes -501 to -505, so subclasses can tell a
     * digit from a navigation key.
     */
    protected void keyPressed(int code)
    {
label0:
        {
            keyCode = code;
            if(keyCode == app.leftKey)
            {
                keyCode = -506;
                break label0;
            }
            if(keyCode == app.rightKey)
            {
                keyCode = -507;
                break label0;
            }
            // getGameAction can throw for codes the device does not map; gameAction then keeps its
            // previous value, normally -9999 after a dispatch.
            try
            {
                gameAction = getGameAction(keyCode);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            switch(gameAction)
            {
            case 1:
                if(keyCode != 50)
                    keyCode = -501;
                break;

            case 6:
                if(keyCode != 56)
                    keyCode = -502;
                break;

            case 2:
                if(keyCode != 52)
                    keyCode = -503;
                break;

            case 5:
                if(keyCode != 54)
                    keyCode = -504;
                break;

            case 8:
                if(keyCode != 53)
                    keyCode = -505;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Only stores the point, which paint checks on the next frame; a second press before then
     * replaces the first.
     */
    protected void pointerPressed(int x, int y)
    {
        pointerDown = true;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Consumes the pending key once and resets both key fields to -9999. While a prompt is up, the
     * key is handled here and never reaches updateScreen. Only the left key with label 6 or 0 and
     * the right key with label 1 do anything; other keys are dropped.
     */
    private void dispatchEvent()
    {
        if(keyCode != -9999)
        {
            if(showingPrompt)
            {
                switch(keyCode)
                {
                case -506: 
                    switch(leftLabel)
                    {
                    case 6:
                        showingPrompt = false;
                        promptLines = null;
                        setSoftKeys(savedLeft, savedRight);
                        break;

                    // Label 0 is the left caption set by showPrompt. With a pending action, it
                    // clears the loader's current user, current friend and recent ranks and issues
                    // request 102. Otherwise, a screen with hasMenu returns to
                    // app.currentDisplayable, and any other screen saves app.settings and ends the
                    // MIDlet.
                    case 0:
                        if(hasPending)
                        {
                            hasPending = false;
                            showingPrompt = false;
                            promptLines = null;
                            setSoftKeys(savedLeft, savedRight);
                            loader.currentUser = null;
                            loader.currentFriend = null;
                            loader.recentRanks.removeAllElements();
                            loader.request(102);
                        } else
                        if(hasMenu)
                        {
                            prepareExit();
                            app.display.setCurrent(app.currentDisplayable);
                        } else
                        {
                            GameHost.saveRecord(RequestDispatcher.serializeTable(app.settings));
                            app.midlet.notifyDestroyed();
                        }
                        break;
                    }
                    break;

                case -507: 
                    switch(rightLabel)
                    {
                    case 1:
                        showingPrompt = false;
                        promptLines = null;
                        setSoftKeys(savedLeft, savedRight);
                        break;
                    }
                    break;
                }
            } else
            {
                updateScreen();
            }
            keyCode = -9999;
            gameAction = -9999;
        }
    }

    protected abstract void updateScreen();

    private void clearPointer()
    {
        pointerDown = false;
        pointerX = -1;
        pointerY = -1;
    }

    public abstract void prepareExit();

    public abstract void showMessage(String s);

    /**
     * Wraps the message to screenWidth - 20 and switches the soft keys to labels 0 and 1, saving
     * the previous pair for dispatchEvent to restore; calling it while a prompt is already up
     * saves 0 and 1 instead.
     */
    public final void showPrompt(String message, int disposition)
    {
        setSoftKeys((byte)0, (byte)1);
        promptLines = TextUtil.wrap(message, font, screenWidth - 20);
        showingPrompt = true;
    }

    /**
     * The box is one row per line, plus one spare row, plus 2 pixels, and it sits on the bottom
     * bar: with lineHeight 14 and 2 lines it is 16 * 3 + 2 = 50 high. Two 1-pixel border lines
     * come first, the gradient fills the other 48 pixels, and text starts half a row down. The
     * first line carries a prefix at x 12, and later lines are indented to 24.
     */
    private void drawPrompt(Graphics g)
    {
        int boxHeight = (lineHeight + 2) * (promptLines.length + 1) + 2;
        int boxY = (screenHeight - boxHeight) - bottomBarHeight;
        g.setColor(0xa2a44);
        g.drawLine(0, boxY, screenWidth, boxY);
        boxY++;
        g.setColor(0x255d8c);
        g.drawLine(0, boxY, screenWidth, boxY);
        boxY++;
        fillGradient(g, 0, boxY, screenWidth, boxHeight - 2, promptGradient);
        boxY += (lineHeight + 2) / 2;
        for(int i = 0; i < promptLines.length; i++)
        {
            if(i == 0)
                drawOutlinedText(g, (new StringBuffer()).append("\u63D0\u793A : ").append(promptLines[i]).toString(), 12, boxY, 0x5e4300, 0xffe62a, Graphics.TOP | Graphics.LEFT);
            else
                drawOutlinedText(g, promptLines[i], 24, boxY, 0x5e4300, 0xffe62a, Graphics.TOP | Graphics.LEFT);
            boxY += lineHeight + 2;
        }

    }

    private static boolean isInside(int x, int y, int left, int top, int width, int height)
    {
        if(x >= left && x <= left + 25 && y >= top && y <= top + height)
            return true;
        else
            return false;
    }

    /**
     * Stops run's loop and makes paint return right after dispatching input. It then drops the
     * gradients, clears GameHost.gameActive, and empties and nulls the images vector shared by
     * every screen.
     */
    protected final void release()
    {
        running = false;
        active = false;
        showingPrompt = false;
        GameHost.gameActive = false;
        promptLines = null;
        images.removeAllElements();
        images = null;
        barGradient = null;
        headerGradient = null;
        progressGradient = null;
        promptGradient = null;
        footerGradient = null;
        bodyGradient = null;
    }

}
