/*
 * Runs a fixed 176×220 game as a state machine keyed by the static sceneId. requestScene only
 * records a pending id; applyScene later commits it, frees what the previous scene held and sets
 * up the new one between the loading screen's exit and enter calls. paint runs once per frame: it
 * rewrites letter key codes to digit codes, lets the current scene handle keys and draw, then
 * layers the loading screen, rank canvas, hint box, info panel and message box on top. Looping
 * music goes through one static player, short effects go through a background worker woken by
 * queueTask, and purchases go out through the payment bridge, whose answer comes back in
 * notifyResult.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.start.STA;

/**
 * 作用：游戏的主控制器，负责场景切换、按键处理和绘制调度
 */
public final class GameCanvas implements AppContext, MenuBar {

    // 字符串常量
    private static final String STR_LABEL_SCREEN = "屏幕";
    private static final String STR_LABEL_FONT = "字体";
    private static final String STR_LABEL_UNIT = "单位";
    private static final String STR_SCREEN_H = "屏幕H:";
    private static final String STR_FONT_H = "字体H:";

    public boolean menuOpened;
    private LoadingScreen loadingScreen;
    public boolean hasOverlay;
    public boolean inputLocked;
    public boolean dirtyFlag;
    public boolean soundMuted;
    public boolean introShown;
    public boolean loadingDone;
    /**
     * One flag per entry, seven in all; loadScene step 3 clears every entry before saved settings
     * are read.
     */
    public boolean[] visitedScenes = new boolean[7];
    public boolean purchaseDone;
    public boolean paidFlag;
    public boolean wasSoundOn;
    public boolean isRunning;
    public boolean showFps;
    public boolean tookStep;
    public boolean vipMode;
    public boolean menuReady;
    public int selIndex;
    public GameScene state;
    /**
     * Shared text archive opened in loadScene step 1; each reader opens one numbered stream,
     * parses it and closes it again before the next use.
     */
    public static BinResource rawBin;
    public GameMenuScreen sceneView;
    public TextBuffer talk;
    /**
     * Scene currently shown; it stays -1 until the first applyScene commits a pending id.
     */
    public static int sceneId;
    /**
     * Scene waiting to be entered; -1 means no switch is pending, and applyScene returns at once
     * in that case.
     */
    private static int pendingScene;
    public static int prevScene;
    /**
     * Both transition counters go back to 0 on every committed switch; transitionB drives the
     * block mask in the more-games screen and grows by 2 each frame.
     */
    public static int transitionA;
    public static int transitionB;
    /**
     * Track name captured by saveState; resumeGame passes it back to playSound.
     */
    private static String savedTitle;
    private static SoundPlayer currentSound;
    /**
     * Name of the looping track now playing; playSound compares against it so a repeated request
     * does not restart the track, and silenceSound resets it to "".
     */
    private static String currentSoundName;
    private static SoundPlayer effectPlayer;
    private static String[] effectNames = {
        "clear1", "falldown1", "hammer1", "lineclear1", "move1", 
        "press1", "time1", "wash1", "wrong1", "menupress1", "useitem1"
    };
    /**
     * Created on the first queueTask call and then reused for every effect request.
     */
    private static RequestWorker soundThread;
    /**
     * Effect level; while it is 0, playEffect returns before doing anything.
     */
    public static int soundLevel;
    /**
     * requestScene sets this true; if applyScene finds it false, it commits the new id but skips
     * teardown and setup once, then sets it true again.
     */
    private static boolean firstRun;
    /**
     * Set when scene 0 is entered; resumeGame does nothing until then.
     */
    private boolean waiting;
    public boolean inSubMenu;
    private boolean pendingMenu;
    private int slideTick;
    /**
     * False while the hint box is still rising; true once it has reached its resting zone and is
     * doing its short settle.
     */
    private boolean slideDone;
    public int panelWidth;
    public int panelHeight;
    public int panelTimer;
    /**
     * Top y of the sliding hint box; 220 is the screen height, so 220 puts the box just below the
     * visible area.
     */
    private int panelOffsetY;
    public boolean panelOpen;
    public boolean overlayShown;
    /**
     * Index equals the code returned by keyToDigit and the bit number in MainCanvas.heldKeys: 0–9
     * digits, 10 star, 11 hash, 12–14 the three soft and select keys, 15–18 left, right, up, down.
     */
    private String[] keyNames;
    private TextBuffer textLoader;
    /**
     * Number of ten-item pages in the startup text, rounded up.
     */
    private int pageCount;
    public int totalItems;
    public int menuSel;
    /**
     * Height in pixels of the white band on the calibration screen (scene 9), kept between 0 and
     * 1000.
     */
    private int screenHeight;
    private int fontHeight;
    /**
     * Calibration row being edited: 0 for screen height, 1 for font height.
     */
    private int menuRow;
    /**
     * Amount one press changes a calibration value: 1, 10 or 100.
     */
    private int stepSize;
    /**
     * Frame counter for the blinking line on the calibration screen.
     */
    private int blinkTick;
    public static int frameCount;
    /**
     * Four pairs of int arrays; the first array is the same in every pair, and the fourth pair
     * repeats it as its second array too.
     */
    public static IntArrayPair[] palettes;
    private static Image blankImage;
    /**
     * 900 entries, the pixel count of one 30×30 block, the same size as blankImage.
     */
    private static int[] pixelBuf;
    /**
     * Grid editor size; the editor in scene 10 resets both to 10.
     */
    public int gridRows;
    public int gridCols;
    /**
     * Cell size in pixels, taken from the block tile image when scene 10 is entered.
     */
    private int cellW;
    private int cellH;
    /**
     * Cursor in the grid editor; paintGrid draws cursorRow along x and cursorCol along y.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Makes the grid tip appear at most once for this canvas.
     */
    private boolean gridTipShown;
    private Image tileImage;
    private BinResource tileBin;
    public RankCanvas rankCanvas;
    public static PlatformBridge payment;
    /**
     * Game shown in the more-games screen, cycling 1→2→3→1; it indexes menuLabels[selectedGame -
     * 1] and image GAME_IMAGE0 + selectedGame - 1.
     */
    private int selectedGame;
    /**
     * Arrow to nudge outward for one frame: 0 none, 1 left, 2 right; reset to 0 after every draw.
     */
    private int slideDir;
    /**
     * X of the scrolling banner in the more-games screen; it moves 2 px left each frame and wraps
     * back to 176.
     */
    private int scrollX;
    /**
     * Set when the player quits from the main menu into scene 29; there the right soft key then
     * ends the application instead of going back, and the other half of image 15 is drawn.
     */
    private boolean quitConfirmed;
    /**
     * Image index of the first game preview; previews for games 1–3 sit at 10, 11 and 12.
     */
    private static final int GAME_IMAGE0 = 10;
    /**
     * Three lines of blurb per game, in the same order as selectedGame.
     */
    private String[][] menuLabels;
    /**
     * Values stored in purchaseTier; purchaseItem and notifyResult switch on them.
     */
    private static final byte PAY_HAMMER = 0;
    private static final byte PAY_CLEAR_BOARD = 1;
    private static final byte PAY_VIP = 2;
    private static final byte PAY_MORE_GAMES = 3;
    /**
     * Rectangle the light dot runs around in the more-games screen, computed once from the first
     * preview drawn.
     */
    private int borderLeft;
    private int borderTop;
    private int borderRight;
    private int borderBottom;
    /**
     * Sixteen x/y points of the moving light; index 0 is the head and later entries trail behind
     * it.
     */
    private int[][] ballTrail;
    /**
     * Head velocity in pixels per step; exactly one of the two is non-zero at a time.
     */
    private int ballDx;
    private int ballDy;
    /**
     * Makes the more-games screen stop the music only on its first frame.
     */
    private boolean loaded;
    /**
     * Cycles 0–3; values 0–1 and 2–3 pick two alternating poses, each held for two frames.
     */
    private int frameIdx;
    /**
     * Counts up to 20 and then holds, driving the slide-in of the more-games header.
     */
    private int introTick;
    /**
     * Purchase chosen for purchaseItem and read again in notifyResult; -1 means none chosen yet.
     */
    public static byte purchaseTier;
    /**
     * Result for the in-game popup: 3 after a failed send, 4 after a successful one; -1 before any
     * result.
     */
    public static byte resultCode;
    /**
     * Gates the rank canvas: it is told about scene changes and may take over the frame only while
     * this is true.
     */
    private static boolean enabledFlag;
    /**
     * Tier whose reward was granted most recently; -1 means none.
     */
    public int pendingPurchase;
    // set on pause/resume of scene 6
    public boolean pauseFlag;
    // free retries used, saved at record key 3969
    public int menuCursorIndex;

