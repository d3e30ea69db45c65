/*
 * Runs one tile-matching board on a 176×220 canvas for modes chosen by game.state.stage:
 * path-joined pairs in 8, 9, 10 and 14, adjacent swaps making lines of three in 12, and card
 * flipping in 13. init builds the bordered FlowBoard grid (playable cells at 1..cols and 1..rows),
 * the images and the layout, and must run before paint and update. Taps from handleKeys, or
 * pointer codes decoded in paint, reach onTap, which fills the selection fields and sets game
 * states. recordPair, paintLinks and removePair then empty and score a pair. collectEmpty diffs
 * grid against refreshSnapshot's prevGrid, and afterMove slides tiles into the gaps by dirKind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    /**
     * Owning canvas; every mode check, state change, role sprite and menu value is reached through
     * game.state or game.sceneView.
     */
    private GameCanvas game;
    /**
     * Playable columns. grid.grid and hiddenTiles add a border column on each side, so zero-based
     * column c lives at index c + 1.
     */
    public int cols = 0;
    /**
     * Playable rows, with the same one-cell border offset as cols.
     */
    public int rows = 0;
    /**
     * Blocker values waiting under tiles, sized cols+2 by rows+2 and allocated only by
     * placeHidden. removePair copies a negative entry into any empty grid cell, and the shift
     * methods move entries along with the grid whenever this array is not null.
     */
    private int[][] hiddenTiles;
    /**
     * Upper bound passed to the random tile generators; configureLevel caps it at 35.
     */
    public int tileKinds = 0;
    /**
     * Per-cell pixel nudges added when drawing. swapTiles moves two cells by a quarter tile per
     * step, and refreshSnapshot replaces both arrays with zeroed ones.
     */
    public byte[][] offsetX;
    public byte[][] offsetY;
    /**
     * Size of one face in cardsImage, which loadImages splits into 9 columns by 4 rows.
     */
    private int cardWidth = 0;
    private int cardHeight = 0;
    /**
     * Cell pitch and size of the tile background image; together with gap these fix the board
     * layout computed in init.
     */
    public int tileWidth = 0;
    public int tileHeight = 0;
    /**
     * Layout origin. originX is the left edge of column 0, while originY is the vertical centre of
     * row 0, because tiles are drawn centred at originY plus the row pitch.
     */
    public int originX = 0;
    public int originY = 0;
    private MapLoader loader;
    /**
     * Map selector that loadLevel turns into a MapLoader index; mode 9 sets it from the chosen
     * cell.
     */
    public int levelId = 0;
    public FlowBoard grid;
    /**
     * Zero-based level counter within a run. Mode 8 derives it from the level picker, modes 12, 13
     * and 14 raise it as the player progresses, and the HUD shows it as stage + 1.
     */
    public int stage = 0;
    private Image cardsImage;
    private Image tilesImage;
    private Image tilesSelImage;
    private int tileImageIndex = 0;
    private boolean ready = false;
    private AnimationPlayer cursorEffect;
    /**
     * Zero-based cell under a -5 tile picked by onTap; placeCursor aims at it, and revealHidden
     * converts it at one-based index selCol + 1.
     */
    private int selCol = 0;
    private int selRow = 0;
    /**
     * Pixel target of the cursor effect, set by placeCursor and compared against in updateMove.
     */
    public int cursorX = 0;
    public int cursorY = 0;
    public int hammersUsed = 0;
    private boolean resetPending = false;
    /**
     * Divisor for the cursor path, so the effect covers its distance in about five equal steps.
     */
    private int moveSteps = 5;
    private int moveDx = 0;
    private int moveDy = 0;
    private int stepX = 0;
    private int stepY = 0;
    private int alpha = 255;
    /**
     * Screen positions of removed tiles. -1 marks an unused slot, and slots 0 and 1 hold the pair
     * saved by recordPair.
     */
    public int pixelX[];
    public int pixelY[];
    /**
     * Pixel spacing between cells: 7 in mode 13, otherwise 0.
     */
    private int gap = 0;
    /**
     * Coordinates of the playable tiles found by placePairs; slot 3 ends up holding the last one
     * scanned.
     */
    private int[] pairCols;
    private int[] pairRows;
    private int pairCount = 0;
    private int gridSnapshot[][];
    /**
     * Flip frame per selected card, from 0 (face down) to 4 (face up). Index 0 belongs to the
     * first selection and index 1 to the second.
     */
    private int[] flipStep = new int[2];
    /**
     * Zero-based keyboard cursor, moved with wrap-around by handleKeys and set by pointer taps.
     */
    private int curCol = 0;
    private int curRow = 0;
    private boolean flipPending = false;
    private boolean musicOn = true;
    /**
     * Copy of grid.grid made by refreshSnapshot. collectEmpty treats a cell as newly emptied only
     * when it is 0 now and differed here.
     */
    private int prevGrid[][];
    public long startTime = 0L;
    public long lastTime = 0L;
    /**
     * Power-up stock. Index 0 goes with tile -1 and the * key, index 1 with tile -2 and the 0 key,
     * and index 2 with tile -3 and the # key.
     */
    public int powerCounts[] = new int[3];
    /**
     * While true, placeHidden also writes a fixed set of blocker cells; rebuild clears it.
     */
    private boolean firstLevel = true;
    /**
     * Set when a -5 blocker is exposed before tutorial flag 7, so that update shows that tutorial
     * once.
     */
    private boolean bombTriggered = false;
    /**
     * Number of valid entries in leftCols/leftRows and rightCols/rightRows. collectEmpty fills
     * them, afterMove consumes them, and clearSelection zeroes them.
     */
    private int leftSlots = 0;
    private int rightSlots = 0;
    /**
     * Shift pattern 0–9 used by afterMove. Mode 8 uses stage % 10, and mode 14 picks a random one
     * at each new stage.
     */
    private int dirKind = 0;
    /**
     * In mode 14, counts cells that newly became -4 or -5 in collectEmpty; removePair scores them
     * like emptied cells.
     */
    private int fallCount = 0;
    /**
     * Points per listed cell in removePair: 5, or 1 in mode 12.
     */
    private int stepMul = 5;
    /**
     * Emptied cells collected by collectEmpty in column-major order. For split patterns, the left
     * lists hold one half of the board and the right lists the other half.
     */
    private int[] leftRows;
    private int[] leftCols;
    private int[] rightRows;
    private int[] rightCols;
    /**
     * Snapshot of the matched pair taken by recordPair. paintLinks reads only these fields, so the
     * live selection can be cleared before the link is drawn.
     */
    private int prevCol1;
    private int prevCol2;
    private int prevRow1;
    private int prevRow2;
    private int prevPacked1;
    private int prevMatch;
    private int prevPacked2;
    private boolean flipFlag = false;
    /**
     * Power value just awarded (-1, -2 or -3); startFloatEffect uses it to start the float above
     * the matching counter.
     */
    private int earnedPower = 0;
    /**
     * One-based grid indices of the first and second selected cells; -1 means nothing is selected.
     */
    private int selCol1 = -1;
    private int selRow1 = -1;
    private int selCol2 = -1;
    private int selRow2 = -1;
    /**
     * Packed cell index col | row << 7, so both coordinates must stay below 128. For example, col
     * 3, row 5 packs to 3 + 640 = 643. Packing -1 and -1 gives -1 again, and the code uses that as
     * its unset test.
     */
    private int packed1 = -1;
    private int packed2 = -1;
    /**
     * Path code from grid.findMove for the packed pair, or -1 when no path exists; paintLinks
     * decodes it.
     */
    private int matchIndex = -1;
    /**
     * Set when a power tile (-1, -2 or -3) is matched before tutorial flag 5, which triggers that
     * tutorial in checkProgress.
     */
    private boolean sawLock = false;
    public int maxCombo = 0;
    /**
     * Consecutive matches. onTap raises it, removePair caps it at 50 for scoring, and updateIdle
     * resets it once comboTimer runs out.
     */
    public int combo = 0;
    public boolean comboShown = false;
    /**
     * comboDelay and comboTimer are both set to 40 on each match, and updateIdle lowers them by
     * one every second frame.
     */
    public int comboDelay = 0;
    private int comboTick = 0;
    private int comboX = 0;
    private int comboY = 0;
    private AnimationPlayer comboEffect;
    public int comboTimer = 0;
    public boolean hintShown = false;
    public boolean idleHinted = false;
    private int effectTick = 0;
    private int bonusTick = 0;
    /**
     * Frames spent idle in state 1 in modes 8 and 9; reaching 120 triggers an automatic hint.
     */
    public int idleTicks = 0;
    public int blinkTicks = 0;
    private boolean[][] visited;
    private boolean flipWaiting = false;
    private int flipTick = 0;
    private int flipTimeout = 0;
    private boolean matchFound = false;
    private boolean[] flipVisible = new boolean[2];
    private AnimationPlayer shuffleEffect;
    private int unusedLimit = 5;
    /**
     * Calls made to swapTiles in the current swap animation; the third call performs the swap.
     */
    private int moveCounter = 0;
    /**
     * Set when a swap formed no line, so that the next swapTiles run swaps the pair back and
     * returns to state 1.
     */
    private boolean wrongMove = false;
    /**
     * Next free slot in pixelX/pixelY while clearLines records removed tiles.
     */
    public int removeCount = 0;
    private boolean clearedAny = false;
    private boolean bonusShown = false;
    public int score = 0;
    /**
     * Points added by the last scoring event, shown beside the player while bonusShown lasts.
     */
    public int scoreGain = 0;
    /**
     * Score at the start of the current stage. Modes 12 and 14 advance a stage once the score
     * passes it by 500.
     */
    public int stageStartScore = 0;
    /**
     * Pixels the chaser role moves left per step, kept between 1 and 10.
     */
    private int speed = 1;
    /**
     * Frame counter and period for chaser steps: the chaser moves once every speedLimit frames in
     * state 1.
     */
    private int speedTick = 0;
    private int speedLimit = 30;
    /**
     * Starting distance between chaser and player, used to place the 3/4, 1/2 and 1/4 warning
     * thresholds.
     */
    public int gaugeMax = 0;
    private boolean warnLow = false;
    private boolean warnCritical = false;
    public int gaugeUsed = 0;
    /**
     * Display hint cells (one-based), highlighted while hintShown is on; -1 means no hint.
     */
    public int hintCol1 = -1;
    public int hintRow1 = -1;
    public int hintCol2 = -1;
    public int hintRow2 = -1;
    private int bgTick = 0;
    private int bgPeriod = 600;
    /**
     * Gauge geometry. barStart and barWidth come from the player role, and barX and barEnd from
     * the chaser role; barX is refreshed each updateTimer call.
     */
    private int barStart = 0;
    private int barWidth = 0;
    private int barX = 0;
    private int barEnd = 0;
    /**
     * Power requested by key (-1, -2 or -3); the next handlePower call applies it and clears it.
     */
    private int pendingPower = 0;
    private boolean hintFlag = false;
    public boolean showHint = false;
    public boolean showHint2 = false;
    /**
     * Shows the out-of-stock alert; paint animates it for 8 frames and then clears it.
     */
    private boolean notEnough = false;
    /**
     * Empty cells chosen by pickSpecialTiles, which restoreTile fills with newTile.
     */
    public int emptyCol1 = -1;
    public int emptyRow1 = -1;
    public int emptyCol2 = -1;
    public int emptyRow2 = -1;
    private int newTile = 0;
    private boolean keyHeld = false;
    private AnimationPlayer effectBox;
    private int alertTick = 0;
    private int alertFrame = 0;
    public int padA = 0;
    /**
     * Offset added to UI image 27 when drawBadge picks its picture.
     */
    public int imageIndex = 0;
    public boolean frozen = false; // 动画结束后停止推进
    public boolean flashing = false; // 提示对闪烁中
    public int flashTicks = 0;
    public int flashPhase = 0;
    public int flashTarget = 0;
    public SoundPlayer sound; // `#` 洗牌音效

    static {
        int[] codesA = new int[5];
        codesA[0] = 'P';
        codesA[1] = 'P';
        codesA[2] = '.';
        codesA[3] = 't';
        codesA[4] = 'Q';

        int[] codesB = new int[5];
        codesB[0] = 's';
        codesB[1] = 'V';
        codesB[2] = 'u';
        codesB[3] = 't';
        codesB[4] = 144;
    }

    /**
     * Maps levelId to a MapLoader entry. Ids below 97 shift up by 3 (id 5 gives entry 8); 97, 98
     * and 99 take entries 0, 1 and 2; any other id leaves the index at 0.
     */
    public final void loadLevel() {
        loader = new MapLoader(game);
        int index = 0;
        if (this.levelId < 97) {
            index = this.levelId + 3;
        } else {
            switch (this.levelId) {
                case 97:
                    index = 0;
                    break;
                case 98:
                    index = 1;
                    break;
                case 99:
                    index = 2;
                    break;
                default:
                    break;
            }
        }
        loader.selectLevel(index);
    }

    /**
     * Keeps only the canvas. The grid, layout arrays and images come from init, so init must run
     * before this board is painted or updated.
     */
    public GameBoard(GameCanvas canvas) {

        String[] dirNames = new String[10];
        dirNames[0] = "向下";
        dirNames[1] = "向上";
        dirNames[2] = "向左";
        dirNames[3] = "向右";
        dirNames[4] = "上下分离";
        dirNames[5] = "上下集中";
        dirNames[6] = "上左下右";
        dirNames[7] = "左右集中";
        dirNames[8] = "左右分离";
        dirNames[9] = "左上右下";

        int[] codesC = new int[3];
        codesC[0] = 164;
        codesC[1] = 225;
        codesC[2] = 195;

        this.game = canvas;
    }

    /**
     * Drops the three board images; loadImages fetches them again.
     */
    public final void releaseImages() {
        cardsImage = null;
        tilesImage = null;
        tilesSelImage = null;
    }

    /**
     * Fetches card and tile images for the current mode, then derives cell and face sizes from
     * them.
     */
    public final void loadImages() {
        ready = false;
        tileImageIndex = game.sceneView.tileImageIndex;
        // blockBin.getImage both returns an image and leaves it in blockBin.image, which the
        // assignments below read back.
        cardsImage = Resources.blockBin.getImage(23 + tileImageIndex);

        // tilesImage is only assigned in modes 8, 9, 10, 12, 13 and 14. The size reads at the end
        // therefore need one of those modes, or an image left from an earlier call.
        if (game.state.stage == 9 || game.state.stage == 8 ||
                game.state.stage == 10 || game.state.stage == 14 ||
                game.state.stage == 12) {
            if (game.state.stage == 12) {
                Resources.menuBin.getImage(126);
            }

            game.sceneView.loadBgImage(3);

            tilesSelImage = Resources.blockBin.getImage(1);
            Resources.blockBin.getImage(0);
            tilesImage = Resources.blockBin.image;
            Resources.blockBin.getImage(28);
            Resources.blockBin.getImage(29);
            Resources.blockBin.getImage(30);
            Resources.blockBin.getImage(31);
            Resources.blockBin.getImage(32);

        }

        if (game.state.stage == 13) {
            Resources.menuBin.getImage(125);
            game.sceneView.loadBgImage(2);

            Resources.blockBin.getImage(14);
            tilesImage = Resources.blockBin.image;
            Resources.blockBin.getImage(15);
            Resources.blockBin.getImage(16);
            Resources.blockBin.getImage(32);
            Resources.blockBin.getImage(10);
        }

        // With 9 face columns and 4 rows, a 270×120 sheet gives 30×30 faces.
        cardWidth = cardsImage.getWidth() / 9;
        cardHeight = cardsImage.getHeight() / 4;

        tileWidth = tilesImage.getWidth();
        tileHeight = tilesImage.getHeight();
    }

    /**
     * Starts the hammer cursor at the player role, offset by +5 and -10, and aims it at the centre
     * of cell selCol/selRow.
     */
    public final void placeCursor() {
        cursorEffect = new AnimationPlayer(game);
        cursorEffect.setAction(7);
        cursorEffect.toggle();
        cursorEffect.setPosition(
                game.state.playerRole.posX + 5,
                game.state.playerRole.posY - 10
        );

        cursorX = originX + (tileWidth * selCol) + (tileWidth / 2);
        cursorY = originY + (tileHeight * selRow) + offsetY[selCol][selRow];

        game.state.playerRole.setAction(5);

        // The offsets run from the effect's start point to the target, so the steps below carry
        // the effect along a straight line.
        moveDx = cursorX - (game.state.playerRole.posX + 5);
        moveDy = cursorY - (game.state.playerRole.posY - 10);

        // Integer division: a 52-pixel offset gives steps of 10, leaving 2 pixels that
        // updateMove's arrival tolerance absorbs.
        stepX = moveDx / moveSteps;
        stepY = moveDy / moveSteps;
    }

    /**
     * Advances the cursor one step per call. Once it arrives, the same call stops it, clears the
     * selection and switches to state 19.
     */
    public final void updateMove() {
        if (cursorEffect != null) {
            cursorEffect.update();

            int cx = cursorEffect.targetX;
            int cy = cursorEffect.targetY;
            int ow = cursorEffect.width;
            int oh = cursorEffect.height;

            // Arrival means the effect box overlaps the target card. Each axis may differ by up to
            // half the effect size plus half the card size.
            boolean arrived =
                    Math.abs(cx - cursorX) <= (ow / 2 + cardWidth / 2) &&
                            Math.abs(cy - cursorY) <= (oh / 2 + cardHeight / 2);

            if (!arrived) {
                cursorEffect.targetX += stepX;
                cursorEffect.targetY += stepY;
            } else {
                cursorEffect.playing = false;
                resetPending = true;
            }
        }

        if (resetPending) {
            resetPending = false;
            clearSelection();
            selRow2 = -1;
            selCol2 = -1;
            selCol1 = -1;
            selRow1 = -1;
            game.state.setState(19);
        }
    }

    /**
     * Opens the -5 blocker at selCol/selRow. The cell becomes empty and hiddenTiles is cleared
     * there, so that array must exist, as in mode 14. Each of the three random outcomes adds one
     * to its powerCounts slot and starts the float effect.
     */
    public final void revealHidden() {
        if (grid.grid[selCol + 1][selRow + 1] == -5) {
            grid.grid[selCol + 1][selRow + 1] = 0;
            hiddenTiles[selCol + 1][selRow + 1] = 0;

            int r = MainCanvas.nextRandom(-3, -1);

            switch (r) {
                case -3:
                    powerCounts[2]++;
                    earnedPower = -3;
                    startFloatEffect();
                    break;
                case -2:
                    powerCounts[1]++;
                    earnedPower = -2;
                    startFloatEffect();
                    break;
                case -1:
                    powerCounts[0]++;
                    earnedPower = -1;
                    startFloatEffect();
                    break;
            }
        }

        // The opened cell then goes through the same gap collection and shifting as a removed
        // pair.
        collectEmpty();
        afterMove();
    }

    /**
     * Draws one frame: background and HUD, the optional board frame, every cell, selection and
     * hint marks, the keyboard cursor, then the bottom bar, counters and effects. It also routes
     * pointer taps to onTap.
     */
    public final void paint(Graphics graphics) {
        Graphics g1 = graphics;
        GameBoard self = this;

        // Anchors follow the Graphics constants: 17 is HCENTER|TOP, 3 centres both ways, 20 is
        // TOP|LEFT, 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT and 33 is BOTTOM|HCENTER.
        game.sceneView.drawBackgroundOnly(g1, 3);
        Resources.uiBin.getImage(51);
        g1.drawImage(Resources.uiBin.image, 88, 0, 17);

        self.game.state.playerRole.update();

        Resources.uiBin.getImage(43);
        // The digit strip holds 11 equal glyphs. Glyph 10, drawn just below, is the one after the
        // ten digits.
        int digitWidth = Resources.uiBin.image.getWidth() / 11;

        int x = self.barStart + self.barWidth + 20;
        x = x + 2;

        // bonusShown stays on for 10 frames (counted in paintCombo) and shows scoreGain next to
        // the player role.
        if (self.bonusShown) {
            int y = self.game.state.playerRole.posY - 5 - 5;
            Resources.uiBin.getImage(43);
            MainCanvas.drawClipped(
                    Resources.uiBin.image,
                    x,
                    y,
                    10 * digitWidth,
                    0,
                    digitWidth,
                    Resources.uiBin.image.getHeight()
            );

            // drawNumber lays digits right to left, so x is where the last digit goes.
            self.drawNumber(
                    g1,
                    self.scoreGain,
                    self.game.state.playerRole.posX + self.game.state.playerRole.width + numberWidth(self.score - self.stageStartScore, 1),
                    y,
                    1
            );
        }

        self.game.state.chaserRole.update();

        Resources.uiBin.getImage(29);
        g1.drawImage(Resources.uiBin.image, 171, 22, 40);

        self.drawCounter(
                g1,
                self.score,
                self.game.state.playerRole.posX + numberWidth(self.score, 1) / 2 + 15,
                2,
                0,
                false
        );

        int gridLeft = self.originX;
        int gridTop = self.originY;
        int gridW = self.tileWidth * self.cols;
        int gridH = self.tileHeight * self.rows;

        // Three 1-pixel rectangles (red, white, red) frame the board in modes 8, 9, 10 and 14
        // outside states 5, 6, 26 and 27, except on 10×10 boards. Row y values are centres, so the
        // top edge starts half a tile above originY and the bottom edge half a tile below the last
        // row.
        if ((self.game.state.stage == 8 || self.game.state.stage == 9 || self.game.state.stage == 10 || self.game.state.stage == 14) && self.game.state.state != 5 && self.game.state.state != 6 && self.game.state.state != 26 && self.game.state.state != 27) {

            if (!((self.cols == 10) && (self.rows == 10))) {
                int color1 = 0xff0033;
                g1.setColor(color1);
                g1.fillRect(gridLeft - 5, gridTop - self.tileHeight / 2 - 5, gridW + 10, 1);
                g1.fillRect(gridLeft - 5, gridTop - self.tileHeight / 2 - 5, 1, gridH + 10);
                g1.fillRect(gridLeft - 5, gridTop + self.tileHeight * (self.rows - 1) + self.tileHeight / 2 + 5, gridW + 10, 1);
                g1.fillRect(gridLeft + self.tileWidth * self.cols + 5, gridTop - self.tileHeight / 2 - 5, 1, gridH + 10);

                int color2 = 0xffffff;
                g1.setColor(color2);
                g1.fillRect(gridLeft - 4, gridTop - self.tileHeight / 2 - 4, gridW + 8, 1);
                g1.fillRect(gridLeft - 4, gridTop - self.tileHeight / 2 - 4, 1, gridH + 8);
                g1.fillRect(gridLeft - 4, gridTop + self.tileHeight * (self.rows - 1) + self.tileHeight / 2 + 4, gridW + 8, 1);
                g1.fillRect(gridLeft + self.tileWidth * self.cols + 4, gridTop - self.tileHeight / 2 - 4, 1, gridH + 8);

                g1.setColor(color1);
                g1.fillRect(gridLeft - 3, gridTop - self.tileHeight / 2 - 3, gridW + 6, 1);
                g1.fillRect(gridLeft - 3, gridTop - self.tileHeight / 2 - 3, 1, gridH + 6);
                g1.fillRect(gridLeft - 3, gridTop + self.tileHeight * (self.rows - 1) + self.tileHeight / 2 + 3, gridW + 6, 1);
                g1.fillRect(gridLeft + self.tileWidth * self.cols + 3, gridTop - self.tileHeight / 2 - 3, 1, gridH + 6);
            }
        }


        // Flip slot (0 or 1) for the current cell in mode 13. Only a selected cell sets it;
        // otherwise it keeps the value from the last selected cell.
        int activeIdx = 0;

        for (int i = 0; i < self.cols; i++) {
            for (int j = 0; j < self.rows; j++) {
                // Cell centre: x adds half a tile to the left edge, and y is already the row
                // centre. Grid indices add 1 for the border.
                int drawX = self.originX + (self.tileWidth + self.gap) * i + self.tileWidth / 2 + self.offsetX[i][j];
                int drawY = self.originY + (self.tileHeight + self.gap) * j + self.offsetY[i][j];

                int tile = self.grid.grid[i + 1][j + 1];
                if (tile != 0) {

                    boolean isActive = false;
                    boolean isHint = false;

                    // Selection and hint fields are one-based, so they are compared after
                    // subtracting 1.
                    if ((self.selCol1 - 1 == i && self.selRow1 - 1 == j) || (self.selCol2 - 1 == i && self.selRow2 - 1 == j)) {

                        isActive = true;
                        if ((self.selCol1 - 1 == i && self.selRow1 - 1 == j)) {
                            activeIdx = 0;
                        }
                        if ((self.selCol2 - 1 == i && self.selRow2 - 1 == j)) {
                            activeIdx = 1;
                        }
                    }
                    if ((self.hintCol1 - 1 == i && self.hintRow1 - 1 == j) || (self.hintCol2 - 1 == i && self.hintRow2 - 1 == j)) {
                        isHint = true;
                    }

                    int tileValue = self.grid.grid[i + 1][j + 1];

                    // Mode 13 shows a back (blockBin 10) for unselected cards. A selected card
                    // shows flip frame 10 + flipStep, plus its face once flipVisible is set.
                    if (self.game.state.stage == 13) {
                        if (isActive == false) {
                            g1.drawImage(Resources.blockBin.getImage(10), drawX, drawY, 3);
                        } else {
                            int stepIdx = self.flipStep[activeIdx];
                            int frameIdx = 10 + stepIdx;
                            g1.drawImage(Resources.blockBin.getImage(frameIdx), drawX, drawY, 3);
                            if (self.flipVisible[activeIdx]) {
                                int px = drawX - (self.cardWidth / 2);
                                int py = drawY - (self.cardHeight / 2);

                                int sx = (tileValue % 9) * self.cardWidth;
                                int sy = (tileValue / 9) * self.cardHeight;

                                MainCanvas.drawClipped(
                                        self.cardsImage,
                                        px,
                                        py,
                                        sx,
                                        sy,
                                        self.cardWidth,
                                        self.cardHeight
                                );
                            }
                        }
                        continue;
                    }

                    // No tile background is drawn in mode 12 or under -4/-5 icons. While hintShown
                    // blinks on, hint cells use the highlighted background.
                    if (self.game.state.stage != 12) {
                        if (tileValue != -4) {
                            if (tileValue != -5) {
                                if (!self.hintShown || !isHint) {
                                    g1.drawImage(self.tilesImage, drawX, drawY, 3);
                                } else {
                                    g1.drawImage(self.tilesSelImage, drawX, drawY, 3);
                                }
                            }
                        }
                    }

                    // Positive values are faces. Value 13 reads from column 13 % 9 = 4 and row 13
                    // / 9 = 1 of the card sheet.
                    if (tileValue > 0) {
                        int spriteX = drawX - (self.cardWidth / 2);
                        int spriteY = drawY - (self.cardHeight / 2);

                        int sx = (tileValue % 9) * self.cardWidth;
                        int sy = (tileValue / 9) * self.cardHeight;

                        MainCanvas.drawClipped(
                                self.cardsImage,
                                spriteX,
                                spriteY,
                                sx,
                                sy,
                                self.cardWidth,
                                self.cardHeight
                        );
                    } else {
                        // Negative values use toolsBin icons: -5 uses 0, -4 uses 2, -3 uses 1, -2
                        // uses 3 and -1 uses 4.
                        switch (tileValue) {
                            case -5:
                                g1.drawImage(Resources.toolsBin.getImage(0), drawX, drawY, 3);
                                break;
                            case -4:
                                g1.drawImage(Resources.toolsBin.getImage(2), drawX, drawY, 3);
                                break;
                            case -3:
                                g1.drawImage(Resources.toolsBin.getImage(1), drawX, drawY, 3);
                                break;
                            case -2:
                                g1.drawImage(Resources.toolsBin.getImage(3), drawX, drawY, 3);
                                break;
                            case -1:
                                g1.drawImage(Resources.toolsBin.getImage(4), drawX, drawY, 3);
                                break;
                        }
                    }
                }
            }
        }

        // Red outline around the first selected cell, except in mode 13 where the flip frames mark
        // it. The box top sits half a tile above the row centre.
        if (self.selCol1 - 1 >= 0 && self.selRow1 - 1 >= 0) {
            if (self.game.state.stage != 13) {
                g1.setColor(0xff0033);
                g1.drawRect(
                        self.originX + self.tileWidth * (self.selCol1 - 1),
                        self.originY + self.tileHeight * (self.selRow1 - 1) + self.offsetY[self.selCol1 - 1][self.selRow1 - 1] - self.tileHeight / 2,
                        self.tileWidth,
                        self.tileHeight
                );
            }


            // showHint2 puts a badge on each selected cell after the hint power has picked the
            // pair.
            if (self.showHint2) {
                if (self.selCol1 - 1 >= 0) {
                    if (self.selRow1 - 1 >= 0) {
                        int bx = self.originX + self.tileWidth * (self.selCol1 - 1) + self.tileWidth / 2 - 3;
                        int by = self.originY + self.tileHeight * (self.selRow1 - 1) + self.offsetY[self.selCol1 - 1][self.selRow1 - 1] + 3;
                        self.drawBadge(
                                g1,
                                bx,
                                by
                        );
                    }
                }
                if (self.selCol2 - 1 >= 0) {
                    if (self.selRow2 - 1 >= 0) {
                        int bx = self.originX + self.tileWidth * (self.selCol2 - 1) + self.tileWidth / 2 - 3;
                        int by = self.originY + self.tileHeight * (self.selRow2 - 1) + self.offsetY[self.selCol2 - 1][self.selRow2 - 1] + 3;
                        self.drawBadge(
                                g1,
                                bx,
                                by
                        );
                    }
                }
            }
        }

        // `*` 提示对闪烁
        if (self.flashing && self.flashPhase == 1 && self.selCol1 > 0 && self.selCol2 > 0) {
            // frameTile takes one-based coordinates, so the selection fields go in unchanged.
            g1.setColor(0xffff00);
            self.frameTile(g1, self.selCol1, self.selRow1);
            self.frameTile(g1, self.selCol2, self.selRow2);
        }

        // Keyboard cursor: two nested rectangles the size of the tile image, centred on
        // curCol/curRow with gap included. It is drawn in every board mode outside states 5, 6, 26
        // and 27.
        int curX = self.originX + (self.tileWidth + self.gap) * self.curCol + self.tileWidth / 2;
        int curY = self.originY + (self.tileHeight + self.gap) * self.curRow;
        if ((self.game.state.stage == 8 || self.game.state.stage == 9 || self.game.state.stage == 10 || self.game.state.stage == 12 || self.game.state.stage == 13 || self.game.state.stage == 14) && self.game.state.state != 5 && self.game.state.state != 6 && self.game.state.state != 26 && self.game.state.state != 27) {
            g1.setColor(0x5da1fd);
            int rx = curX - self.tilesImage.getWidth() / 2;
            int ry = curY - self.tilesImage.getHeight() / 2;

            g1.drawRect(rx, ry, self.tilesImage.getWidth(), self.tilesImage.getHeight());
            g1.drawRect(rx - 1, ry - 1, self.tilesImage.getWidth() + 2, self.tilesImage.getHeight() + 2);
        }

        // pointer presses arrive as key codes 20480 + cell index
        if (MainCanvas.keyCode >= 20480 && MainCanvas.keyCode <= 20480 + (self.cols * self.rows)) {
            // Codes are column-major. With 5 rows, code 20480 + 13 gives zero-based column 2, row
            // 3, which is passed to onTap one-based.
            int k = MainCanvas.keyCode - 20480;
            int col = k / self.rows;
            int row = k % self.rows;

            // Without purchaseDone, taps count only while sceneView.selectedCell is below 5.
            if (self.game.purchaseDone) {
                self.showHint = false;
                self.showHint2 = false;
                self.onTap(col + 1, row + 1);
                self.curCol = col;
                self.curRow = row;
            } else {
                if (self.game.sceneView.selectedCell < 5) {
                    self.showHint = false;
                    self.showHint2 = false;
                    self.onTap(col + 1, row + 1);
                    self.curCol = col;
                    self.curRow = row;
                }
            }
        }

        // Bottom bar: a left end cap, its mirror at the right edge, and repeated middle segments
        // along y 220.
        int screenWidth = 176;
        int bottomY = 220;
        int bottomX = 0;

        GameBoard gb = this;

        Resources.uiBin.getImage(2);
        Image endImage = Resources.uiBin.image;

        g1.drawImage(Resources.uiBin.image, 0, 220, 36);
        MainCanvas.drawFlipped(endImage, 176, 220, 40);

        Resources.uiBin.getImage(3);
        int barW = Resources.uiBin.image.getWidth();
        int barH = Resources.uiBin.image.getHeight();

        // Middle segments fill the width between the caps, plus one more for the remainder. With
        // 20-pixel caps and 16-pixel segments, (176 - 40) / 16 = 8, so 9 are drawn.
        int barCount = (screenWidth - (endImage.getWidth() << 1)) / barW;

        for (int i = 0; i < barCount + 1; i++) {
            g1.drawImage(Resources.uiBin.image,
                    bottomX + barW * i + endImage.getWidth(),
                    bottomY, 36);
        }

        if (gb.game.state.stage != 12) {
            if (gb.game.state.stage != 13) {
                // Mode 14 shows sceneView.coins next to UI image 8 unless menuReady is set.
                if (gb.game.state.stage == 14) {
                    Resources.uiBin.getImage(8);
                    g1.drawImage(Resources.uiBin.image, 20, 220 - Resources.uiBin.getImage(8).getHeight(), 20);
                    if (!gb.game.menuReady) {
                        self.drawNumber(g1, gb.game.sceneView.coins, 20 + numberWidth(gb.game.sceneView.coins, 1) + 10, 220 - Resources.uiBin.getImage(8).getHeight() + 2, 1);
                    }
                }
            }
        }

        Resources.uiBin.getImage(40);
        g1.drawImage(Resources.uiBin.image, 5, 220, 36);

        // Modes 12 and 13 show their name from sceneView.modeNames; the other modes show the
        // power-up panel.
        String label;
        switch (gb.game.state.stage) {
            case 12:
            case 13:
                label = "";
                if (gb.game.state.stage == 12) {
                    label = gb.game.sceneView.modeNames[8];
                }
                if (gb.game.state.stage == 13) {
                    label = gb.game.sceneView.modeNames[7];
                }
                FrameDrawer.drawOutlinedText(g1, label, 88 - MainCanvas.font.stringWidth(label) / 2, 220 - MainCanvas.font.getHeight(), 20, 0xff0033, 0xffffff);
                break;
            default:
                Resources.uiBin.getImage(50);
                g1.drawImage(Resources.uiBin.image, 88, 220, 33);
                int startX = 0;

                // Power counters are hidden in vipMode, except in mode 14. uiBin.image is image 22
                // at the offset calculation, because digitHeight has just loaded it, so the offset
                // comes from that image's width.
                if (!gb.game.vipMode || gb.game.state.stage == 14) {
                    for (int k = 0; k < 3; k++) {
                        switch (k) {
                            case 0:
                                startX = 15;
                                break;
                            case 1:
                                startX = 37;
                                break;
                            default:
                                startX = 60;
                                break;
                        }
                        int baseY = 220 - digitHeight(-2);
                        self.drawCounter(g1, gb.powerCounts[k], startX + ((176 - Resources.uiBin.image.getWidth()) / 2), baseY, -2, false);
                    }
                }

                // The out-of-stock text starts at y 210 and rises 3 pixels per frame as alertTick
                // counts down. After 8 frames it is cleared.
                if (gb.notEnough) {
                    FrameDrawer.drawOutlinedText(g1, "道具不足", 88 - MainCanvas.font.stringWidth("道具不足") / 2, 210 + gb.alertTick * 3, 20, 0xff3333, 0xffffff);
                    gb.alertTick--;
                    gb.alertFrame++;
                    if (gb.alertFrame == 8) {
                        gb.alertFrame = 0;
                        gb.alertTick = 0;
                        gb.notEnough = false;
                    }
                }
                break;
        }

        // Modes 12, 13 and 14 show the stage number one-based.
        switch (gb.game.state.stage) {
            case 12:
            case 13:
            case 14:
                Resources.uiBin.getImage(39);
                g1.drawImage(Resources.uiBin.image, 123, 220 - Resources.uiBin.image.getHeight(), 20);
                self.drawNumber(g1, gb.stage + 1, 123 + Resources.uiBin.image.getWidth() + numberWidth(1, 1), 220 - Resources.uiBin.image.getHeight() - 1, 1);
                break;
        }

        // paintCombo also advances the bonus and combo display timers, so these expire in step
        // with painting.
        paintCombo(graphics);
        game.state.updateMovingSprite();

        if (self.effectBox != null) {
            self.effectBox.update();
        }
    }

    /**
     * If exactly four playable tiles (not 0, -4 or -5) remain, rewrites them as two pairs and
     * returns true. Otherwise it changes nothing and returns false.
     */
    public final boolean placePairs() {
        pairCols = null;
        pairRows = null;

        pairCols = new int[4];
        pairRows = new int[4];

        pairCount = 0;

        int insertIndex = 0;

        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (grid.grid[col + 1][row + 1] != 0 &&
                        grid.grid[col + 1][row + 1] != -4 &&
                        grid.grid[col + 1][row + 1] != -5) {

                    pairCols[insertIndex] = col + 1;
                    pairRows[insertIndex] = row + 1;

                    // The index stops at 3, so each later tile overwrites slot 3; only pairCount
                    // decides whether the rewrite happens.
                    if (++insertIndex > 3) {
                        insertIndex = 3;
                    }

                    pairCount++;
                }
            }
        }

        if (pairCount == 4) {
            // The two pairs draw from ranges split at tileKinds / 2. With 30 kinds, the arguments
            // are 1–14 and 15–30, so the pairs get different values.
            grid.grid[pairCols[0]][pairRows[0]] = grid.grid[pairCols[1]][pairRows[1]] = MainCanvas.nextRandom(1, tileKinds / 2 - 1);

            grid.grid[pairCols[3]][pairRows[3]] = grid.grid[pairCols[2]][pairRows[2]] = MainCanvas.nextRandom(tileKinds / 2, tileKinds);

            return true;
        }
        return false;
    }

    public final void handleKeys() {
        GameBoard gb = this;
        if (gb.keyHeld) {
            switch (MainCanvas.keyCode) {
                case 35:
                    if (gb.keyHeld) {
                        gb.pendingPower = -3;
                        gb.keyHeld = false;
                    }
                    break;

                case 42:
                    if (gb.keyHeld) {
                        gb.pendingPower = -1;
                        gb.keyHeld = false;
                    }
                    break;

                case 48:
                    if (gb.keyHeld) {
                        gb.pendingPower = -2;
                        gb.keyHeld = false;
                    }
                    break;

                default:
                    return;
            }
            return;
        }

        GameBoard self = this;

        // An open overlay swallows all keys.
        if (((self.game.state.showOverlay))) {
            return;
        }

        // While the exit prompt is up, -6 moves to state 28, and any key other than -6 and
        // 268435455 reopens popup screen 26.
        if (self.game.sceneView.exitRequested) {
            switch (MainCanvas.keyCode) {
                case -6:
                    self.game.state.setState(28);
                    break;
                default:
                    break;
            }

            switch (MainCanvas.keyCode) {
                case -6:
                case 268435455:
                    return;
                default:
                    self.game.sceneView.screenState = 26;
                    self.game.state.showOverlay = true;
                    self.game.state.showPopup();
                    return;
            }
        } else {
            // Select and power keys work only in states 1, 4, 9, 15 and 16. 53 is KEY_NUM5, 35 is
            // '#', 42 is '*' and 48 is '0'. Each power key only sets pendingPower, which
            // handlePower applies on the next update.
            if (self.game.state.state == 1 || self.game.state.state == 16 ||
                    self.game.state.state == 4 || self.game.state.state == 9 || self.game.state.state == 15) {
                switch (MainCanvas.keyCode) {
                    case -6:
                        if (self.game.state.state == 1) {
                            self.game.state.setState(28);
                            break;
                        }
                        break;
                    case -5:
                    case 53:
                        self.showHint = false;
                        self.showHint2 = false;
                        self.onTap(self.curCol + 1, self.curRow + 1);
                        break;
                    case 35:
                        self.keyHeld = true;
                        if (self.keyHeld) {
                            self.pendingPower = -3;
                            self.keyHeld = false;
                            return;
                        }
                        return;
                    case 42:
                        self.keyHeld = true;
                        if (self.keyHeld) {
                            self.pendingPower = -1;
                            self.keyHeld = false;
                            return;
                        }
                        return;
                    case 48:
                        self.keyHeld = true;
                        if (self.keyHeld) {
                            self.pendingPower = -2;
                            self.keyHeld = false;
                            return;
                        }
                        return;
                }
            }
        }

        // After more than 5 frames, the held key repeats the move. Digit keys and codes -1 to -4
        // move the cursor with wrap-around, and 1, 3, 7 and 9 move it diagonally.
        int currentKey = MainCanvas.frameCount > 5 ? MainCanvas.heldKey : MainCanvas.keyCode;

        switch (currentKey) {
            case -4:
            case 54:
                self.curCol = MainCanvas.wrapIncrement(self.curCol, self.cols, true);
                return;
            case -3:
            case 52:
                self.curCol = MainCanvas.wrapDecrement(self.curCol, self.cols, true);
                return;
            case -2:
            case 56:
                self.curRow = MainCanvas.wrapIncrement(self.curRow, self.rows, true);
                return;
            case -1:
            case 50:
                self.curRow = MainCanvas.wrapDecrement(self.curRow, self.rows, true);
                return;
            case 49:
                self.curRow = MainCanvas.wrapDecrement(self.curRow, self.rows, true);
                self.curCol = MainCanvas.wrapDecrement(self.curCol, self.cols, true);
                return;
            case 51:
                self.curCol = MainCanvas.wrapIncrement(self.curCol, self.cols, true);
                self.curRow = MainCanvas.wrapDecrement(self.curRow, self.rows, true);
                return;
            case 55:
                self.curCol = MainCanvas.wrapDecrement(self.curCol, self.cols, true);
                self.curRow = MainCanvas.wrapIncrement(self.curRow, self.rows, true);
                return;
            case 57:
                self.curRow = MainCanvas.wrapIncrement(self.curRow, self.rows, true);
                self.curCol = MainCanvas.wrapIncrement(self.curCol, self.cols, true);

            default:
        }
    }

    /**
     * Asks grid.findHint for a playable pair; a result of -1 returns to state 1. With selectPair
     * set it selects the pair for removal; otherwise it only sets the display hint.
     */
    public final void findHintPair(boolean selectPair) {
        GameBoard self = this;
        int hint = self.grid.findHint();
        if (hint == -1) {
            self.game.state.setState(1);
            return;
        }
        if (selectPair == true) {
            // FlowBoard's hintRow fields feed the column fields and its hintCol fields feed the
            // row fields. The display branch below does the same, so both paths place the hint
            // alike.
            self.selCol1 = FlowBoard.hintRow1;
            self.selRow1 = FlowBoard.hintCol1;
            self.selCol2 = FlowBoard.hintRow2;
            self.selRow2 = FlowBoard.hintCol2;

            self.packed1 = self.selCol1 | self.selRow1 << 7;
            self.packed2 = self.selCol2 | self.selRow2 << 7;

            // If FlowBoard had no pair, -1 | -1 << 7 packs back to -1 and the method stops here.
            if (self.packed1 == -1 || self.packed2 == -1) {
                return;
            }

            self.matchIndex = self.grid.findMove(self.packed1 & 0x7F, (self.packed1 >> 7) & 0x7F, self.packed2 & 0x7F, (self.packed2 >> 7) & 0x7F);

            // A pair with no path clears the FlowBoard hint and the whole selection, so no half
            // selection is left behind.
            if (self.matchIndex == -1) {
                FlowBoard.hintRow1 = -1;
                FlowBoard.hintCol1 = -1;
                FlowBoard.hintRow2 = -1;
                FlowBoard.hintCol2 = -1;

                self.selCol1 = -1;
                self.selRow1 = -1;
                self.selCol2 = -1;
                self.selRow2 = -1;

                self.packed1 = -1;
                self.packed2 = -1;
                return;
            }
            self.showHint2 = true;
            return;
        }
        // The display hint is filled only while both row fields are unset, so an existing hint is
        // kept.
        if (self.hintRow1 == -1) {
            if (self.hintRow2 == -1) {
                self.hintRow1 = FlowBoard.hintCol1;
                self.hintRow2 = FlowBoard.hintCol2;
                self.hintCol1 = FlowBoard.hintRow1;
                self.hintCol2 = FlowBoard.hintRow2;
            }
        }
    }

    /**
     * Sets speed, step period and tile variety from the mode and stage, plus board size in mode 8.
     * It then clamps speed to 1–10 and tileKinds to 35.
     */
    public final void configureLevel() {
        GameBoard self = this;
        self.speedLimit = 25;
        self.speed = 2;

        switch (self.game.state.stage) {
            case 8:
                // Level index = selected cell + page offset. Level 37 gives speed 37/25 + 2 = 3,
                // tileKinds 62 (capped to 35 below), speedLimit 25 - 2 = 23, dirKind 7 and a 6×8
                // board.
                self.stage = self.game.sceneView.selectedCell + self.game.sceneView.columns * self.game.sceneView.rows * self.game.sceneView.pageIndex;
                self.speed = self.stage / 25 + 2;
                self.tileKinds = self.stage + 25;
                self.speedLimit -= self.stage / 25 + 1;

                if (self.speed < 1) {
                    self.speed = 1;
                }
                if (self.speed > 10) {
                    self.speed = 10;
                }

                if (self.speedLimit <= 10) {
                    self.speedLimit = 10;
                }

                self.dirKind = self.stage % 10;

                System.out.println(self.dirKind + "=重力dir" + self.stage + "=level");

                if (self.stage >= 0 && self.stage <= 9) {
                    self.cols = 6;
                    self.rows = 5;
                }
                if (self.stage >= 10 && self.stage <= 19) {
                    self.cols = 6;
                    self.rows = 6;
                }
                if (self.stage >= 20 && self.stage <= 29) {
                    self.cols = 6;
                    self.rows = 7;
                }
                if (self.stage >= 30 && self.stage <= 39) {
                    self.cols = 6;
                    self.rows = 8;
                    self.speed = 3;
                }
                if (self.stage >= 40 && self.stage <= 49) {
                    self.cols = 7;
                    self.rows = 8;
                }
                if (self.stage >= 50 && self.stage <= 59) {
                    self.cols = 8;
                    self.rows = 8;
                }
                if (self.stage >= 60 && self.stage <= 69) {
                    self.cols = 8;
                    self.rows = 9;
                    self.speed = 6;
                }
                if (self.stage >= 70 && self.stage <= 79) {
                    self.cols = 8;
                    self.rows = 10;
                }
                // Levels above 100 match none of these ranges and keep the previous cols and rows.
                if (self.stage >= 80 && self.stage <= 100) {
                    self.cols = 10;
                    self.rows = 10;
                }
                break;

            case 9:
                self.stage = self.game.sceneView.selectedCell + self.game.sceneView.columns * self.game.sceneView.rows * self.game.sceneView.pageIndex;
                self.speedTick = 0;

                // Mode 9 takes its stage and map id from sceneView.currentCell, and tileKinds
                // follows from it.
                self.stage = self.game.sceneView.currentCell;
                self.levelId = self.stage;

                self.tileKinds = self.stage + 25;
                break;
            case 10:
                self.speed = self.game.sceneView.speed;
                self.tileKinds = self.game.sceneView.tileKinds;
                break;
            // init calls this with stage 0, so mode 12 starts at speed 1, speedLimit 24 and 5 tile
            // kinds.
            case 12:
                self.tileKinds = 5;
                self.speed = self.stage + 1;
                self.speedLimit -= self.stage + 1;

                if (self.speed < 1) {
                    self.speed = 1;
                }
                if (self.speed > 10) {
                    self.speed = 10;
                }
                if (self.speedLimit <= 0) {
                    self.speedLimit = 5;
                }

                self.game.state.moveLimit = 4;
                break;
            // At stage 0, mode 13 gets speed 1, speedLimit 24 and 25 tile kinds.
            case 13:
                self.tileKinds = self.stage + 25;
                self.speed = self.stage + 1;
                self.speedLimit -= self.stage + 1;

                if (self.speed < 1) {
                    self.speed = 1;
                }
                if (self.speed > 10) {
                    self.speed = 10;
                }

                if (self.speedLimit <= 0) {
                    self.speedLimit = 5;
                }

                self.game.state.moveLimit = 4;
                break;
            // Mode 14 at stage 0: speed 0 is raised to 1, with speedLimit 30 and 25 tile kinds.
            case 14:
                self.speed = 1;
                self.speedLimit = 30;
                self.speedLimit -= self.stage;
                self.speed = self.stage;

                if (self.speed < 1) {
                    self.speed = 1;
                }
                self.tileKinds = self.stage + 25;
                if (self.speedLimit < 10) {
                    self.speedLimit = 10;
                }
                break;

        }

        if (self.speed < 1) {
            self.speed = 1;
        }
        if (self.speed > 10) {
            self.speed = 10;
        }

        // The cap keeps random faces within 35 kinds.
        if (self.tileKinds > 35) {
            self.tileKinds = 35;

        }

    }

    /**
     * Starts the mode's music by name. Mode 16 plays nothing, and with musicOn false the sound is
     * silenced.
     */
    public final void playBgm() {
        GameBoard self = this;

        if (self.musicOn) {

            switch (self.game.state.stage) {

                case 8:
                    GameCanvas.playSound("gravity");
                    break;
                case 9:

                    GameCanvas.playSound("pattern");
                    break;
                case 10:

                    GameCanvas.playSound("creative");
                    break;
                case 11:

                    GameCanvas.playSound("111");
                    break;
                case 16:

                    break;
                case 12:
                case 13:
                    GameCanvas.playSound("111");
                    break;

                case 14:
                    GameCanvas.playSound("chall");
                    break;
                case 15:
                    GameCanvas.playSound("chall");
                    break;
            }
        } else {
            GameCanvas.silenceSound();
        }

    }

    // 每次进入状态1时调用：棋盘和图片已由 init()（状态0）准备好，这里不重新生成
    public final void startLevel() {
    }

    /**
     * Resets round state and builds the board. The order matters: configureLevel needs stage
     * already zeroed, loadImages must come before the layout that reads tile sizes, and
     * placeSpecials edits the generated grid before refreshSnapshot copies it.
     */
    public final void init() {
        game.state.loadFailCount();
        selRow1 = -1;
        selRow2 = -1;
        selCol1 = -1;
        selCol2 = -1;
        earnedPower = 0;

        stageStartScore = 0;
        score = 0;

        idleHinted = false;
        comboTimer = 0;
        comboDelay = 0;
        blinkTicks = 0;
        idleTicks = 0;

        hintRow1 = -1;
        hintRow2 = -1;
        hintCol1 = -1;
        hintCol2 = -1;

        hintShown = false;
        stage = 0;
        stage = 0;
        stepMul = 5;

        powerCounts = null;
        powerCounts = new int[3];

        GameBoard loopTarget = this;
        GameBoard g2 = loopTarget;

        // Each power starts at 1 when purchaseDone is set, otherwise at 0.
        for (int i = 0; i < loopTarget.powerCounts.length; i++) {
            if (g2.game.purchaseDone) {
                loopTarget.powerCounts[i] = 1;
            } else {
                loopTarget.powerCounts[i] = 0;
            }
        }

        rightSlots = 0;
        fallCount = 0;
        leftSlots = 0;

        game.state.ensureEffectSprites();

        flipVisible = null;
        if (game.state.movingSprite != null) {
            game.state.movingSprite.playing = false;
        }

        curCol = 0;
        curRow = 0;
        alpha = 100;
        stage = 0;
        hammersUsed = 0;
        combo = 0;
        maxCombo = 0;
        // configureLevel runs after stage is zeroed, so modes 12–14 start from their stage-0
        // values.
        playBgm();
        configureLevel();
        score = 0;
        warnLow = false;
        warnCritical = false;

        // Roles start at x 30 and 126, and the gauge spans the gap between them.
        game.state.playerRole.posX = 30;
        game.state.playerRole.posY = 22;
        game.state.chaserRole.posX = 141;
        game.state.chaserRole.posX = 126;
        game.state.chaserRole.posY = 22;

        barStart = game.state.playerRole.posX;
        barWidth = game.state.playerRole.width;
        barX = game.state.chaserRole.posX;
        barEnd = game.state.chaserRole.width;

        // With a 20-pixel-wide chaser, gaugeMax = 126 - 10 - 30 = 86.
        gaugeMax = game.state.chaserRole.posX - game.state.chaserRole.width / 2 - game.state.playerRole.posX;

        // Board size comes from the map in mode 9, the occupied mask in mode 10, the game grid in
        // mode 14 (gridRows as cols) and a fixed 8×8 in mode 12. Mode 8 was sized in
        // configureLevel, and mode 13 keeps the current cols and rows.
        if (game.state.stage == 9) {
            loadLevel();
            cols = loader.size.cols;
            rows = loader.size.rows;

        }

        if (game.state.stage == 10) {
            cols = game.state.occupied.length;
            rows = game.state.occupied[0].length;
        }

        if (game.state.stage == 14) {
            game.state.loadHammers();
            cols = game.gridRows;
            rows = game.gridCols;
        }

        if (game.state.stage == 12) {
            cols = 8;
            rows = 8;
            stepMul = 1;
        }

        grid = new FlowBoard(cols, rows);
        prevGrid = new int[grid.rows + 2][grid.cols + 2];

        leftRows = new int[cols * rows];
        leftCols = new int[cols * rows];

        // initialBoard holds 1 or 0 per cell. It is all 1 in modes 8, 12, 13 and 14, follows the
        // occupied mask in mode 10, and follows the map collision layer in mode 9. generate is
        // then called with tileKinds.
        grid.initialBoard = new int[cols][rows];
        if (game.state.stage == 12) {
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    grid.initialBoard[col][row] = 1;
                }
            }
        }
        if (game.state.stage == 13) {
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    grid.initialBoard[col][row] = 1;
                }
            }
        }

        if (game.state.stage == 8 || game.state.stage == 14) {
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    grid.initialBoard[col][row] = 1;
                }
            }
        } else {
            if (game.state.stage == 10) {
                for (int col = 0; col < cols; col++) {
                    for (int row = 0; row < rows; row++) {
                        if (game.state.occupied[col][row]) {
                            grid.initialBoard[col][row] = 1;
                        } else {
                            grid.initialBoard[col][row] = 0;
                        }
                    }
                }
            } else if (game.state.stage == 9) {
                loadLevelGrid();
            }
        }

        grid.filledCount = grid.rows * grid.cols;
        grid.generate(tileKinds);
        grid.initialize();

        gap = 0;
        // Mode 13 spaces cards 7 pixels apart and needs fresh flip arrays, since flipVisible was
        // set to null earlier in init.
        if (game.state.stage == 13) {
            gap = 7;
            flipPending = false;
            flipVisible = null;
            flipVisible = new boolean[2];
            flipStep = null;
            flipStep = new int[2];
        }

        startTime = System.currentTimeMillis();

        loadImages();

        // Centres the board. With tileWidth 20, gap 0 and 6 columns, originX = (176 - 120) / 2 =
        // 28. Vertically, 5 rows of 20 give 27 + (198 - 100) / 2 = 76, then 71 after the -5 shift;
        // 10-row boards move up 8 more.
        originX = (176 - (tileWidth + gap) * cols + gap) / 2;

        originY = 27 + (198 - (tileHeight + gap) * rows + gap) / 2;
        if (rows == 10) {
            originY -= 8;
        }
        originY -= 5;
        pixelX = new int[cols * rows];
        pixelY = new int[cols * rows];

        clearPositions();
        placeSpecials();

        switch (game.state.stage) {
            case 14:
                placeHidden();
                break;
        }

        refreshSnapshot();

        // Mode 12 must not start with ready-made lines, so any cell already in a run of three
        // becomes tileKinds + 1. The scan goes column by column, so in a row of three equal tiles
        // only the first one changes, which already breaks the run for the other two.
        if (game.state.stage == 12) {
            for (int c = 1; c < cols + 1; c++) {
                for (int r = 1; r < rows + 1; r++) {
                    if (hasMatch(c, r, cols + 1, rows + 1)) {
                        grid.grid[c][r] = tileKinds + 1;
                    }
                }
            }
        }

        // gridSnapshot keeps the starting layout, copied with the same loop bounds refreshSnapshot
        // uses for prevGrid.
        gridSnapshot = new int[cols + 2][rows + 2];
        for (int r = 0; r < grid.rows + 2; r++) {
            for (int c = 0; c < grid.cols + 2; c++) {
                gridSnapshot[r][c] = grid.grid[r][c];
            }
        }
    }

    /**
     * Copies the loaded map's collision layer into initialBoard, writing 1 where the map reports 1
     * and 0 elsewhere. It needs loadLevel first and a board sized from loader.size.
     */
    public final void loadLevelGrid() {

        for (int col = 0; col < loader.size.cols; col++) {
            for (int row = 0; row < loader.size.rows; row++) {
                int cell = loader.getCollision(col, row);
                if (cell == 1) {
                    grid.initialBoard[col][row] = 1;
                } else {
                    grid.initialBoard[col][row] = 0;
                }
            }
        }
    }

    /**
     * Marks every removed-tile position slot as free (-1).
     */
    private void clearPositions() {
        for (int i = 0; i < pixelX.length; i++) {
            pixelX[i] = -1;
            pixelY[i] = -1;
        }
    }

    /**
     * Starts a new move baseline: zeroed pixel nudges, prevGrid equal to the grid, and visited
     * cleared. collectEmpty only reports cells emptied after the last call here, so each finished
     * move ends with it.
     */
    public final void refreshSnapshot() {
        offsetX = new byte[cols][rows];
        offsetY = new byte[cols][rows];

        visited = new boolean[grid.rows + 2][grid.cols + 2];

        for (int i = 0; i < grid.rows + 2; i++) {
            for (int j = 0; j < grid.cols + 2; j++) {
                prevGrid[i][j] = grid.grid[i][j];
                visited[i][j] = false;
            }
        }

    }

    /**
     * Modes 8, 9 and 10 get up to two tiles of each of the three power values.
     */
    public final void placeSpecials() {
        GameBoard self = this;
        switch (self.game.state.stage) {

            case 8:
            case 9:
            case 10:

                self.markRandomTiles(-1);
                self.markRandomTiles(-2);
                self.markRandomTiles(-3);
                break;
        }
    }

    /**
     * Picks one random face kind and scans from the bottom-right cell backwards, turning at most
     * two cells of that kind into the given power value. If the kind is absent, nothing changes.
     */
    private void markRandomTiles(int tile) {

        int kind = MainCanvas.nextRandom(1, this.tileKinds - 1);

        int placed = 0;
        MainCanvas.nextRandom(0, 1);
        for (int i = this.cols; i > 0; i--) {
            for (int j = this.rows; j > 0; j--) {
                if (grid.grid[i][j] == kind) {
                    if (placed < 2) {
                        grid.grid[i][j] = tile;
                        placed++;
                    } else {

                        // break only leaves the row loop. Later columns find placed already at 2
                        // and change nothing.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds hiddenTiles for mode 14. Each column except the last gets a random chance of a -5 and
     * of a -4 at random rows.
     */
    public final void placeHidden() {
        hiddenTiles = new int[cols + 2][rows + 2];

        MainCanvas.nextRandom(1, rows + 1);
        MainCanvas.nextRandom(1, rows + 1);

        for (int col = 0; col < cols - 1; col++) {

            if (MainCanvas.nextRandom(0, 2) == 0) {
                int row = MainCanvas.nextRandom(1, rows + 1);

                hiddenTiles[col + 1][row] = -5;
            }
            if (MainCanvas.nextRandom(0, 2) == 1) {
                int row = MainCanvas.nextRandom(1, rows + 1);

                hiddenTiles[col + 1][row] = -4;
            }
        }

        // The fixed first-level cells use index 10, so cols and rows must both be at least 9 for
        // the array to hold them.
        if (firstLevel) {
            hiddenTiles[10][5] = -5;
            hiddenTiles[5][10] = -4;
            hiddenTiles[1][6] = -4;
            hiddenTiles[1][7] = -4;
            hiddenTiles[1][1] = -5;
        }
    }

    /**
     * Lists cells that are 0 now but were non-zero in prevGrid, i.e. emptied since the last
     * refreshSnapshot, and splits them between the left and right lists by dirKind. Arrays are
     * reallocated on each call, but the slot counts carry on until clearSelection zeroes them.
     */
    private void collectEmpty() {
        GameBoard gb = this;
        gb.leftCols = new int[(gb.cols + 2) * (gb.rows + 2)];
        gb.leftRows = new int[(gb.cols + 2) * (gb.rows + 2)];
        gb.rightCols = new int[(gb.cols + 2) * (gb.rows + 2)];
        gb.rightRows = new int[(gb.cols + 2) * (gb.rows + 2)];

        // The scan is column-major with rows ascending; the shift methods depend on this order.
        for (int c = 0; c < gb.grid.rows + 1; c++) {
            for (int r = 0; r < gb.grid.cols + 1; r++) {
                GameBoard self = this;
                // A blocker revealed by removePair also differs from prevGrid. Counting it in
                // fallCount lets removePair score it like an emptied cell.
                if (self.game.state.stage == 14) {
                    if ((self.grid.grid[c + 1][r + 1] == -4 || self.grid.grid[c + 1][r + 1] == -5) && self.grid.grid[c + 1][r + 1] != self.prevGrid[c + 1][r + 1]) {
                        self.fallCount++;
                    }
                }
                if (self.grid.grid[c + 1][r + 1] == 0 && self.grid.grid[c + 1][r + 1] != self.prevGrid[c + 1][r + 1]) {
                    // Patterns 0–3 shift the whole board one way, so every cell goes in the left
                    // list. Patterns 4–6 split on whether r is below grid.cols / 2, and 7–9 on
                    // whether c is below grid.rows / 2.
                    if (self.dirKind <= 3) {

                        self.leftCols[self.leftSlots] = c + 1;
                        self.leftRows[self.leftSlots] = r + 1;
                        // The count stops at the last slot, so further cells overwrite it instead
                        // of running past the array.
                        if (self.leftSlots < self.rightCols.length - 1) {
                            self.leftSlots++;
                        }
                    } else {
                        if (self.dirKind > 3 && self.dirKind <= 6) {
                            if (r < self.grid.cols / 2) {
                                self.leftCols[self.leftSlots] = c + 1;
                                self.leftRows[self.leftSlots] = r + 1;
                                if (self.leftSlots < self.rightCols.length - 1) {
                                    self.leftSlots++;
                                }

                            }

                            if (self.dirKind != 4) {
                                if (r >= self.grid.cols / 2) {
                                    self.rightCols[self.rightSlots] = c + 1;
                                    self.rightRows[self.rightSlots] = r + 1;
                                    if (self.rightSlots < self.rightCols.length - 1) {
                                        self.rightSlots++;
                                    }
                                }

                            } else {
                                if (r >= self.grid.cols / 2) {
                                    self.rightCols[self.rightSlots] = c + 1;
                                    self.rightRows[self.rightSlots] = r + 1;
                                    if (self.rightSlots < self.rightCols.length - 1) {
                                        self.rightSlots++;
                                    }
                                }
                            }

                        } else if (self.dirKind > 6 && self.dirKind <= 9) {
                            if (c < self.grid.rows / 2) {
                                self.leftCols[self.leftSlots] = c + 1;
                                self.leftRows[self.leftSlots] = r + 1;
                                self.leftSlots++;
                            }
                            if (c >= self.grid.rows / 2) {

                                self.rightCols[self.rightSlots] = c + 1;
                                self.rightRows[self.rightSlots] = r + 1;
                                if (self.rightSlots < self.rightCols.length - 1) {
                                    self.rightSlots++;
                                }
                            }

                        }
                    }

                }
            }
        }
    }

    /**
     * Closes a move. Modes 8 and 14 slide tiles into the gaps by dirKind, mode 12 drops and
     * refills columns and checks for cascades, and modes 9 and 10 only take a new snapshot.
     */
    public final void afterMove() {
        GameBoard gb = this;

        if (gb.game.state.stage == 8 || gb.game.state.stage == 14) {
            // Pattern 0 moves tiles toward higher rows (down the screen) and empties the top row,
            // pattern 1 does the reverse, and 2 and 3 do the same with columns. Pattern 4 parts
            // the row halves from the middle and 5 gathers them toward it. Pattern 6 sends upper
            // rows left and lower rows right, 7 gathers and 8 parts the column halves, and 9 moves
            // left columns up and right columns down.
            switch (gb.dirKind) {
                case 0:
                    gb.shiftRowsUp(gb.leftCols, gb.leftRows, 0, gb.leftSlots);
                    break;
                case 1:
                    gb.shiftRowsDown(gb.leftCols, gb.leftRows, gb.rows + 1, gb.leftSlots);
                    break;
                case 2:
                    gb.shiftColsLeft(gb.leftCols, gb.leftRows, gb.cols + 1, gb.leftSlots);
                    break;
                case 3:
                    gb.shiftColsRight(gb.leftCols, gb.leftRows, 0, gb.leftSlots);
                    break;
                case 4:
                    gb.shiftRowsDown(gb.leftCols, gb.leftRows, gb.rows / 2, gb.leftSlots);
                    gb.shiftRowsUp(gb.rightCols, gb.rightRows, gb.rows / 2 + 1, gb.rightSlots);
                    break;
                case 5:
                    gb.shiftRowsUp(gb.leftCols, gb.leftRows, 0, gb.leftSlots);
                    gb.shiftRowsDown(gb.rightCols, gb.rightRows, gb.rows + 1, gb.rightSlots);
                    break;
                case 6:
                    gb.shiftColsLeft(gb.leftCols, gb.leftRows, gb.cols + 1, gb.leftSlots);
                    gb.shiftColsRight(gb.rightCols, gb.rightRows, 0, gb.rightSlots);
                    break;
                case 7:
                    gb.shiftColsLeft(gb.rightCols, gb.rightRows, gb.cols + 1, gb.rightSlots);
                    gb.shiftColsRight(gb.leftCols, gb.leftRows, 0, gb.leftSlots);
                    break;
                case 8:
                    gb.shiftColsLeft(gb.leftCols, gb.leftRows, gb.cols / 2, gb.leftSlots);
                    gb.shiftColsRight(gb.rightCols, gb.rightRows, gb.cols / 2 + 1, gb.rightSlots);
                    break;
                case 9:
                    gb.shiftRowsUp(gb.rightCols, gb.rightRows, 0, gb.rightSlots);
                    gb.shiftRowsDown(gb.leftCols, gb.leftRows, gb.rows + 1, gb.leftSlots);
                    break;

                default:
                    break;
            }

            gb.refreshSnapshot();

            gb.clearSelection();
            gb.game.state.setState(1);


        }
        if (gb.game.state.stage == 12) {

            // Mode 12 compaction: each empty cell, from the bottom row up, swaps with the nearest
            // non-empty cell above it. A column a, 0, b, 0 from top to bottom becomes 0, 0, a, b.
            for (int i = gb.rows; i >= 1; i--) {
                for (int j = 1; j < gb.cols + 1; j++) {
                    if (gb.grid.grid[j][i] == 0) {
                        for (int k = i - 1; k >= 0; k--) {

                            if (gb.grid.grid[j][k] != 0) {
                                int tmp = gb.grid.grid[j][k];
                                gb.grid.grid[j][k] = gb.grid.grid[j][i];

                                gb.grid.grid[j][i] = tmp;
                                break;
                            }
                        }
                    }
                }
            }

            // The gaps left at the top get random faces between 1 and tileKinds.
            for (int c = 0; c < gb.cols; c++) {
                for (int r = 0; r < gb.rows; r++) {
                    if (gb.grid.grid[c + 1][r + 1] == 0) {
                        gb.grid.grid[c + 1][r + 1] = MainCanvas.nextRandom(1, gb.tileKinds);
                    }
                }
            }

            gb.clearSelection();
            gb.game.state.setState(1);
            gb.refreshSnapshot();

            gb.clearedAny = false;
            gb.removeCount = 0;

            // Any new line is cleared and state 4 follows, so cascades repeat. When none are left,
            // 500 points above stageStartScore complete the stage.
            for (int i = 1; i < gb.cols + 1; i++) {
                for (int j = 1; j < gb.rows + 1; j++) {
                    if (gb.hasMatch(i, j, gb.cols + 1, gb.rows + 1)) {
                        gb.clearLines(i, j);
                        gb.clearedAny = true;
                    }
                }
            }

            if (!gb.clearedAny) {

                gb.clearSelection();
                gb.game.state.setState(1);
                if (gb.score - gb.stageStartScore >= 500) {
                    gb.stage++;
                    gb.game.state.setState(25);
                    gb.stageStartScore = gb.score;
                }
            } else {

                gb.clearSelection();
                gb.game.state.setState(4);
            }
        }

        switch (gb.game.state.stage) {
            case 9:
            case 10:
                gb.refreshSnapshot();
                gb.clearSelection();
                gb.game.state.setState(1);
                break;
        }

    }

    /**
     * Resets gap lists, slot counts and flip frames after a move. The zero counts keep afterMove's
     * shift loops from indexing the nulled lists. Only modes 12 and 13 drop the selection here;
     * other modes clear it in onTap and recordPair.
     */
    public final void clearSelection() {
        leftSlots = 0;
        fallCount = 0;
        rightSlots = 0;
        flipStep[0] = 0;
        flipStep[1] = 0;
        leftCols = null;
        leftRows = null;
        rightCols = null;
        rightRows = null;
        if (game.state.stage == 12) {
            selRow1 = -1;
            selRow2 = -1;
            selCol1 = -1;
            selCol2 = -1;
        }
        if (game.state.stage == 13) {
            selRow1 = -1;
            selRow2 = -1;
            selCol1 = -1;
            selCol2 = -1;
        }
    }

    /**
     * Fills each listed gap from lower row indices, so tiles move down the screen as far as limit,
     * and the cell at limit becomes 0. Gaps are taken in ascending order. With gaps at rows 2 and
     * 4 in one column, row 2 is closed first and row 4 then pulls the whole stack; the reverse
     * order would overwrite the tile from row 1.
     */
    private void shiftRowsUp(int[] xs, int[] ys, int limit, int slotCount) {
        for (int slot = 0; slot < slotCount; slot++) {
            for (int r = ys[slot]; r > limit; r--) {
                this.grid.grid[xs[slot]][r] = this.grid.grid[xs[slot]][r - 1];
                if (this.hiddenTiles != null) {
                    this.hiddenTiles[xs[slot]][r] = this.hiddenTiles[xs[slot]][r - 1];
                }

                // Keeps selRow1 on its tile when the shift moves that tile down one row, clamped
                // to the bottom border.
                if (xs[slot] == this.selCol1 && r == this.selRow1) {
                    this.selRow1++;
                    if (this.selRow1 > rows + 1) {
                        this.selRow1 = rows + 1;
                    }
                }

                if (r == limit + 1) {
                    this.grid.grid[xs[slot]][r - 1] = 0;
                }
            }
        }
    }

    /**
     * Mirror of shiftRowsUp: tiles move toward lower rows, and gaps are taken in reverse list
     * order for the same reason. The bottom border of hiddenTiles is reset to 0 on each step.
     */
    private void shiftRowsDown(int[] xs, int[] ys, int limit, int slotCount) {
        for (int slot = slotCount; slot > 0; slot--) {
            for (int r = ys[slot - 1]; r < limit; r++) {
                this.grid.grid[xs[slot - 1]][r] = this.grid.grid[xs[slot - 1]][r + 1];
                if (this.hiddenTiles != null) {
                    this.hiddenTiles[xs[slot - 1]][r] = this.hiddenTiles[xs[slot - 1]][r + 1];
                    this.hiddenTiles[xs[slot - 1]][rows + 1] = 0;
                }

                if (xs[slot - 1] == this.selCol1 && r == this.selRow1) {
                    this.selRow1--;
                    if (this.selRow1 < 1) {
                        this.selRow1 = 1;
                    }
                }

                if (r == limit - 1) {
                    this.grid.grid[xs[slot - 1]][r + 1] = 0;
                }
            }
        }
    }

    /**
     * Column version: tiles move toward lower column indices and gaps are taken in reverse order.
     * selCol1 follows its tile but stays at 1 or more.
     */
    private void shiftColsLeft(int[] xs, int[] ys, int limit, int slotCount) {
        for (int slot = slotCount; slot > 0; slot--) {
            for (int c = xs[slot - 1]; c < limit; c++) {
                this.grid.grid[c][ys[slot - 1]] = this.grid.grid[c + 1][ys[slot - 1]];
                if (this.hiddenTiles != null) {
                    this.hiddenTiles[c][ys[slot - 1]] = this.hiddenTiles[c + 1][ys[slot - 1]];
                }

                if (ys[slot - 1] == this.selRow1 && c == this.selCol1) {
                    if (this.selCol1 > 1) {
                        this.selCol1--;
                    }

                }

                if (c == limit - 1) {
                    this.grid.grid[c + 1][ys[slot - 1]] = 0;
                }
            }
        }
    }

    /**
     * Tiles move toward higher column indices and gaps are taken in list order. selCol1 follows
     * its tile but stays at cols + 1 or less.
     */
    private void shiftColsRight(int[] xs, int[] ys, int limit, int slotCount) {
        for (int slot = 0; slot < slotCount; slot++) {
            for (int c = xs[slot]; c > limit; c--) {
                this.grid.grid[c][ys[slot]] = this.grid.grid[c - 1][ys[slot]];
                if (this.hiddenTiles != null) {
                    this.hiddenTiles[c][ys[slot]] = this.hiddenTiles[c - 1][ys[slot]];
                }

                if (ys[slot] == this.selRow1 && c == this.selCol1) {
                    if (this.selCol1 < cols + 1) {
                        this.selCol1++;
                    }

                }

                if (c == limit + 1) {
                    this.grid.grid[c - 1][ys[slot]] = 0;
                }
            }
        }
    }

    /**
     * Draws the beams joining the pair saved by recordPair, then removes that pair. It does
     * nothing when either saved column is -1.
     */
    public final void paintLinks(Graphics graphics) {
        GameBoard self = this;
        int match = self.prevMatch;
        int packedA = self.prevPacked1;
        int packedB = self.prevPacked2;
        int row2 = self.prevRow2;
        int col2 = self.prevCol2;
        int row1 = self.prevRow1;
        int col1 = self.prevCol1;

        if (col1 != -1) {
            if (col2 != -1) {
                int left = self.originX;

                int top = self.originY;

                int w = self.tileWidth;

                int h = self.tileHeight;

                // low two bits: path kind; upper bits: corner position
                if (match == 0) {

                    // Code 0 is a straight line between the two centres, whose y values are row
                    // centres.
                    drawBeam(graphics, left + (col1 - 1) * w + w / 2, top + (row1 - 1) * h,
                            left + (col2 - 1) * w + w / 2, top + (row2 - 1) * h);

                    self.removePair(col1, row1, col2, row2);
                    return;
                }

                if ((match & 0x3) == 1) {

                    // Kind 1 has one corner, with its column in bits 2–11 and its row in bits 12
                    // and up, both one-based. Code 24593 = 1 + (4 << 2) + (6 << 12) puts the
                    // corner at column 4, row 6, and a beam runs from each end to it.
                    int value = (((match >> 2) & 0x3FF) - 1);
                    String label = value + "=拐点";

                    System.out.println(label);

                    drawBeam(graphics, left + ((packedA & 0x7F) - 1) * w + w / 2, top + (((packedA >> 7) & 0x7F) - 1) * h,
                            left + (((match >> 2) & 0x3FF) - 1) * w + w / 2, top + (((match >> 12) & 0x3FF) - 1) * h);

                    drawBeam(graphics, left + ((packedB & 0x7F) - 1) * w + w / 2, top + (((packedB >> 7) & 0x7F) - 1) * h,
                            left + (((match >> 2) & 0x3FF) - 1) * w + w / 2, top + (((match >> 12) & 0x3FF) - 1) * h);

                    self.removePair(col1, row1, col2, row2);
                    return;
                }

                // Kind 2 has two corners in a shared column match >> 2. Each end runs horizontally
                // to that column, then a vertical beam joins the two rows. Code 30 = 2 + (7 << 2)
                // gives column 7.
                if ((match & 0x3) == 2) {

                    drawBeam(graphics, left + (col1 - 1) * w + w / 2, top + (row1 - 1) * h,
                            left + (((match >> 2) - 1)) * w + w / 2, top + (row1 - 1) * h);

                    drawBeam(graphics, left + (col2 - 1) * w + w / 2, top + (row2 - 1) * h,
                            left + (((match >> 2) - 1)) * w + w / 2, top + (row2 - 1) * h);

                    drawBeam(graphics, left + (((match >> 2) - 1)) * w + w / 2, top + (row1 - 1) * h,
                            left + (((match >> 2) - 1)) * w + w / 2, top + (row2 - 1) * h);

                    self.removePair(col1, row1, col2, row2);
                    return;
                }

                // Kind 3 is the same with a shared row match >> 2: vertical runs to that row, then
                // a horizontal beam.
                if ((match & 0x3) == 3) {

                    drawBeam(graphics, left + (col1 - 1) * w + w / 2, top + (row1 - 1) * h,
                            left + (col1 - 1) * w + w / 2, top + (((match >> 2) - 1)) * h);

                    drawBeam(graphics, left + (col2 - 1) * w + w / 2, top + (row2 - 1) * h,
                            left + (col2 - 1) * w + w / 2, top + (((match >> 2) - 1)) * h);

                    drawBeam(graphics, left + (col1 - 1) * w + w / 2, top + (((match >> 2) - 1)) * h,
                            left + (col2 - 1) * w + w / 2, top + (((match >> 2) - 1)) * h);

                    self.removePair(col1, row1, col2, row2);
                }
            }
        }
    }

    /**
     * Saves the pair's pixel centres in slots 0 and 1, then copies the selection and path into the
     * prev fields for paintLinks. Outside mode 13 the live selection is cleared; mode 13 keeps it
     * because update later empties those cells.
     */
    public final void recordPair() {
        GameBoard self = this;
        self.pixelX[0] = self.originX + (self.tileWidth + self.gap) * (self.selCol1 - 1) + self.tileWidth / 2;
        self.pixelY[0] = self.originY + (self.tileHeight + self.gap) * (self.selRow1 - 1);
        self.pixelX[1] = self.originX + (self.tileWidth + self.gap) * (self.selCol2 - 1) + self.tileWidth / 2;
        self.pixelY[1] = self.originY + (self.tileHeight + self.gap) * (self.selRow2 - 1);
        self.prevCol1 = self.selCol1;
        self.prevCol2 = self.selCol2;
        self.prevRow1 = self.selRow1;
        self.prevRow2 = self.selRow2;

        if (!self.game.state.flags[5] &&
                (self.grid.grid[self.selCol1][self.selRow1] == -1 ||
                        self.grid.grid[self.selCol1][self.selRow1] == -2 ||
                        self.grid.grid[self.selCol1][self.selRow1] == -3)) {
            self.sawLock = true;
        }

        self.prevPacked1 = self.packed1;
        self.prevMatch = self.matchIndex;
        self.prevPacked2 = self.packed2;

        if (self.game.state.stage != 13) {
            self.selCol1 = -1;
            self.selRow1 = -1;
            self.selCol2 = -1;
            self.selRow2 = -1;

            self.packed1 = -1;
            self.matchIndex = -1;
            self.packed2 = -1;
        }
    }

    /**
     * Empties a matched pair and scores it. A power is granted only when both cells hold the same
     * power value. In mode 14, every empty cell with a hidden blocker then takes that blocker.
     */
    private void removePair(int col1, int row1, int col2, int row2) {
        GameBoard self = this;
        if (self.grid.grid[col1][row1] == -1 && self.grid.grid[col2][row2] == -1) {
            self.powerCounts[0]++;
            self.earnedPower = -1;
            self.startFloatEffect();
        }

        if (self.grid.grid[col1][row1] == -2 && self.grid.grid[col2][row2] == -2) {
            self.powerCounts[1]++;
            self.earnedPower = -2;
            self.startFloatEffect();
        }

        if (self.grid.grid[col1][row1] == -3 && self.grid.grid[col2][row2] == -3) {
            self.powerCounts[2]++;
            self.earnedPower = -3;
            self.startFloatEffect();
        }

        grid.grid[col1][row1] = 0;
        grid.grid[col2][row2] = 0;

        if (game.state.stage == 14) {
            for (int col = 0; col < self.cols; col++) {
                for (int row = 0; row < self.rows; row++) {
                    if (self.grid.grid[col + 1][row + 1] == 0 && self.hiddenTiles[col + 1][row + 1] < 0) {
                        self.grid.grid[col + 1][row + 1] = self.hiddenTiles[col + 1][row + 1];
                        if (!self.game.state.flags[7] && self.hiddenTiles[col + 1][row + 1] == -5) {
                            self.bombTriggered = true;
                        }
                        self.hiddenTiles[col + 1][row + 1] = 0;
                    }
                }
            }
        }

        // Score = (listed cells + fallCount) × stepMul + 2 × (combo - 1), since << binds looser
        // than -. Two cells, stepMul 5 and combo 3 give 10 + 4 = 14; a combo of 0 counts as 1 and
        // adds nothing.
        collectEmpty();
        self.scoreGain = 0;
        int base = (self.leftSlots + self.fallCount + self.rightSlots) * self.stepMul;
        int combo;
        if (self.combo > 0) {
            if (self.combo > 50) {
                combo = 50;
                self.combo = 50;
            } else {
                combo = self.combo;
            }
        } else {
            combo = 1;
        }

        self.scoreGain = base + (combo - 1 << 1);
        self.score += self.scoreGain;
        self.bonusShown = true;
        self.fallCount = 0;
        flipFlag = !flipFlag;
        game.state.setState(4);
    }

    /**
     * Draws a 4-pixel beam in three colours. Equal x values draw it vertically; anything else
     * draws it horizontally at the smaller y, so callers pass segments aligned to one axis. The 3
     * extra pixels let a vertical and a horizontal beam that meet at a corner overlap.
     */
    private static void drawBeam(Graphics graphics, int x1, int y1, int x2, int y2) {
        int minX = x1 > x2 ? x2 : x1;
        int minY = y1 > y2 ? y2 : y1;
        int maxX = minX == x2 ? x1 : x2;
        int maxY = minY == y2 ? y1 : y2;

        int x;
        if (x1 == x2) {
            for (x = minY; x < maxY; x += 7) {
                graphics.setColor(0x1AA8FF);
                graphics.fillRect(minX, minY, 1, maxY - minY + 3);
                graphics.setColor(0xD0FFFF);
                graphics.fillRect(minX + 1, minY, 1, maxY - minY + 3);
                graphics.setColor(0x4FDEFF);
                graphics.fillRect(minX + 2, minY, 1, maxY - minY + 3);
                graphics.setColor(0x1AA8FF);
                graphics.fillRect(minX + 3, minY, 1, maxY - minY + 3);
            }
        } else {
            for (x = minX; x < maxX; x += 7) {
                graphics.setColor(0x1AA8FF);
                graphics.fillRect(minX, minY, maxX - minX + 3, 1);
                graphics.setColor(0xD0FFFF);
                graphics.fillRect(minX, minY + 1, maxX - minX + 3, 1);
                graphics.setColor(0x4FDEFF);
                graphics.fillRect(minX, minY + 2, maxX - minX + 3, 1);
                graphics.setColor(0x1AA8FF);
                graphics.fillRect(minX, minY + 3, maxX - minX + 3, 1);
            }
        }

    }

    /**
     * Handles a tap on a one-based cell. It builds the selection, handles blockers at once, then
     * checks the pair per mode and sets the next state.
     */
    private void onTap(int tileCol, int tileRow) {
        GameBoard self = this;
        String msg;

        // In states 13, 14, 20, 24 and 25, taps are ignored once a first cell is held.
        if ((self.game.state.state == 13 || self.game.state.state == 20) || (self.game.state.state == 24 || self.game.state.state == 14) || self.game.state.state == 25) {
            if (self.selCol1 != -1 && self.selRow1 != -1) {
                return;
            }
        }

        if (self.game.state.stage == 13) {
            if (self.game.state.state != 1) {
                return;
            }
        }

        // First tap: empty cells are refused. In mode 13, so is any tap while a mismatched pair is
        // still turning back.
        if (self.selCol1 == -1 && self.selRow1 == -1) {
            if (self.game.state.stage == 13) {
                msg = self.flipWaiting + "=翻牌";
                System.out.println(msg);
                if (self.flipWaiting) {
                    return;
                }
            }

            self.selCol1 = tileCol;
            self.selRow1 = tileRow;

            if (self.grid.grid[self.selCol1][self.selRow1] == 0) {
                self.selCol1 = -1;
                self.selRow1 = -1;
                return;
            }

            GameCanvas.queueTask("menupress1");
            int tileValue = self.grid.grid[tileCol][tileRow];
            switch (tileValue) {
                // A -5 blocker needs coins above 0 or menuReady. It takes one coin, saves the
                // hammer count and moves to state 10; otherwise a popup opens and the selection is
                // dropped.
                case -5:
                    self.selCol = self.selCol1 - 1;
                    self.selRow = self.selRow1 - 1;
                    self.hiddenTiles[self.selCol1][self.selRow1] = 0;
                    if (self.game.sceneView.coins > 0 || self.game.menuReady) {
                        self.hammersUsed++;
                        GameMenuScreen sv = self.game.sceneView;
                        sv.coins = sv.coins - 1;
                        self.game.state.saveHammers();
                        self.game.state.setState(10);
                    } else {
                        self.game.sceneView.screenState = 14;
                        self.game.state.showOverlay = true;
                        self.game.state.showPopup();
                        self.selCol1 = -1;
                        self.selRow1 = -1;
                    }
                    return;
                // A -4 blocker is removed at once for 60 points, and tiles shift into its cell.
                case -4:
                    self.grid.grid[self.selCol1][self.selRow1] = 0;
                    if (self.hiddenTiles != null) self.hiddenTiles[self.selCol1][self.selRow1] = 0;
                    self.collectEmpty();
                    self.afterMove();
                    self.selCol1 = -1;
                    self.selRow1 = -1;
                    self.scoreGain = 0;
                    self.scoreGain = 60;
                    self.score += self.scoreGain;
                    self.bonusShown = true;
                    return;
            }
        } else if (self.selCol1 != -1 && self.selRow1 != -1 && self.selCol2 == -1 && self.selRow2 == -1) {
            if (self.grid.grid[tileCol][tileRow] == 0) {
                self.selCol2 = -1;
                self.selRow2 = -1;
                return;
            }

            // Tapping the held cell again drops the selection, except that mode 13 keeps the first
            // card.
            if (tileCol == self.selCol1 && tileRow == self.selRow1) {
                if (self.game.state.stage == 13) {

                    self.selCol2 = -1;
                    self.selRow2 = -1;
                } else {
                    self.selCol1 = -1;
                    self.selRow1 = -1;
                    self.selCol2 = -1;
                    self.selRow2 = -1;
                }

                GameCanvas.queueTask("menupress1");
                return;
            }

            int secondTile = self.grid.grid[tileCol][tileRow];
            switch (secondTile) {
                // As a second tap, a -5 needs coins above 0; without them the game moves to state
                // 29.
                case -5:
                    self.selCol = tileCol - 1;
                    self.selRow = tileRow - 1;
                    self.hiddenTiles[tileCol][tileRow] = 0;
                    if (self.game.sceneView.coins > 0) {
                        self.hammersUsed++;
                        GameMenuScreen sv = self.game.sceneView;
                        sv.coins = sv.coins - 1;
                        self.game.state.saveHammers();
                        self.game.state.setState(10);
                    } else {
                        self.game.state.setState(29);
                        self.game.sceneView.screenState = 14;
                    }
                    return;
                case -4:
                    self.grid.grid[tileCol][tileRow] = 0;
                    if (self.hiddenTiles != null) self.hiddenTiles[tileCol][tileRow] = 0;
                    self.collectEmpty();
                    self.afterMove();
                    self.selCol2 = -1;
                    self.selRow2 = -1;
                    self.scoreGain = 0;
                    self.scoreGain = 60;
                    self.score += self.scoreGain;
                    self.bonusShown = true;
                    return;

                default:
                    self.selCol2 = tileCol;
                    self.selRow2 = tileRow;

            }
        }

        if (self.selCol1 == -1 || self.selRow1 == -1 || self.selCol2 == -1 || self.selRow2 == -1) {
            return;
        }

        switch (self.game.state.stage) {
            case 8:
            case 9:
            case 10:
            case 14:

                if (self.selCol1 == self.selCol2 && self.selRow1 == self.selRow2 && self.selCol2 != -1 && self.selRow2 != -1) {
                    self.selCol1 = -1;
                    self.selRow1 = -1;
                    self.selCol2 = -1;
                    self.selRow2 = -1;
                    GameCanvas.queueTask("menupress1");
                    return;
                }

                // Packs whichever selection is still unpacked; a pair already packed by
                // findHintPair is kept.
                if (self.packed1 == -1 && self.selCol1 != -1 && self.selRow1 != -1
                        || self.packed2 == -1 && self.selCol2 != -1 && self.selRow2 != -1) {
                    self.packed1 = self.selCol1 | self.selRow1 << 7;
                    self.packed2 = self.selCol2 | self.selRow2 << 7;
                }

                if (!(self.packed1 != -1 && self.packed2 != -1)) {
                    return;
                }

                self.matchIndex = self.grid.findMove(self.packed1 & 0x7F, (self.packed1 >> 7) & 0x7F, self.packed2 & 0x7F, (self.packed2 >> 7) & 0x7F);

                // No path: equal faces play the wrong-move sound and different faces the ordinary
                // press. The second cell becomes the new first selection.
                if (self.matchIndex == -1) {

                    if (self.grid.grid[self.selCol1][self.selRow1] != self.grid.grid[self.selCol2][self.selRow2]) {
                        GameCanvas.queueTask("menupress1");
                    } else {
                        GameCanvas.queueTask("wrong1");
                    }
                    self.selCol1 = self.selCol2;
                    self.selRow1 = self.selRow2;

                    self.selCol2 = -1;
                    self.selRow2 = -1;

                    self.packed2 = -1;
                    self.packed1 = -1;
                    return;
                }

                // A valid pair plays the clear sound, enters state 3 and raises combo. The combo
                // effect starts at the second cell with a 40-tick timer, and the case then falls
                // through to default.
                GameCanvas.queueTask("clear1");
                self.game.state.moveLimit = 4;
                self.game.state.setState(3);
                self.combo++;
                msg = "lianjinum=" + self.combo;
                System.out.println(msg);
                if (self.combo != 0) {
                    self.comboShown = true;
                    self.comboX = self.originX + self.tileWidth * (self.selCol2 - 1) + self.tileWidth / 2;
                    self.comboY = self.originY + self.tileHeight * (self.selRow2 - 1);
                    int px = self.comboX;
                    int py = self.comboY;
                    self.comboEffect = new AnimationPlayer(self.game);
                    self.comboEffect.setAction(5);
                    self.comboEffect.setPosition(px, py);
                    self.comboEffect.playing = true;
                    self.comboDelay = 40;
                    self.comboTimer = self.comboDelay;
                }
            default:
                break;

            case 12:
                // Mode 12 accepts only orthogonal neighbours and moves to state 20 for the swap.
                // Any other second tap becomes the new first selection.
                boolean sameColAdjacent = self.selCol1 == self.selCol2 && Math.abs(self.selRow1 - self.selRow2) == 1;
                boolean sameRowAdjacent = self.selRow1 == self.selRow2 && Math.abs(self.selCol1 - self.selCol2) == 1;

                if (sameColAdjacent || sameRowAdjacent) {
                    self.game.state.setState(20);
                    return;
                }

                self.selCol1 = self.selCol2;
                self.selRow1 = self.selRow2;

                self.selCol2 = -1;
                self.selRow2 = -1;
                return;

            case 13:
                // Mode 13: a mismatch, or the same card twice, starts the turn-back wait. A match
                // is recorded, and update empties it after its delay.
                if (self.selCol1 == self.selCol2 && self.selRow1 == self.selRow2
                        || self.grid.grid[self.selCol1][self.selRow1] != self.grid.grid[self.selCol2][self.selRow2]) {
                    self.flipTick = 0;
                    self.game.state.setState(1);
                    self.flipWaiting = true;
                    return;
                }

                self.recordPair();
                self.flipTick = 0;
                self.matchFound = true;
                self.game.state.setState(1);
                return;
        }
    }

    /**
     * Runs the combo countdown and the idle hint for the current frame.
     */
    private void updateIdle() {
        if (this.comboTimer > 0) {
            this.hintRow1 = -1;
            this.hintRow2 = -1;
            this.hintCol1 = -1;
            this.hintCol2 = -1;

            this.idleTicks = 0;
            this.idleHinted = false;
            this.hintShown = false;

            this.comboTick++;
            // comboTick / 2 == 1 once the tick reaches 2, so the timer drops every second frame. A
            // value of 40 lasts 80 frames, and any hint is cleared during that time.
            if (this.comboTick / 2 == 1) {
                this.comboTimer--;
                this.comboTick = 0;
                this.comboDelay--;
            }
        }

        // At 0 the combo resets. In modes 8 and 9, idle frames in state 1 are counted while
        // nothing is busy.
        if (this.comboTimer == 0) {
            this.combo = 0;
            if (this.game.state.state == 1 && !this.game.state.busy) {
                if (this.game.state.stage == 9 || this.game.state.stage == 8) {
                    this.idleTicks++;
                }
            }
        }

        if (this.game.state.stage == 9 || this.game.state.stage == 8) {
            // After 120 idle frames a hint is found once. It then blinks, with hintShown flipping
            // every 3 frames.
            if (this.idleTicks >= 120 && !this.idleHinted) {
                this.idleHinted = true;
                this.blinkTicks = 0;
                this.findHintPair(false);
            }

            if (this.idleHinted) {
                this.blinkTicks++;
                if (this.blinkTicks / 3 == 1) {
                    this.blinkTicks = 0;
                    this.hintShown = !this.hintShown;
                }
            }
        }
    }

    public final void paintCombo(Graphics graphics) {
        if (this.bonusShown) {
            this.bonusTick++;
            if (this.bonusTick == 10) {
                this.bonusTick = 0;
                this.bonusShown = false;
            }
        }

        // The label shows combo - 1 and appears from the second consecutive match on. It lasts 6
        // frames once the combo effect exists.
        if (this.comboShown && this.combo > 1) {
            if (this.comboEffect != null) {
                this.effectTick++;
            }

            if (this.effectTick == 6) {
                this.effectTick = 0;
                this.comboShown = false;
            }

            int actualCombo = this.combo - 1;
            String comboText = actualCombo + "连击";
            int textX = 88 - MainCanvas.font.stringWidth(comboText) / 2;
            int textY = 22;
            FrameDrawer.drawOutlinedText(graphics, comboText, textX, textY, 20, 0xff3333, 0xffffff);
        }

        // maxCombo is only updated here, on painted frames.
        if (this.maxCombo < this.combo) {
            this.maxCombo = this.combo;
        }
    }

    /**
     * Tutorial prompts. With flag 4 unset and nothing busy, more than 5 empty cells show tip 6.
     * Once flag 4 is set, a matched power tile (sawLock) in state 1 shows tip 5. Each prompt sets
     * busy and saves the flags.
     */
    public final void checkProgress() {
        GameBoard self = this;

        if (!((self.game.state.flags[4])) && !((self.game.state.busy))) {
            int emptyCount = 0;
            for (int c = 0; c < self.cols; c++) {
                for (int r = 0; r < self.rows; r++) {
                    if (self.grid.grid[c + 1][r + 1] == 0) {
                        emptyCount++;
                    }
                }
            }
            if (emptyCount > 5) {
                self.game.sceneView.screenState = 44;
                self.game.state.showPopup();
                GameScene.tipId = 6;
                self.game.state.flags[4] = true;
                self.game.state.busy = true;
                self.game.state.saveTutorialFlags();
            }
            return;
        }
        if (!((self.game.state.flags[5]))) {
            if (!((self.game.state.busy))) {
                if ((self.game.state.flags[4])) {
                    if (self.game.state.state == 1) {
                        if (self.sawLock) {
                            if (self.game.state.state == 1) {
                                self.game.sceneView.screenState = 43;
                                self.game.state.showPopup();
                                self.game.state.busy = true;
                                GameScene.tipId = 5;
                                self.game.state.flags[5] = true;
                                self.game.state.saveTutorialFlags();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-frame logic. Modes 8, 9, 10 and 14 run the timer, powers and end checks only in state 1,
     * and the idle logic every frame. Mode 12 runs only the timer, and mode 13 also steps the card
     * flips.
     */
    public final void update() {
        switch (game.state.stage) {
            case 8:

                switch (game.state.state) {
                    case 1:
                        updateTimer();
                        handlePower();
                        endRound();
                        break;
                }
                updateIdle();
                break;
            case 9:

                switch (game.state.state) {
                    case 1:
                        updateTimer();
                        handlePower();
                        endRound();
                        break;
                }
                updateIdle();
                break;
            case 10:

                switch (game.state.state) {
                    case 1:
                        updateTimer();
                        handlePower();
                        endRound();
                        break;
                }
                updateIdle();
                break;
            case 11:
                break;
            case 12:
                updateTimer();
                break;
            case 13:
                updateTimer();
                GameBoard gb = this;

                boolean mismatch = false;

                // Mismatch: flipTimeout counts up to 6, then each frame steps both cards back. At
                // step 3 a face disappears, and at 0 the selection and the wait are cleared.
                if (gb.flipWaiting) {
                    if (gb.flipTimeout == 6) {
                        mismatch = true;
                        gb.flipTick = 0;
                    } else {
                        gb.flipTimeout++;
                    }
                } else if (gb.matchFound) {
                    gb.flipTick++;
                    if (gb.flipTick > 6) {
                        gb.flipTick = 0;
                        gb.grid.grid[gb.selCol1][gb.selRow1] = 0;
                        gb.grid.grid[gb.selCol2][gb.selRow2] = 0;

                        gb.matchFound = false;
                        gb.clearSelection();

                        GameCanvas.queueTask("clear1");
                        gb.game.state.setState(4);
                    }
                }
                if (mismatch) {
                    gb.flipStep[0]--;
                    gb.flipStep[1]--;
                    if (gb.flipStep[0] == 3) {
                        gb.flipVisible[0] = false;
                    }
                    if (gb.flipStep[1] == 3) {
                        gb.flipVisible[1] = false;
                    }

                    if (gb.flipStep[0] == 0 && gb.flipStep[1] == 0) {
                        gb.selRow1 = -1;
                        gb.selRow2 = -1;
                        gb.selCol1 = -1;
                        gb.selCol2 = -1;

                        gb.flipWaiting = false;
                        gb.flipTimeout = 0;

                        gb.clearSelection();
                        gb.game.state.setState(1);
                    }
                } else {
                    if (gb.selCol1 != -1 && gb.selRow1 != -1) {
                        if (gb.flipStep[0] < 4) {
                            gb.flipStep[0]++;
                        }

                        if (gb.flipStep[0] == 4) {
                            gb.flipVisible[0] = true;
                        } else {
                            gb.flipVisible[0] = false;
                        }
                    }

                    if (gb.selCol2 != -1 && gb.selRow2 != -1) {
                        if (gb.flipStep[1] < 4) {
                            gb.flipStep[1]++;
                        }

                        if (gb.flipStep[1] == 4) {
                            gb.flipVisible[1] = true;
                        } else {
                            gb.flipVisible[1] = false;
                        }
                    }
                }
                // endRound runs every frame in mode 13, whatever the state.
                gb.endRound();
                break;

            case 14:
                switch (game.state.state) {
                    case 1:
                        updateTimer();
                        handlePower();
                        endRound();

                        GameBoard gb2 = this;

                        if (game.state.stage == 14) {
                            // bgTick wraps back to 0 at bgPeriod (600).
                            gb2.bgTick++;
                            if (gb2.bgTick / gb2.bgPeriod == 1) {
                                gb2.bgTick = 0;
                            }
                        }

                        if (gb2.game.state.stage == 14) {
                            // Each 500 points past stageStartScore starts a new stage with a
                            // random shift pattern. From stage 10 the step period shortens by one
                            // per stage, and above stage 10 speed is 10. Going from 480 to 510
                            // with stageStartScore 0 gives stage 1 and a next threshold of 1010.
                            if (gb2.score - gb2.stageStartScore >= 500) {
                                gb2.stage++;
                                gb2.dirKind = MainCanvas.nextRandom(0, 9);

                                gb2.stageStartScore = gb2.score;
                                if (gb2.stage > 10) {
                                    gb2.speed = 10;
                                }
                                if (gb2.stage >= 10) {
                                    gb2.speedLimit--;
                                }
                                if (gb2.game.state.resultAnimator != null) {
                                    gb2.game.state.resultAnimator.frameCounter = 0;
                                }
                                gb2.game.state.setState(25);
                            }
                        }
                        // The first exposed -5 blocker shows tip 3 once.
                        if (!((gb2.game.state.flags[7]))) {
                            if (gb2.bombTriggered) {
                                gb2.game.sceneView.screenState = 41;
                                gb2.game.state.showPopup();
                                gb2.game.state.busy = true;
                                GameScene.tipId = 3;
                                gb2.game.state.flags[7] = true;
                                gb2.game.state.saveTutorialFlags();
                            }
                        }
                        break;
                }
                updateIdle();
                break;
        }
    }

    /**
     * Starts the shuffle effect (action 10) at the player role and switches the role to action 5.
     */
    public final void startShuffleEffect() {
        shuffleEffect = new AnimationPlayer(game);
        shuffleEffect.setAction(10);
        shuffleEffect.toggle();

        shuffleEffect.setPosition(game.state.playerRole.posX + 5,
                game.state.playerRole.posY - 10);

        game.state.playerRole.setAction(5);
    }

    // `#` 洗牌：道具飞到棋盘中央后播放动作11，其第7帧调用 shuffle()，播完回到状态1
    public final void updateShuffleEffect() {
        if (shuffleEffect == null) {
            return;
        }
        shuffleEffect.update();
        // Each frame the effect closes half the remaining distance to the board centre at x 88. A
        // dx of 40 becomes 20, 10, 5 and then 3, which is within 4 and switches to action 11 with
        // the sound if music is on.
        if (shuffleEffect.action == 10) {
            int dx = 88 - shuffleEffect.targetX;
            int dy = originY + tileHeight * rows / 2 - shuffleEffect.targetY;
            if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
                shuffleEffect.setAction(11);
                sound = new SoundPlayer("wash1");
                if (MainCanvas.musicLevel != 0 && sound.prepare()) {
                    sound.playOnce();
                }
            } else {
                shuffleEffect.targetX += dx / 2;
                shuffleEffect.targetY += dy / 2;
            }
        }
    }

    /**
     * Reshuffles the grid, then resets offsets and the snapshot so collectEmpty starts clean.
     */
    public final void shuffle() {
        grid.shuffle();
        refreshSnapshot();
        clearSelection();
    }

    /**
     * Clears the selection, packed path and hints, and restarts the idle hint count.
     */
    public final void clearMoves() {
        selCol1 = selRow1 = selCol2 = selRow2 = -1;
        packed1 = packed2 = matchIndex = -1;
        hintCol1 = hintRow1 = hintCol2 = hintRow2 = -1;
        hintShown = false;
        idleHinted = false;
        idleTicks = 0;
        clearSelection();
    }

    // 发牌后重放金蛋并重建快照
    public final void rebuild() {
        // With firstLevel off, placeHidden adds no fixed blockers.
        firstLevel = false;
        clearPositions();
        placeHidden();
        refreshSnapshot();
    }

    public final void setFlash(boolean on) {
        flashing = on;
    }

    // 状态17：提示光标播完后显示提示对
    public final void updateHint() {
        hintShown = true;
        game.state.animating = false;
    }

    // 状态18：标出提示对
    public final void paintOverlay(Graphics graphics) {
        if (hintCol1 > 0 && hintCol2 > 0) {
            graphics.setColor(0x5da1fd);
            frameTile(graphics, hintCol1, hintRow1);
            frameTile(graphics, hintCol2, hintRow2);
        }
    }

    /**
     * Outlines one-based cell col/row, with the top half a tile above the row centre.
     */
    private void frameTile(Graphics graphics, int col, int row) {
        graphics.drawRect(originX + tileWidth * (col - 1), originY + tileHeight * (row - 1) - tileHeight / 2, tileWidth, tileHeight);
    }

    /**
     * Puts power tiles back and reshuffles the board through game.state.board, then returns to
     * state 1.
     */
    public final void returnToMenu() {
        GameBoard self = this;
        self.game.state.board.placeSpecials();
        self.game.state.board.grid.shuffle();
        self.game.state.setState(1);
    }

    /**
     * Animates and performs a mode 12 swap over three calls. The first two nudge the cells toward
     * each other by a quarter tile, and the third swaps them; tileWidth 20 gives offsets of 5,
     * then 10.
     */
    public final void swapTiles() {
        moveCounter++;
        int startCol = selCol1 - 1;
        int endCol = selCol2 - 1;
        int startRow = selRow1 - 1;
        int endRow = selRow2 - 1;

        if (moveCounter < 3) {
            if (selCol1 > selCol2 && selRow1 == selRow2) {
                offsetX[startCol][startRow] -= tileWidth / 4;
                offsetX[endCol][endRow] += tileWidth / 4;
            }
            if (selCol1 < selCol2 && selRow1 == selRow2) {
                offsetX[startCol][startRow] += tileWidth / 4;
                offsetX[endCol][endRow] -= tileWidth / 4;
            }
            if (selRow1 > selRow2 && selCol1 == selCol2) {
                offsetY[startCol][startRow] -= tileHeight / 4;
                offsetY[endCol][endRow] += tileHeight / 4;
            }
            if (selRow1 < selRow2 && selCol1 == selCol2) {
                offsetY[startCol][startRow] += tileHeight / 4;
                offsetY[endCol][endRow] -= tileHeight / 4;
            }
            return;
        }

        moveCounter = 0;
        {
            int swap = grid.grid[selCol1][selRow1];
            grid.grid[selCol1][selRow1] = grid.grid[selCol2][selRow2];
            grid.grid[selCol2][selRow2] = swap;

            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    offsetX[i][j] = 0;
                    offsetY[i][j] = 0;
                }
            }
            clearPositions();
        }

        // A swap that follows a failed one is the swap back, so it ends in state 1.
        if (wrongMove) {
            wrongMove = false;
            clearSelection();
            game.state.setState(1);
        } else {
            // A line at either cell clears it and moves to state 4. Otherwise wrongMove is set,
            // and state 20 runs the swap again to undo it.
            if (hasMatch(selCol2, selRow2, cols + 1, rows + 1) || hasMatch(selCol1, selRow1, cols + 1, rows + 1)) {
                removeCount = 0;
                clearLines(selCol2, selRow2);
                clearLines(selCol1, selRow1);
                clearSelection();
                GameCanvas.queueTask("clear1");
                game.state.setState(4);
            } else {
                moveCounter = 0;
                wrongMove = true;
                game.state.setState(20);
            }

        }
    }

    /**
     * Clears the horizontal and vertical runs of 3 or more through col/row within cells 1..cols
     * and 1..rows. Each removed cell's pixel position is recorded at removeCount.
     */
    private void clearLines(int col, int row) {
        int runX = 1;

        if (col + 1 <= cols) {
            for (int c = col + 1; c <= cols && grid.grid[col][row] == grid.grid[c][row]; c++) {
                runX++;
            }
        }

        if (col - 1 > 0) {
            for (int c = col - 1; c >= 1 && grid.grid[col][row] == grid.grid[c][row]; c--) {
                runX++;
            }
        }

        if (runX >= 3) {
            // Neighbours are zeroed first and the centre last, so the vertical check below still
            // compares against the centre's own value. A cross of a horizontal and a vertical run
            // therefore clears both.
            for (int c = col + 1; c <= cols && grid.grid[c][row] == grid.grid[col][row]; c++) {
                pixelX[removeCount] = originX + tileWidth * (c - 1) + tileWidth / 2;
                pixelY[removeCount] = originY + tileHeight * (row - 1);
                removeCount++;
                grid.grid[c][row] = 0;
            }
            for (int c = col - 1; c >= 1 && grid.grid[c][row] == grid.grid[col][row]; c--) {
                pixelX[removeCount] = originX + tileWidth * (c - 1) + tileWidth / 2;
                pixelY[removeCount] = originY + tileHeight * (row - 1);
                removeCount++;
                grid.grid[c][row] = 0;
            }

            // The centre's position is written without advancing removeCount, so the next record
            // overwrites it.
            pixelX[removeCount] = originX + tileWidth * (col - 1) + tileWidth / 2;
            pixelY[removeCount] = originY + tileHeight * (row - 1);
        }

        int runY = 1;

        if (row + 1 <= rows) {
            for (int r = row + 1; r <= rows && grid.grid[col][row] == grid.grid[col][r]; r++) {
                runY++;
            }
        }

        if (row - 1 > 0) {
            for (int r = row - 1; r >= 1 && grid.grid[col][row] == grid.grid[col][r]; r--) {
                runY++;
            }
        }

        // Same removal for the vertical run, using the centre value that is still in place.
        if (runY >= 3) {
            for (int r = row + 1; r <= rows && grid.grid[col][row] == grid.grid[col][r]; r++) {
                grid.grid[col][r] = 0;
                pixelX[removeCount] = originX + tileWidth * (col - 1) + tileWidth / 2;
                pixelY[removeCount] = originY + tileHeight * (r - 1);
                removeCount++;
            }
            for (int r = row - 1; r >= 1 && grid.grid[col][row] == grid.grid[col][r]; r--) {
                grid.grid[col][r] = 0;
                pixelX[removeCount] = originX + tileWidth * (col - 1) + tileWidth / 2;
                pixelY[removeCount] = originY + tileHeight * (r - 1);
                removeCount++;
            }

            pixelX[removeCount] = originX + tileWidth * (col - 1) + tileWidth / 2;
            pixelY[removeCount] = originY + tileHeight * (row - 1);
        }

        if (runX >= 3 || runY >= 3) {
            grid.grid[col][row] = 0;
        }
    }

    /**
     * True when col/row lies in a run of 3 or more equal values, horizontally or vertically.
     * Indices run from 0 to limit - 1, so with limits cols + 1 and rows + 1 the border at index 0
     * is included.
     */
    private boolean hasMatch(int col, int row, int colLimit, int rowLimit) {
        boolean found = false;

        int runX = 1;
        if (col + 1 < colLimit) {
            for (int c = col + 1; c < colLimit && grid.grid[col][row] == grid.grid[c][row]; c++) {
                runX++;
            }
        }

        if (col - 1 >= 0) {
            for (int c = col - 1; c >= 0 && grid.grid[col][row] == grid.grid[c][row]; c--) {
                runX++;
            }
        }

        if (runX >= 3) {
            found = true;
        }

        int runY = 1;
        if (row + 1 < rowLimit) {
            for (int r = row + 1; r < rowLimit && grid.grid[col][row] == grid.grid[col][r]; r++) {
                runY++;
            }
        }

        if (row - 1 >= 0) {
            for (int r = row - 1; r >= 0 && grid.grid[col][row] == grid.grid[col][r]; r--) {
                runY++;
            }
        }

        if (runY >= 3) {
            found = true;
        }

        return found;
    }

    /**
     * Moves the chaser, then updates the gauge and the player actions linked to it.
     */
    private void updateTimer() {

        if (game.state.chaserRole.posX > 126) {
            game.state.chaserRole.posX = 126;
        }

        if (game.state.chaserRole.posY > 220) {
            game.state.chaserRole.posY = 220;
        }

        if (game.state.state == 1) {
            speedTick++;

            // The chaser steps left by speed every speedLimit frames. With speed 2 and period 25,
            // 39 steps (975 frames) bring it from 126 to 48, less than 20 past the player at 30,
            // and endRound then reports time-out.
            if (speedTick / speedLimit == 1) {
                speedTick = 0;
                if (barX - barStart < 20) {
                    switch (game.state.stage) {

                        case 8:
                        case 9:
                        case 10:
                            lastTime = System.currentTimeMillis();
                            game.state.setState(6);
                            break;

                        case 11:
                        case 12:
                        case 13:
                            lastTime = System.currentTimeMillis();
                            game.state.setState(26);
                            break;
                        case 14:
                            lastTime = System.currentTimeMillis();
                            game.state.setState(26);
                            break;
                    }

                } else {
                    game.state.chaserRole.posX -= speed;
                }
            }
        }

        barX = game.state.chaserRole.posX;

        // The remaining gap is checked against 3/4, 1/2 and 1/4 of gaugeMax. Each threshold moves
        // the player role to its next action (1, then 3, 4 and 2), and the half and quarter marks
        // enter state 16 once each while the chaser's action is 1.
        gaugeUsed = barX - barEnd - barStart + barWidth;

        if (barX - barEnd - barStart + barWidth <= (gaugeMax / 4) * 3) {
            if (game.state.playerRole.action == 1) {
                game.state.playerRole.setAction(3);
            }
        }

// 50%
        if (barX - barEnd - barStart + barWidth <= gaugeMax / 2) {
            if (game.state.playerRole.action == 3) {
                game.state.playerRole.setAction(4);
            }

            if (!warnLow) {
                if (game.state.chaserRole.action == 1) {
                    game.state.setState(16);
                    warnLow = true;
                }
            }
        }

// 25%
        if (barX - barEnd - barStart + barWidth <= gaugeMax / 4) {
            if (game.state.playerRole.action == 4) {
                game.state.playerRole.setAction(2);
            }

            if (!warnCritical) {
                if (game.state.chaserRole.action == 1) {
                    game.state.setState(16);
                    warnCritical = true;
                }
            }
        }

    }

    /**
     * Blockers -4 and -5 don't count as remaining tiles.
     */
    public final boolean isBoardEmpty() {


        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < cols; i++) {
                int value = grid.grid[i + 1][j + 1];
                if (value != 0 && value != -5 && value != -4) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks for a cleared board and for time-out; if both hold, the time-out state is set last.
     */
    private void endRound() {
        GameBoard gb = this;

        boolean boardEmpty = isBoardEmpty();
        if (boardEmpty) {
            // Cleared board: mode 13 goes to the next stage via state 25, mode 14 to the next
            // stage with faster settings via state 14, and modes 8–10 to state 5.
            if (gb.game.state.stage == 13) {
                gb.stage++;
                gb.game.state.setState(25);
            } else {
                if (gb.game.state.stage == 14) {
                    gb.stage++;

                    gb.stageStartScore = gb.score;

                    if (gb.stage > 10) {
                        gb.speed = 10;
                    }
                    if (gb.stage >= 10) {
                        gb.speedLimit--;
                    }

                    gb.game.state.setState(14);
                } else {
                    switch (gb.game.state.stage) {

                        case 8:
                        case 9:
                        case 10:
                            gb.alpha = 0;
                            gb.lastTime = System.currentTimeMillis();
                            gb.game.state.setState(5);
                            break;
                    }
                }
            }
        }

        boolean timeUp = gb.barX - gb.barStart < 20;
        // Time-out uses the same test as updateTimer; modes 8–10 also count and save a failure.
        if (timeUp) {
            switch (gb.game.state.stage) {


                case 8:
                case 9:
                case 10:
                    gb.lastTime = System.currentTimeMillis();
                    gb.game.state.setState(6);

                    gb.game.state.failCount++;

                    String s1 = gb.game.state.failCount + "=失败次数";

                    System.out.println(s1);

                    gb.game.state.saveFailCount();

                    break;
                case 11:
                case 12:
                case 13:
                    gb.lastTime = System.currentTimeMillis();
                    gb.game.state.setState(26);
                    break;
                case 14:
                    gb.lastTime = System.currentTimeMillis();
                    gb.game.state.setState(26);
                    break;
            }
            // In mode 8 with menuCursorIndex below 3, the failed cell is tracked. The first
            // failure stores it with menuIndex 1. A repeat on the same cell sets 2 when that cell
            // is 1, else 1, and any other cell sets 1.
            if (gb.game.menuCursorIndex < 3) {
                if (gb.game.state.stage == 8) {

                    if (gb.game.sceneView.lastIndex == -1) {
                        gb.game.sceneView.lastIndex = gb.game.sceneView.currentCell;
                        gb.game.sceneView.menuIndex = 1;
                    } else if (gb.game.sceneView.lastIndex == gb.game.sceneView.currentCell) {

                        if (gb.game.sceneView.lastIndex == 1) {

                            gb.game.sceneView.menuIndex = 2;
                        } else {

                            gb.game.sceneView.menuIndex = 1;
                        }

                    } else {

                        gb.game.sceneView.menuIndex = 1;

                    }

                }
            }


            String s4 = gb.game.sceneView.menuIndex + "=死亡次数";
            System.out.println(s4);
        }

    }

    /**
     * Applies pendingPower once and clears it. A power with zero stock is refused unless vipMode
     * or tookStep is set, and is always refused in mode 14. Stock is clamped at 0, so using a
     * power in vipMode with none left leaves 0.
     */
    private void handlePower() {
        switch (pendingPower) {
            case -3:
                if (!this.game.vipMode) {
                    if (this.powerCounts[2] == 0) {
                        if (!this.game.tookStep) {
                            pendingPower = 0;
                            this.notEnough = true;
                            return;
                        }
                    }
                }

                if (this.game.state.stage == 14) {
                    if (this.powerCounts[2] == 0) {
                        pendingPower = 0;
                        this.notEnough = true;
                        return;
                    }
                }
                this.notEnough = false;

                this.powerCounts[2]--;
                if (this.powerCounts[2] < 0) {
                    this.powerCounts[2] = 0;
                }

                // The # power (-3) switches the player role to action 5 and enters state 12.
                this.game.state.playerRole.setAction(5);
                this.game.state.setState(12);
                pendingPower = 0;
                break;

            case -2:
                if (!this.game.vipMode) {
                    if (this.powerCounts[1] == 0) {
                        if (!this.game.tookStep) {
                            pendingPower = 0;
                            this.notEnough = true;
                            return;
                        }
                    }
                }

                if (this.game.state.stage == 14) {
                    if (this.powerCounts[1] == 0) {
                        pendingPower = 0;
                        this.notEnough = true;
                        return;
                    }
                }
                this.notEnough = false;

                this.powerCounts[1]--;
                if (this.powerCounts[1] < 0) {
                    this.powerCounts[1] = 0;
                }

                this.showHint = false;

                // The 0 power (-2) raises moveLimit to 10 and spawns the moving sprite.
                this.game.state.moveLimit = 10;
                this.game.state.spawnMovingSprite();
                pendingPower = 0;
                break;

            case -1:
                if (!this.game.vipMode) {
                    if (this.powerCounts[0] == 0) {
                        if (!this.game.tookStep) {
                            pendingPower = 0;
                            this.notEnough = true;
                            return;
                        }
                    }
                }

                if (this.game.state.stage == 14) {
                    if (this.powerCounts[0] == 0) {
                        pendingPower = 0;
                        this.notEnough = true;
                        return;

                    }
                }
                this.notEnough = false;

                // The * power (-1) clears the current hint and selects the hint pair, then enters
                // state 13 if a second cell was chosen.
                this.idleHinted = false;
                this.powerCounts[0]--;

                if (this.powerCounts[0] < 0) {
                    this.powerCounts[0] = 0;
                }

                this.hintCol1 = -1;
                this.hintCol2 = -1;
                this.hintRow1 = -1;
                this.hintRow2 = -1;

                this.idleTicks = 0;
                this.showHint2 = true;
                this.showHint = true;
                this.findHintPair(true);

                if (this.selCol2 != -1) this.game.state.setState(13);
                pendingPower = 0;
                break;

        }
    }

    /**
     * Lists empty cells column-major and picks one from each half of the list, so the two differ
     * when at least two exist; with none it returns to state 1. newTile is either a face or a
     * value from -4 to -1.
     */
    public final void pickSpecialTiles() {
        int cols = this.cols;

        int rows = this.rows;
        int[] cs = new int[cols * rows];
        int[] rs = new int[rows * cols];
        int idx = 0;
        for (int x = 0; x < this.cols; x++) {
            for (int y = 0; y < rows; y++) {
                if (grid.grid[x + 1][y + 1] == 0) {
                    cs[idx] = x + 1;
                    rs[idx] = y + 1;
                    idx++;
                }
            }
        }
        if (idx == 0) {
            game.state.setState(1);
        } else {
            int half = idx / 2;
            int i1 = MainCanvas.nextRandom(0, half - 1);
            int i2 = MainCanvas.nextRandom(half, idx - 1);

            this.emptyCol1 = cs[i1];

            this.emptyRow1 = rs[i1];
            this.emptyCol2 = cs[i2];
            this.emptyRow2 = rs[i2];
            int mode = MainCanvas.nextRandom(0, 1);
            switch (mode) {

                case 0:
                    this.newTile = MainCanvas.nextRandom(1, tileKinds);
                    break;
                case 1:
                    this.newTile = MainCanvas.nextRandom(-4, -1);
                    break;
            }
        }
    }

    /**
     * Writes the same value into both chosen cells, making a pair, then resets offsets and
     * prevGrid.
     */
    public final void restoreTile() {
        this.grid.grid[this.emptyCol1][this.emptyRow1] = this.newTile;
        this.grid.grid[this.emptyCol2][this.emptyRow2] = this.newTile;
        this.refreshSnapshot();
    }

    /**
     * Places the gain float above its counter at +55 (-3), +32 (-2) or +10 (-1) from the panel
     * offset, each 5 pixels left of the counters at 60, 37 and 15. For -2 the offset comes from
     * image 50; the others use uiBin.image, which is image 22 after digitHeight.
     */
    private void startFloatEffect() {
        int startX = 0;
        int startY = 0;
        effectBox = new AnimationPlayer(game);
        effectBox.setAction(14);
        effectBox.toggle();

        startY = 220 - digitHeight(-2) - 3;

        switch (earnedPower) {
            case -3:
                startX = ((176 - Resources.uiBin.image.getWidth()) / 2) + 55;
                break;

            case -2:
                startX = ((176 - Resources.uiBin.getImage(50).getWidth()) / 2) + 32;
                break;
            case -1:
                startX = ((176 - Resources.uiBin.image.getWidth()) / 2) + 10;
                break;
        }

        effectBox.setPosition(startX, startY);
    }

    /**
     * Draws digits right to left from x: 305 puts 5 at x, 0 at x - w and 3 at x - 2w. Zero draws
     * one 0 glyph, and negative values draw nothing.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y, int type) {
        Resources.uiBin.getImage(43);
        int digitWidth = Resources.uiBin.image.getWidth() / 11;
        int digitHeight = Resources.uiBin.image.getHeight();

        int startX = x;

        if (value == 0) {
            GameCanvas.drawClipped(graphics, Resources.uiBin.image, startX, y, 0, 0, digitWidth, digitHeight, 20);
        } else {
            while (value > 0) {
                int digit = value % 10;

                GameCanvas.drawClipped(graphics, Resources.uiBin.image, startX, y, digit * digitWidth, 0, digitWidth, digitHeight, 20);

                startX -= digitWidth;

                value /= 10;
            }
        }
    }

    /**
     * Uses the same digit layout as drawNumber, from image 22 for type -2 or image 42 + type
     * otherwise. Type -1 instead draws outlined text and a dashed line.
     */
    private void drawCounter(Graphics graphics, int value, int x, int y, int type, boolean extra) {
        if (type == -1) {
            String s = value + "";
            int textY = y - MainCanvas.font.getHeight();

            graphics.setColor(0xffffff);
            graphics.drawString(s, x - 1, textY - 1, 20);
            graphics.drawString(s, x + 1, textY + 1, 20);
            graphics.setColor(0);
            graphics.drawString(s, x, textY, 20);
            graphics.drawString("---------------------------------------", x, y, 20);
        } else {
            if (type == -2) {
                Resources.uiBin.getImage(22);
            } else {
                Resources.uiBin.getImage(42 + type);
            }

            int digitWidth = Resources.uiBin.image.getWidth() / 11;

            int digitHeight = Resources.uiBin.image.getHeight();

            int startX = x;

            if (value == 0) {
                GameCanvas.drawClipped(graphics, Resources.uiBin.image, startX, y, 0, 0, digitWidth, digitHeight, 20);
            } else {
                while (value > 0) {
                    int digit = value % 10;

                    GameCanvas.drawClipped(graphics, Resources.uiBin.image, startX, y, digit * digitWidth, 0, digitWidth, digitHeight, 20);

                    startX -= digitWidth;

                    value /= 10;
                }
            }

        }
    }

    /**
     * Width of value in glyphs of image 43: 305 gives 3 glyphs and 0 gives one.
     */
    private static int numberWidth(int value, int type) {
        int width = 0;

        Resources.uiBin.getImage(43);

        int digitWidth = Resources.uiBin.image.getWidth() / 11;

        int digitHeight = Resources.uiBin.image.getHeight();

        if (value == 0) {
            width = digitWidth;
        } else {
            while (value > 0) {
                value /= 10;
                width += digitWidth;
            }
        }

        return width;
    }

    /**
     * Returns the height of image 22, whatever the type.
     */
    private static int digitHeight(int type) {
        int height = 0;
        Resources.uiBin.getImage(22);
        int width = Resources.uiBin.image.getWidth();
        height = Resources.uiBin.image.getHeight();

        return height;
    }

    /**
     * Centres badge image 27 + imageIndex on x, y.
     */
    private void drawBadge(Graphics graphics, int x, int y) {
        Resources.uiBin.getImage(27 + imageIndex);
        graphics.drawImage(Resources.uiBin.image, x, y, 3);
    }
}
