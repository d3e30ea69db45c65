package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 俄罗斯方块模式（关卡11）的数据与绘制，下落、按键和动画由 GameScene 驱动
public final class OpponentData {
    private static final int ROWS = 26; // 行 0..25，第5行有方块即结束
    private static final int NEXT = 3; // 预览队列长度
    private static final int NEXT_CX = 138; // 预览队列第一格中心
    private static final int NEXT_CY = 40;
    private static final int HOLD_CX = 138; // 存放框中心
    private static final int HOLD_CY = 160;
    // 7 种方块，每种 4 个方向，4x4 位图（高位在左上）
    private static final int[][] SHAPES = {
        {0x0F00, 0x2222, 0x00F0, 0x4444}, // I
        {0x44C0, 0x8E00, 0x6440, 0x0E20}, // J
        {0x4460, 0x0E80, 0xC440, 0x2E00}, // L
        {0xCC00, 0xCC00, 0xCC00, 0xCC00}, // O
        {0x06C0, 0x8C40, 0x6C00, 0x4620}, // S
        {0x0E40, 0x4C40, 0x4E00, 0x4640}, // T
        {0x0C60, 0x4C80, 0xC600, 0x2640}  // Z
    };
    /**
     * Indexed by clearedCount, 0..4: two rows at once give 30 and four give 100.
     */
    private static final int[] ROW_SCORES = {0, 10, 30, 60, 100};

    public GameCanvas game;
    /**
     * Columns 0 and 11 are never written and canPlace treats them as outside, so a piece's 4x4 box
     * may start left of column 1.
     */
    public int[][] grid = new int[12][ROWS]; // [x][y]，列 1..10 可用，0 空，1..6 颜色
    public int pieceType; // 当前方块
    public int rotation;
    public int pieceX;
    public int pieceY;
    public int fallSpeed = 1;
    public int landTicks = 0; // 落地计时
    public int landFlag = 0;
    public int[] nextTypes = new int[NEXT];
    public int[] nextRotations = new int[NEXT];
    public int heldType = -1; // 存放的方块
    public int heldRotation = -1;
    public int score = 0;
    public int level = 1;
    public int lastLevelScore = 0; // 上次升级时的分数
    public long startTime;
    public long riseTime; // 叠到顶线（结束填充）的时间
    public int riseStart = 0; // 结束动画从此行填起
    public int riseHeight = 0;
    public int scanX;
    public int scanY;
    public int spawnTicks = 0;
    public boolean finished = false;
    // 消行动画
    public BinResource images;
    public Image lineImage;
    public int clearFrame = 0;
    public int clearStep = 1;
    public boolean clearing = false;
    public int clearedCount = 0;
    public int[] clearedRows = new int[4];
    public int[] clearedColumns = new int[4];
    public int gridLeft = 4;
    public int cellSize = 8;
    public int cellOffset = 4;
    // 存放/放出动画
    public Image[] blockImages = new Image[4];
    public int flyX;
    public int flyY;
    public int[] flyOffsetX = new int[4];
    public int[] flyOffsetY = new int[4];
    public int flyTicks = 0;
    public int flyIndex = 0;
    public int holdX;
    public int holdY;
    public int[] startXs = new int[2];
    public int[] startYs = new int[2];
    public int[] targetXs = new int[2];
    public int[] targetYs = new int[2];
    public boolean released = false;
    /**
     * While set, paint does not draw the current piece and resetPiece takes a new one from the
     * queue.
     */
    private boolean spent = false; // 当前方块已放下或存走
    /**
     * paint calls prepare on first use, so the images are looked up only once the resources exist.
     */
    private boolean ready = false;
    private int[] cellX = new int[4];
    private int[] cellY = new int[4];

    public OpponentData(GameCanvas canvas) {
        game = canvas;
        for (int i = 0; i < NEXT; i++) {
            // Types index the 7 SHAPES rows and rotations their 4 columns; the queue must be full
            // before takeNext reads its front.
            nextTypes[i] = MainCanvas.nextRandom(0, 6);
            nextRotations[i] = MainCanvas.nextRandom(0, 3);
        }
        takeNext();
        game.state.playerRole.posX = 30;
        game.state.playerRole.posY = 22;
        game.state.chaserRole.posX = 126;
        game.state.chaserRole.posY = 22;
    }

