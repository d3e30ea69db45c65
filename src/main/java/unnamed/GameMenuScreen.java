package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 作用：菜单界面层，负责标题、主菜单、各选择界面、弹出框、列表和积分面板的绘制与按键
 */
public final class GameMenuScreen {

    /** 主菜单光标动画状态 */
    public static final class MenuAnim {
        public int frame;
        public boolean playing;
    }

    /**
     * Sentinel for "no key this frame". Any other keyCode counts as a press.
     */
    private static final int NO_KEY = 268435455;

    // 主菜单项（每屏显示5项，menuScroll为滚动偏移）
    private static final String[] MAIN_ITEMS = {
        "开始游戏", "游戏设置", "游戏中心", "关于游戏", "游戏帮助", "退出游戏"
    };
    // 界面标题
    private static final String[] TITLES = {
        "选择模式", "选择关卡", "游戏设置", "编辑棋盘", "选择难度", "创意设置", "终极挑战", "退出游戏"
    };
    // 左软键文字
    private static final String[] LEFT_LABELS = {"确定", "开始", "是", "继续", "确定"};
    // 挑战列表页签
    private static final String[] TAB_NAMES = {"全部", "高手", "同级", "新手"};
    // 模式说明（跑马灯）
    private static final String[] MODE_INFO = {
        "消除后图案按方向移动，共100关",
        "连出各种图案造型，共100关",
        "自己编辑棋盘形状，设置速度和图案数",
        "方块落下，连成一行即消除",
        "交换相邻图案，三个相连即消除",
        "翻开两张相同的图案即消除",
        "无尽挑战，用小锤砸开金蛋，联网比拼积分"
    };
    // 游戏中菜单
    private static final String[] SHOP_ITEMS = {
        "继续游戏", "重新开始", "游戏帮助", "声音设置", "开启无限道具", "开启无限小锤", "激活游戏", "返回上级菜单", "返回主菜单"
    };
    /**
     * Entries are SHOP_ITEMS indices. rowSel holds the index, not the position in this list.
     */
    private static final int[] SHOP_ALL = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Used when menuKind is 2. It hides indices 4 to 6, and its last entry is 8, as in SHOP_ALL.
     */
    private static final int[] SHOP_NO_ITEMS = {0, 1, 2, 3, 7, 8};
    private static final String[] DIFFICULTY = {"简单", "普通", "困难"};
    /**
     * Indexed by difficulty and copied to game.state.stepSize; the default difficulty 1 gives 8.
     */
    private static final int[] FALL_STEPS = {12, 8, 5};
    private static final String[] STATS_ITEMS = {
        "开始挑战", "积分排行", "联网挑战", "激活游戏", "开启无限道具", "开启无限小锤"
    };

    public static int margin = 20;
    public static int tileCount;
    public static int currentDate;
    public static int savedDate;

    /**
     * Only the first seven are listed on the select screen. drawLevelLoading indexes this array by
     * stage - 8.
     */
    public String[] modeNames = {
        "重力连连看", "图案连连看", "创意连连看", "方块连连看", "对对碰", "翻翻乐", "终极挑战",
        "翻开两张相同的图案", "交换相邻图案消除"
    };

    private GameCanvas game;

    // 提示/弹出框编号
    public int screenState;
    // 音量：级数与每级音量
    public int musicVolume;
    public int effectVolume;
    public int volumeStep = 20;
    // 文字页
    public int layoutDone;
    public int blinkCounter;
    public int firstVisibleLine;
    public int visibleLines = 3;
    public int lineCount;
    public boolean showScrollDown;
    public boolean needsClose;
    public boolean messageOpen;
    // 主菜单
    public Image menuCursor;
    public boolean menuLocked;
    public int menuScroll;
    public MenuAnim menuAnimation = new MenuAnim();
    public int scrollDirection;
    public int marqueeX;
    public int tabIndex;
    // 关卡选择
    public int selectedCell;
    public int columns = 5;
    public int rows = 4;
    public int pageIndex;
    public int currentCell;
    public int[] levelScores = new int[100];
    public int maxLevel;
    public int lastIndex = -1;
    public int menuIndex;
    // 创意模式
    public int speed = 2;
    public int tileKinds = 25;
    public int tileImageIndex;
    // 小锤数量、试玩结束标志
    public int coins;
    public boolean exitRequested;
    // 弹出框
    public boolean showTick;
    public boolean confirmMode;
    public boolean drawFrame;
    public boolean showSoftKeys;
    public boolean showingList;
    public int cursorRow;
    public int scrollIndex;
    public int status;
    public int textX;
    public int textWidth = 166;
    public int textHeight;
    public TextBuffer textBox;

    private int tick;
    private int rowSel;
    private int modeSel;
    private int difficulty = 1;
    private int menuKind;
    private int nextScene = 6;
    private int effectTick;
    private int popupRow;
    private int panelScore;
    private boolean won;
    private boolean uploadAsked;
    private boolean shopPopup;
    private String[] message;
    private int messageTick;

    public GameMenuScreen(GameCanvas canvas) {
        this.game = canvas;
    }

    // ---------------------------------------------------------------- 公共绘制

    private static void drawCentered(Graphics g, String text, int y, int color, int outline) {
        // 88 is half the 176-pixel screen width. Anchor 20 is TOP|LEFT, so the text is centred by
        // subtracting half its width.
        FrameDrawer.drawOutlinedText(g, text, 88 - MainCanvas.font.stringWidth(text) / 2, y, 20, color, outline);
    }

    /**
     * 绘制面板
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean light) {
        g.setColor(light ? 0x3a6cc8 : 0x1e3c78);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(0xffffff);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    public static void drawBorderedPanel(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h, false);
        g.setColor(0x6fa8ff);
        g.drawRoundRect(x + 2, y + 2, w - 5, h - 5, 6, 6);
    }

    public static void drawSimplePanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x1e3c78);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * 隔行压暗整个屏幕
     */
    public static void drawShade(Graphics g, int mode) {
        g.setColor(0);
        // mode & 1 picks the even or odd rows, so every other line of the 176x220 screen is
        // blackened.
        for (int y = mode & 1; y < 220; y += 2) {
            g.drawLine(0, y, 176, y);
        }
    }

    public final void drawDim(Graphics g) {
        drawShade(g, 1);
    }

    public static void drawActionButton(Graphics g, int index) {
        GameCanvas.drawLeftSoftKey(LEFT_LABELS[index], 0xffffff);
    }

