/*
 * Lays out server-supplied element tables (text runs, links and input fields) into numbered lines,
 * lets the user move focus between focusable entries, scroll, edit fields and send requests, and
 * draws the page with a scroll bar and a pop-up menu. updateState must run first because it
 * creates the vectors and screen geometry that every other method uses. A page is built by
 * clearPage followed by addText, addInput and newLine calls. updateScreen routes key presses by
 * mode, and drawContent paints the current state. Focus and scrolling share the static
 * selectedMenuIndex, lineBreaks and HtmlElement.topPadding, and up to five pages are kept for back
 * and forward.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Layout state (cursorX, contentY, lineCount, lineBreaks) is filled while a page is built.
 * Navigation state (selectedMenuIndex, focusedIndex, firstVisibleLine, lastVisibleLine,
 * scrollOffset) is then changed by key handling and read when painting.
 */
public final class AccountScreen extends GameScreen {
    /**
     * Index into menuEntries of the selected focusable entry. clearPage sets it to -1 and
     * addMenuItem sets it to 0 when the first entry of a page arrives.
     */
    public static int selectedMenuIndex;

    /**
     * Index into items of the first element whose tabIndex equals selectedMenuIndex, or -1 when
     * nothing is focused.
     */
    private int focusedIndex;

    /**
     * The scroll bar geometry in these fields is computed once in updateState from the screen and
     * bar sizes.
     */
    private int scrollBarWidth;

    int scrollBarHeight;

    private int scrollBarX;

    private int scrollBarY;

    int scrollThumbHeight;

    private int scrollThumbWidth;

    /**
     * Y position of firstVisibleLine taken from lineBreaks; it is subtracted from lineSpacing to
     * give HtmlElement.topPadding.
     */
    private int scrollOffset;

    /**
     * Y of the line being built, relative to the content top. After layout it equals the total
     * content height that scrolling and the thumb position use.
     */
    int contentY;

    /**
     * Height of the tallest element placed on the current line so far; newLine uses it to advance
     * contentY.
     */
    int currentLineHeight;

    /**
     * Usable line width: the screen width minus the scroll bar and a 2 px gap.
     */
    public int wrapWidth;

    int viewHeight;

    int lineCount;

    /**
     * Line index of the last added element whose screen y falls above the bottom bar. Scrolling
     * then shifts it together with firstVisibleLine.
     */
    private int lastVisibleLine;

    /**
     * X position for the next element; each new line starts at 5.
     */
    public int cursorX;

    /**
     * Position of the shown page in history. It is -1 after handleAction(1) so that the first
     * stored page gets index 0.
     */
    private int historyIndex;

    /**
     * The scroll bar is painted only while this is true, and its thumb math needs contentY to be
     * greater than viewHeight.
     */
    boolean scrolling;

    /**
     * Remembers that inline editing was on, so updateFocus can turn editing on again for the next
     * input field that receives focus.
     */
    private boolean inlineEditing;

    /**
     * Index into items of the last focused input field. It counts as active only while it equals
     * focusedIndex.
     */
    private int focusedItemIndex;

    public Vector items;

    /**
     * One FormRequest per focusable entry, in tab order. Links carry their href, and input fields
     * get an entry with an empty url.
     */
    Vector menuEntries;

    /**
     * Y of each finished line, indexed by line number; values grows in steps of 30 slots and count
     * is the number used.
     */
    public static IntBuffer lineBreaks;

    /**
     * Request that pop-up menu item 1 sends again with no fields.
     */
    public FormRequest homeEntry;

    public static Image errorImage;

    /**
     * TableHolder pages, at most five, ordered oldest first.
     */
    private Vector history;

    /**
     * Six pop-up labels. Item 4 is rewritten each time the menu opens, depending on login state.
     */
    private String[] menuItems;

    private int menuSelectedColor;

    private int menuTextColor;

    private int menuBackground;

    private int menuBorderColor;

    /**
     * Highlighted row of the pop-up menu; it wraps at both ends.
     */
    private int menuCursor;

    /**
     * Refreshed each time the menu opens. It decides whether menu item 4 asks for a confirmation
     * or sends request 101.
     */
    private boolean loggedIn;

    /**
     * When set, the right soft key gets label 11, which sends rightKeyEntry; prevEnabled does the
     * same for label 10 and leftKeyEntry.
     */
    boolean nextEnabled;

    boolean prevEnabled;

    private FormRequest leftKeyEntry;

    private FormRequest rightKeyEntry;

    /**
     * Line index shown at the top of the view; scrolling moves it one line at a time.
     */
    private int firstVisibleLine;

    /**
     * Only the menu labels and colours are set here. Vectors and geometry are left null until
     * updateState runs.
     */
    public AccountScreen(GameHost app) {
        super(app);
        menuItems = new String[] { "1.专区首页", "2.刷    新", "3.前    进",
                "4.帮    助", "5.注销登录", "6.返回游戏" };
        menuBorderColor = 0x1E629D;
        menuBackground = 0x0B2942;
        menuTextColor = 0x86B8E6;
        menuSelectedColor = 0xFFFFFF;
        hasMenu = true;
    }

    public final void showMessage(String message) {
        showTip(message);
    }

    /** Shows a single text line, roughly centred on an otherwise empty page. */
    public final void showTip(String message) {
        if (message == null) {
            message = "无数据";
        }
        // Shift binds more loosely than division, so this is half the number of lines that fit
        // above the bottom bar. Example: (320 - 20) / 20 = 15, and 15 >> 1 = 7 padding lines.
        int padLines = (screenHeight - bottomBarHeight) / lineHeight >> 1;
        int textWidth = font.stringWidth(message);
        int space = 8;
        if (textWidth > screenWidth) {
            // A message wider than the screen wraps into textWidth / screenWidth + 1 lines, and
            // half of that is removed from the padding. Example: 500 px on a 240 px screen gives 3
            // lines, so padLines goes from 7 to 6, but never below 0.
            if ((padLines -= (textWidth / screenWidth + 1) / 2) < 0) {
                padLines = 0;
            }
        } else {
            // Horizontal offset that centres a short message. Example: (240 - 100 - 10) >> 1 = 65.
            space = screenWidth - textWidth - 10 >> 1;
        }
        if (space < 0) {
            space = 0;
        }
        // padLines filler tables of type TAG_NAMES[4] come first, and the last table carries the
        // message with its offset. The loader turns the tables into a page.
        Hashtable[] tables = new Hashtable[padLines + 1];
        for (int i = 0; i < padLines; i++) {
            tables[i] = new Hashtable();
            tables[i].put("type", HtmlElement.TAG_NAMES[4]);
        }
        tables[tables.length - 1] = new Hashtable();
        tables[tables.length - 1].put("type", HtmlElement.TAG_NAMES[0]);
        tables[tables.length - 1].put("value", message);
        tables[tables.length - 1].put("space", String.valueOf(space));
        loader.processElements(tables);
    }