    public final void prepare() {
        images = Resources.menuBin;
        Image box = Resources.blockBin.getImage(12);
        holdX = HOLD_CX - box.getWidth();
        holdY = HOLD_CY - box.getHeight();
        ready = true;
    }

    private void cells(int type, int rot) {
        int n = 0;
        for (int k = 0; k < 16; k++) {
            if ((SHAPES[type][rot] & (0x8000 >> k)) != 0) {
                cellX[n] = k % 4;
                cellY[n] = k / 4;
                n++;
            }
        }
    }

    private static int colorOf(int type) {
        // 0 means an empty cell, so colours are 1..6; 7 types share 6 colours, and type 6 gets 6 %
        // 6 + 1 = 1, the same as type 0.
        return type % 6 + 1;
    }

    // 1 可放，0 与方块重叠，-1 出界
    public final int canPlace(int x, int y, int type, int rot) {
        cells(type, rot);
        for (int i = 0; i < 4; i++) {
            int cx = x + cellX[i];
            int cy = y + cellY[i];
            // The bounds are checked before grid is read, since grid has only columns 0..11 and
            // rows 0..25.
            if (cx < 1 || cx > 10 || cy < 0 || cy >= ROWS) {
                return -1;
            }
            if (grid[cx][cy] != 0) {
                return 0;
            }
        }
        return 1;
    }

    // 写入方块，收集满行（最多4行），计分并进入消行状态
    public final void placePiece(int x, int y, int type, int rot) {
        cells(type, rot);
        for (int i = 0; i < 4; i++) {
            int cx = x + cellX[i];
            int cy = y + cellY[i];
            // Cells outside the board are dropped and overlap is not checked; only canPlace
            // enforces both.
            if (cx >= 1 && cx <= 10 && cy >= 0 && cy < ROWS) {
                grid[cx][cy] = colorOf(type);
            }
        }
        spent = true;
        clearedCount = 0;
        // Rows are scanned top to bottom and the scan stops at 4 full rows, so clearedRows is
        // ascending and further full rows wait for a later placement.
        for (int row = 0; row < ROWS && clearedCount < 4; row++) {
            int col = 1;
            while (col < 11 && grid[col][row] != 0) {
                col++;
            }
            if (col == 11) {
                clearedRows[clearedCount] = row;
                clearedColumns[clearedCount] = 1;
                clearedCount++;
            }
        }
        // The score is counted here; the rows themselves are removed later in state 9.
        if (clearedCount > 0) {
            score += ROW_SCORES[clearedCount];
            clearStep = 1;
            clearFrame = 0;
            clearing = false;
            GameCanvas.queueTask("lineclear1");
            game.state.setState(9);
        }
    }

    // 放下后取下一个方块；正在消行时由消行结束后的状态22取，返回 true；否则取出并返回 false（状态22入场）
    public final boolean spawnNext() {
        if (clearedCount > 0) {
            return true;
        }
        takeNext();
        return false;
    }

    // 状态22：新方块入场
    public final void resetPiece() {
        // A piece that was neither placed nor held keeps its column and rotation and only goes
        // back to row 1.
        if (spent) {
            takeNext();
        }
        pieceY = 1;
        landTicks = 0;
        landFlag = 0;
    }

    private void takeNext() {
        pieceType = nextTypes[0];
        rotation = nextRotations[0];
        for (int i = 0; i < NEXT - 1; i++) {
            nextTypes[i] = nextTypes[i + 1];
            nextRotations[i] = nextRotations[i + 1];
        }
        nextTypes[NEXT - 1] = MainCanvas.nextRandom(0, 6);
        nextRotations[NEXT - 1] = MainCanvas.nextRandom(0, 3);
        pieceX = 4;
        pieceY = 1;
        landTicks = 0;
        landFlag = 0;
        spent = false;
    }