    public final void drawReturnButton(Graphics g) {
        GameCanvas.drawRightSoftKey("返回", 0xffffff);
    }

    public final void drawScreenTitle(Graphics g, int index, int y) {
        drawCentered(g, TITLES[index], y, 0xffff00, 0);
    }

    public final void loadBgImage(int index) {
        Resources.bgBin.getImage(index);
    }

    public final void drawBackgroundOnly(Graphics g, int index) {
        g.drawImage(Resources.bgBin.getImage(index), 0, 0, 20);
    }

    /**
     * 数字图片的总宽度（ui 42+type 为 0-9 数字条）
     */
    public static int digitWidth(int value, int type) {
        // The strip holds 11 equal glyphs, so one glyph is a fifth... rather, one eleventh of the
        // image width.
        int w = Resources.uiBin.getImage(42 + type).getWidth() / 11;
        int width = 0;
        // Zero still needs one glyph. Negative values return 0. Example: 305 with 8-pixel glyphs
        // gives 24.
        if (value == 0) {
            return w;
        }
        while (value > 0) {
            value /= 10;
            width += w;
        }
        return width;
    }

    public final void drawTabs(Graphics g) {
        // 176 / 4 gives 44 pixels per tab.
        int w = 176 / TAB_NAMES.length;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            g.setColor(i == tabIndex ? 0xcc3300 : 0x1e3c78);
            g.fillRect(i * w + 1, 28, w - 2, MainCanvas.font.getHeight() + 4);
            g.setColor(0xffffff);
            g.drawRect(i * w + 1, 28, w - 3, MainCanvas.font.getHeight() + 3);
            g.drawString(TAB_NAMES[i], i * w + w / 2, 30, 17);
        }
    }

    private static void drawArrow(Graphics g, int x, int y, boolean up) {
        g.setColor(0xffff00);
        if (up) {
            g.fillTriangle(x, y, x - 5, y + 5, x + 5, y + 5);
        } else {
            g.fillTriangle(x, y + 5, x - 5, y, x + 5, y);
        }
    }

    private static boolean isUp(int k) {
        return k == -1 || k == '2';
    }

    private static boolean isDown(int k) {
        return k == -2 || k == '8';
    }

    private static boolean isLeft(int k) {
        return k == -3 || k == '4';
    }

    private static boolean isRight(int k) {
        return k == -4 || k == '6';
    }

    private static boolean isOk(int k) {
        // -7 is handled separately as the right soft key, labelled 返回 or 否 by the screens.
        return k == -6 || k == -5 || k == '5';
    }

    /**
     * 提示框或消息打开时由其处理按键
     */
    private boolean overlayBusy() {
        // Callers return when this is true, so the screen underneath ignores the key.
        if (messageOpen) {
            return true;
        }
        if (game.overlayShown) {
            // The key is forwarded to the overlay only outside a sub-menu, but true is returned in
            // both cases.
            if (!game.inSubMenu) {
                game.handleMenuKey();
            }
            return true;
        }
        return false;
    }

    /**
     * 首次进入界面时显示说明（1-6）
     */
    private boolean showTip(int tip) {
        // Tips are numbered from 1, so visitedScenes needs at least as many entries as the highest
        // tip. Each tip opens once.
        if (game.visitedScenes[tip - 1]) {
            return false;
        }
        game.visitedScenes[tip - 1] = true;
        // True means the tip opened this frame, so the caller skips this key.
        screenState = tip;
        game.overlayShown = true;
        game.openMenuPage();
        return true;
    }

    private void openMessage(String text) {
        message = TextBuffer.wrap(text, '\n', 136);
        messageOpen = true;
        messageTick = 0;
    }

    private void startGame() {
        // Scene 20 is the loading screen. It requests nextScene once its bar fills, so this sets
        // the target first.
        nextScene = 6;
        GameCanvas.requestScene(20);
    }

    private void offer(int id) {
        // A feature already owned is redirected to popup 32, the same substitution updateShop
        // makes.
        if (id == 26 && game.purchaseDone || id == 30 && game.vipMode || id == 31 && game.menuReady) {
            id = 32;
        }
        screenState = id;
        game.overlayShown = true;
        game.openMenuPage();
    }

    // ---------------------------------------------------------------- 标题与主菜单

    public final void initCursors() {
        tick = 0;
        game.menuSel = 0;
        menuScroll = 0;
    }

    public final void drawTitleScreen(Graphics g) {
        drawBackgroundOnly(g, 0);
        drawCentered(g, "哆啦A梦连连看", 60, 0xffff00, 0xcc3300);
        tick++;
        if (tick % 10 < 6) {
            drawCentered(g, "按任意键开始", 160, 0xffffff, 0);
        }
        // Keys are ignored for the first five frames. The prompt blinks, shown 6 of every 10
        // frames.
        if (tick > 5 && MainCanvas.keyCode != NO_KEY) {
            GameCanvas.queueTask("menupress1");
            GameCanvas.requestScene(2);
        }
    }

    public final void initMenuCursor() {
        menuCursor = Resources.menuBin.getImage(33);
        menuAnimation.frame = 0;
        menuAnimation.playing = false;
        menuLocked = true;
        tick = 0;
    }

    public final void drawMainMenu(Graphics g) {
        drawBackgroundOnly(g, 0);
        drawCentered(g, "哆啦A梦连连看", 20, 0xffff00, 0xcc3300);
        int rowH = 26;
        int top = 60;
        int slide = 0;
        if (menuLocked) {
            tick++;
            // The menu slides in from the right: tick 1 gives 150 pixels of offset and tick 5
            // gives 30. Tip 1 appears when it stops.
            slide = (6 - tick) * 30;
            if (tick >= 6) {
                menuLocked = false;
                slide = 0;
                showTip(1);
            }
        }
        // menuSel is the visible row (0 to 4), not the item index. Items are drawn from
        // menuScroll.
        int hy = top + game.menuSel * rowH;
        if (menuAnimation.playing) {
            // This eases the highlight toward its row: with rowH 26, frames 0 to 3 leave 19, 13, 6
            // and 0 pixels. scrollDirection 2 approaches from below.
            int rest = (3 - menuAnimation.frame) * rowH / 4;
            hy += scrollDirection == 2 ? -rest : rest;
            menuAnimation.frame++;
            if (menuAnimation.frame > 3) {
                menuAnimation.playing = false;
            }
        }
        g.setColor(0xcc3300);
        g.fillRoundRect(40 + slide, hy, 96, rowH - 4, 8, 8);
        if (menuCursor != null) {
            g.drawImage(menuCursor, 38 + slide, hy + rowH / 2 - 2, Graphics.VCENTER | Graphics.RIGHT);
        }
        // At most five rows fit, and the list may stop early near the end.
        for (int i = 0; i < 5 && menuScroll + i < MAIN_ITEMS.length; i++) {
            FrameDrawer.drawOutlinedText(g, MAIN_ITEMS[menuScroll + i], 88 + slide - MainCanvas.font.stringWidth(MAIN_ITEMS[menuScroll + i]) / 2,
                    top + i * rowH + 3, 20, i == game.menuSel ? 0xffff00 : 0xffffff, 0);
        }
        if (menuScroll > 0) {
            drawArrow(g, 88, top - 10, true);
        }
        if (menuScroll + 5 < MAIN_ITEMS.length) {
            drawArrow(g, 88, top + 5 * rowH, false);
        }
        GameCanvas.drawLeftSoftKey("确定", 0xffffff);
        GameCanvas.drawRightSoftKey("退出", 0xffffff);
    }

    // ---------------------------------------------------------------- 关于/帮助文字页

    private void drawPage(Graphics g, String title, int top) {
        drawBackgroundOnly(g, 0);
        int fh = MainCanvas.font.getHeight();
        // With margin 20, the panel spans 160 pixels of height.
        drawPanel(g, 4, margin, 168, 200 - (margin << 1), false);
        drawCentered(g, title, margin + 4, 0xffff00, 0);
        // A null talk draws an empty page.
        int total = game.talk == null ? 0 : game.talk.size;
        g.setColor(0xffffff);
        for (int i = 0; i < visibleLines && top + i < total; i++) {
            g.drawString(game.talk.getText(top + i), 10, margin + fh + 8 + i * fh, 20);
        }
        blinkCounter++;
        // Arrows blink, shown 5 of every 8 frames.
        if (blinkCounter % 8 < 5) {
            if (top > 0) {
                drawArrow(g, 160, margin + 6, true);
            }
            if (top + visibleLines < total) {
                drawArrow(g, 160, 200 - margin - 10, false);
            }
        }
        drawReturnButton(g);
    }

    private int scrollPage(int top, int total) {
        int k = MainCanvas.keyCode;
        // This keeps top between 0 and total - visibleLines, so the last page stays full.
        if (isUp(k) && top > 0) {
            top--;
        } else if (isDown(k) && top + visibleLines < total) {
            top++;
        }
        return top;
    }

    public final void drawAboutPage(Graphics g) {
        drawPage(g, "关于游戏", firstVisibleLine);
    }

    public final void handleHelpInput() {
        // Unlike drawPage, this needs game.talk to be non-null.
        firstVisibleLine = scrollPage(firstVisibleLine, game.talk.size);
        if (MainCanvas.keyCode == -7) {
            GameCanvas.queueTask("menupress1");
            GameCanvas.requestScene(2);
        }
    }

    public final void drawRulesPage(Graphics g) {
        drawPage(g, "游戏帮助", firstVisibleLine);
    }

    public final void handleRulesInput() {
        handleHelpInput();
    }

    public final void drawHelp(Graphics g) {
        drawPage(g, "关于游戏", scrollIndex);
    }

    public final void updateHelp() {
        scrollIndex = scrollPage(scrollIndex, game.talk.size);
        if (MainCanvas.keyCode == -7) {
            // This returns to the previous game state rather than to scene 2.
            game.state.setState(game.state.prevState);
        }
    }

    // ---------------------------------------------------------------- 提示框（GameCanvas.talk）

    public final void initTextPage() {
        if (game.talk == null) {
            game.talk = new TextBuffer();
        }
        // Rewraps on every call to 156 pixels and restarts from the first line.
        game.talk.wrap(156, '\n');
        lineCount = game.talk.size;
        firstVisibleLine = 0;
        visibleLines = 3;
    }

    public final void drawTextBox(Graphics g, int x, int y, int w, int h) {
        int fh = MainCanvas.font.getHeight();
        drawBorderedPanel(g, x + 2, y, w - 4, h);
        g.setColor(0xffffff);
        for (int i = 0; i < visibleLines && firstVisibleLine + i < lineCount; i++) {
            g.drawString(game.talk.getText(firstVisibleLine + i), x + 10, y + 6 + i * fh, 20);
        }
        blinkCounter++;
        if (showScrollDown && firstVisibleLine + visibleLines < lineCount && blinkCounter % 8 < 5) {
            drawArrow(g, x + w - 12, y + h - 10, false);
        }
        if (needsClose) {
            GameCanvas.drawLeftSoftKey("是", 0xffffff);
            GameCanvas.drawRightSoftKey("否", 0xffffff);
        } else {
            GameCanvas.drawLeftSoftKey("确定", 0xffffff);
            GameCanvas.drawRightSoftKey("关闭", 0xffffff);
        }
    }

    public final void drawTextBoxScroll(Graphics g, int x, int y, int w, int h) {
        drawTextBox(g, x, y, w, h);
    }

    /**
     * 说明页（场景12）：翻页，读完回到上一个场景
     */
    public final void handlePageKey() {
        int k = MainCanvas.keyCode;
        if (isOk(k)) {
            // OK advances one line per press. Only on the last page does it save and leave; -7
            // leaves without saving.
            if (firstVisibleLine + visibleLines < lineCount) {
                firstVisibleLine++;
                return;
            }
            game.state.saveSettings();
            GameCanvas.requestScene(GameCanvas.prevScene);
        } else if (k == -7) {
            GameCanvas.requestScene(GameCanvas.prevScene);
        }
    }

    // ---------------------------------------------------------------- 消息框

    public final void drawMessageScreen(Graphics g) {
        int fh = MainCanvas.font.getHeight();
        // The box height fits the wrapped lines plus 16, centred on y 110, half the screen height.
        // The text was wrapped to 136 to sit inside the 144-wide panel.
        int h = message.length * fh + 16;
        drawShade(g, 1);
        drawBorderedPanel(g, 16, 110 - h / 2, 144, h);
        g.setColor(0xffffff);
        for (int i = 0; i < message.length; i++) {
            g.drawString(message[i], 88, 110 - h / 2 + 8 + i * fh, 17);
        }
        GameCanvas.drawLeftSoftKey("确定", 0xffffff);
    }

    public final void handleMessageInput() {
        // The first call after openMessage never closes it, so the key that opened the message is
        // not also taken as dismissal.
        if (messageTick++ > 0 && MainCanvas.keyCode != NO_KEY) {
            messageOpen = false;
        }
    }

    // ---------------------------------------------------------------- 模式选择（场景14）

    public final void initSelectScreen() {
        tick = 0;
        menuKind = 0;
    }

    public final void drawSelectScreen(Graphics g) {
        drawBackgroundOnly(g, 1);
        drawScreenTitle(g, 0, 8);
        int rowH = 22;
        int top = 34;
        for (int i = 0; i < 7; i++) {
            if (i == modeSel) {
                g.setColor(0xcc3300);
                g.fillRoundRect(30, top + i * rowH, 116, rowH - 3, 8, 8);
            }
            drawCentered(g, modeNames[i], top + i * rowH + 2, i == modeSel ? 0xffff00 : 0xffffff, 0);
        }
        // 模式说明跑马灯
        String info = MODE_INFO[modeSel];
        g.setColor(0);
        g.fillRect(0, 190, 176, MainCanvas.font.getHeight());
        g.setClip(0, 190, 176, MainCanvas.font.getHeight());
        g.setColor(0xffffff);
        // The text enters at the right edge and moves left 3 pixels per frame. It restarts once
        // fully past the left edge, at 176 plus its width.
        g.drawString(info, 176 - marqueeX, 190, 20);
        // Resets the clip to the whole screen for later drawing.
        g.setClip(0, 0, 176, 220);
        marqueeX += 3;
        if (marqueeX > 176 + MainCanvas.font.stringWidth(info)) {
            marqueeX = 0;
        }
        drawActionButton(g, 0);
        drawReturnButton(g);
    }

    public final void handleSelectInput() {
        if (overlayBusy() || showTip(2)) {
            return;
        }
        int k = MainCanvas.keyCode;
        if (isUp(k)) {
            modeSel = MainCanvas.wrapDecrement(modeSel, 7, true);
            marqueeX = 0;
        } else if (isDown(k)) {
            modeSel = MainCanvas.wrapIncrement(modeSel, 7, true);
            marqueeX = 0;
        } else if (isOk(k)) {
            GameCanvas.queueTask("menupress1");
            // stage runs from 8 to 14. Stages 12 and 13 have no setup screen and go straight to
            // loading; the rest open their own menu through backToMenu.
            game.state.stage = 8 + modeSel;
            menuKind = 0;
            // -1 makes initLevelSelect jump to the highest unlocked level.
            currentCell = -1;
            if (game.state.stage == 12 || game.state.stage == 13) {
                startGame();
            } else {
                backToMenu();
            }
        } else if (k == -7) {
            GameCanvas.queueTask("menupress1");
            GameCanvas.requestScene(2);
        }
    }

    // ---------------------------------------------------------------- 难度选择（场景13，方块模式）

    public final void initDifficultyMenu() {
        // Reopens on the last confirmed difficulty.
        rowSel = difficulty;
    }

    public final void drawDifficultyMenu(Graphics g) {
        drawBackgroundOnly(g, 0);
        drawScreenTitle(g, 4, 8);
        drawCentered(g, modeNames[3], 40, 0xffffff, 0);
        for (int i = 0; i < DIFFICULTY.length; i++) {
            if (i == rowSel) {
                g.setColor(0xcc3300);
                g.fillRoundRect(48, 76 + i * 30, 80, 24, 8, 8);
            }
            drawCentered(g, DIFFICULTY[i], 80 + i * 30, i == rowSel ? 0xffff00 : 0xffffff, 0);
        }
        drawActionButton(g, 1);
        drawReturnButton(g);
    }

    public final void handleDifficultyInput() {
        if (overlayBusy() || showTip(5)) {
            return;
        }
        int k = MainCanvas.keyCode;
        if (isUp(k)) {
            rowSel = MainCanvas.wrapDecrement(rowSel, DIFFICULTY.length, true);
        } else if (isDown(k)) {
            rowSel = MainCanvas.wrapIncrement(rowSel, DIFFICULTY.length, true);
        } else if (isOk(k)) {
            GameCanvas.queueTask("menupress1");
            difficulty = rowSel;
            game.state.stepSize = FALL_STEPS[difficulty];
            startGame();
        } else if (k == -7) {
            GameCanvas.queueTask("menupress1");
            GameCanvas.requestScene(14);
        }
    }

    // ---------------------------------------------------------------- 关卡选择（场景16、25）

    private void setCell(int n) {
        currentCell = n;
        // Each page holds 20 cells: level index 47 gives page 2, cell 7. Five pages cover the 100
        // entries of levelScores.
        pageIndex = n / (columns * rows);
        selectedCell = n % (columns * rows);
    }

    public final void initLevelSelect() {
        game.state.loadScores();
        // Out-of-range stored progress is reset to the first level only.
        if (maxLevel < 0 || maxLevel > 99) {
            maxLevel = 0;
        }
        if (currentCell < 0 || currentCell > maxLevel) {
            setCell(maxLevel);
        }
    }

    public final void drawLevelSelect(Graphics g) {
        drawBackgroundOnly(g, 1);
        drawCentered(g, modeNames[game.state.stage == 9 ? 1 : 0], 4, 0xffff00, 0);
        drawCentered(g, "第" + (pageIndex + 1) + "/5页", 22, 0xffffff, 0);
        int size = 30;
        // With five 32-pixel columns, this gives an 8-pixel left edge.
        int x0 = (176 - columns * (size + 2)) / 2;
        int y0 = 42;
        int first = pageIndex * columns * rows;
        for (int i = 0; i < columns * rows; i++) {
            int n = first + i;
            int x = x0 + i % columns * (size + 2);
            int y = y0 + i / columns * (size + 2);
            // Grey means locked, green means a score is recorded, and blue means unlocked without
            // a score.
            if (n > maxLevel) {
                g.setColor(0x555555);
            } else if (levelScores[n] > 0) {
                g.setColor(0x2e8b57);
            } else {
                g.setColor(0x3a6cc8);
            }
            g.fillRect(x, y, size, size);
            g.setColor(0xffffff);
            g.drawString(String.valueOf(n + 1), x + size / 2, y + (size - MainCanvas.font.getHeight()) / 2, 17);
            if (i == selectedCell) {
                g.setColor(0xff3333);
                g.drawRect(x - 1, y - 1, size + 1, size + 1);
                g.drawRect(x - 2, y - 2, size + 3, size + 3);
            }
        }
        String info = currentCell > maxLevel ? "未开启" : "最高分：" + levelScores[currentCell];
        drawCentered(g, "第" + (currentCell + 1) + "关  " + info, 176, 0xffffff, 0);
        drawActionButton(g, 1);
        drawReturnButton(g);
    }

    public final void handleNavigation() {
        if (overlayBusy() || showTip(3)) {
            return;
        }
        int k = MainCanvas.keyCode;
        int n = currentCell;
        if (isLeft(k)) {
            // n is a linear index, so left and right wrap across row and page edges.
            n--;
        } else if (isRight(k)) {
            n++;
        } else if (isUp(k)) {
            n -= columns;
        } else if (isDown(k)) {
            n += columns;
        } else if (isOk(k)) {
            GameCanvas.queueTask("menupress1");
            if (currentCell <= maxLevel) {
                startGame();
            } else {
                openMessage("请先通过前面的关卡！");
            }
            return;
        } else if (k == -7) {
            GameCanvas.queueTask("menupress1");
            GameCanvas.requestScene(14);
            return;
        }
        // Locked levels can be selected; OK on one shows a message instead of starting.
        if (n >= 0 && n < 100) {
            setCell(n);
        }
    }

    public final void startMoveEffect() {
        effectTick = 0;
    }

    /**
     * 新开启关卡的闪烁效果
     */
    public final void drawEffect() {
        Graphics g = MainCanvas.graphics;
        int i = selectedCell + 1;
        // The cell after the selection flashes on effectTick 0, 1, 4 and 5. Nothing is drawn when
        // that cell is on the next page.
        if (effectTick >= 8 || i >= columns * rows || effectTick % 4 >= 2) {
            return;
        }
        // The x offset alternates by +2 and -2 pixels to shake the frame.
        int x = (176 - columns * 32) / 2 + i % columns * 32 + (effectTick % 2 == 0 ? 2 : -2);
        int y = 42 + i / columns * 32;
        g.setColor(0xffff00);
        g.drawRect(x - 2, y - 2, 33, 33);
    }

    public final void stepShake() {
        effectTick++;
        // At tick 8 the selection moves to the next level, if unlocked. At tick 16 control returns
        // to scene 16.
        if (effectTick == 8 && currentCell < maxLevel) {
            setCell(currentCell + 1);
        }
        if (effectTick >= 16) {
            GameCanvas.requestScene(16);
        }
    }

    // ---------------------------------------------------------------- 创意设置（场景19）

    public final void drawCreativeScreen(Graphics g) {
        drawBackgroundOnly(g, 0);
        drawScreenTitle(g, 5, 8);
        String[] names = {"速度", "图案种类"};
        int[] values = {speed, tileKinds};
        for (int i = 0; i < 2; i++) {
            int y = 60 + i * 40;
            drawPanel(g, 20, y, 136, 30, i == rowSel);
            g.setColor(0xffffff);
            g.drawString(names[i], 28, y + 8, 20);
            g.drawString("< " + values[i] + " >", 148, y + 8, 24);
        }
        drawActionButton(g, 1);
        drawReturnButton(g);
    }

    public final void handleOptionInput() {
        if (overlayBusy() || showTip(6)) {
            return;
        }
        int k = MainCanvas.keyCode;
        if (isUp(k) || isDown(k)) {
            // There are only two rows here, so any up or down toggles.
            rowSel = rowSel == 0 ? 1 : 0;
        } else if (isLeft(k) || isRight(k)) {
            int d = isLeft(k) ? -1 : 1;
            if (rowSel == 0) {
                // speed is clamped to 1 to 10 in steps of 1, and tileKinds to 10 to 35 in steps of
                // 5, so 25 becomes 30 or 20.
                speed = Math.max(1, Math.min(10, speed + d));
            } else {
                tileKinds = Math.max(10, Math.min(35, tileKinds + d * 5));
            }
        } else if (isOk(k)) {
            GameCanvas.queueTask("menupress1");
            GameCanvas.requestScene(10);
        } else if (k == -7) {
            GameCanvas.queueTask("menupress1");
            GameCanvas.requestScene(14);
        }
    }

    // ---------------------------------------------------------------- 游戏设置（场景26）：音乐、音效、图案

    public final void drawSettingsScreen(Graphics g) {
        drawBackgroundOnly(g, 2);
        drawScreenTitle(g, 2, 8);
        String[] names = {"音乐", "音效", "图案"};
        // Every row is drawn as five bars. Sound comes from soundLevel in steps of volumeStep; the
        // tile row shows index + 1.
        int[] values = {musicVolume, GameCanvas.soundLevel / volumeStep, tileImageIndex + 1};
        for (int i = 0; i < 3; i++) {
            int y = 50 + i * 40;
            drawPanel(g, 10, y, 156, 30, i == rowSel);
            g.setColor(0xffffff);
            g.drawString(names[i], 18, y + 8, 20);
            for (int j = 0; j < 5; j++) {
                g.setColor(j < values[i] ? 0xffcc00 : 0x555555);
                g.fillRect(70 + j * 16, y + 20 - j * 3, 12, 6 + j * 3);
            }
        }
        drawActionButton(g, 0);
        drawReturnButton(g);
    }

    public final void handleSettingsInput() {
        if (overlayBusy() || showTip(6)) {
            return;
        }
        int k = MainCanvas.keyCode;
        if (isUp(k)) {
            rowSel = MainCanvas.wrapDecrement(rowSel, 3, true);
        } else if (isDown(k)) {
            rowSel = MainCanvas.wrapIncrement(rowSel, 3, true);
        } else if (isLeft(k) || isRight(k)) {
            changeSetting(rowSel, isLeft(k) ? -1 : 1);
        } else if (isOk(k) || k == -7) {
            GameCanvas.queueTask("menupress1");
            game.state.saveVolume();
            GameCanvas.requestScene(2);
        }
    }

    /**
     * 调整音乐、音效或图案（0 音乐，1 音效，2 图案）
     */
    private void changeSetting(int row, int d) {
        switch (row) {
        case 0:
            // Levels 0 to 5 times volumeStep 20 give musicLevel 0 to 100. Level 0 silences sound;
            // any other level restarts the title music at the new volume.
            musicVolume = Math.max(0, Math.min(5, musicVolume + d));
            MainCanvas.musicLevel = musicVolume * volumeStep;
            if (musicVolume == 0) {
                GameCanvas.silenceSound();
            } else {
                GameCanvas.playSound("title");
                GameCanvas.applyVolume();
            }
            break;
        case 1:
            // Starts from GameCanvas.soundLevel, not effectVolume.
            effectVolume = Math.max(0, Math.min(5, GameCanvas.soundLevel / volumeStep + d));
            GameCanvas.soundLevel = effectVolume * volumeStep;
            break;
        default:
            tileImageIndex = Math.max(0, Math.min(4, tileImageIndex + d));
            break;
        }
    }

    // ---------------------------------------------------------------- 终极挑战（场景27）：小锤、激活状态与联网入口

    public final void resetStatsState() {
        rowSel = 0;
        game.state.loadHammers();
    }

    public final void drawChallengeScreen(Graphics g) {
        drawBackgroundOnly(g, 1);
        drawScreenTitle(g, 6, 8);
        int fh = MainCanvas.font.getHeight();
        drawSimplePanel(g, 10, 28, 156, fh * 3 + 8);
        g.setColor(0xffffff);
        g.drawString("小锤：" + (game.menuReady ? "无限" : String.valueOf(coins)), 16, 32, 20);
        g.drawString("无限道具：" + (game.vipMode ? "已开启" : "未开启"), 16, 32 + fh, 20);
        g.drawString("游戏：" + (game.purchaseDone ? "已激活" : "未激活"), 16, 32 + fh * 2, 20);
        int top = fh * 3 + 44;
        for (int i = 0; i < STATS_ITEMS.length; i++) {
            if (i == rowSel) {
                g.setColor(0xcc3300);
                g.fillRoundRect(30, top + i * 20, 116, 18, 8, 8);
            }
            drawCentered(g, STATS_ITEMS[i], top + i * 20 + 1, i == rowSel ? 0xffff00 : 0xffffff, 0);
        }
        drawActionButton(g, 0);
        drawReturnButton(g);
        // Input is handled inside this draw call, after painting, so the menu stays visible under
        // an overlay.
        if (overlayBusy()) {
            return;
        }
        int k = MainCanvas.keyCode;
        if (isUp(k)) {
            rowSel = MainCanvas.wrapDecrement(rowSel, STATS_ITEMS.length, true);
        } else if (isDown(k)) {
            rowSel = MainCanvas.wrapIncrement(rowSel, STATS_ITEMS.length, true);
        } else if (isOk(k)) {
            GameCanvas.queueTask("menupress1");
            switch (rowSel) {
            case 0:
                // Stage 14 is fixed here because this screen can be entered without a mode
                // selection.
                game.state.stage = 14;
                startGame();
                break;
            case 1:
                game.goToScene(60000);
                break;
            case 2:
                game.goToScene(60002);
                break;
            case 3:
                offer(26);
                break;
            case 4:
                offer(30);
                break;
            default:
                offer(31);
                break;
            }
        } else if (k == -7) {
            GameCanvas.queueTask("menupress1");
            GameCanvas.requestScene(14);
        }
    }

    // ---------------------------------------------------------------- 载入（场景20）

    public final void setPendingState(int scene) {
        nextScene = scene;
    }

    public final void initLevelLoading() {
        tick = 0;
    }

    public final void drawLevelLoading(Graphics g) {
        MainCanvas.fillScreen(0);
        int stage = game.state.stage;
        drawCentered(g, modeNames[stage - 8], 70, 0xffff00, 0xcc3300);
        // Only the two level-based stages show a level number.
        if (stage == 8 || stage == 9) {
            drawCentered(g, "第" + (currentCell + 1) + "关", 100, 0xffffff, 0);
        }
        g.setColor(0x3a6cc8);
        g.drawRect(37, 165, 102, 6);
        // The fill grows 10 pixels a frame up to the 100-pixel inner width, then the next frame
        // leaves.
        g.fillRect(38, 166, tick * 10, 5);
        drawCentered(g, "载入中...", 140, 0xffffff, 0);
        tick++;
        if (tick > 10) {
            GameCanvas.requestScene(nextScene);
        }
    }

    // ---------------------------------------------------------------- 退出确认（场景28）

    public final void drawExitConfirm(Graphics g) {
        drawBackgroundOnly(g, 0);
        drawShade(g, 1);
        drawBorderedPanel(g, 20, 80, 136, 60);
        drawCentered(g, "确定退出游戏？", 102, 0xffffff, 0);
        drawActionButton(g, 2);
        GameCanvas.drawRightSoftKey("否", 0xffffff);
    }

    public final void handleExitInput() {
        int k = MainCanvas.keyCode;
        if (isOk(k)) {
            game.state.saveSettings();
            GameCanvas.silenceSound();
            MainCanvas.stop();
        } else if (k == -7) {
            GameCanvas.requestScene(2);
        }
    }

    // ---------------------------------------------------------------- 游戏中：开局、菜单（状态28）

    public final void selectMode(int kind) {
        menuKind = kind;
    }

    /**
     * 每次进入游戏状态1：复位菜单，试玩关卡之外未激活则锁定
     */
    public final void onPlay() {
        status = 0;
        rowSel = 0;
        layoutDone = 0;
        // Only levels 6 and later (cells 5 and above) of stages 8 and 9 are locked; the first five
        // stay open without purchase.
        exitRequested = !game.purchaseDone && (game.state.stage == 8 || game.state.stage == 9) && currentCell >= 5;
    }

    /**
     * Maps stage to the help popup id; stages 12 to 14 share 11.
     */
    private int helpPopup() {
        switch (game.state.stage) {
        case 8:
            return 8;
        case 9:
            return 10;
        case 10:
            return 4;
        case 11:
            return 9;
        default:
            return 11;
        }
    }

    private void openPopup(int id) {
        screenState = id;
        // This uses game.state.showOverlay, while offer uses game.overlayShown.
        game.state.showOverlay = true;
        game.state.showPopup();
    }

    public final void updateShop() {
        Graphics g = MainCanvas.graphics;
        int[] items = menuKind == 2 ? SHOP_NO_ITEMS : SHOP_ALL;
        int fh = MainCanvas.font.getHeight();
        // Cleared every frame, so the next popup wraps its text again.
        layoutDone = 0;
        // 本帧的按键已由打开着的提示框处理
        boolean popupKey = shopPopup;
        shopPopup = game.state.showOverlay;
        if (status == 2) {
            drawBorderedPanel(g, 16, 60, 144, 90);
            drawCentered(g, "声音设置", 66, 0xffff00, 0);
            String[] names = {"音乐", "音效"};
            int[] values = {musicVolume, GameCanvas.soundLevel / volumeStep};
            for (int i = 0; i < 2; i++) {
                g.setColor(i == rowSel ? 0xffff00 : 0xffffff);
                g.drawString(names[i] + "  < " + values[i] + " >", 88, 92 + i * 24, 17);
            }
            drawActionButton(g, 0);
            drawReturnButton(g);
            if (game.state.showOverlay || popupKey) {
                return;
            }
            int k = MainCanvas.keyCode;
            if (isUp(k) || isDown(k)) {
                rowSel = rowSel == 0 ? 1 : 0;
            } else if (isLeft(k) || isRight(k)) {
                changeSetting(rowSel, isLeft(k) ? -1 : 1);
            } else if (isOk(k) || k == -7) {
                game.state.saveVolume();
                status = 0;
                // Returns the highlight to 声音设置.
                rowSel = 3;
            }
            return;
        }
        int h = items.length * (fh + 4) + 12;
        drawBorderedPanel(g, 26, 110 - h / 2, 124, h);
        for (int i = 0; i < items.length; i++) {
            int y = 110 - h / 2 + 6 + i * (fh + 4);
            if (items[i] == rowSel) {
                g.setColor(0xcc3300);
                g.fillRect(32, y, 112, fh + 2);
            }
            g.setColor(items[i] == rowSel ? 0xffff00 : 0xffffff);
            g.drawString(SHOP_ITEMS[items[i]], 88, y + 1, 17);
        }
        drawActionButton(g, 0);
        drawReturnButton(g);
        if (game.state.showOverlay || popupKey) {
            return;
        }
        int pos = 0;
        // If rowSel is not in the list, as with 4 to 6 under SHOP_NO_ITEMS, pos stops on the last
        // entry, 8.
        while (pos < items.length - 1 && items[pos] != rowSel) {
            pos++;
        }
        int k = MainCanvas.keyCode;
        if (isUp(k)) {
            rowSel = items[MainCanvas.wrapDecrement(pos, items.length, true)];
        } else if (isDown(k)) {
            rowSel = items[MainCanvas.wrapIncrement(pos, items.length, true)];
        } else if (k == -7) {
            rowSel = 0;
            game.state.setState(1);
        } else if (isOk(k)) {
            GameCanvas.queueTask("menupress1");
            // Switches on items[pos], so a missing rowSel acts as 返回主菜单.
            switch (items[pos]) {
            case 0:
                game.state.setState(1);
                break;
            case 1:
                screenState = 16;
                game.state.setState(29);
                break;
            case 2:
                screenState = helpPopup();
                game.state.setState(29);
                break;
            case 3:
                status = 2;
                rowSel = 0;
                break;
            case 4:
                openPopup(game.vipMode ? 32 : 30);
                break;
            case 5:
                openPopup(game.menuReady ? 32 : 31);
                break;
            case 6:
                openPopup(game.purchaseDone ? 32 : 26);
                break;
            case 7:
                screenState = 18;
                game.state.setState(29);
                break;
            default:
                screenState = 15;
                game.state.setState(29);
                break;
            }
        }
    }

    /**
     * 返回本模式的上一级菜单
     */
    private void backToMenu() {
        // Stages 8 and 9 return to level select, 10 to creative settings, 11 to difficulty and 14
        // to the challenge screen. Stages 12 and 13 return to mode select.
        switch (game.state.stage) {
        case 8:
        case 9:
            GameCanvas.requestScene(16);
            break;
        case 10:
            GameCanvas.requestScene(19);
            break;
        case 11:
            GameCanvas.requestScene(13);
            break;
        case 14:
            GameCanvas.requestScene(27);
            break;
        default:
            GameCanvas.requestScene(14);
            break;
        }
    }

    // ---------------------------------------------------------------- 弹出框（状态29与覆盖层）

    /**
     * 状态29的文字（弹出框4、8-11、14）GameScene 只载入未排版，此处首次绘制时排版；layoutDone 为 0 表示未排版
     */
    private void layoutHelp() {
        if (layoutDone != 0 || game.talk == null) {
            return;
        }
        // textWidth 166 gives 156-pixel lines. The list and popup 4 show 8 lines; others show 3.
        game.talk.wrap(textWidth - 10, '\n');
        lineCount = game.talk.size;
        visibleLines = showingList || screenState == 4 ? 8 : 3;
        cursorRow = 0;
        popupRow = 0;
        layoutDone = 1;
    }

    private static boolean isConfirm(int id) {
        return id == 13 || id == 15 || id == 16 || id == 18;
    }

    public final void drawPopup(Graphics g, int x, int y, int w, int h) {
        int id = screenState;
        // For popup 4 and the confirm popups in state 29, only soft keys are drawn here.
        if (game.state.state == 29 && (id == 4 || isConfirm(id))) {
            if (id == 4) {
                drawReturnButton(g);
            } else {
                drawActionButton(g, 2);
                GameCanvas.drawRightSoftKey("否", 0xffffff);
            }
            return;
        }
        if (game.state.state == 29) {
            layoutHelp();
        }
        if (game.talk == null) {
            return;
        }
        int fh = MainCanvas.font.getHeight();
        int rowsShown = Math.min(visibleLines, lineCount);
        // The box never shrinks below h and grows to fit the rows, staying centred on y + h / 2.
        int boxH = Math.max(h, rowsShown * fh + 16);
        int boxY = y + h / 2 - boxH / 2;
        if (drawFrame) {
            drawBorderedPanel(g, x + 2, boxY, w - 4, boxH);
        } else {
            drawSimplePanel(g, x + 2, boxY, w - 4, boxH);
        }
        g.setColor(0xffffff);
        for (int i = 0; i < rowsShown && cursorRow + i < lineCount; i++) {
            g.drawString(game.talk.getText(cursorRow + i), x + 8 + textX, boxY + 8 + i * fh, 20);
        }
        tick++;
        if (tick % 8 < 5) {
            // Blinks a down arrow while more text follows. On the last page it shows a tick
            // instead, if showTick is set.
            if (cursorRow + visibleLines < lineCount) {
                drawArrow(g, x + w - 12, boxY + boxH - 10, false);
            } else if (showTick) {
                g.setColor(0xffff00);
                g.drawLine(x + w - 18, boxY + boxH - 8, x + w - 14, boxY + boxH - 4);
                g.drawLine(x + w - 14, boxY + boxH - 4, x + w - 8, boxY + boxH - 12);
            }
        }
        if (confirmMode) {
            GameCanvas.drawLeftSoftKey("确定", 0xffffff);
            GameCanvas.drawRightSoftKey("返回", 0xffffff);
        } else if (showSoftKeys) {
            GameCanvas.drawLeftSoftKey("确定", 0xffffff);
        }
    }

    /**
     * 确认框（13、15、16、18）的问题文字
     */
    public final void drawPopupText(Graphics g) {
        int fh = MainCanvas.font.getHeight();
        int n = game.talk.size;
        int h = n * fh + 20;
        drawBorderedPanel(g, 16, 110 - h / 2, 144, h);
        g.setColor(0xffffff);
        for (int i = 0; i < n; i++) {
            g.drawString(game.talk.getText(i), 88, 110 - h / 2 + 10 + i * fh, 17);
        }
    }

    private void closePopup() {
        showingList = false;
        game.state.setState(game.state.prevState);
    }

    /**
     * 状态29的按键：翻页由 GameScene.handlePopupKey 先做，此处做确认框的动作与关闭
     */
    public final void updatePopup() {
        int k = MainCanvas.keyCode;
        int id = screenState;
        if (isConfirm(id)) {
            if (k == -6 || k == -5 || k == '5') {
                switch (id) {
                case 13:
                    // Closes first, then reports only if both rankCanvas and board exist. The text
                    // has the form maxCombo|hammersUsed|elapsed|.
                    closePopup();
                    GameBoard b = game.state.board;
                    if (game.rankCanvas != null && b != null) {
                        game.rankCanvas.onUploadFinished(panelScore, b.maxCombo + "|" + b.hammersUsed + "|"
                                + GameCanvas.formatElapsed(b.lastTime, b.startTime) + "|");
                    }
                    break;
                case 15:
                    GameCanvas.requestScene(2);
                    break;
                case 16:
                    GameCanvas.requestScene(6);
                    break;
                default:
                    backToMenu();
                    break;
                }
            } else if (k == -7) {
                closePopup();
            }
            return;
        }
        // A changed cursorRow means this key already scrolled, so it is only recorded.
        if (cursorRow != popupRow) {
            popupRow = cursorRow;
            return;
        }
        if (isUp(k) && cursorRow > 0) {
            cursorRow--;
        } else if (isDown(k) && cursorRow + visibleLines < lineCount) {
            cursorRow++;
        } else if (k == -7 || isOk(k) && cursorRow + visibleLines >= lineCount) {
            closePopup();
        }
        popupRow = cursorRow;
    }

    /**
     * 教学提示（GameScene.busy）
     */
    public final void drawInfoPanel(Graphics g) {
        GameScene s = game.state;
        drawPopup(g, 0, s.popupY, s.popupWidth, s.popupHeight);
    }

    public final void handleInfoPanelInput() {
        int k = MainCanvas.keyCode;
        if (k == -7) {
            game.state.busy = false;
        } else if (isUp(k) && cursorRow > 0) {
            cursorRow--;
        }
    }

    // ---------------------------------------------------------------- 文字列表（状态30与弹出框4）

    public final void drawList(Graphics g) {
        layoutHelp();
        int fh = MainCanvas.font.getHeight();
        drawBorderedPanel(g, 4, 16, 168, 180);
        drawCentered(g, "游戏帮助", 20, 0xffff00, 0);
        g.setColor(0xffffff);
        for (int i = 0; i < visibleLines && cursorRow + i < lineCount; i++) {
            g.drawString(game.talk.getText(cursorRow + i), 12, 24 + fh + i * fh, 20);
        }
        if (cursorRow > 0) {
            drawArrow(g, 160, 20, true);
        }
        if (cursorRow + visibleLines < lineCount) {
            drawArrow(g, 160, 186, false);
        }
        drawReturnButton(g);
    }

    public final void updateList() {
        int k = MainCanvas.keyCode;
        if (isUp(k) && cursorRow > 0) {
            cursorRow--;
        } else if (isDown(k) && cursorRow + visibleLines < lineCount) {
            cursorRow++;
        } else if (k == -7 || isOk(k)) {
            closePopup();
        }
    }

    // ---------------------------------------------------------------- 积分面板（状态27）

    public final void showScore() {
        GameScene s = game.state;
        // Stage 11 scores come from fallingBlock, which has no board.
        panelScore = s.stage == 11 ? s.fallingBlock.score : s.board.score;
        won = s.prevState == 5;
        // Coming back from state 29 means the upload question was already shown.
        uploadAsked = s.prevState == 29;
        if (won && (s.stage == 8 || s.stage == 9)) {
            if (panelScore > levelScores[currentCell]) {
                levelScores[currentCell] = panelScore;
            }
            // Only a win on the highest unlocked level unlocks another, up to 99.
            if (currentCell == maxLevel && maxLevel < 99) {
                maxLevel++;
            }
            s.saveScores();
            lastIndex = -1;
            menuIndex = 0;
        }
    }

    public final void drawScorePanel(Graphics g) {
        GameScene s = game.state;
        int fh = MainCanvas.font.getHeight();
        drawShade(g, 0);
        drawBorderedPanel(g, 16, 50, 144, fh * 5 + 30);
        drawCentered(g, won ? "过关成功" : "游戏结束", 56, 0xffff00, 0xcc3300);
        g.setColor(0xffffff);
        int y = 62 + fh;
        g.drawString("得分：" + panelScore, 26, y, 20);
        // The combo and time rows need a board, so stage 11 skips them.
        if (s.stage != 11 && s.board != null) {
            g.drawString("最高连击：" + s.board.maxCombo, 26, y + fh, 20);
            g.drawString("用时：" + GameCanvas.formatElapsed(s.board.lastTime, s.board.startTime), 26, y + fh * 2, 20);
        }
        if (s.stage == 8 || s.stage == 9) {
            g.drawString("本关最高分：" + levelScores[currentCell], 26, y + fh * 3, 20);
        }
        if (s.state != 27) {
            return;
        }
        layoutDone = 0;
        drawActionButton(g, 3);
        drawReturnButton(g);
        if (s.showOverlay) {
            return;
        }
        int k = MainCanvas.keyCode;
        if (isOk(k)) {
            GameCanvas.queueTask("menupress1");
            // In stage 14 the first OK asks about upload with popup 13. A later OK goes back to
            // the menu.
            if (s.stage == 14 && !uploadAsked) {
                uploadAsked = true;
                screenState = 13;
                s.setState(29);
            } else if (won && (s.stage == 8 || s.stage == 9)) {
                GameCanvas.requestScene(25);
            } else {
                backToMenu();
            }
        } else if (k == -7) {
            backToMenu();
        }
    }
}