    /**
     * Returns at once while active is true, so the vectors, the static lineBreaks and the geometry
     * are built only when active is false.
     */
    public final void updateState() {
        if (active) {
            return;
        }
        initLayout(true);
        focusedItemIndex = -1;
        focusedIndex = -1;
        items = new Vector();
        menuEntries = new Vector();
        history = new Vector();
        images = new Vector();
        lineBreaks = new IntBuffer();
        scrollBarWidth = 5;
        // Places the bar 1 px from the right edge. Example: a 240 px screen gives x = 240 - 5 - 1
        // = 234, and wrapWidth = 240 - 5 - 2 = 233.
        scrollBarX = screenWidth - scrollBarWidth - 1;
        scrollBarY = topBarHeight + 1;
        scrollBarHeight = screenHeight - topBarHeight - bottomBarHeight - 2;
        scrollThumbWidth = scrollBarWidth - 2;
        scrollThumbHeight = 0;
        wrapWidth = screenWidth - scrollBarWidth - 2;
        viewHeight = (screenHeight - topBarHeight) - bottomBarHeight;
        // Content starts 2 px below the top bar. topPadding is later derived as lineSpacing minus
        // scrollOffset.
        HtmlElement.lineSpacing = topBarHeight + 2;
        // A failed load is only printed, and errorImage keeps its previous value.
        try {
            errorImage = Image.createImage("/com/tencent/mbox/error.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        active = true;
        loggedIn = false;
    }

    /**
     * In mode 0, keyCode -507 is checked against rightLabel and -506 against leftLabel. Mode 1
     * handles the pop-up menu, the same two codes, input-field editing and the focus and scroll
     * codes -501 to -505.
     */
    protected final void updateScreen() {
        switch (mode) {
            case 0:
                switch (keyCode) {
                    case -507:
                        // Right label 4 asks for an exit confirmation, and left label 6 starts the
                        // pending action and switches to browsing mode.
                        if (rightLabel == 4) {
                            showPrompt("您确定要退出吗?", 1);
                        }
                        break;
                    case -506:
                        // connect shows a waiting tip and issues the request; handleAction(1) then
                        // resets focus and history for mode 1.
                        if (leftLabel == 6) {
                            connect(app.pendingAction);
                            handleAction(1);
                            return;
                        }
                        break;
                }
                return;
            case 1:
                if (menuOpen) {
                    // the pop-up menu is open
                    switch (keyCode) {
                        case -507:
                            // Closing the menu restores the soft keys that were saved when it
                            // opened.
                            menuOpen = false;
                            setSoftKeys(savedLeft, savedRight);
                            return;
                        case -506:
                        // Both codes confirm the highlighted row; menuOpen is cleared before the
                        // row's action runs.
                        case -505:
                            menuOpen = false;
                            switch (menuCursor) {
                                case 0:
                                    setSoftKeys(savedLeft, savedRight);
                                    loader.request(10);
                                    return;

                                case 1:
                                    setSoftKeys(savedLeft, savedRight);
                                    // Sends homeEntry again with no input fields attached.
                                    loader.send(homeEntry, null);
                                    return;

                                case 2:
                                    // Forward only works when a later page is stored. Example:
                                    // with 3 pages at index 1, the index becomes 2. Soft keys are
                                    // recomputed from the new page instead of being restored.
                                    if (historyIndex < history.size() - 1) {
                                        historyIndex++;
                                        TableHolder holder = (TableHolder) history
                                                .elementAt(historyIndex);
                                        loader.processElements(holder.tables);
                                        setSoftKeys(
                                                prevEnabled ? (byte) 10
                                                        : (byte) 5,
                                                nextEnabled ? (byte) 11
                                                        : hasHistory() ? (byte) 9
                                                        : (byte) 4);
                                    }
                                    return;

                                case 3:
                                    setSoftKeys(savedLeft, savedRight);
                                    loader.request(100);
                                    return;

                                case 4:
                                    setSoftKeys(savedLeft, savedRight);
                                    // When logged in, the user is asked to confirm logout and
                                    // hasPending is set; otherwise request 101 is issued.
                                    if (loggedIn) {
                                        showPrompt("你确定要注销当前的号码吗?", 1);
                                        hasPending = true;
                                        return;
                                    }
                                    loader.request(101);
                                    return;

                                case 5:
                                    // Leaving releases the page state and settings through
                                    // prepareExit, then hands the display back to
                                    // app.currentDisplayable.
                                    prepareExit();
                                    app.display.setCurrent(app.currentDisplayable);
                                    break;
                            }
                            return;
                        case -502:
                            // Wraps forward: with 6 items, row 5 goes to row 0. The code -501 adds
                            // length - 1 before the modulo so the value never goes negative,
                            // taking 0 to 5.
                            menuCursor = (menuCursor + 1) % menuItems.length;
                            break;
                        case -501:
                            menuCursor = (menuCursor + menuItems.length - 1) % menuItems.length;
                            return;
                    }
                    return;
                }
                switch (keyCode) {
                    case -507:
                        // While loadState is 1, this code does nothing else. If the load has not
                        // finished, the connection worker is closed and loadState is reset to 0.
                        if (loader.loadState == 1) {
                            // cancel the request that is still loading
                            if (!loader.finished) {
                                loader.connector.worker.close();
                                loader.loadState = 0;
                                return;
                            }
                        } else {
                            switch (rightLabel) {
                                case 4:
                                    showPrompt("您确定要退出吗?", 1);
                                    return;
                                case 9:
                                    // Goes back one page; the bounds check keeps historyIndex
                                    // inside the history vector.
                                    if (historyIndex > 0 && historyIndex < history.size()) {
                                        historyIndex--;
                                        TableHolder holder = (TableHolder) history.elementAt(historyIndex);
                                        loader.processElements(holder.tables);
                                        setSoftKeys(prevEnabled ? (byte) 10 : (byte) 5, nextEnabled ? (byte) 11
                                                : hasHistory() ? (byte) 9 : (byte) 4);
                                        return;
                                    }
                                    break;
                                // Sends the right-key request with the fields it names, then
                                // restores the saved soft keys.
                                case 11:
                                    loader.send(rightKeyEntry, findFieldsByName(rightKeyEntry.fieldNames));
                                    setSoftKeys(savedLeft, savedRight);
                                    break;
                            }
                        }
                        return;
                    case -506:
                        // The left soft key is ignored while a load is in progress.
                        if (loader.loadState != 1) {
                            switch (leftLabel) {
                                case 5:
                                    menuOpen = true;
                                    // Login state is read again from app.settings and app.hasUid
                                    // each time the menu opens, so menu label 4 matches the
                                    // current state.
                                    if (app.settings != null && app.hasUid()) {
                                        loggedIn = true;
                                        menuItems[4] = "5.注销登录";
                                    } else {
                                        loggedIn = false;
                                        menuItems[4] = "5.QQ登录";
                                    }
                                    // While the menu is open, the soft keys show labels 6 and 9.
                                    setSoftKeys((byte) 6, (byte) 9);
                                    return;
                                case 10:
                                    loader.send(leftKeyEntry, findFieldsByName(leftKeyEntry.fieldNames));
                                    setSoftKeys(savedLeft, savedRight);
                                    break;
                            }
                        }
                        return;
                    default:
                        // Any other code goes first to the focused input field, if one is focused.
                        if (isItemFocused()) {
                            unnamed.TextField field = (unnamed.TextField) items.elementAt(focusedItemIndex);
                            int code = keyCode;
                            int action = gameAction;
                            // Only level-0 fields that are editing receive keys inline. Other
                            // levels are edited in a TextBox opened by -505.
                            if (field.level == 0 && field.editing) {
                                TextEditor editor = field.editor;
                                // Input mode 2 passes every key to the editor. Mode 0 adds the
                                // symbol picker on '*'. Other modes change nothing here, but the
                                // field text is still re-synced.
                                boolean passKeys = editor.inputMode == 2;
                                boolean symbolsAllowed = editor.inputMode == 0;
                                if (passKeys) {
                                    editor.handleKey(code, action);
                                } else if (symbolsAllowed) {
                                    if (code == 42) {
                                        // '*' opens or closes the symbol picker
                                        if (!editor.active) {
                                            // Before opening, any pending key timeout is finished
                                            // and the timer is cleared. The picker opens only
                                            // while the text is shorter than maxLength, so a
                                            // picked symbol still fits.
                                            editor.onTimeout();
                                            editor.timer = 0;
                                            if (editor.text.length() < editor.maxLength) {
                                                editor.active = !editor.active;
                                            }
                                        } else {
                                            editor.active = !editor.active;
                                        }
                                    } else if (editor.active) {
                                        // MIDP game actions drive the picker: 1 UP, 2 LEFT, 5
                                        // RIGHT, 6 DOWN, 8 FIRE. perRow is set in drawContent, so
                                        // navigation uses the grid from the last paint.
                                        switch (action) {
                                            case 1:
                                                // Moving up from the top row wraps to the same
                                                // column in the last row, or to the row above it
                                                // when a short last row lacks that column. Example:
                                                // with 20 chars and perRow 6, cursor 3 goes to 15,
                                                // and cursor 1 goes to 19.
                                                editor.cursor -= editor.perRow;
                                                if (editor.cursor < 0) {
                                                    int column = (editor.cursor + editor.perRow) % editor.perRow;
                                                    if (column < editor.chars.length % editor.perRow) {
                                                        editor.cursor = editor.chars.length / editor.perRow * editor.perRow + column;
                                                        break;
                                                    }
                                                    editor.cursor = (editor.chars.length / editor.perRow - 1) * editor.perRow + column;
                                                }
                                                break;
                                            case 2:
                                                // LEFT from the first symbol wraps to the last one,
                                                // and RIGHT from the last symbol wraps to the first.
                                                editor.cursor--;
                                                if (editor.cursor < 0) {
                                                    editor.cursor = editor.chars.length - 1;
                                                }
                                                break;
                                            case 5:
                                                editor.cursor++;
                                                if (editor.cursor >= editor.chars.length) {
                                                    editor.cursor = 0;
                                                }
                                                break;
                                            case 6:
                                                // Moving down past the end keeps the column in the
                                                // top row. Example: with 20 chars and perRow 6,
                                                // cursor 15 becomes 21, and 21 % 6 gives 3.
                                                editor.cursor += editor.perRow;
                                                if (editor.cursor >= editor.chars.length) {
                                                    editor.cursor %= editor.perRow;
                                                }
                                                break;
                                            case 8: {
                                                // FIRE appends the symbol under the cursor to the
                                                // editor text and closes the picker.
                                                String label = editor.okLabel;
                                                if (editor.active) {
                                                    if (label == editor.okLabel) {
                                                        editor.active = false;
                                                        editor.text = editor.text + editor.chars[editor.cursor];
                                                        break;
                                                    }
                                                    if (label == editor.cancelLabel) {
                                                        editor.active = false;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        // With the picker closed, keys other than '*' go to the
                                        // editor's own key handling.
                                        editor.handleKey(code, action);
                                    }
                                }
                                // Copies the editor text into the field after every key so that
                                // painting shows it.
                                field.setText(field.editor.text);
                            }
                            // The same key is then checked again as a focus or edit command for
                            // the field.
                            switch (keyCode) {
                                case -505:
                                    // For level-0 fields, -505 toggles inline editing. The state
                                    // is copied to inlineEditing so that moving focus keeps it.
                                    if (field.level == 0) {
                                        field.editing = !field.editing;
                                        inlineEditing = field.editing;
                                        return;
                                    }
                                    // The TextBox and its two commands are created once and
                                    // reused. Size, constraints and title are taken from the
                                    // focused field each time, and the content starts empty.
                                    if (textBox == null) {
                                        textBox = new TextBox("请输入", "", 16, 0);
                                        leftCommand = new Command("确定", Command.OK, 1);
                                        rightCommand = new Command("返回", Command.BACK, 1);
                                    }
                                    field = (unnamed.TextField) items.elementAt(focusedItemIndex);
                                    textBox.setMaxSize(field.maxLength);
                                    textBox.setConstraints(field.style);
                                    textBox.setTitle(field.label);
                                    textBox.setString("");
                                    textBox.addCommand(leftCommand);
                                    textBox.addCommand(rightCommand);
                                    textBox.setCommandListener(this);
                                    app.display.setCurrent(textBox);
                                    break;
                                case -504:
                                    // Codes -504 and -503 move focus only while the field's
                                    // isReady is false and inline editing is off; otherwise the
                                    // key ends here.
                                    if (!field.isReady() && !inlineEditing) {
                                        scrollDown(3);
                                        return;
                                    }
                                    break;
                                case -503:
                                    if (!field.isReady() && !inlineEditing) {
                                        scrollUp(2);
                                        return;
                                    }
                                    break;
                                case -502:
                                    // Codes -502 and -501 move focus whenever isReady is false,
                                    // even during inline editing.
                                    if (!field.isReady()) {
                                        scrollDown(1);
                                        return;
                                    }
                                    break;
                                case -501:
                                    if (!field.isReady()) {
                                        scrollUp(0);
                                        return;
                                    }
                                    break;
                            }
                            return;
                        }
                        switch (keyCode) {
                            case -505:
                                // Sends the selected entry's request together with the input
                                // fields its fieldNames lists.
                                if (menuEntries.size() > 0) {
                                    FormRequest req = (FormRequest) menuEntries.elementAt(selectedMenuIndex);

                                    unnamed.TextField[] fields = findFieldsByName(req.fieldNames);

                                    loader.send(req, fields);
                                }
                                break;
                            case -504:
                                // Directions 0 and 2 go up and 1 and 3 go down. Directions 1 and 0
                                // follow lines, while 3 and 2 step through entries.
                                scrollDown(3);
                                return;
                            case -503:
                                scrollUp(2);
                                return;
                            case -502:
                                scrollDown(1);
                                return;
                            case -501:
                                scrollUp(0);
                                return;
                        }
                        return;
                }
            default:
                break;
        }
    }

    /**
     * OK copies the TextBox text into the field at focusedItemIndex, which key handling leaves
     * unchanged while the TextBox is shown. Either command returns the display to this screen.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == leftCommand) {
            unnamed.TextField field = (unnamed.TextField) items.elementAt(focusedItemIndex);
            String text = textBox.getString();
            field.setText(text);
        }
        app.display.setCurrent(this);
    }

    public final void drawContent(Graphics g) {
        g.setFont(font);
        drawBar(g, 0, 0, screenWidth, topBarHeight);
        if (items.size() > 0) {
            // Clipping to the view area keeps elements that are scrolled partly off screen from
            // drawing over the top and bottom bars.
            g.setClip(0, topBarHeight, screenWidth, viewHeight);
            for (int i = 0; i < items.size(); i++) {
                HtmlElement widget = (HtmlElement) items.elementAt(i);
                widget.paint(g);
            }

            unnamed.TextField field;
            if (isItemFocused() && (field = (unnamed.TextField) items.elementAt(focusedItemIndex)).editing && field.level == 0) {
                TextEditor editor;
                // The editor timer counts down once per paint. At 1 it triggers onTimeout, and the
                // field text is synced further down.
                if ((editor = field.editor).timer > 0) {
                    --editor.timer;
                    if (editor.timer == 1) {
                        editor.onTimeout();
                    }
                }

                // The editor is drawn right after the text while one more sample-width character
                // fits within a 6 px margin; otherwise it is pinned at the field's right edge.
                if (GameScreen.font.stringWidth(field.text) < field.elementWidth - 6 - unnamed.TextField.sampleCharWidth) {
                    field.editor.drawText(g, field.drawX + field.textWidth + 3, field.drawY + 3, field.elementWidth);
                } else {
                    field.editor.drawText(g, field.drawX + field.elementWidth - 6 - unnamed.TextField.sampleCharWidth, field.drawY + 3, field.elementWidth);
                }

                // symbol picker grid
                TextEditor picker = field.editor;
                if (picker.active) {
                    // Each cell is square, sized to the larger of the font height and a full-width
                    // glyph's width, plus 2 px.
                    int cell = Math.max(g.getFont().getHeight() + 2, g.getFont().charWidth('国') + 2);
                    int areaWidth = picker.screen.width;
                    // One cell of width is left spare, and rows are found by ceiling division.
                    // Example: a 240 px width with 16 px cells gives 14 per row; 40 chars need 3
                    // rows; the box is (3 + 1) * 16 = 64 high including the title row, and boxX =
                    // (240 - 224) / 2 = 8.
                    picker.perRow = areaWidth / cell - 1;
                    picker.rowCount = (picker.chars.length + picker.perRow - 1) / picker.perRow;
                    int boxHeight = (picker.rowCount + 1) * cell;
                    int boxX = (areaWidth - picker.perRow * cell) / 2;
                    int boxY = picker.screen.height - boxHeight - (cell << 1);
                    g.setColor(0x444444);
                    g.fillRect(boxX, boxY, picker.perRow * cell, boxHeight);
                    g.setColor(0x888888);
                    g.drawRect(boxX, boxY, picker.perRow * cell, boxHeight);
                    g.setColor(0xAAAAAA);
                    // The highlight cell is at column cursor % perRow and row cursor / perRow,
                    // shifted down one cell below the title.
                    g.fillRect(boxX + picker.cursor % picker.perRow * cell, boxY + cell + picker.cursor / picker.perRow * cell, cell, cell);
                    if (boxY < 0) {
                        boxY = 0;
                    }
                    g.setColor(0xFFFFFF);
                    g.drawString("选择符号：", boxX + 5, boxY + 1, Graphics.TOP | Graphics.LEFT);
                    int gridY = boxY + cell;
                    g.setColor(0x888888);
                    for (int row = 0; row <= picker.rowCount; ++row) {
                        g.drawLine(boxX, gridY + row * cell, boxX + cell * picker.perRow, gridY + row * cell);
                    }
                    for (int column = 0; column <= picker.perRow; ++column) {
                        g.drawLine(boxX + column * cell, gridY, boxX + column * cell, gridY + cell * picker.rowCount);
                    }

                    // Offset that vertically centres each glyph inside its cell.
                    int textOffset = (cell - g.getFont().getHeight() + 1) / 2;
                    g.setColor(0xFFFFFF);
                    for (int row = 0; row < picker.rowCount; ++row) {
                        for (int column = 0; column < picker.perRow; ++column) {
                            if (row * picker.perRow + column < picker.chars.length) {
                                g.drawChar(picker.chars[row * picker.perRow + column], boxX + column * cell + cell / 2, gridY + row * cell + textOffset, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                }
                // The timer reached 1 in this paint, so the field text is synced once the
                // timed-out key is committed.
                if (field.editor.timer == 1) {
                    field.setText(field.editor.text);
                }
            }

            // Restores the full-screen clip so the scroll bar and menu are not cut off.
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        if (g.getFont() != font) {
            g.setFont(font);
        }

        if (scrolling) {
            g.setClip(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            // Scrolled fraction times the free track length. The factor 10000 keeps integer
            // precision. Example: offset 100, contentY 500 and viewHeight 250 give 4000; times
            // (200 - 40) that is 640000, and divided by 10000 the thumb sits at 64 px.
            int thumbOffset = scrollOffset * 10000 / (contentY - viewHeight) * (scrollBarHeight - scrollThumbHeight) / 10000;
            g.setColor(0x07172E);
            g.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);

            g.setColor(0x194C83);
            g.drawRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            g.setColor(0x18386B);
            g.fillRect(scrollBarX + 2, scrollBarY + 1 + thumbOffset, scrollThumbWidth, scrollThumbHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (menuOpen) {
            // One line per label plus 6 px of border, placed so the menu's bottom touches the
            // bottom bar.
            int menuHeight = lineHeight * menuItems.length + 6;
            int menuY = screenHeight - bottomBarHeight - menuHeight;

            // Menu width is sized from the first label only, with 20 px of margin.
            int maxTextWidth = font.stringWidth(menuItems[0]);

            int menuWidth = maxTextWidth + 20;

            g.setColor(menuBackground);
            g.fillRect(1, menuY, menuWidth, menuHeight);

            g.setColor(0x08263F);
            g.drawRect(1, menuY, menuWidth - 1, menuHeight - 1);

            g.setColor(menuBorderColor);
            g.drawRect(2, menuY + 1, menuWidth - 3, menuHeight - 3);

            g.setColor(0x1E629D);
            g.drawRect(2, menuY + 1, menuWidth - 3, menuHeight - 3);

            for (int i = 0; i < menuItems.length; i++) {

                if (i == menuCursor) {

                    fillGradient(g, 4, menuY + 2 + lineHeight * i, menuWidth - 7, lineHeight, footerGradient);

                    g.setColor(menuSelectedColor);
                } else {

                    g.setColor(menuTextColor);
                }

                // "forward" is greyed out when there is no later page
                if (i == 2 && !(historyIndex < history.size() - 1)) {
                    g.setColor(0x959595);
                }

                // Labels are offset by half the 20 px margin, plus 1 px, from the menu's left
                // edge.
                g.drawString(menuItems[i], 1 + ((menuWidth - maxTextWidth) >> 1), menuY + 3 + lineHeight * i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Settings are saved in both cases. When active, items, menuEntries, lineBreaks and history
     * are set to null, so methods that use them fail until they are recreated.
     */
    public final void prepareExit() {
        if (!active) {
            // not shown (verification not due): only the settings are kept
            GameHost.saveRecord(RequestDispatcher.serializeTable(app.settings));
            return;
        }
        // The base class is released first; then settings are saved and this screen's page data is
        // dropped.
        super.release();
        GameHost.saveRecord(RequestDispatcher.serializeTable(app.settings));
        errorImage = null;
        items.removeAllElements();
        menuEntries.removeAllElements();
        lineBreaks.reset();
        items = null;
        menuEntries = null;
        lineBreaks = null;

        history.removeAllElements();
        history = null;
        leftKeyEntry = homeEntry = rightKeyEntry = null;
        // Any outstanding connections are cancelled last.
        loader.connector.cancelAll();

    }

    /**
     * Mode 0 shows a tip that login is required, with soft keys 6 and 4. Mode 1 sets soft keys 5
     * and 4 and resets focus, editing and scrolling. Any other value only sets mode and hasMenu.
     */
    public final void handleAction(int newMode) {
        mode = newMode;
        hasMenu = true;
        switch (newMode) {
            case 0:
                this.showTip("包月游戏运行时,必须登录,请先登录!");
                this.setSoftKeys((byte) 6, (byte) 4);
                break;
            case 1:
                setSoftKeys((byte) 5, (byte) 4);
                // With the index at -1, the next addHistory drops every stored page before adding
                // the new one.
                historyIndex = -1;
                inlineEditing = false;
                scrolling = false;
                focusedItemIndex = -1;
                focusedIndex = -1;
                break;
        }

    }

    /** Returns the input fields named in the '&'-separated list, in list order. */
    public final unnamed.TextField[] findFieldsByName(String names) {
        String[] parts;
        // Slots line up with the '&'-separated names, and names with no matching field stay null.
        // Only type-1 elements, cast to input fields, are compared. Example: "a&b" gives two
        // slots, and the scan stops once both are found.
        unnamed.TextField[] fields = new unnamed.TextField[(parts = TextUtil.split(names, '&')).length];
        int found = 0;
        for (int i = 0; i < items.size(); i++) {
            HtmlElement widget;
            if ((widget = (HtmlElement) items.elementAt(i)).type == 1) {
                unnamed.TextField field = (unnamed.TextField) widget;
                for (int j = 0; j < parts.length; j++) {
                    if (field.name.equals(parts[j])) {
                        fields[j] = field;
                        found++;
                        break;
                    }
                }
                if (found == fields.length) {
                    return fields;
                }
            }
        }
        return fields;
    }

    /**
     * Creates a focusable entry; cache parts are applied only when the string is non-empty. The
     * first entry after clearPage selects index 0.
     */
    void addMenuItem(String url, String cache, String fieldNames) {
        FormRequest req;
        (req = new FormRequest()).url = url;
        if (cache.length() > 0) {
            req.setParts(cache);
        }
        req.fieldNames = fieldNames;
        menuEntries.addElement(req);
        if (selectedMenuIndex == -1) {
            selectedMenuIndex = 0;
        }
    }

    /** Stores the request bound to the left (slot 1) or right (slot 2) soft key. */
    void setSoftKeyEntry(String url, String cache, String fieldNames, int slot) {
        FormRequest req;
        (req = new FormRequest()).url = url;
        if (cache.length() > 0) {
            req.setParts(cache);
        }
        req.fieldNames = fieldNames;
        // Any slot other than 1 or 2 leaves both soft-key requests unchanged.
        switch (slot) {
            case 1:
                leftKeyEntry = req;
                return;
            case 2:
                rightKeyEntry = req;
                break;
            default:
                break;
        }
    }

    /**
     * lastVisibleLine keeps moving forward while elements still land above the bottom bar at the
     * current topPadding, so after layout it holds the last line that fits.
     */
    void addItem(final HtmlElement baseWidget) {
        if (baseWidget.y + HtmlElement.topPadding < screenHeight - bottomBarHeight) {
            lastVisibleLine = baseWidget.lineIndex;
        }
        items.addElement(baseWidget);
    }

    /**
     * Reads the attributes with defaults len 20, size 0, imp 0 and lv 1. imp maps 1 to 7 onto the
     * MIDP TextField constraints; any other value means no constraint.
     */
    public final void addInput(final Hashtable hashtable) {
        final String name = PageResponseHandler.getString(hashtable, "name");
        final String prompt = PageResponseHandler.getString(hashtable, "prompt");
        final int maxLength = PageResponseHandler.getInt(hashtable, "len", 20);
        final int width = PageResponseHandler.getInt(hashtable, "size", 0);
        int constraints;
        switch (PageResponseHandler.getInt(hashtable, "imp", 0)) {
            case 1:
                constraints = TextField.NUMERIC;
                break;
            case 2:
                constraints = TextField.PASSWORD;
                break;
            case 3:
                constraints = TextField.DECIMAL;
                break;
            case 4:
                constraints = TextField.PHONENUMBER;
                break;
            case 5:
                constraints = TextField.EMAILADDR;
                break;
            case 6:
                constraints = TextField.URL;
                break;
            case 7:
                constraints = TextField.UNEDITABLE;
                break;
            default:
                constraints = 0;
                break;
        }
        final int level = PageResponseHandler.getInt(hashtable, "lv", 1);
        // The field starts a new line when its width would pass wrapWidth.
        if (cursorX + width > wrapWidth) {
            this.newLine();
        }
        // menuEntries.size() is read before the field's own entry is added, so it matches the
        // index that addMenuItem gives that entry.
        final unnamed.TextField formField = new unnamed.TextField(lineCount, this.items.size(), menuEntries.size(), constraints, maxLength, level, app);
        formField.setBounds(cursorX, contentY, width, lineHeight);
        formField.label = prompt;
        formField.name = name;
        cursorX += width;
        if (formField.elementHeight > currentLineHeight) {
            currentLineHeight = formField.elementHeight;
        }
        this.addItem(formField);
        this.addMenuItem("", "", "");
        // When this field is the page's first focusable entry, it receives focus at once.
        if (menuEntries.size() == 1) {
            focusedIndex = indexOfTab(selectedMenuIndex);
            focusedItemIndex = focusedIndex;
        }
    }

    /**
     * A non-empty href makes the text a link. Size and style attributes select a system font, the
     * default colour is 0xff000000, and space shifts the text right.
     */
    public final void addText(final Hashtable hashtable) {
        String value = PageResponseHandler.getString(hashtable, "value");
        final String href = PageResponseHandler.getString(hashtable, "href");
        boolean isLink = false;
        if (href.length() > 0) {
            isLink = true;
        }
        final int remaining = wrapWidth - cursorX;
        final int sizeAttr = PageResponseHandler.getInt(hashtable, "size", -1);
        final int styleAttr = PageResponseHandler.getInt(hashtable, "style", -1);
        Font textFont;
        // Without size or style attributes, the screen font is used unchanged.
        if (sizeAttr < 0 && styleAttr < 0) {
            textFont = AccountScreen.font;
        } else {
            int fontStyle;
            // Styles 1 to 7 are passed through as MIDP style bits (bold 1, italic 2, underlined 4,
            // and their sums); any other value gives plain.
            switch (styleAttr) {
                case 1:
                    fontStyle = 1;
                    break;
                case 2:
                    fontStyle = 2;
                    break;
                case 3:
                    fontStyle = 3;
                    break;
                case 4:
                    fontStyle = 4;
                    break;
                case 5:
                    fontStyle = 5;
                    break;
                case 6:
                    fontStyle = 6;
                    break;
                case 7:
                    fontStyle = 7;
                    break;
                default:
                    fontStyle = 0;
                    break;
            }
            int fontSize;
            // Size 1 maps to SIZE_LARGE, 2 to SIZE_MEDIUM and anything else to SIZE_SMALL,
            // including the -1 default when only a style is given.
            switch (sizeAttr) {
                case 1:
                    fontSize = 16;
                    break;
                case 2:
                    fontSize = 0;
                    break;
                default:
                    fontSize = 8;
                    break;
            }
            textFont = Font.getFont(0, fontStyle, fontSize);
        }
        final int color = PageResponseHandler.getInt(hashtable, "color", 0xff000000);
        final int textWidth = textFont.stringWidth(value);
        final int space = PageResponseHandler.getInt(hashtable, "space", 0);
        // When the text is too wide, the part that fits goes on the current line unless that line
        // is still empty at x 5. The rest is wrapped at wrapWidth - 5, with each piece on a new
        // line. Example: 50 px left and 200 px of text puts a 50 px head here and the remainder on
        // later lines.
        if (textWidth > remaining) {
            // fill the rest of the current line first, then wrap the remainder
            if (cursorX != 5) {
                final String head = TextUtil.truncate(value, remaining, textFont);
                this.addTextLine(head, isLink, color, textFont.getStyle(), textFont.getSize(), space);
                value = value.substring(head.length(), value.length());
            }
            final String[] lines = TextUtil.wrap(value, textFont, wrapWidth - 5);
            for (int i = 0; i < lines.length; ++i) {
                this.newLine();
                this.addTextLine(lines[i], isLink, color, textFont.getStyle(), textFont.getSize(), space);
            }
        } else {
            this.addTextLine(value, isLink, color, textFont.getStyle(), textFont.getSize(), space);
        }
        // One entry is added per link after all its pieces, so every piece of a wrapped link
        // carries the same tab index.
        if (isLink) {
            this.addMenuItem(href, PageResponseHandler.getString(hashtable, "cache"), PageResponseHandler.getString(hashtable, "addField"));
        }
    }

    /**
     * Places one text piece at cursorX + space. Width and height are measured with a font rebuilt
     * from the style and size. The cursor advances by the width only, and the line height is
     * raised if needed.
     */
    private void addTextLine(final String text, final boolean isLink, final int color, final int style, final int size, final int space) {
        final TextElement textElement;
        (textElement = new TextElement(text, lineCount, this.items.size(), isLink, menuEntries.size())).setPosition(cursorX + space, contentY);
        textElement.color = color;
        textElement.fontStyle = style;
        textElement.fontSize = size;
        Font elementFont = Font.getFont(0, textElement.fontStyle, textElement.fontSize);
        textElement.elementWidth = elementFont.stringWidth(textElement.text);
        textElement.elementHeight = elementFont.getHeight();
        cursorX += textElement.elementWidth;
        if (currentLineHeight < textElement.elementHeight) {
            currentLineHeight = textElement.elementHeight;
        }
        this.addItem(textElement);
    }

    /** Ends the current line: records its y position and starts a new one. */
    public final void newLine() {
        cursorX = 5;
        final IntBuffer breaks = AccountScreen.lineBreaks;
        final int lineY = contentY;
        // When every slot is used, values is copied into an array 30 slots longer. Example: 30 of
        // 30 used grows it to 60.
        if (breaks.count > breaks.values.length - 1) {
            int[] old = new int[breaks.values.length];
            System.arraycopy(breaks.values, 0, old, 0, old.length);
            breaks.values = null;
            breaks.values = new int[old.length + 30];
            System.arraycopy(old, 0, breaks.values, 0, old.length);
        }
        // Records where the finished line started, indexed by its line number.
        breaks.values[breaks.count] = lineY;
        breaks.count++;
        // The next line starts 1 px below the tallest element on this line. The new line's minimum
        // height is then reset to lineHeight - 2.
        contentY += currentLineHeight + 1;
        currentLineHeight = lineHeight - 2;
        ++lineCount;
    }

    /**
     * Runs only in mode 1. A non-empty page is stored when homeEntry.enabled is false, and the
     * soft keys are recomputed in either case.
     */
    public final void addHistory(final Hashtable[] array) {
        if (mode == 1) {
            if (array != null && array.length > 0 && !homeEntry.enabled) {
                final TableHolder tableHolder = new TableHolder(array);
                // drop the pages after the current one
                for (int n = history.size(); n > historyIndex + 1; --n) {
                    history.removeElementAt(n - 1);
                }
                // Forward pages were removed just above, so the list is full only when
                // historyIndex is 4. In that case the oldest page is dropped and the index stays
                // at 4, pointing at the new last page.
                if (history.size() < 5) {
                    ++historyIndex;
                    history.addElement(tableHolder);
                } else {

                    history.removeElementAt(0);
                    history.addElement(tableHolder);
                }
            }
            // Left gets 10 if prevEnabled, else 5. Right gets 11 if nextEnabled, else 9 when an
            // earlier page exists, else 4.
            this.setSoftKeys(prevEnabled ? (byte) 10 : (byte) 5,
                    nextEnabled ? (byte) 11 : hasHistory() ? (byte) 9 : (byte) 4);
        }
    }

    /**
     * True only when an earlier page exists to go back to.
     */
    private boolean hasHistory() {
        boolean b = false;
        if (historyIndex > 0) {
            b = true;
        }
        return b;
    }

    public final void clearPage() {
        cursorX = 5;
        contentY = 0;
        scrollOffset = 0;
        // scrollOffset is zeroed first, so topPadding becomes exactly lineSpacing.
        HtmlElement.topPadding = HtmlElement.lineSpacing - scrollOffset;
        lineCount = 0;
        focusedItemIndex = -1;
        focusedIndex = -1;
        // -1 lets the next addMenuItem select the page's first entry.
        selectedMenuIndex = -1;
        firstVisibleLine = 0;
        lastVisibleLine = 0;
        scrolling = false;
        prevEnabled = false;
        nextEnabled = false;
        currentLineHeight = 0;
        items.removeAllElements();
        menuEntries.removeAllElements();
        lineBreaks.reset();
    }

    /**
     * The waiting tip replaces the page before the request is issued.
     */
    public final void connect(int cmd) {
        showTip("正在连接中...请稍后!");
        loader.request(cmd);
    }

    /**
     * Returns a line index, not an item index. Odd directions scan forward: 5 returns the selected
     * entry's line, 1 returns the first line below it holding a later selectable entry, and 3
     * returns the next selectable entry's line. Even directions scan backward in the same way: 0
     * finds a line above, and 2 finds the previous entry. It returns -1 when nothing matches.
     */
    private int findNearestItem(int direction) {

        int currentLine = 0;

        if (direction % 2 == 1) {
            for (int i = 0; i < items.size(); i++) {

                HtmlElement item = (HtmlElement) items.elementAt(i);

                if (item.tabIndex == selectedMenuIndex) {
                    currentLine = item.lineIndex;
                    if (direction == 5) {
                        return currentLine;
                    }
                }

                // Only items with selected set are candidates, and only if their tab index lies
                // past the current selection.
                if (item.tabIndex > selectedMenuIndex && item.selected) {

                    if (direction == 1 && item.lineIndex > currentLine) {
                        return item.lineIndex;
                    }
                    if (direction == 3) {
                        return item.lineIndex;
                    }
                }
            }
            return -1;
        } else {

            for (int i = items.size() - 1; i >= 0; i--) {
                HtmlElement item = (HtmlElement) items.elementAt(i);

                if (item.tabIndex == selectedMenuIndex) {
                    currentLine = item.lineIndex;
                }

                // currentLine moves down one line whenever the first selectable item on the next
                // line belongs to the selected entry.
                int menuValue = findTabOnLine(currentLine + 1, 0);

                if (menuValue == selectedMenuIndex) {
                    currentLine++;
                }

                if (item.tabIndex < selectedMenuIndex && item.selected) {

                    if (direction == 0 && item.lineIndex < currentLine) {
                        return item.lineIndex;
                    }
                    if (direction == 2) {
                        return item.lineIndex;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Index of the first item carrying the tab index, which is the first piece of a wrapped link,
     * or -1.
     */
    private int indexOfTab(int tabIndex) {
        for (int i = 0; i < items.size(); i++) {
            HtmlElement item = (HtmlElement) items.elementAt(i);
            if (item.tabIndex == tabIndex) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Y of the given line from lineBreaks. A non-zero skip moves on one line. Lines outside the
     * recorded range, including the line still being built, give 0; every call in this class
     * passes skip 0.
     */
    private int lineValueAt(int line, int skip) {
        for (; line >= 0 && line < lineBreaks.count; line++) {
            if (skip == 0) {
                return lineBreaks.values[line];
            }
            skip = 0;
        }
        return 0;
    }

    /**
     * Tab index of the first selectable item on the line, or -1 when the line has none.
     */
    private int findTabOnLine(int line, int startIdx) {
        int result = -1;
        for (int i = 0; i < items.size(); i++) {
            HtmlElement item = (HtmlElement) items.elementAt(i);
            if (item.selected && item.lineIndex == line) {
                result = item.tabIndex;
                break;
            }
        }
        return result;
    }

    private void scrollUp(int direction) {
        // Moving focus stops inline editing on the field; inlineEditing stays set so updateFocus
        // can resume it.
        if (isItemFocused()) {
            unnamed.TextField itemField = (unnamed.TextField) items.elementAt(focusedItemIndex);
            itemField.editing = false;
        }

        // curLine is the selected entry's own line, found with direction 5.
        int nextLine = findNearestItem(direction);
        int curLine = findNearestItem(5);

        if (nextLine != -1) {

            // Direction 0 selects the first entry on the target line. Direction 2 steps back one
            // entry, but only if the target is not above the view and the index stays at or above
            // 0.
            if (direction == 0) {
                selectedMenuIndex = findTabOnLine(nextLine, 0);
                focusedIndex = indexOfTab(selectedMenuIndex);
            } else if (direction == 2 && nextLine >= firstVisibleLine && selectedMenuIndex > 0) {
                selectedMenuIndex--;
                focusedIndex = indexOfTab(selectedMenuIndex);
            }
        }

        // Middle line of the view. Example: first 3 and last 13 give 3 + 5 + 1 = 9.
        int midLine = firstVisibleLine + (lastVisibleLine - firstVisibleLine) / 2 + 1;

        // The view scrolls up only when it is not already at the top.
        if (firstVisibleLine > 0) {

            boolean shouldScroll = false;

            // Scrolls one line when there is no target, the selection sits in the upper half, the
            // target is above the selection, or the target starts above scrollOffset.
            if (nextLine == -1) {
                shouldScroll = true;
            } else if (direction == 0 && curLine <= midLine) {
                shouldScroll = true;
            } else if (curLine > nextLine & curLine <= midLine) {
                shouldScroll = true;
            } else if (direction == 2 && lineValueAt(nextLine, 0) < scrollOffset) {
                shouldScroll = true;
            }

            if (shouldScroll) {
                firstVisibleLine--;
                lastVisibleLine--;
                updateScroll();
            }
        }
        updateFocus();
    }

    /**
     * Mirror of scrollUp. Selection moves only when the target line is already visible, and the
     * view advances one line while content still extends below it.
     */
    private void scrollDown(int direction) {
        if (isItemFocused()) {
            unnamed.TextField itemField = (unnamed.TextField) items.elementAt(focusedItemIndex);
            itemField.editing = false;
        }

        int nextLine = findNearestItem(direction);
        int curLine = findNearestItem(5);

        // Direction 1 selects the first entry on the target line; direction 3 steps forward one
        // entry.
        if (nextLine != -1) {
            if (direction == 1 && nextLine <= lastVisibleLine) {
                selectedMenuIndex = findTabOnLine(nextLine, 0);
                focusedIndex = indexOfTab(selectedMenuIndex);
            } else if (direction == 3 && nextLine <= lastVisibleLine && selectedMenuIndex < menuEntries.size()) {
                selectedMenuIndex++;
                focusedIndex = indexOfTab(selectedMenuIndex);
            }
        }

        int midLine = firstVisibleLine + (lastVisibleLine - firstVisibleLine) / 2 + 1;

        // True while the content below scrollOffset is at least one view high, so the last line
        // cannot scroll past the bottom.
        if (contentY - scrollOffset >= viewHeight) {

            boolean shouldScroll = false;

            // Scrolls when there is no target, the selection is in the lower half, or the target
            // starts below the visible area.
            if (nextLine == -1) {
                shouldScroll = true;
            } else if (direction == 1 && curLine >= midLine) {
                shouldScroll = true;
            } else if (direction == 3 && curLine < nextLine && curLine >= midLine) {
                shouldScroll = true;
            } else if (lineValueAt(nextLine, 0) >= scrollOffset + viewHeight) {
                shouldScroll = true;
            }

            if (shouldScroll) {
                firstVisibleLine++;
                // lastVisibleLine is never moved past lineCount.
                if (lastVisibleLine < lineCount) {
                    lastVisibleLine++;
                }
                updateScroll();
            }
        }
        updateFocus();
    }

    /**
     * Moves the view top to firstVisibleLine's y. topPadding converts content y into screen y,
     * which addItem also relies on.
     */
    private void updateScroll() {
        scrollOffset = lineValueAt(firstVisibleLine, 0);
        HtmlElement.topPadding = HtmlElement.lineSpacing - scrollOffset;
    }

    /**
     * An input field gaining focus becomes focusedItemIndex and picks up inline editing when
     * inlineEditing is set. Focusing any other element clears inlineEditing. Nothing changes when
     * focusedIndex is -1.
     */
    private void updateFocus() {
        if (focusedIndex != -1) {
            HtmlElement item = (HtmlElement) items.elementAt(focusedIndex);
            if (item.type == 1) {
                focusedItemIndex = focusedIndex;
                if (inlineEditing) {
                    ((unnamed.TextField) item).editing = true;
                    return;
                }
            } else {
                inlineEditing = false;
            }
        }
    }

    /**
     * True only while the last focused input field is still the focused element.
     */
    private boolean isItemFocused() {
        return focusedItemIndex >= 0 && focusedItemIndex == focusedIndex;
    }
}