    static {
        MainCanvas.font.stringWidth("正");
        // -1 in both means no switch is pending and no scene came before.
        pendingScene = prevScene = -1;
        transitionA = 0;
        savedTitle = "";
        currentSoundName = "";
        firstRun = true;
        frameCount = 0;
        palettes = new IntArrayPair[]{
            new IntArrayPair(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
            new IntArrayPair(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new IntArrayPair(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new IntArrayPair(new int[]{10812, 4892}, new int[]{10812, 4892})
        };
        blankImage = null;
        pixelBuf = null;
        // -1 means no purchase has been picked and no result has arrived.
        purchaseTier = -1;
        resultCode = -1;
        // 全局启用标志，记录系统功能是否可用
        enabledFlag = true;
    }

    /**
     * 构造方法
     * 作用：初始化游戏画布
     * @param display 游戏显示对象
     */
    public GameCanvas(MainCanvas display) {
        // Display names in keyToDigit order, so keyNames[keyToDigit(code)] names a key.
        this.keyNames = new String[]{
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", 
            "*", "#", "s1", "s2", "s3", "左", "右", "上", "下"
        };

        new StringBuffer()
            .append("哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，只须激活费用")
            .append(12).append("元，一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！")
            .toString();
        // 10 matches the middle unit row that the calibration screen highlights by default.
        stepSize = 10;
        this.gridRows = 10;
        this.gridCols = 10;
        this.cellW = 10;
        this.cellH = 10;
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.inputLocked = false;
        this.menuOpened = false;
        this.selectedGame = 1;
        this.slideDir = 0;
        this.gridTipShown = false;
        this.introShown = false;
        this.overlayShown = false;
        this.panelTimer = 0;
        this.slideTick = 0;
        // Banner starts at x 142, near the right edge of the 176-px screen.
        this.scrollX = 142;
        this.inSubMenu = false;
        this.quitConfirmed = false;
        this.panelOpen = false;
        this.menuLabels = new String[][]{
            {"黄金、钻石、宝", "物，还有靓丽美", "女，随便抓噢！"},
            {"哆啦A梦古巴比", "伦探险！神奇道", "具对抗终极邪恶"},
            {"官方独家授权！无", "敌变身系统！超", "长游戏时间！"}
        };
        this.borderLeft = 0;
        this.borderTop = 0;
        this.borderRight = 0;
        this.borderBottom = 0;
        this.ballDx = 0;
        this.ballDy = 0;
        this.loaded = false;
        // No reward granted yet.
        this.pendingPurchase = -1;
        // With -1 here, the first committed switch records prevScene as -1, so no teardown branch
        // runs.
        GameCanvas.sceneId = -1;
        // The loading screen gets this canvas; applyScene calls its exit before each switch and
        // its enter after.
        this.loadingScreen = new LoadingScreen(this);

        System.out.println("");
        System.out.println("/******************* Setting(start) *******************/");
        String logMsg = new StringBuffer()
            .append("Current debug pri : ")
            .append(RequestDispatcher.levelName((byte) 0))
            .toString();
        System.out.println(logMsg);
        System.out.println("isGJ : false");
        System.out.println("isTB : false");
        System.out.println("/******************** Setting(end)  *******************/");
        System.out.println("");

        // Static buffers are shared by every instance, so they are allocated only while still
        // null.
        if (pixelBuf == null) {
            pixelBuf = new int[900];
        }

        // A 30×30 image filled with colour 0, built once and kept in a static field.
        if (blankImage == null) {
            blankImage = Image.createImage(30, 30);
            blankImage.getGraphics().setColor(0);
            blankImage.getGraphics().fillRect(0, 0, 30, 30);
        }

        // Created last; loadScene step 3 and most scenes in paint reach this view directly.
        this.sceneView = new GameMenuScreen(this);
    }

    /**
     * 加载场景资源
     * 作用：根据加载步骤加载对应的资源
     * @param step 加载步骤ID
     * @throws IOException 资源加载异常
     */
    public final void loadScene(int step) throws IOException {
        // step / 10 picks the stage, so steps 0–9 run case 0, 10–19 case 1, and step 34 runs case
        // 3; 70 and above do nothing. Case 0 creates state, which cases 3, 5 and 6 dereference, so
        // it must run first.
        switch (step / 10) {
            case 0:
                System.currentTimeMillis();
                // The scene object needs this canvas and is used by every later stage and by
                // applyScene.
                this.state = new GameScene(this);
                ColorConfig.initColors();
                return;
            case 1:
                RequestDispatcher.log("loading.....", (byte) 1);

                // The save file is read before any other stage, ahead of the settings and flags
                // loaded in later steps.
                MainCanvas.readSaveFile();

                GameCanvas.rawBin = new BinResource("raw", 1, 0);

                this.textLoader = new TextBuffer();
                // Stream 0 of the archive feeds the startup text whose item count sets paging
                // below.
                this.textLoader.setText(GameCanvas.rawBin.openStream(0));

                this.totalItems = this.textLoader.size;
                // Ceiling division: 23 items give 23 / 10 = 2 plus one for the remainder, so 3
                // pages; 20 items give exactly 2.
                this.pageCount = this.textLoader.size / 10;
                if (this.totalItems % 10 != 0) {
                    this.pageCount++;
                }

                // Closed right after parsing so the archive is free for the next loadRawText.
                GameCanvas.rawBin.closeStream();
                return;
            case 2:
                new Resources();
                return;

            case 3:
                // All seven visited flags start false before the saved settings are read.
                int index = 0;
                while (index < this.visitedScenes.length) {
                    this.visitedScenes[index] = false;
                    index++;
                }

                this.state.loadSettings();

                index = 0;
                // Every flag is cleared before loadTutorialFlags runs.
                while (index < this.state.flags.length) {
                    this.state.flags[index] = false;
                    index++;
                }

                this.state.loadTutorialFlags();

                // Effects start at the music level; if music is 0, the block below is skipped and
                // effects stay off as well.
                GameCanvas.soundLevel = MainCanvas.musicLevel;

                if (MainCanvas.musicLevel == 0) {
                    this.sceneView.musicVolume = 0;
                }

                // With music on, saved volumes are read. A saved music volume of 0 is rebuilt from
                // the level, for example level 60 with volumeStep 20 gives 3, and effects copy it
                // if they are also 0, then both are saved. Otherwise the level is rebuilt from the
                // volume, so 3 × 20 gives 60.
                if (MainCanvas.musicLevel != 0) {
                    this.state.loadVolume();

                    if (this.sceneView.musicVolume == 0) {
                        this.sceneView.musicVolume = MainCanvas.musicLevel / this.sceneView
                            .volumeStep;
                        if (this.sceneView.effectVolume == 0) {
                            this.sceneView.effectVolume = this.sceneView.musicVolume;
                        }
                        this.state.saveVolume();
                    } else {
                        MainCanvas.musicLevel = this.sceneView.musicVolume * this.sceneView
                            .volumeStep;
                    }
                    // Effect level is the effect volume times the same step, for example 2 × 20 =
                    // 40.
                    GameCanvas.soundLevel = this.sceneView.effectVolume * this.sceneView.volumeStep;

                    // Pushes the new level to the track already playing, if one is.
                    applyVolume();
                }

                System.out.println(new StringBuffer().append(String.valueOf(this.sceneView.musicVolume))
                        .append("=音量")
                        .append(String.valueOf(MainCanvas.musicLevel))
                        .toString());

                return;
            case 4:
                // FrameDrawer is set up before the rank canvas that is built next.
                FrameDrawer.init();
                // -6 and -7 are the same left and right soft key codes paint reacts to; 176 and
                // 220 are the screen size used throughout this class.
                this.rankCanvas = new RankCanvas(STA.instance, STA.display, STA.canvas,
                        -6,
                        -7,
                        176,
                        220,
                        101,
                        64,
                        this,
                        this);
                return;

            case 5:
                // Only the first two entries are cleared before loadDoubles fills them.
                for (int flag = 0; flag < 2; flag++) {
                    this.state.doubles[flag] = false;
                }

                this.state.loadDoubles();
                return;
            case 6:
                // The payment bridge is built and attached to the application only once; later
                // runs of this step keep it.
                if (payment == null) {
                    payment = new SmsSender(
                        this);

                    payment.attach(STA.instance);
                }

                // Purchase records load after the bridge exists, so later steps can use both.
                this.state.loadPurchases();
                return;
            default:
                return;
        }
    }

    /**
     * 时间格式转换
     * 作用：将当前时间和基准时间的差转换为时分秒格式
     * @param currentTime 当前时间
     * @param baseTime 基准时间
     * @return 时分秒数组
     */
    public static int[] splitElapsed(long currentTime, long baseTime) {
        // The time zone lookup's result is not kept; every field below comes only from the
        // difference of the two times.
        Calendar.getInstance().getTimeZone();

        // For a difference of 3,723,000 ms: 3,723 s gives sec 3, totalMinutes 62 gives min 2, and
        // 62 / 60 gives hours 1. Hours wrap modulo 24, so 25 h yields 1. A negative difference
        // gives negative fields because Java's % keeps the sign.
        int sec = (int) ((currentTime - baseTime) / 1000L % 60L);
        long totalMinutes;
        int min = (int) ((totalMinutes = (currentTime - baseTime) / 1000L / 60L) % 60L);
        int hours = (int) (totalMinutes / 60L % 24L);

        // Returned in order hours, minutes, seconds.
        int[] timeDiff = new int[]{hours, min, sec};
        new StringBuffer().append("Current time is ").append(String.valueOf(hours)).append(":").append(String.valueOf(min)).append(":")
            .append(String.valueOf(sec)).append(" GMT").append(1969).toString();

        String hour = hours > 9 ? new StringBuffer().append(String.valueOf(hours)).append("")
            .toString()
            : new StringBuffer().append("0").append(String.valueOf(hours)).toString();

        String minute = min > 9 ? new StringBuffer().append(String.valueOf(min)).append("").toString()
            : new StringBuffer().append("0").append(String.valueOf(min)).toString();

        String second = sec > 9 ? new StringBuffer().append(String.valueOf(sec)).append("").toString()
            : new StringBuffer().append("0").append(String.valueOf(sec)).toString();

        new StringBuffer().append(hour).append(":").append(minute).append(":").append(second)
            .toString();
        return timeDiff;
    }

    /**
     * 时间格式转换
     * 作用：将当前时间和基准时间的差转换为时分秒格式字符串
     * @param currentTime 当前时间
     * @param baseTime 基准时间
     * @return 格式化的时间字符串 (HH:MM:SS)
     */
    public static String formatElapsed(long currentTime, long baseTime) {
        // Same arithmetic as splitElapsed, but returns zero-padded text; 3,723,000 ms gives
        // "01:02:03".
        Calendar.getInstance().getTimeZone();

        int sec = (int) ((currentTime - baseTime) / 1000L % 60L);
        long totalMinutes;
        int min = (int) ((totalMinutes = (currentTime - baseTime) / 1000L / 60L) % 60L);
        int hours = (int) (totalMinutes / 60L % 24L);

        int[] timeDiff = new int[]{hours, min, sec};
        new StringBuffer().append("Current time is ").append(String.valueOf(hours)).append(":").append(String.valueOf(min)).append(":")
            .append(String.valueOf(sec)).append(" GMT").append(1969).toString();

        // Values below 10 get a leading "0", so each part is always two digits, since hours are
        // below 24 and minutes and seconds are below 60.
        String hour = hours > 9 ? new StringBuffer().append(String.valueOf(hours)).append("")
            .toString()
            : new StringBuffer().append("0").append(String.valueOf(hours)).toString();

        String minute = min > 9 ? new StringBuffer().append(String.valueOf(min)).append("")
            .toString()
            : new StringBuffer().append("0").append(String.valueOf(min)).toString();

        String second = sec > 9 ? new StringBuffer().append(String.valueOf(sec)).append("")
            .toString()
            : new StringBuffer().append("0").append(String.valueOf(sec)).toString();

        return new StringBuffer().append(hour).append(":").append(minute).append(":").append(second)
            .toString();
    }

    /**
     * 加载原始文本资源
     * 作用：加载指定ID的文本资源
     * @param number 文本资源ID
     */
    public final void loadRawText(int number) {
        System.out.println("-------------------------------------------------");
        // talk is created on first use and then reused, so each load replaces its content.
        if (this.talk == null) {
            this.talk = new TextBuffer();
        }

        try {
            System.out.println("-------------------------------------------------");

            if (this.talk == null) {
                System.out.println("talk is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }

            if (GameCanvas.rawBin == null) {
                System.out.println("binRaw is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }

            System.out.println("-------------------------------------------------");
            // Any exception is printed and swallowed; talk then keeps whatever text it had before.
            this.talk.setText(GameCanvas.rawBin.openStream(number));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Zero tells the view to lay the new text out again before drawing it.
        this.sceneView.layoutDone = 0;

        // Runs after the try, whether or not setText succeeded.
        GameCanvas.rawBin.closeStream();
    }

    /**
     * 作用：对当前播放的声音应用音量
     */
    public static void applyVolume() {
        // No-op when nothing is playing.
        if (GameCanvas.currentSound == null) {
            return;
        }

        GameCanvas.currentSound.applyVolume();
    }

    /**
     * 播放音乐
     * 作用：循环播放背景音乐（始终使用 title 曲目，参数未被使用）
     * @param title 音乐文件名
     */
    public static void playSound(String title) {
        String name = "title";
        // A music level of 0 means no looping track is started at all.
        if (MainCanvas.musicLevel == 0) {
            return;
        }
        if (name.equals("")) {
            return;
        }
        // Returns if the same track is already on, so scenes can ask for their music every time
        // they are entered without restarting it.
        if (GameCanvas.currentSoundName.equals(name)) {
            return;
        }

        // The old player is released before a new one is built.
        GameCanvas.silenceSound();

        try {
            // The name is recorded only after prepare succeeds; on failure it stays "" from
            // silenceSound, so the next call tries again.
            if ((GameCanvas.currentSound = new SoundPlayer(name)).prepare()) {
                GameCanvas.currentSound.playLooped();
                GameCanvas.currentSoundName = name;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放音乐
     * 作用：单次播放指定的音乐文件
     * @param title 音乐文件名
     */
    public static void playSoundOnce(String title) {
        // Plays once and never records a name, so the next playSound call always rebuilds its
        // track. Any failure is ignored silently.
        if (MainCanvas.musicLevel != 0) {
            GameCanvas.silenceSound();

            try {
                if ((GameCanvas.currentSound = new SoundPlayer(title)).prepare()) {
                    GameCanvas.currentSound.playOnce();
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * 取消播放音乐
     * 作用：安全地关闭和释放当前正在播放的声音
     */
    public static void silenceSound() {
        // Clears the volume control, then stops, deallocates and closes the player in that order;
        // errors are printed and the reference is dropped anyway.
        if (GameCanvas.currentSound != null) {
            try {
                SoundPlayer sound = GameCanvas.currentSound;

                try {
                    sound.volumeControl = null;
                    if (sound.player != null) {
                        sound.player.stop();
                        sound.player.deallocate();
                        sound.player.close();

                        sound.player = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }

            // Dropped even if closing threw, so a failed player is never reused.
            GameCanvas.currentSound = null;
        }

        // Cleared even when nothing was playing, so the next playSound call never returns early.
        GameCanvas.currentSoundName = "";
    }

    /**
     * 添加音乐播放任务到线程队列
     * @param effect 音效名称
     */
    public static void queueTask(String effect) {
        // 如果声音线程未初始化，则创建并启动声音线程
        if (GameCanvas.soundThread == null) {
            // Only one worker exists; it is started on the first request and keeps looping until
            // interrupted. The name is set before the request flag, so the woken worker reads the
            // new name. Two requests made before it wakes play only the later one.
            GameCanvas.soundThread = new RequestWorker();
            new Thread(GameCanvas.soundThread).start();
        }

        // 获取声音线程引用
        RequestWorker worker = GameCanvas.soundThread;

        // 设置声音线程的待播放状态
        worker.setPendingEffect(effect);

        // 标记为已请求
        worker.setRequested(true);
    }

    /**
     * 播放音效
     * 作用：播放指定的音效文件
     * @param name 音效名称
     */
    public static void playEffect(String name) {
        // 判断声音级别是否为0，如果为0则不播放声音
        if (GameCanvas.soundLevel == 0) {
            // A zero effect level turns effects off.
            return;
        }

        // 停止当前正在播放的音效
        stopEffect();

        int index = 0;
        try {
            // 音效播放器数组为空，此处会抛出异常并被忽略
            Object[] effects = null;
            while (index < effects.length) {
                if (effectNames[index].equals(name)) {
                    break;
                }
                index++;
            }

            SoundPlayer player;
            GameCanvas.effectPlayer = player = null;

            if (player != null && GameCanvas.effectPlayer.prepare()) {
                GameCanvas.effectPlayer.playOnce();
            }

        } catch (Exception e) {
        }
    }

    /**
     * 停止当前音效
     */
    private static void stopEffect() {
        // Looks at the music level, not the effect level, so with music off the effect player is
        // not touched here.
        if (MainCanvas.musicLevel == 0) {
            return;
        }

        try {
            // Errors from stop are ignored.
            if (GameCanvas.effectPlayer != null) {
                GameCanvas.effectPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 恢复游戏
     * 作用：恢复游戏运行，重置按键状态
     */
    public final void resumeGame() {
        // Acts only after scene 0 has set waiting. It clears the current and held key codes and
        // the frame counter, so a key held across the pause is not read as a repeat; it replays
        // the saved track, and in scene 29 sets pauseFlag and stops music again.
        if (!this.waiting) {
            return;
        }

        // 重置按键状态
        // pressedKey: 当前按下的键，0xFFFFFFF表示无按键
        // heldKey: 持续按住的键，0xFFFFFFF表示无按键
        MainCanvas.heldKey = MainCanvas.keyCode = 0xFFFFFFF;
        
        // 重置帧计数，用于控制按键处理的延迟
        MainCanvas.frameCount = 0;
        
        // 重新播放之前保存的音乐
        playSound(GameCanvas.savedTitle);
        
        // 如果当前是场景29
        if (GameCanvas.sceneId == 29) {
            // 设置暂停标志
            this.pauseFlag = true;
            // 停止背景音乐
            silenceSound();
        }
    }

    /**
     * 更新场景音乐
     * 作用：根据当前场景切换播放对应的背景音乐
     * 切换规则：
     * - 先根据游戏阶段切换音乐
     * - 标题类场景：播放标题音乐
     * - 选择菜单：播放选择菜单音乐
     * - 场景29：停止音乐
     */
    public final void updateSceneSound() {
        // 根据游戏阶段切换音乐
        switch (this.state.stage) {
        // The game stage picks the track first; stages 11–13 share one name and 14–15 share
        // another, and any other stage leaves the music alone.
        case 8:
            playSound("gravity");

            break;
        case 9:
            playSound("pattern");

            break;
        case 10:
            playSound("creative");

            break;
        case 11:
            playSound("111");

            break;
        case 12:
            playSound("111");

            break;
        case 13:
            playSound("111");

            break;
        case 14:
            playSound("chall");

            break;
        case 15:
            playSound("chall");

            break;
        default:
            break;
        }

        // Outside scene 6 the scene's own track replaces the stage choice; inside scene 6 the
        // stage choice stands.
        if (GameCanvas.sceneId != 6) {
            // 根据场景切换音乐
            switch (GameCanvas.sceneId) {
            case 0:
            case 2:
            case 3:
            case 23:
            case 26:
                playSound("title");

                return;

            // 选择菜单：播放选择菜单音乐
            case 10:
            case 13:
            case 14:
            case 16:
            case 19:
            case 27:
                playSound("select");

                return;

            // Scene 29 runs without music.
            case 29:
                silenceSound();

                return;
            default:
                return;
            }
        }
    }

    /**
     * 保存当前状态
     * 作用：保存当前音乐和效果状态，然后停止播放
     */
    public final void saveState() {
        // 保存当前BGM曲名
        savedTitle = currentSoundName;
        // 停止背景音乐
        silenceSound();
        // 停止音效
        stopEffect();
    }

    /**
     * 键码转数字
     * 作用：将游戏键码转换为0-9的数字或特殊功能码
     * @param keyCode 游戏键码
     * @return 数字0-9或特殊功能码(-1表示无效)
     */
    public static int keyToDigit(int keyCode) {
        // Unknown codes return -1; every other result is a valid index into keyNames.
        byte digit = -1;

        // Character codes '0'–'9' become 0–9.
        if (keyCode >= '0' && keyCode <= '9') {
            digit = (byte) (keyCode - '0');
        } else {
            // Negative codes are the game keys: -1 up gives 17, -2 down 18, -3 left 15, -4 right
            // 16, -5 select 14, -6 left soft 12, -7 right soft 13. For example '#' gives 11, and
            // keyNames[11] is "#".
            switch (keyCode) {
            case -7:
                digit = 13;
                break;
            case -6:
                digit = 12;
                break;
            case -5:
                digit = 14;
                break;
            case -4:
                digit = 16;
                break;
            case -3:
                digit = 15;
                break;
            case -2:
                digit = 18;
                break;
            case -1:
                digit = 17;
                break;
            case '#':
                digit = 11;
                break;
            case '*':
                digit = 10;
                break;
            }
        }
        return digit;
    }

    /**
     * 应用场景切换
     * 作用：切换到待切换的场景，更新场景状态和媒体资源
     */
    public final void applyScene() {
        // 检查是否有待切换的场景
        if (GameCanvas.pendingScene < 0) {
            // Nothing pending means nothing to do, so this can be called every frame.
            return;
        }

        // 保存当前场景ID为上一个场景
        GameCanvas.prevScene = GameCanvas.sceneId;
        // 更新当前场景为待切换场景
        GameCanvas.sceneId = GameCanvas.pendingScene;
        // 重置待切换场景标志
        GameCanvas.pendingScene = -1;

        // 标志为false时只恢复标志，不执行切换后的初始化
        if (!GameCanvas.firstRun) {
            // A cleared firstRun skips teardown and setup for this one switch and is set back to
            // true.
            GameCanvas.firstRun = true;
            return;
        }
        // 初始化转换ID
        GameCanvas.transitionA = GameCanvas.transitionB = 0;

        // 停止音乐
        MainCanvas.stopMusic();
        
        // The loading screen exits here and enters again at the end, around all teardown and
        // setup.
        this.loadingScreen.exit();

        // 释放上一个场景的资源
        switch (GameCanvas.prevScene) {
        // Teardown is chosen by the scene being left, not the one being entered.
        case 0:
            MainCanvas.stopMusic();
            break;
        case 2:
            // 主菜单场景：释放全部图片
            PicLoader.releaseAll();
            break;
        case 6:
            // Leaving stage 8 after a step saves purchase records and clears the step flag.
            if (this.state.stage == 0x0008 && this.tookStep) {
                this.tookStep = false;
                this.state.savePurchases();
            }

            // Caches are flushed only when the stage built something: the falling block in stage
            // 11, the board in every other stage.
            if (this.state.stage != 11) {
                if (this.state.board != null) {
                    Resources.flushAll();
                }
            } else if (this.state.fallingBlock != null) {
                Resources.flushAll();
            }

            // Board stages clear their idle hint, blink timer and the four hint cells so a later
            // game starts with no leftover hint, then release board images and flush caches.
            switch (this.state.stage) {
            case 8:
            case 9:
            case 10:
            case 14:
                if (this.state.board != null) {
                this.state.board.idleHinted = false;
                this.state.board.blinkTicks = 0;
                this.state.board.hintRow1 = -1;
                this.state.board.hintRow2 = -1;
                this.state.board.hintCol1 = -1;
                this.state.board.hintCol2 = -1;

                this.state.board.hintShown = false;
                }

                if (this.state.board != null) {
                    this.state.board.releaseImages();
                }

                Resources.flushAll();
                
                break;
            // Stages 11–13 flush caches first and then release board images.
            case 11:
            case 12:
            case 13:
                Resources.flushAll();

                if (this.state.board != null) {
                    this.state.board.releaseImages();
                }

                break;
            default:
            }
            break;
        default:
        }

        // The rank canvas is told the id of the new scene before it is set up.
        if (enabledFlag && this.rankCanvas != null) {
            this.rankCanvas.onCommand(GameCanvas.sceneId);
        }

        // 根据场景ID初始化场景
        switch (GameCanvas.sceneId) {
        // Entering scene 0 sets waiting, which enables resumeGame from then on.
        case 0:
            playSound("title");
            this.sceneView.initCursors();
            
            this.waiting = true;

            break;
        case 2:
            // 设置画布启用
            MainCanvas.setVisible(true);
            
            // 播放标题音乐
            playSound("title");
            
            // 初始化菜单光标
            this.sceneView.initMenuCursor();

            break;
        // About page: text stream 4 is loaded. With margin 20 and font height 16, the height is
        // 200 − 40 − 10 = 150 and the page shows (150 − 32) / 16 = 7 lines.
        case 3:
            this.sceneView.loadBgImage(0);
            this.sceneView.blinkCounter = 0;
            this.loadRawText(4);

            int aboutHeight = 200 - (GameMenuScreen.margin << 1) - 10;
            this.sceneView.firstVisibleLine = 0;

            this.totalItems = this.talk.size;
            this.sceneView.visibleLines = (aboutHeight - (MainCanvas.font.getHeight() << 1)) / MainCanvas.font.getHeight();

            break;
        // Entering play clears combo and score gain, resets pauseFlag and puts the scene into
        // state 0.
        case 6:
            this.sceneView.menuCursor = null;
            
            if (this.state.board != null) {
                this.state.board.combo = 0;
                this.state.board.scoreGain = 0;
            }
            this.pauseFlag = false;
            this.state.setState(0);
            
            break;
        // Grid editor: a fresh 10×10 grid with the cursor at the top-left. A new occupied array is
        // made on every entry, so each cell starts empty.
        case 10:
            // 加载背景图片
            this.sceneView.loadBgImage(2);
            this.cursorRow = this.cursorCol = 0;
            this.gridRows = this.gridCols = 10;
            if (this.state.board == null) {
                this.state.board = new GameBoard(this);
            }
            try {
                // The tile archive's stream is closed at once; images are then fetched from it by
                // index.
                this.tileBin = new BinResource("block", 33, 33);
                this.tileBin.closeStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.tileImage = this.tileBin.getImage(0);
            this.tileBin.getImage(1);

            // Cell size comes from tile image 0, so the whole grid scales with that image.
            this.cellW = this.tileImage.getWidth();
            this.cellH = this.tileImage.getHeight();

            this.state.occupied = new boolean[this.gridRows][this.gridCols];
            break;
        // The help page is chosen by screenState. Pages 1–3, 5–7 and 12 use the sliding box
        // (inSubMenu); page 4 loads its text without it.
        case 12:
            this.inSubMenu = false;
            System.out.println(
                    new StringBuffer().append("myui.tipIndex=")
                            .append(this.sceneView.screenState)
                            .toString());
            switch (this.sceneView.screenState) {
            case 1:
                this.inSubMenu = true;
                this.loadRawText(6);

                break;
            case 2:
                this.inSubMenu = true;
                this.loadRawText(7);

                break;
            case 3:
                this.inSubMenu = true;
                this.loadRawText(8);

                break;
            case 4:
                this.loadRawText(12);
                break;
            case 5:
                this.inSubMenu = true;
                this.loadRawText(13);

                break;
            case 6:
                this.inSubMenu = true;
                this.loadRawText(11);

                break;
            case 7:
                this.inSubMenu = true;
                this.loadRawText(12);

                break;
            case 12:
                this.inSubMenu = true;
                this.loadRawText(19);

                break;
            }
            // The sliding box starts part way up, for example with font height 16: (64 + 20) / 2 =
            // 42, so y 178.
            if (this.inSubMenu) {
                this.sceneView.showScrollDown = true;
                this.panelTimer = 0;
                this.panelOpen = false;
                this.panelOffsetY = 220 -
                        ((MainCanvas.font.getHeight() << 2) + 20) /
                        2;
            }
            // The text page is reset after talk has its new content.
            this.sceneView.initTextPage();
            break;
        case 13:
            this.sceneView.loadBgImage(0);
            playSound("select");
            this.sceneView.initDifficultyMenu();
            break;
        case 14:
            this.sceneView.loadBgImage(1);
            this.sceneView.marqueeX = 0;
            playSound("select");
            this.sceneView.initSelectScreen();
            break;
        case 16:
            this.sceneView.loadBgImage(1);
            playSound("select");
            this.sceneView.initLevelSelect();
            break;
        case 19:
            this.sceneView.loadBgImage(0);
            playSound("select");
            break;
        case 20:
            // Entering the level loader frees every cached animation, sprite and picture store
            // that is present, then flushes general caches before loading starts.
            if (AnimationPlayer.cartoonData != null) {
                AnimationPlayer.cartoonData.release();
            }
            if (AnimationPlayer.cartoonImage != null) {
                AnimationPlayer.cartoonImage.clearCache();
            }
            if (SpriteBank.roleData != null) {
                SpriteBank.roleData.release();
            }
            if (SpriteBank.roleImage != null) {
                SpriteBank.roleImage.clearCache();
            }
            PicLoader.releaseAll();

            if (DonghuaAnimator.donghuaStore != null) {
                DonghuaAnimator.donghuaStore.release();
            }
            if (DonghuaAnimator.donghuaBin != null) {
                DonghuaAnimator.donghuaBin.clearCache();
            }

            Resources.flushAll();

            this.sceneView.initLevelLoading();

            break;
        case 23:
            this.sceneView.loadBgImage(0);
            this.loadRawText(0);
            this.sceneView.blinkCounter = 0;
            // Same line arithmetic as the about page, but only 2 px are taken off instead of 10,
            // which can allow one more line.
            int rulesHeight = 200 - (GameMenuScreen.margin << 1) - 2;
            this.sceneView.firstVisibleLine = 0;
            this.totalItems = this.talk.size;
            this.sceneView.visibleLines = (rulesHeight - (MainCanvas.font.getHeight() << 1)) / MainCanvas.font.getHeight();
            break;
        case 25:
            this.sceneView.startMoveEffect();
            break;
        case 26:
            this.sceneView.loadBgImage(2);
            break;
        case 27:
            this.sceneView.loadBgImage(1);
            playSound("select");
            this.sceneView.resetStatsState();
            break;
        case 29:
            silenceSound();
            break;
        }
        // Entered after setup, the counterpart of the exit call above.
        this.loadingScreen.enter();
    }

    /**
     * 请求场景切换
     * 作用：请求切换到指定场景
     * @param nextScene 目标场景ID
     */
    public static void requestScene(int nextScene) {
        // Only records the target, and the switch happens on the next applyScene, so if several
        // requests arrive before then, the last one wins.
        GameCanvas.firstRun = true;
        GameCanvas.pendingScene = nextScene;
    }

    /**
     * 绘制左下角文字
     * @param text 文本
     * @param color 颜色
     */
    public static void drawLeftSoftKey(String text, int color) {
        // Anchor 0x14 is TOP|LEFT, placing the text in the 20-px soft key strip that starts at y
        // 200.
        MainCanvas.graphics.setColor(color);
        MainCanvas.graphics.drawString(text, 6, 201, 0x14);
    }

    public static void drawRightSoftKey(String text, int color) {
        // Anchor 0x18 is TOP|RIGHT, so the text ends 6 px from the right edge at x 170.
        MainCanvas.graphics.setColor(color);
        MainCanvas.graphics.drawString(text, 170, 201, 0x18);
    }

    /**
     * 画布绘制主方法
     * 作用：根据当前场景ID调用相应的绘制方法
     * @param graphics 图形上下文
     */
    public final void paint(Graphics graphics) {
        // 将字母键映射为数字键
        switch (MainCanvas.keyCode) {
        // Letter key codes become digit codes: 'r','t','y' → 1,2,3; 'f','g','h' → 4,5,6;
        // 'v','b','n' → 7,8,9; 'u' → '*', 'm' → '0', 'j' → '#'. The shared keyCode is overwritten,
        // so every handler below sees the digit.
        case 98:
            MainCanvas.keyCode = '8';
            break;
        case 110:
            MainCanvas.keyCode = '9';
            break;
        case 116:
            MainCanvas.keyCode = '2';
            break;
        case 114:
            MainCanvas.keyCode = '1';
            break;
        case 121:
            MainCanvas.keyCode = '3';
            break;
        case 102:
            MainCanvas.keyCode = '4';
            break;
        case 103:
            MainCanvas.keyCode = '5';
            break;
        case 104:
            MainCanvas.keyCode = '6';
            break;
        case 117:
            MainCanvas.keyCode = '*';
            break;
        case 109:
            MainCanvas.keyCode = '0';
            break;
        case 106:
            MainCanvas.keyCode = '#';
            break;
        case 118:
            MainCanvas.keyCode = '7';
        }

        // A pending rank message takes the whole frame; no scene, overlay or loading screen is
        // drawn or handled this frame.
        if (enabledFlag && rankCanvas != null && rankCanvas.hasMessage) {
            rankCanvas.drawMessage(graphics);
            return;
        }
        switch (GameCanvas.sceneId) {
        case 0:
            sceneView.drawTitleScreen(graphics);
            break;
        case 2: {
            // 主菜单
            MainCanvas.fillScreen(0);
            sceneView.drawMainMenu(graphics);
            int choice = -1;
            // While the menu is locked, keys are ignored, though taps are still read below.
            if (!sceneView.menuLocked) {
                // An open hint box takes the keys; a sliding box is handled after the scene is
                // drawn.
                if (overlayShown) {
                    if (!inSubMenu) {
                        handleMenuKey();
                    }
                } else {
                    switch (MainCanvas.keyCode) {
                    // Right soft key goes straight to scene 29 without quitConfirmed, so there the
                    // right soft key leads back to the menu.
                    case -7:
                        requestScene(29);
                        break;
                    case -6:
                    case -5:
                    case '5':
                        queueTask("menupress1");
                        // choice is the absolute item: the visible row plus the scroll offset.
                        choice = menuSel + sceneView.menuScroll;
                        break;
                    case -2:
                    case '8':
                        // Moving down from row 4 while the absolute item is below 5 scrolls one
                        // item, which is what makes item 5 reachable.
                        if (menuSel == 4 && menuSel + sceneView.menuScroll < 5) {
                            sceneView.menuScroll++;
                        }
                        menuSel = MainCanvas.wrapIncrement(menuSel, 5, false);
                        System.out.println(new StringBuffer().append("isel=").append(menuSel).toString());
                        System.out.println(new StringBuffer().append("starmenu=").append(sceneView.menuScroll).toString());
                        System.out.println(new StringBuffer().append("mainmenucount=").append(5).toString());
                        sceneView.menuAnimation.frame = 0;
                        sceneView.menuAnimation.playing = true;
                        sceneView.scrollDirection = 2;
                        break;
                    case -1:
                    case '2':
                        // Moving up from row 0 scrolls back while scrolled.
                        if (menuSel == 0 && sceneView.menuScroll > 0) {
                            sceneView.menuScroll--;
                        }
                        menuSel = MainCanvas.wrapDecrement(menuSel, 5, false);
                        System.out.println(new StringBuffer().append("isel=").append(menuSel).toString());
                        System.out.println(new StringBuffer().append("starmenu=").append(sceneView.menuScroll).toString());
                        System.out.println(new StringBuffer().append("mainmenucount=").append(5).toString());
                        sceneView.menuAnimation.frame = 0;
                        sceneView.menuAnimation.playing = true;
                        sceneView.scrollDirection = 1;
                        break;
                    default:
                        break;
                    }
                }
            }
            // 触控选择菜单项，再次点击同一项时确认
            if (MainCanvas.keyCode >= 4096 && MainCanvas.keyCode <= 4112) {
                int previous = menuSel;
                sceneView.menuAnimation.frame = 0;
                sceneView.menuAnimation.playing = true;
                menuSel = MainCanvas.keyCode - 4096 - sceneView.menuScroll;
                if (menuSel == previous) {
                    choice = menuSel + sceneView.menuScroll;
                }
            }
            // 0 opens scene 14, 1 scene 26, 2 an external link prompt (47), 3 the about page, 4
            // the rules. 5 and 6 save settings, stop all sound and go to scene 29 with
            // quitConfirmed set.
            switch (choice) {
            case 0:
                requestScene(14);
                break;
            case 1:
                requestScene(26);
                break;
            case 2:
                overlayShown = true;
                sceneView.screenState = 47;
                openMenuPage();
                break;
            case 3:
                requestScene(3);
                break;
            case 4:
                requestScene(23);
                break;
            case 5:
            case 6:
                if (!menuOpened) {
                    menuOpened = true;
                }
                state.saveSettings();
                silenceSound();
                stopEffect();
                quitConfirmed = true;
                requestScene(29);
                break;
            default:
                break;
            }
            break;
        }
        case 3:
            sceneView.drawAboutPage(graphics);
            sceneView.handleHelpInput();
            break;
        // Pending state, then keys, then update, then paint, so each frame shows the state after
        // its own input.
        case 6:
            // 应用待切换的游戏状态
            state.applyPendingState();

            // 处理按键输入
            state.handleKey();

            // 更新游戏状态
            state.update();

            // 渲染游戏画面
            state.paint(graphics);

            break;
        case 9:
            // 屏幕宽度
            int screenW = MainCanvas.screenWidth;
            
            // 设置裁剪区域
            graphics.setClip(0, 0, screenW, 1000);
            
            // 用黑色填充整个屏幕背景
            graphics.setColor(0);
            // The clip and black fill reach y 1000, the top of the screen-height range; the white
            // band below shows the value being tuned.
            graphics.fillRect(0, 0, screenW, 1000);
            
            // 用白色填充屏幕高度区域（设置区域）
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenW, this.screenHeight);
            
            // 绘制闪烁的底部边框线
            if (this.screenHeight > 0) {
                // 设置线条颜色为洋红色
                graphics.setColor(0xff00ff);
                // 按10帧周期闪烁
                if (this.blinkTick % 10 <= 5) {
                    // blinkTick % 10 of 0–5 draws the line, so it is visible 6 frames out of 10.
                    graphics.drawLine(0, this.screenHeight - 1, screenW, this.screenHeight - 1);
                }
                this.blinkTick++;
            }

            // The blue highlight sits behind the label of the selected row, at y 0 or 30.
            int labelWidth = MainCanvas.font.stringWidth(STR_LABEL_SCREEN);

            // 设置背景颜色为蓝色
            graphics.setColor(0x1c80fa);
            // 填充标题文本下的背景（根据当前选中的行高亮显示）
            graphics.fillRect(screenW - labelWidth, 30 * this.menuRow, labelWidth, MainCanvas.fontHeight);
            
            // 设置文本颜色为红色
            graphics.setColor(0xff0000);
            // 绘制"屏幕"标题文本
            graphics.drawString(STR_LABEL_SCREEN, screenW, 0, 0x18);
            // 绘制"字体"标题文本
            graphics.drawString(STR_LABEL_FONT, screenW, 30, 0x18);

            // The unit highlight row is y = 100 + 30 × index: step 1 at 100, 10 at 130, 100 at
            // 160.
            int sampleWidth = MainCanvas.font.stringWidth("100");
            // 设置背景颜色为蓝色
            graphics.setColor(0x1c80fa);
            // 高亮当前选中的单位
            graphics.fillRect(screenW - sampleWidth, 100 + 30 * (
                this.stepSize == 1 ? 0 : this.stepSize == 10 ? 1 : 2),
                sampleWidth, MainCanvas.fontHeight);
            
            // 设置文本颜色为红色
            graphics.setColor(0xff0000);

            // 绘制"单位"标题文本
            graphics.drawString(STR_LABEL_UNIT, screenW, 70, 0x18);
            
            // 绘制三个单位选项（1、10、100）
            graphics.drawString("1", screenW - sampleWidth / 2, 100, 0x11);
            graphics.drawString("10", screenW - sampleWidth / 2, 130, 0x11);
            graphics.drawString("100", screenW - sampleWidth / 2, 160, 0x11);
            
            // 设置颜色为青色
            graphics.setColor(0x00ffff);
            // 在屏幕中央按字体高度绘制色块
            graphics.fillRect(screenW / 2 - 80, 80, 160, this.fontHeight);

            // 设置文本颜色为洋红色
            graphics.setColor(0xff00ff);
            // 绘制屏幕高度值文本
            graphics.drawString(STR_SCREEN_H + this.screenHeight, screenW / 2, 50, 0x11);
            // 绘制字体高度值文本
            graphics.drawString(STR_FONT_H + this.fontHeight, screenW / 2, 80, 0x11);

            // 绘制加号减号按钮的边框
            graphics.setColor(0xff6c00);
            graphics.drawRect(screenW / 2 - 30, 0, 60, 50);   // 上方减号按钮区域
            graphics.drawRect(screenW / 2 - 30, 110, 60, 50); // 下方加号按钮区域

            // 绘制加号减号按钮文本
            graphics.drawString("-", screenW / 2, 15, 0x11);
            graphics.drawString("+", screenW / 2, 125, 0x11);

            // 处理按键输入
            switch (MainCanvas.keyCode) {
            // Right soft key returns to the main menu.
            case -7:
                // 返回场景2
                requestScene(2);
                break;
            // Code 50 ('2') lowers the selected value and 56 ('8') raises it. Screen height is
            // clamped to 0–1000. Font height moves by at most 10 even at step 100, and is clamped
            // only at 0.
            case 50:

                switch (this.menuRow) {
                case 0:
                    this.screenHeight -= this.stepSize;
                    if (this.screenHeight < 0) {
                        this.screenHeight = 0;
                    }

                    break;
                case 1:
                    this.fontHeight -= Math.min(10, this.stepSize);
                    if (this.fontHeight < 0) {
                        this.fontHeight = 0;
                    }

                    break;
                }

                break;
            case 56:

                switch (this.menuRow) {
                case 0:
                    this.screenHeight += this.stepSize;
                    if (this.screenHeight > 1000) {
                        this.screenHeight = 1000;
                    }

                    break;
                case 1:
                    this.fontHeight += Math.min(10, this.stepSize);
                }

                break;
            // Codes 100 and 101 pick the row; 1000–1002 pick the unit.
            case 100:
                this.menuRow = 0;
                break;
            case 101:
                this.menuRow = 1;
                break;
            case 1000:
                this.stepSize = 1;
                break;
            case 1001:
                this.stepSize = 10;
                break;
            case 1002:
                this.stepSize = 100;
            }

            break;
        case 10:
            // An open hint box takes the keys.
            if (overlayShown) {
                if (!inSubMenu) {
                    handleMenuKey();
                }
            } else {
                switch (MainCanvas.keyCode) {
                // Right soft key leaves for scene 14.
                case -7:
                    queueTask("menupress1");
                    requestScene(14);
                    break;
                // Play starts only with a valid cell count; otherwise hint page 12 opens instead.
                case -6:
                    if (this.hasValidPairs()) {
                        requestScene(6);
                    } else {
                        this.sceneView.screenState = 12;
                        this.overlayShown = true;
                        openMenuPage();
                    }
                    queueTask("menupress1");
                    break;
                // Select toggles the cell under the cursor.
                case -5:
                case '5':

                    this.state.occupied[this.cursorRow][this.cursorCol] = !this.state.occupied[this.cursorRow][this.cursorCol];
                    break;
                }

                // After a key has been held for more than 5 frames, the held code is used, so the
                // cursor repeats every frame; before that only a fresh press moves it. Left and
                // right change cursorRow and up and down change cursorCol, matching the x/y swap
                // in paintGrid.
                switch (MainCanvas.frameCount > 5 ? MainCanvas.heldKey : MainCanvas.keyCode) {
                case -4:
                case '6':
                    this.cursorRow = MainCanvas.wrapIncrement(this.cursorRow, this.gridRows, true);
                    break;
                case -3:
                case '4':
                    this.cursorRow = MainCanvas.wrapDecrement(this.cursorRow, this.gridRows, true);
                    break;
                case -2:
                case '8':
                    this.cursorCol = MainCanvas.wrapIncrement(this.cursorCol, this.gridCols, true);
                    break;
                case -1:
                case '2':
                    this.cursorCol = MainCanvas.wrapDecrement(this.cursorCol, this.gridCols, true);
                    break;
                }
            }

            // Drawn after input so the toggle and move show this frame.
            paintGrid(graphics);
            break;
        case 11:
            // Key monitor; pressing '0' returns to the main menu.
            paintKeyValue(graphics);
            break;
        case 12:
            // The help overlay draws the screen that the page describes behind a four-line text
            // box at y 130, then pages with keys.
            switch (sceneView.screenState) {
            case 1:
                sceneView.drawMainMenu(graphics);
                break;
            case 2:
                sceneView.drawSelectScreen(graphics);
                break;
            case 3:
                sceneView.drawLevelSelect(graphics);
                break;
            case 4:
                sceneView.drawSettingsScreen(graphics);
                break;
            case 5:
                sceneView.drawDifficultyMenu(graphics);
                break;
            case 6:
                sceneView.drawCreativeScreen(graphics);
                break;
            // Page 17 draws the rank canvas scroller as its background.
            case 17:
                rankCanvas.scroller.render();
                break;
            case 7:
                paintGrid(graphics);
                break;
            case 12:
                paintGrid(graphics);
                break;
            }
            sceneView.drawTextBox(graphics, 0, 130, 176, MainCanvas.font.getHeight() << 2);
            sceneView.handlePageKey();
            break;
        // Scenes 13, 14, 16 and 19 handle input before drawing; scenes 3, 23, 26 and 28 draw first
        // and handle input afterwards.
        case 13:
            sceneView.handleDifficultyInput();
            sceneView.drawDifficultyMenu(graphics);
            break;
        case 14:
            sceneView.handleSelectInput();
            sceneView.drawSelectScreen(graphics);
            break;
        case 16:
            sceneView.handleNavigation();
            sceneView.drawLevelSelect(graphics);
            break;
        case 19:
            sceneView.handleOptionInput();
            sceneView.drawCreativeScreen(graphics);
            break;
        case 20:
            sceneView.drawLevelLoading(graphics);
            break;
        case 23:
            sceneView.drawRulesPage(graphics);
            sceneView.handleRulesInput();
            break;
        case 25:
            sceneView.drawLevelSelect(graphics);
            sceneView.drawEffect();
            sceneView.stepShake();
            break;
        case 26:
            sceneView.drawSettingsScreen(graphics);
            sceneView.handleSettingsInput();
            break;
        case 27:
            sceneView.drawChallengeScreen(graphics);
            break;
        case 28:
            sceneView.drawExitConfirm(graphics);
            sceneView.handleExitInput();
            break;
        case 29:
            paintMoreGames(graphics, 176, 220);
            break;
        default:
        }

        // The loading screen is drawn over any scene.
        loadingScreen.paint();

        if (rankCanvas != null) {
            rankCanvas.drawState(sceneId, graphics);
        }

        // 绘制提示框
        if (overlayShown) {
            // A sliding box first moves into place and only takes keys once panelOpen is set.
            if (inSubMenu) {
                sceneView.drawTextBoxScroll(graphics, 0, panelOffsetY, panelWidth, panelHeight);
                if (panelOpen) {
                    handleMenuKey();
                } else {
                    // The box is four lines plus 20 px, for example 84 with font height 16, so its
                    // resting top is 220 − 84 = 136.
                    int PADDING = 20;
                    int boxHeight = (MainCanvas.font.getHeight() << 2) + PADDING;

                    // 提示框滑入动画
                    if (slideDone) {
                        // Settle: the top is at 131 when slideDone is set, then goes 136, 131,
                        // 136, 131 on ticks 1–4. On tick 4 it snaps to 136, takes full size and
                        // opens.
                        slideTick++;
                        if (panelOffsetY < 220 - boxHeight) {
                            panelOffsetY = panelOffsetY + 5;
                        } else if (panelOffsetY >= 220 - boxHeight) {
                            panelOffsetY = panelOffsetY - 5;
                        }

                        if (slideTick == 4) {
                            panelOffsetY = 220 - (MainCanvas.font.getHeight() << 2) - PADDING;
                            panelHeight = (MainCanvas.font.getHeight() << 2) + PADDING;
                            panelTimer = 0;
                            panelWidth = 176;
                            panelOpen = true;
                        }

                    } else if (panelOffsetY > 220 - boxHeight) {
                        // Rise: from 220 the top drops by half the box height per frame, 220 → 178
                        // → 136. Once it is not above 136, it is set to 131 and the settle starts.
                        panelOffsetY = panelOffsetY - boxHeight / 2;
                    } else {
                        panelOffsetY = 220 - boxHeight - 5;
                        slideDone = true;
                    }

                }

            } else {
                // 提示框的软键文字盖住界面自己的
                graphics.setColor(0);
                // Fixed box at y 90, four lines plus 20 px high.
                graphics.fillRect(0, 200, 176, 20);
                sceneView.drawTextBox(graphics, 0, 90, 176, (MainCanvas.font.getHeight() << 2) + 20);
            }
        }
        // The busy info panel and then the message box draw last, so they sit above everything and
        // handle their own keys.
        if (state != null && state.busy) {
            sceneView.drawInfoPanel(graphics);
            sceneView.handleInfoPanelInput();
        }
        if (sceneView.messageOpen) {
            sceneView.drawMessageScreen(graphics);
            sceneView.handleMessageInput();
        }
    }

    /**
     * 处理提示框输入
     * 作用：翻页、确认或关闭提示框
     */
    public final void handleMenuKey() {
        // Right soft key closes the box; the confirm keys page, follow a link or start a purchase.
        switch (MainCanvas.keyCode) {
        case -7:
            overlayShown = false;
            break;
        case -6:
        case -5:
        case '5':
            queueTask("menupress1");
            // Settings are saved on every confirm, including a plain page turn.
            state.saveSettings();

            // 还有未显示的文字时翻页
            if (sceneView.firstVisibleLine + sceneView.visibleLines < sceneView.lineCount) {
                sceneView.firstVisibleLine = MainCanvas.wrapIncrement(sceneView.firstVisibleLine, sceneView.lineCount, false);
                return;
            }
            // Download prompt: the link is the app property "Tj" + selectedGame + "Url", for
            // example Tj2Url for game 2; quitConfirmed is passed along.
            if (sceneView.screenState == 52) {
                STA.openUrlAndExit(
                    STA.instance.getAppProperty(
                    new StringBuffer().append("Tj")
                    .append(String.valueOf(selectedGame))
                    .append("Url").toString()),
                    quitConfirmed);

                overlayShown = false;
                return;
            }
            // Link prompt from the main menu: stops music, shows the pause screen setting, then
            // opens the GameCenterUrl property.
            if (sceneView.screenState == 47) {
                silenceSound();
                MainCanvas.setVisible(true);

                STA.openUrlAndExit(
                    STA.instance.getAppProperty("GameCenterUrl"), true);

                overlayShown = false;
                return;
            }
            // Page 27 is the sending notice and stays open; every other page closes here unless
            // reopened below.
            if (sceneView.screenState != 27) {
                overlayShown = false;
            }

            // Offer pages 26, 30 and 31 each set a tier, start the purchase and replace the box
            // with the sending notice.
            switch (sceneView.screenState) {
            case 26:
                purchaseTier = PAY_HAMMER;
                purchaseItem();

                overlayShown = true;
                sceneView.screenState = 27;
                openMenuPage();

                return;
            case 30:
                purchaseTier = PAY_VIP;
                purchaseItem();

                overlayShown = true;
                sceneView.screenState = 27;
                openMenuPage();

                return;
            case 31:
                purchaseTier = PAY_MORE_GAMES;
                purchaseItem();

                overlayShown = true;
                sceneView.screenState = 27;
                openMenuPage();

                break;
            default:
            }

            return;
        default:
            break;
        }

    }

    /**
     * 打开菜单界面
     */
    public final void openMenuPage() {
        // Pages start as fixed boxes; pages 1–3, 5–7 and 12 switch to the sliding box.
        inSubMenu = false;
        switch (sceneView.screenState) {
        case 1:
            inSubMenu = true;
            sceneView.showScrollDown = true;
            sceneView.needsClose = false;
            loadRawText(6);
            break;
        case 2:
            inSubMenu = true;
            sceneView.showScrollDown = true;
            sceneView.needsClose = false;
            loadRawText(7);
            break;
        case 3:
            inSubMenu = true;
            sceneView.showScrollDown = true;
            sceneView.needsClose = false;
            loadRawText(8);
            break;
        case 4:
            loadRawText(12);
            break;
        case 5:
            inSubMenu = true;
            sceneView.showScrollDown = true;
            sceneView.needsClose = false;

            loadRawText(13);
            break;
        case 6:
            inSubMenu = true;
            sceneView.showScrollDown = true;
            sceneView.needsClose = false;
            loadRawText(11);
            break;
        case 7:
            inSubMenu = true;
            sceneView.showScrollDown = true;
            sceneView.needsClose = false;
            loadRawText(12);
            break;
        case 12:
            inSubMenu = true;
            sceneView.showScrollDown = true;
            sceneView.needsClose = false;
            loadRawText(19);
            break;
        // Pages 20–26, 30, 31 and 36–38 load stream 20 and keep only one entry of it, so talk ends
        // up holding that single text.
        case 20:
            loadRawText(20);
            talk.setText(talk.getText(2));
            break;
        case 21:
            loadRawText(20);
            sceneView.showScrollDown = true;
            talk.setText(talk.getText(9));
            break;
        case 22:
            loadRawText(20);
            talk.setText(talk.getText(6));
            break;
        case 23:
            loadRawText(20);
            talk.setText(talk.getText(4));
            break;
        case 24:
            loadRawText(20);
            talk.setText(talk.getText(5));
            break;
        case 25:
            loadRawText(20);
            talk.setText(talk.getText(3));
            break;
        case 26:
            loadRawText(20);
            talk.setText(talk.getText(1));
            break;
        // Pages 27–29, 32, 47 and 52 set fixed text and create talk if needed, since no stream is
        // loaded for them.
        case 27:
            if (talk == null) {
                talk = new TextBuffer();
            }
            talk.setText("发送中...");
            break;
        case 28:
            if (talk == null) {
                talk = new TextBuffer();
            }
            talk.setText("发送成功！");
            break;
        case 29:
            if (talk == null) {
                talk = new TextBuffer();
            }
            talk.setText("发送失败！");
            break;
        case 30:
            loadRawText(20);
            talk.setText(talk.getText(7));
            break;
        case 31:
            loadRawText(20);
            talk.setText(talk.getText(8));
            break;
        case 32:
            if (talk == null) {
                talk = new TextBuffer();
            }
            talk.setText("此功能已激活");
            break;
        case 36:
            loadRawText(20);
            talk.setText(talk.getText(8));
            break;
        case 37:
            loadRawText(20);
            talk.setText(talk.getText(9));
            break;

        case 38:
            loadRawText(20);
            talk.setText(talk.getText(10));
            break;
        case 47:
            if (talk == null) {
                talk = new TextBuffer();
            }
            talk.setText("是否访问QQ游戏中心，游戏可能退出！");
            sceneView.needsClose = true;
            sceneView.showScrollDown = false;
            break;
        // Ends without a break, so it falls into default, which only breaks.
        case 52:
            if (talk == null) {
                talk = new TextBuffer();
            }
            talk.setText("免费下载游戏，可能需要退出游戏，请确定");
            sceneView.needsClose = true;
            sceneView.showScrollDown = false;
        default:
            break;
        }
        // A sliding box restarts from y 220, just below the screen, with its slide and settle
        // counters cleared.
        if (inSubMenu) {
            sceneView.needsClose = false;

            slideTick = 0;
            panelTimer = 0;
            panelOpen = false;

            int lineHeight = MainCanvas.font.getHeight();
            int PADDING = 20;

            panelWidth = 176;
            panelHeight = (lineHeight << 2) + PADDING;
            panelOffsetY = 220;
            slideDone = false;
        }
        // The page is reset for every page, sliding or fixed.
        sceneView.initTextPage();
    }

    /**
     * 绘制键值状态
     * 作用：绘制当前按键和已按下键的信息
     * @param graphics 图形上下文
     */
    private void paintKeyValue(Graphics graphics) {
        // Shows the last held key code and the names of the bits set in heldKeys.
        MainCanvas.fillScreen(0);
        graphics.setColor(0xffffff);

        graphics.drawString(
            new StringBuffer().append("键值：")
                .append(String.valueOf(MainCanvas.heldKey))
                .toString(),
            88,
            20,
            0x11);

        String keys = "";
        // Bits 0–19 are scanned, but only the 19 named ones print, so bit 19 never shows.
        for (int bit = 0; bit < 20; bit++) {
            if (
                (MainCanvas.heldKeys >>
                    bit & 1) >
                0) {
                if (bit < this.keyNames.length) {
                    keys = new StringBuffer().append(
                        keys).append(
                        this.keyNames[bit]).append(",")
                        .toString();
                }
            }
        }

        graphics.drawString(keys, 88, 110, 0x11);

        // '0' (code 48) goes back to the main menu.
        switch (MainCanvas.keyCode) {
        case 48:
            requestScene(2);
            break;
        }
    }

    /**
     * 绘制网格界面
     * 作用：绘制游戏网格界面，处理网格编辑输入
     * @param graphics 图形上下文
     */
    private void paintGrid(Graphics graphics) {

        // 首次进入时显示提示
        if (!this.introShown && !this.gridTipShown) {
            // Shows the grid tip once; it is skipped when introShown is already set.
            this.gridTipShown = true;

            this.introShown = true;

            this.overlayShown = true;
            this.sceneView.screenState = 7;
            openMenuPage();
        }
        MainCanvas.fillScreen(0);
        this.sceneView.drawBackgroundOnly(MainCanvas.graphics, 2);
        this.sceneView.drawScreenTitle(graphics, 3, GameMenuScreen.margin - 15);

        // Local height of the backing panel; it leaves the panelHeight field untouched.
        int panelHeight = 200 - (GameMenuScreen.margin - 7 << 1);
        GameMenuScreen.drawPanel(graphics, 0, GameMenuScreen.margin - 9 << 1, 176, panelHeight, false);

        // Centred grid: 10 cells of 16 px leave (176 − 160) / 2 = 8 px on each side.
        int left = (176 - this.gridCols * this.cellW) / 2;
        int top = (220 - this.gridRows * this.cellH) / 2;

        graphics.setColor(0);
        // row is used for x and col for y. Filled cells are 2 px smaller than the cell and
        // outlined 1 px short, leaving a gap between cells.
        for (int row = 0; row < this.gridRows; ++row) {
            for (int col = 0; col < this.gridCols; ++col) {
                if (this.state.occupied[row][col]) {
                    graphics.setColor(0x27a8cd);
                    graphics.fillRect(left + row * this.cellW, top + col * this.cellH, this.cellW - 2, this.cellH - 2);

                    graphics.setColor(0);
                    graphics.drawRect(left + row * this.cellW, top + col * this.cellH, this.cellW - 1, this.cellH - 1);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(left + row * this.cellW, top + col * this.cellH, this.cellW - 2, this.cellH - 2);

                    graphics.setColor(0);
                    graphics.drawRect(left + row * this.cellW, top + col * this.cellH, this.cellW - 1, this.cellH - 1);
                }
            }
        }

        // 触控点击格子时切换该格状态
        if (MainCanvas.keyCode >= 24576 && MainCanvas.keyCode < 24576 + this.gridRows * this.gridCols) {
            int cell = MainCanvas.keyCode - 24576;
            int touchedRow = cell / this.gridCols;
            int touchedCol = cell % this.gridCols;
            this.cursorRow = touchedRow;
            this.cursorCol = touchedCol;

            this.state.occupied[this.cursorRow][this.cursorCol] = !this.state.occupied[this.cursorRow][this.cursorCol];
        }

        graphics.setColor(0xff3333);
        // The red cursor outline is drawn after the cells so it stays on top.
        graphics.drawRect(left + this.cursorRow * this.cellW, top + this.cursorCol * this.cellH, this.cellW - 1, this.cellH - 1);

        GameMenuScreen.drawActionButton(graphics, 1);

        this.sceneView.drawReturnButton(graphics);
    }

    private boolean hasValidPairs() {
        // True only for an even count of at least 2: 0, 1 and 3 give false, 4 gives true.
        int count = 0;
        for (int row = 0; row < this.gridRows; row++) {
            for (int col = 0; col < this.gridCols; col++) {
                if (this.state.occupied[row][col]) {
                    ++count;
                }
            }

        }

        if (count == 0) {
            return false;
        } else if (count == 1) {
            return false;
        } else if (count % 2 != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 绘制裁剪图片
     * 作用：在指定区域内绘制图片的一部分
     * @param graphics 图形上下文
     * @param image 源图片
     * @param x 目标X坐标
     * @param y 目标Y坐标
     * @param offsetX 源图片中的X偏移
     * @param offsetY 未使用
     * @param w 区域宽度
     * @param h 区域高度
     * @param unused 未使用
     */
    public static void drawClipped(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int w, int h, int unused) {
        // Clips to a w×h box at (x, y) and shifts the image left by offsetX, so source columns
        // offsetX..offsetX+w−1 appear there; with offsetX 4 and w 4, columns 4–7 show. The clip is
        // then reset to the full 176×220 screen.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - offsetX, y, 20);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * 绘制场景背景
     * 作用：清屏并绘制场景背景
     */
    public final void paintBackground() {
        // Clears to colour 0 and draws background 0 of the menu view.
        MainCanvas.fillScreen(0);
        this.sceneView.drawBackgroundOnly(MainCanvas.graphics, 0);
    }

    /**
     * 绘制左软键按钮
     */
    public final void paintLeftButton() {
        GameMenuScreen.drawActionButton(MainCanvas.graphics, 4);
    }

    /**
     * 绘制右软键按钮（返回）
     */
    public final void paintRightButton() {
        this.sceneView.drawReturnButton(MainCanvas.graphics);
    }

    /**
     * 设置暂停画面是否显示
     * 作用：设置隐藏后是否显示“游戏暂停中”画面
     * @param enabled 是否显示暂停画面
     */
    public final void setPauseScreenEnabled(boolean enabled) {
        // true shows the pause screen after hiding; purchaseItem passes false.
        MainCanvas.setVisible(enabled);
    }

    /**
     * 显示终极挑战菜单
     */
    public final void showChallengeMenu() {
        // Switches to the challenge screen and passes null to playMusic.
        requestScene(27);

        MainCanvas.playMusic(null);
    }

    /**
     * 显示主菜单
     */
    public final void showMain() {
        requestScene(2);
    }

    /**
     * 显示游戏菜单
     */
    public final void showGame() {
        // Sets the play scene to its state 23.
        this.state.setState(23);
    }

    /**
     * 跳转到指定场景
     * 作用：请求切换到指定场景ID
     * @param nextScene 目标场景ID
     */
    public final void goToScene(int nextScene) {
        requestScene(nextScene);
    }

    /**
     * 开始挑战
     * 作用：切换到载入场景并进入挑战关卡
     */
    public final void startChallenge() {
        // The stage is set before the switch commits; the loader enters scene 6 afterwards, and
        // stage 14 is one of the board stages torn down on leaving it.
        requestScene(20);
        sceneView.setPendingState(6);
        state.stage = 14;
    }

    /**
     * 切换页签并绘制
     * @param index 页签索引
     */
    public final void paintTabs(int index) {
        // The index is stored before drawing, so drawTabs uses the new tab.
        sceneView.tabIndex = index;
        sceneView.drawTabs(MainCanvas.graphics);
    }

    /**
     * 购买物品
     * 作用：处理物品购买流程
     */
    public static void purchaseItem() {
        // Hides the pause screen first. For each tier, status 0 reports through reportStatus and
        // status 1 through setProperty; any other status, or tier -1, sends nothing.
        MainCanvas.setVisible(false);
        switch (purchaseTier) {
        case PAY_HAMMER:
            if (payment.getStatus() == 0) {
                payment.reportStatus(2, "01", "01");
            } else if (payment.getStatus() == 1) {
                payment.setProperty("10600000000000", "YX,APP_ID,1,PAY_CODE_1,CHANNEL_ID");
            }
            break;
        case PAY_CLEAR_BOARD:
            if (payment.getStatus() == 0) {
                payment.reportStatus(2, "01", "01");
            } else if (payment.getStatus() == 1) {
                payment.setProperty("10600000000000", "YX,APP_ID_2,2,PAY_CODE_2,CHANNEL_ID");
            }
            break;
        case PAY_VIP:
            if (payment.getStatus() == 0) {
                payment.reportStatus(2, "03", "02");
            } else if (payment.getStatus() == 1) {
                payment.setProperty("10600000000000", "YX,APP_ID,2,PAY_CODE_3,CHANNEL_ID");
            }
            break;
        case PAY_MORE_GAMES:
            if (payment.getStatus() == 0) {
                payment.reportStatus(1, "10", "03");
            } else if (payment.getStatus() == 1) {
                payment.setProperty("10600000000000", "YX,APP_ID,3,PAY_CODE_4,CHANNEL_ID");
            }
            break;
        }
    }

    private void paintMoreGames(Graphics graphics, int width, int height) {
        // Music stops only on the first frame this screen is drawn.
        if (!this.loaded) {
            silenceSound();

            this.loaded = true;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);

        // Anchor 20 is TOP|LEFT and 36 BOTTOM|LEFT, so image 2 sits on the bottom edge.
        graphics.drawImage(Resources.moreGameBin.getImage(3), 0, 0, 20);
        graphics.drawImage(Resources.moreGameBin.getImage(2), 0, 220, 36);

        // 顶部滚动横幅
        Image banner = Resources.moreGameBin.getImage(17);

        // The banner is clipped to its own strip. Once scrollX passes −width, it wraps to 176; a
        // 300-px banner resets when x drops below −300.
        graphics.setClip(0, 5, 176, banner.getHeight());
        graphics.setColor(0xffffff);
        graphics.drawImage(banner, this.scrollX, 5, 20);
        this.scrollX -= 2;
        if (this.scrollX < -banner.getWidth()) {
            this.scrollX = 176;
        }
        graphics.setClip(0, 0, 176, 220);

        // Image 13 slides in through three positions over ticks 0–4, 5–9 and 10 onward; image 14
        // is drawn from tick 10 except on ticks 12 and 15, which makes it flicker twice.
        if (this.introTick < 20) {
            this.introTick++;
        }

        if (this.introTick < 5) {
            graphics.drawImage(Resources.moreGameBin.getImage(13), 19, -49, 20);
        } else if (this.introTick < 10) {
            graphics.drawImage(Resources.moreGameBin.getImage(13), 4, -34, 20);
        } else {
            graphics.drawImage(Resources.moreGameBin.getImage(13), -16, -14, 20);
            if (this.introTick != 12 && this.introTick != 15) {
                graphics.drawImage(Resources.moreGameBin.getImage(14), 3, 3, 20);
                graphics.drawImage(Resources.moreGameBin.getImage(14), 3, 3, 20);
            }
        }
        // Masking with 3 keeps the index in 0–3; values below 2 pick the top half of image 6 and
        // the first offsets of images 5 and 7.
        this.frameIdx++;
        this.frameIdx &= 3;
        graphics.drawRegion(Resources.moreGameBin.getImage(6), 0, this.frameIdx < 2 ? 0 : Resources.moreGameBin.getImage(6).getHeight() / 2, Resources.moreGameBin.getImage(6).getWidth(), Resources.moreGameBin.getImage(6).getHeight() / 2, 0, 0, 220, 36);

        graphics.drawImage(Resources.moreGameBin.getImage(5), 1 + (this.frameIdx < 2 ? 0 : 2), 213, 36);

        graphics.drawImage(Resources.moreGameBin.getImage(7), 21, 214 + (this.frameIdx < 2 ? 0 : 2), 36);

        // Anchor 40 is BOTTOM|RIGHT; quitConfirmed picks the right half of image 15.
        graphics.drawRegion(Resources.moreGameBin.getImage(15), this.quitConfirmed ? Resources.moreGameBin.getImage(15).getWidth() / 2 : 0, 0, Resources.moreGameBin.getImage(15).getWidth() / 2, Resources.moreGameBin.getImage(15).getHeight(), 0, 172, 216, 40);

        // Title chosen by selectedGame, centred at x 88.
        FrameDrawer.drawOutlinedText(graphics, this.selectedGame == 1 ? "黄金矿工2" :
            this.selectedGame == 2 ? "哆啦道具大作战" :
                this.selectedGame == 3 ? "小新动感超人" : "", 88, 27, 17, 0x999999, 0x999999);

        // Preview for the selected game, centred with anchor 17 (TOP|HCENTER).
        Image preview = Resources.moreGameBin.getImage(GAME_IMAGE0 + this.selectedGame - 1);
        graphics.drawImage(preview, 88, 50, 17);

        // 切换游戏时的方块遮罩过渡
        graphics.setColor(0);
        // A 6×3 mask of 22-px blocks over the preview. Each block's size is col + row + 25 −
        // transitionB, clamped to 22 and skipped below 0. At 0 every block is full; block (0,0)
        // shrinks after transitionB 3 and the last, (5,2), is gone after 32, so the mask clears
        // from the top-left corner.
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 3; row++) {
                int blockW = col + row + 22 - GameCanvas.transitionB + 3;
                int blockH = col + row + 22 - GameCanvas.transitionB + 3;
                if (blockW >= 0 && blockH >= 0) {
                    if (blockW > 22) {
                        blockW = 22;
                    }
                    if (blockH > 22) {
                        blockH = 22;
                    }
                    graphics.fillRect((176 - preview.getWidth()) / 2 + col * 22 + (22 - blockW >> 1), 50 + row * 22 + (22 - blockH >> 1), blockW, blockH);
                }
            }
        }
        GameCanvas.transitionB += 2;

        // Built on the first frame: all 16 points at the top-left corner moving down. The border
        // is taken from the preview shown then.
        if (this.ballTrail == null) {
            this.ballTrail = new int[16][2];

            this.ballDx = 0;
            this.ballDy = 2;

            this.borderLeft = (176 - preview.getWidth()) / 2 - 3;
            this.borderTop = 47;
            this.borderRight = (176 + preview.getWidth()) / 2;
            this.borderBottom = 50 + preview.getHeight();

            for (int point = 0; point < this.ballTrail.length; point++) {
                this.ballTrail[point][0] = (176 - preview.getWidth()) / 2 - 3;
                this.ballTrail[point][1] = 47;
            }
        }
        // 光点沿预览图边框移动，每帧移动3步
        for (int step = 0; step < 3; step++) {
            if (this.ballTrail[0][0] < this.borderLeft + 2 && this.ballTrail[0][1] < this.borderTop + 10) {
                this.ballDx = 0;
                this.ballDy = 2;
            } else if (this.ballTrail[0][1] <= this.borderTop && this.ballTrail[0][0] < this.borderRight + 10) {
                this.ballDx = -2;
                this.ballDy = 0;
            }

            if (this.ballTrail[0][0] >= this.borderRight && this.ballTrail[0][1] > this.borderBottom - 10) {
                this.ballDx = 0;
                this.ballDy = -2;
            } else if (this.ballTrail[0][1] >= this.borderBottom && this.ballTrail[0][0] > this.borderLeft - 10) {
                this.ballDx = 2;
                this.ballDy = 0;
            }

            this.ballTrail[0][0] = this.ballTrail[0][0] + this.ballDx;
            this.ballTrail[0][1] = this.ballTrail[0][1] + this.ballDy;

            // Each point takes the previous point's place, so the tail lags the head by 15 moves.
            for (int point = this.ballTrail.length - 1; point >= 1; point--) {
                this.ballTrail[point][0] = this.ballTrail[point - 1][0];
                this.ballTrail[point][1] = this.ballTrail[point - 1][1];
            }

            // The tail's position decides how much of the frame is painted solid: the left side
            // down to the tail, then the bottom, then the right side, then the top up to the tail.
            if (this.ballTrail[this.ballTrail.length - 1][0] == this.borderLeft) {
                graphics.setColor(0xff6633);

                graphics.fillRect(this.borderLeft, this.borderTop, 2, this.ballTrail[this.ballTrail.length - 1][1] - this.borderTop);
            } else if (this.ballTrail[this.ballTrail.length - 1][1] == this.borderBottom + 1) {
                graphics.setColor(0xff6633);

                graphics.fillRect(this.borderLeft, this.borderTop, 2, this.borderBottom + 1 - this.borderTop);
                graphics.fillRect(this.borderLeft, this.borderBottom + 1, this.ballTrail[this.ballTrail.length - 1][0] - this.borderLeft, 2);
            } else if (this.ballTrail[this.ballTrail.length - 1][0] == this.borderRight + 1) {
                graphics.setColor(0xff6633);

                graphics.fillRect(this.borderLeft, this.borderTop, 2, this.borderBottom + 1 - this.borderTop);
                graphics.fillRect(this.borderLeft, this.borderBottom + 1, this.borderRight + 3 - this.borderLeft, 2);
                graphics.fillRect(this.borderRight + 1, this.ballTrail[this.ballTrail.length - 1][1], 2, this.borderBottom + 1 - this.ballTrail[this.ballTrail.length - 1][1]);
            } else if (this.ballTrail[this.ballTrail.length - 1][1] == this.borderTop) {
                graphics.setColor(0xff6633);

                graphics.fillRect(this.borderLeft, this.borderTop, 2, this.borderBottom + 1 - this.borderTop);
                graphics.fillRect(this.borderLeft, this.borderBottom + 1, this.borderRight + 3 - this.borderLeft, 2);
                graphics.fillRect(this.borderRight + 1, this.borderTop, 2, this.borderBottom + 1 - this.borderTop);
                graphics.fillRect(this.ballTrail[this.ballTrail.length - 1][0], this.borderTop, this.borderRight + 3 - this.ballTrail[this.ballTrail.length - 1][0], 2);
            }

            for (int point = 0; point < this.ballTrail.length; point++) {
                // The colour offset grows toward the head: point 0 adds 8 × 4864 and the last
                // point adds 0.
                graphics.setColor(0xff6633 + (this.ballTrail.length - point) / 2 * 4864);
                graphics.fillRect(this.ballTrail[point][0], this.ballTrail[point][1], 2, 2);
            }

            // A white double frame flashes while the head is within 18 px of the top-left corner
            // on the top edge.
            if (this.ballTrail[0][0] >= this.borderLeft + 2 && this.ballTrail[0][0] <= this.borderLeft + 20 && this.ballTrail[0][1] < this.borderTop + 10) {
                graphics.setColor(0xffffff);

                graphics.drawRect((176 - preview.getWidth()) / 2 - 2, 48, preview.getWidth() + 1 + 2, preview.getHeight() + 1 + 2);
                graphics.drawRect((176 - preview.getWidth()) / 2 - 3, 47, preview.getWidth() + 5, preview.getHeight() + 5);
            }

            // A finished lap advances to the next game and restarts the mask, so the screen cycles
            // through the games by itself.
            if (this.ballTrail[0][0] == this.borderLeft + 2 && this.ballTrail[0][1] < this.borderTop + 10) {
                this.selectedGame = this.selectedGame == 3 ? 1 : this.selectedGame + 1;

                GameCanvas.transitionB = 0;
            }
        }

        // Tab strip: three tabs 18 px apart, red for the selected game. Each shows a 4×5 digit cut
        // from image 8 at x offset tab × 4.
        graphics.setColor(0xffffff);
        graphics.fillRect(this.borderLeft + 2, this.borderBottom - 10, 56, 10);
        Image digits = Resources.moreGameBin.getImage(8);
        for (int tab = 0; tab < 3; tab++) {
            if (this.selectedGame - 1 == tab) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0x333333);
            }
            graphics.fillRect(this.borderLeft + tab * 18 + 4, this.borderBottom - 9, 17, 8);

            if (this.selectedGame - 1 == tab) {
                graphics.drawImage(Resources.moreGameBin.getImage(16), this.borderLeft + tab * 18 + 10, this.borderBottom - 9, 36);
            }
            drawClipped(graphics, digits, this.borderLeft + tab * 18 + 10, this.borderBottom - 7, tab << 2, 0, 4, 5, 20);
        }

        graphics.setColor(0xffffff);
        graphics.drawRect((176 - preview.getWidth()) / 2 - 1, 49, preview.getWidth() + 1, preview.getHeight() + 1);
        graphics.drawRect((176 - preview.getWidth()) / 2 - 4, 46, preview.getWidth() + 7, preview.getHeight() + 7);

        // 左右箭头
        int arrowLeft = (176 - preview.getWidth()) / 2 - 5;
        int arrowRight = (176 + preview.getWidth()) / 2 + 5;
        int arrowY = 50 + preview.getHeight() / 2;
        graphics.drawImage(Resources.moreGameBin.getImage(1), arrowLeft - (this.slideDir == 1 ? 5 : 0), arrowY, 10);
        // Transform 3 is TRANS_ROT180, so the right arrow is the left arrow turned around.
        graphics.drawRegion(Resources.moreGameBin.getImage(1), 0, 0, Resources.moreGameBin.getImage(1).getWidth(), Resources.moreGameBin.getImage(1).getHeight(), 3, arrowRight + (this.slideDir == 2 ? 5 : 0), arrowY, 6);

        graphics.drawRegion(Resources.moreGameBin.getImage(0), 0, 0, Resources.moreGameBin.getImage(0).getWidth() / 2, Resources.moreGameBin.getImage(0).getHeight(), 0, arrowLeft - (this.slideDir == 1 ? 5 : 0) - 5, arrowY, 10);
        graphics.drawRegion(Resources.moreGameBin.getImage(0), Resources.moreGameBin.getImage(0).getWidth() / 2, 0, Resources.moreGameBin.getImage(0).getWidth() / 2, Resources.moreGameBin.getImage(0).getHeight(), 0, arrowRight + (this.slideDir == 2 ? 5 : 0) + 5, arrowY, 6);

        // Blurb lines start 15 px under preview image 10 and are 20 px apart.
        int y = 50 + Resources.moreGameBin.getImage(GAME_IMAGE0).getHeight() + 15;
        for (int line = 0; line < 3; line++) {
            FrameDrawer.drawOutlinedText(graphics, this.menuLabels[this.selectedGame - 1][line], 88, y, 17, 0xffffff, 0xffffff);
            y = y + 18 + 2;
        }

        // Cleared after drawing, so the arrow nudge lasts a single frame.
        this.slideDir = 0;
        if (!this.overlayShown) {
            switch (MainCanvas.keyCode) {
            // When quitConfirmed is set, the application is destroyed. Otherwise the screen
            // returns to the main menu and drops its image cache.
            case -7:
                if (this.quitConfirmed) {
                    STA.instance.notifyDestroyed();
                } else {
                    requestScene(2);
                    Resources.moreGameBin.clearCache();
                }
                break;
            // Left soft key and select both open the download prompt (52); confirming it in
            // handleMenuKey opens the link.
            case -6:
                this.sceneView.screenState = 52;
                openMenuPage();
                this.overlayShown = true;
                break;
            case -5:
            case '5':
                this.sceneView.screenState = 52;
                openMenuPage();
                this.overlayShown = true;
            break;
            // Next and previous wrap within 1–3. The dot restarts at the top-left corner heading
            // down and the mask starts over.
            case -4:
            case '6':
                this.selectedGame = this.selectedGame == 3 ? 1 : this.selectedGame + 1;
                this.slideDir = 2;

                this.ballTrail[0][0] = (176 - preview.getWidth()) / 2 - 3;
                this.ballTrail[0][1] = this.borderTop;
                this.ballDx = 0;
                this.ballDy = 2;

                GameCanvas.transitionB = 0;
                break;
            case -3:
            case '4':
                this.selectedGame = this.selectedGame == 1 ? 3 : this.selectedGame - 1;
                this.slideDir = 1;

                this.ballTrail[0][0] = (176 - preview.getWidth()) / 2 - 3;
                this.ballTrail[0][1] = this.borderTop;
                this.ballDx = 0;
                this.ballDy = 2;

                GameCanvas.transitionB = 0;
                break;
            }

        } else {
            handleMenuKey();
        }
    }

    /**
     * 处理软键盘输入
     * 作用：根据软键盘按钮ID执行相应操作
     * @param buttonId 软键盘按钮ID
     */
    public final void notifyResult(int buttonId) {
        // -1 is a failed send and 1 a successful one; other values are ignored. Outside play, the
        // result shows as a hint box; in scene 6 it shows as a popup and sets resultCode.
        switch (buttonId) {
        case -1:
            // 发送失败

            if (sceneId != 6) {
                overlayShown = true;
                sceneView.screenState = 29;
                openMenuPage();
            } else {
                state.showOverlay = true;
                sceneView.screenState = 29;

                state.showPopup();

                resultCode = 3;
            }
            break;
        case 1:

            // 发送成功
            if (payment.getStatus() == 1) {

                if (sceneId != 6) {
                    overlayShown = true;
                    sceneView.screenState = 28;
                    openMenuPage();
                } else {
                    state.showOverlay = true;
                    sceneView.screenState = 28;

                    state.showPopup();

                    resultCode = 4;
                }

            } else if (paidFlag) {

                if (sceneId != 6) {
                    overlayShown = true;
                    sceneView.screenState = 28;
                    openMenuPage();
                } else {
                    state.showOverlay = true;
                    sceneView.screenState = 28;

                    state.showPopup();

                    resultCode = 4;
                }

            }

            // Rewards by tier. With status 0, the first hammer result only sets and saves paidFlag
            // and shows offer page 26 again; later results, or any result under another status,
            // add 10 coins and save. VIP and more-games set their flags. Each granted reward saves
            // purchases and records pendingPurchase.
            switch (purchaseTier) {
            case PAY_HAMMER:
                if (payment.getStatus() == 0) {

                    if (!this.paidFlag) {

                        state.showOverlay = true;
                        sceneView.screenState = 26;

                        paidFlag = true;
                        state.savePurchases();
                        state.showPopup();
                    } else {
                        sceneView.exitRequested = false;
                        purchaseDone = true;

                        sceneView.coins = sceneView.coins + 10;

                        state.saveHammers();
                        state.savePurchases();
                        pendingPurchase = PAY_HAMMER;
                    }
                } else {
                    sceneView.exitRequested = false;
                    purchaseDone = true;

                    sceneView.coins = sceneView.coins + 10;

                    state.saveHammers();
                    state.savePurchases();
                    pendingPurchase = PAY_HAMMER;
                }

                break;
            case PAY_VIP:
                this.vipMode = true;
                state.savePurchases();

                pendingPurchase = PAY_VIP;

                break;
            case PAY_MORE_GAMES:
                menuReady = true;
                state.savePurchases();

                pendingPurchase = PAY_MORE_GAMES;
                break;
            }

            break;
        }
    }

    /**
     * 音效线程：按请求播放音效
     */
    static final class RequestWorker implements Runnable {
        /**
         * Latest effect name requested; a newer request overwrites an older one that has not been
         * played yet.
         */
        private String pendingEffect;
        private boolean requested;

        public final synchronized void setPendingEffect(String effect) {
            this.pendingEffect = effect;
        }

        /**
         * notify wakes the worker waiting in run; the flag is set under the same lock it waits on.
         */
        public final synchronized void setRequested(boolean requested) {
            this.requested = requested;
            notify();
        }

        /**
         * Waits until a request arrives, takes the flag and name under the lock, then plays
         * outside it so new requests can be queued during playback. An interrupt ends the thread.
         */
        public final void run() {
            while (true) {
                String name;
                synchronized (this) {
                    while (!this.requested) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    this.requested = false;
                    name = this.pendingEffect;
                }
                playEffect(name);
            }
        }
    }
}