    private void setFlyBlocks(int type, int rot) {
        cells(type, rot);
        Image img = Resources.blockBin.getImage(1 + colorOf(type));
        for (int i = 0; i < 4; i++) {
            blockImages[i] = img;
            flyOffsetX[i] = cellX[i] * cellSize;
            flyOffsetY[i] = cellY[i] * cellSize;
        }
        flyIndex = 0;
        flyTicks = 0;
    }

    // 状态31：当前方块飞进存放框
    public final void holdPiece() {
        setFlyBlocks(pieceType, rotation);
        // The centre of the piece's box column minus half a cell: with gridLeft 4, cellSize 8 and
        // pieceX 4, 4 + 32 - 4 = 32.
        flyX = gridLeft + pieceX * cellSize - cellSize / 2;
        flyY = pieceY * cellSize;
        spent = true;
    }

    // 状态32：存放的方块飞到预览队列最前
    public final void releaseHeld() {
        setFlyBlocks(heldType, heldRotation);
        // One cell of the hold box's 4x4 area from its left edge and two cells above its centre:
        // 138 - 24 + 4 = 118, 160 - 16 = 144.
        flyX = HOLD_CX - 3 * cellSize + cellSize / 2;
        flyY = HOLD_CY - 2 * cellSize;
        startXs[0] = targetXs[0] = flyX;
        startYs[0] = targetYs[0] = flyY;
        startXs[1] = targetXs[1] = NEXT_CX;
        startYs[1] = targetYs[1] = NEXT_CY;
        released = false;
    }

    private void drawPiece(Graphics g, int type, int rot, int left, int top) {
        cells(type, rot);
        Image img = Resources.blockBin.getImage(1 + colorOf(type));
        for (int i = 0; i < 4; i++) {
            g.drawImage(img, left + cellX[i] * cellSize, top + cellY[i] * cellSize, 20);
        }
    }

    public final void paint(Graphics g) {
        if (!ready) {
            prepare();
        }
        g.setColor(0x101830);
        // Column 0 is a wall, so the board starts one cell right of gridLeft: 10 columns by 26
        // rows, 80 by 208 pixels at cellSize 8.
        g.fillRect(gridLeft + cellSize, 0, cellSize * 10, cellSize * ROWS);
        g.setColor(0xff0033);
        // A one-pixel line at the top of row 5, y = 40, the row whose filling ends the game.
        g.fillRect(gridLeft + cellSize, 5 * cellSize, cellSize * 10, 1);
        for (int x = 1; x < 11; x++) {
            for (int y = 0; y < ROWS; y++) {
                if (grid[x][y] > 0) {
                    g.drawImage(Resources.blockBin.getImage(1 + grid[x][y]), gridLeft + x * cellSize, y * cellSize, 20);
                }
            }
        }
        if (!spent) {
            drawPiece(g, pieceType, rotation, gridLeft + pieceX * cellSize, pieceY * cellSize);
        }
        game.state.playerRole.update();
        game.state.chaserRole.update();

        for (int i = 0; i < NEXT; i++) {
            // Queue slots are five cells apart: top edges at y 24, 64 and 104.
            drawPiece(g, nextTypes[i], nextRotations[i], NEXT_CX - 2 * cellSize, NEXT_CY - 2 * cellSize + i * 5 * cellSize);
        }
        // Anchor 3 centres the box on (HOLD_CX, HOLD_CY); the pieces are drawn with anchor 20,
        // top-left.
        g.drawImage(Resources.blockBin.getImage(12), HOLD_CX, HOLD_CY, 3);
        if (heldType >= 0) {
            drawPiece(g, heldType, heldRotation, HOLD_CX - 2 * cellSize, HOLD_CY - 2 * cellSize);
        }

        g.setFont(MainCanvas.font);
        g.setColor(0xffffff);
        // Score and level take the two font lines just above y = 220.
        g.drawString("分数 " + score, 100, 220 - 2 * MainCanvas.font.getHeight(), 20);
        g.drawString("等级 " + level, 100, 220 - MainCanvas.font.getHeight(), 20);
    }
}
