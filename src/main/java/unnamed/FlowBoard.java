/*
 * Keeps a tile-matching board whose playable cells sit inside a one-cell frame of zeros. It fills
 * the board with equal-value pairs and tests whether two equal tiles can be joined by up to three
 * straight segments through cells holding 0, -4 or -5. A board is filled by generate or from
 * initialBoard; initialize and shuffle then reassign pair values and randomize until findHint
 * reports a joinable pair. findMove borrows passable cells by writing the tile value into them and
 * restores each one before it returns. The scratch arrays slots and colorPool are zeroed before
 * each reshuffle.
 */
package unnamed;

public final class FlowBoard {

    // 棋盘大小
    public int rows, cols;
    // 棋盘格子（外圈多一层空白边框）
    public int[][] grid;

    // 随机排列后的颜色
    private int[] slots;
    // 待分配的颜色
    private int[] colorPool;
    // 当前棋盘颜色块数
    public int filledCount;
    // 有几种颜色
    private int colorCount = 0;

    /**
     * Cells of the first joinable pair found by the last findHint, in bordered grid coordinates;
     * all four are -1 when none was found. Being static, they are shared by every board.
     */
    public static int hintRow1 = -1;
    public static int hintCol1 = -1;
    public static int hintRow2 = -1;
    public static int hintCol2 = -1;
    /**
     * Layout template read by initialize, indexed without the border. Cells holding 0, -4 or -5
     * are copied as they are, and any other value only marks a tile position whose real value is
     * assigned there. Its 10 x 10 size bounds rows and cols for initialize.
     */
    public int[][] initialBoard = new int[10][10];

    // 另一处可连接位置的起点
    private int pendingRow = -1;
    /**
     * Together with pendingRow, the first cell of a second joinable pair lying on rows other than
     * the hint's; findHint sets them only while both are -1 and never clears them.
     */
    private int pendingCol = -1;

    /**
     * The extra two rows and columns let paths run around the outside of the board. slots and
     * colorPool hold one entry per inner cell, and filledCount starts at the full inner count
     * until initialize or shuffle recounts it.
     */
    public FlowBoard(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;

        grid = new int[this.rows + 2][this.cols + 2];
        allocateGrid();

        slots = new int[this.rows * this.cols];
        colorPool = new int[this.rows * this.cols];

        filledCount = rows * cols;
    }

    /**
     * Replaces each row of grid with a fresh zeroed array of cols + 2 entries.
     */
    private void allocateGrid() {
        for (int row = 0; row < this.rows + 2; row++) {
            this.grid[row] = new int[this.cols + 2];
        }
    }

    // 按初始布局重新随机生成棋盘，直到存在可连接的一对
    public final void initialize() {
        // Values are handed out in pairs in row-major order: with colorCount 4 the tiles get
        // 1,1,2,2,3,3,1,1,..., because nextValue wraps to 1 once it reaches colorCount. colorCount
        // is set by generate; while it is still 0, every tile gets 1.
        int nextValue = 1;
        int duplicateCount = 0;
        filledCount = 0;
        // GameMenuScreen.tileCount is reset here and counted up alongside filledCount.
        GameMenuScreen.tileCount = 0;

        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {

                if (this.initialBoard[row][col] != 0
                        && this.initialBoard[row][col] != -4 && this.initialBoard[row][col] != -5) {
                    GameMenuScreen.tileCount++;
                    filledCount++;
                    this.grid[row + 1][col + 1] = nextValue;
                    duplicateCount++;

                    if (duplicateCount >= 2) {
                        duplicateCount = 0;
                        nextValue++;
                        if (nextValue >= this.colorCount) {
                            nextValue = 1;
                        }
                    }
                } else {
                    setCell(row + 1, col + 1, this.initialBoard[row][col]);
                }
            }
        }

        // reshuffleAll permutes every nonzero inner cell, -4 and -5 included, and the loop repeats
        // with no attempt limit until findHint finds a joinable pair.
        do {
            reshuffleAll();
        } while (findHint() == -1);
    }

    /**
     * Re-pairs the tiles still on the board in place. Cells holding 0, -4 or -5 keep their value,
     * and every other inner cell gets the next pair value as in initialize. Only positive cells
     * are then permuted, so -4 and -5 stay where they are, until a joinable pair exists.
     */
    public final void shuffle() {
        int nextValue = 1;
        int duplicateCount = 0;
        filledCount = 0;

        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                if (this.grid[row + 1][col + 1] == 0
                        || this.grid[row + 1][col + 1] == -4 || this.grid[row + 1][col + 1] == -5) {
                    // Writes the cell's own value back, leaving it unchanged.
                    setCell(row + 1, col + 1, this.grid[row + 1][col + 1]);
                } else {
                    filledCount++;
                    this.grid[row + 1][col + 1] = nextValue;
                    duplicateCount++;

                    if (duplicateCount >= 2) {
                        duplicateCount = 0;
                        nextValue++;
                        if (nextValue >= colorCount) {
                            nextValue = 1;
                        }
                    }
                }
            }
        }

        // Each failed attempt prints a message and tries again, with no limit.
        do {
            reshuffleColored();
            if(findHint() != -1) {
                break;
            }
            System.out.println("重新排列矩阵");
        } while(true);
    }

    /**
     * Fills the inner grid with colorCount values in pairs, in random order. The pool cycles
     * 1..colorCount: with 12 cells and colorCount 4 it is 1,1,2,2,3,3,4,4,1,1,2,2. With an odd
     * cell count the last pool entry stays 0, and that 0 ends up in the bottom-right inner cell.
     */
    public final void generate(int colorCount) {
        this.colorCount = colorCount;

        int nextValue = 1;

        for (int index = 0; index < this.colorPool.length; index += 2) {
            if (index + 1 < this.colorPool.length) {
                this.colorPool[index] = nextValue;
                this.colorPool[index + 1] = nextValue;
                nextValue++;

                if (nextValue > colorCount) {
                    nextValue = 1;
                }
            }
        }

        int remaining;
        // All but the last ten slots are drawn at random: an index is retried until it hits a
        // nonzero pool entry, which is then zeroed so it is never used twice. The retries grow
        // longer as the pool empties.
        for (int slotIndex = 0; slotIndex < this.slots.length - 10; slotIndex++) {
            for (remaining = MainCanvas.nextRandom(0, this.colorPool.length - 1);
                 this.colorPool[remaining] == 0; remaining = MainCanvas.nextRandom(0, this.colorPool.length - 1)) {
            }

            this.slots[slotIndex] = this.colorPool[remaining];
            this.colorPool[remaining] = 0;
        }

        // The last ten slots take the leftover pool entries in pool order, not at random, so rows
        // * cols must be at least 10 for this index to be valid.
        remaining = this.slots.length - 10;

        for (int index = 0; index < this.colorPool.length; index++) {
            if (this.colorPool[index] != 0) {
                this.slots[remaining] = this.colorPool[index];
                this.colorPool[index] = 0;
                remaining++;
            }
        }

        // Copies slots into the inner grid row-major and zeroes each slot for later reshuffles.
        int slotIndex = 0;
        for (int r = 1; r < this.rows + 1; r++) {
            for (int c = 1; c < this.cols + 1; c++) {

                this.grid[r][c] = this.slots[slotIndex];
                this.slots[slotIndex] = 0;
                slotIndex++;
            }
        }
    }

    /**
     * Permutes only positive cells among themselves. Their values are gathered row-major into
     * colorPool and drawn into slots with the same retry-until-nonzero rule. They are then written
     * back to the same positive positions, so 0, -4 and -5 cells keep their place.
     */
    private void reshuffleColored() {
        int i;
        for (i = 0; i < this.colorPool.length; i++) {
            this.colorPool[i] = 0;
        }

        for (i = 0; i < this.slots.length; i++) {
            this.slots[i] = 0;
        }

        int colorIndex = 0;
        int randomIndex;
        for (int row = 1; row < this.rows + 1; row++) {
            for (int col = 1; col < this.cols + 1; col++) {
                if (this.grid[row][col] > 0) {
                    this.colorPool[colorIndex] = this.grid[row][col];
                    colorIndex++;
                }
            }
        }

        for (i = 0; i < colorIndex; i++) {
            for (randomIndex = MainCanvas.nextRandom(0, colorIndex - 1);
                 this.colorPool[randomIndex] == 0; randomIndex = MainCanvas.nextRandom(0, colorIndex - 1)) {
            }

            this.slots[i] = this.colorPool[randomIndex];
            this.colorPool[randomIndex] = 0;
        }

        randomIndex = 0;
        for (i = 1; i < this.rows + 1; i++) {
            for (int j = 1; j < this.cols + 1; j++) {
                if (this.grid[i][j] > 0 && this.slots[randomIndex] > 0) {
                    this.grid[i][j] = this.slots[randomIndex];
                    this.slots[randomIndex] = 0;
                    randomIndex++;
                }
            }
        }
    }

    /**
     * Same permutation as reshuffleColored but over every nonzero inner cell, so -4 and -5 cells
     * are moved among the tile positions too.
     */
    private void reshuffleAll() {
        for (int i = 0; i < this.colorPool.length; i++) {
            this.colorPool[i] = 0;
        }

        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = 0;
        }

        int colorIndex = 0;
        int randomIndex;
        int i;
        for (i = 1; i < this.rows + 1; i++) {
            for (int j = 1; j < this.cols + 1; j++) {
                if (this.grid[i][j] != 0) {
                    this.colorPool[colorIndex] = this.grid[i][j];
                    colorIndex++;
                }
            }
        }

        // Draws are bounded to colorIndex - 1 so they stay among the gathered values; with
        // colorIndex 0 the loop does not run.
        for (i = 0; i < colorIndex; i++) {
            for (randomIndex = MainCanvas.nextRandom(0, colorIndex - 1);
                 this.colorPool[randomIndex] == 0; randomIndex = MainCanvas.nextRandom(0, colorIndex - 1)) {
            }

            this.slots[i] = this.colorPool[randomIndex];
            this.colorPool[randomIndex] = 0;
        }

        randomIndex = 0;
        for (i = 1; i < this.rows + 1; i++) {
            for (int j = 1; j < this.cols + 1; j++) {
                if (this.grid[i][j] != 0) {
                    this.grid[i][j] = this.slots[randomIndex];
                    this.slots[randomIndex] = 0;
                    randomIndex++;
                }
            }
        }
    }

    // 判断两点是否同行或同列、颜色相同且中间无阻挡
    private boolean isClearPath(int y1, int x1, int y2, int x2) {
        // Only cells strictly between the two ends are tested, so the ends themselves may hold
        // tiles. Example: (2,1) to (2,4) checks columns 2 and 3 of row 2. The equal-value test on
        // the ends is why findMove writes the tile value into a borrowed corner before calling
        // this.
        int startX;
        int endX;
        int startY;
        int endY;
        if ((y1 == y2 || x1 == x2) && (y1 != y2 || x1 != x2) && this.grid[y1][x1] == this.grid[y2][x2]) {
            if (y1 == y2) {
                startX = x1 > x2 ? x2 : x1;
                endX = x1 > x2 ? x1 : x2;
                for (int x = startX + 1; x < endX; x++) {
                    if (this.grid[y1][x] != 0 && this.grid[y1][x] != -4 && this.grid[y1][x] != -5) {
                        return false;
                    }
                }
            } else {
                startY = y1 > y2 ? y2 : y1;
                endY = y1 > y2 ? y1 : y2;
                for (int y = startY + 1; y < endY; y++) {
                    if (this.grid[y][x1] != 0 && this.grid[y][x1] != -4 && this.grid[y][x1] != -5) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    // 找路径，最终判断
    public final int findMove(int y1, int x1, int y2, int x2) {
        // Returns -1 for no path and 0 for a straight line. One turn gives 1 | row << 2 | col <<
        // 12, with the corner in bordered coordinates. Two turns along a grid row give 2 | row <<
        // 2, and along a grid column 3 | col << 2; the low two bits give the kind. Example: one
        // turn at row 3, column 5 gives 1 | 12 | 20480 = 20493.
        if (this.grid[y1][x1] != this.grid[y2][x2]) {
            return -1;
        } else if (this.grid[y1][x1] == 0) {
            return -1;
        } else if (this.isClearPath(y1, x1, y2, x2)) {
            return 0;
        } else {
            // The corner must hold 0, -4 or -5. It is given the tile value so both isClearPath
            // calls pass the equal-value test, then restored on both the success and the failure
            // path, so grid is unchanged after the call.
            int originalValue = this.grid[y1][x2];
            if (this.grid[y1][x2] == 0 || this.grid[y1][x2] == -5 || this.grid[y1][x2] == -4) {
                this.grid[y1][x2] = this.grid[y1][x1];
                if (this.isClearPath(y1, x2, y1, x1) && this.isClearPath(y1, x2, y2, x2)) {
                    this.grid[y1][x2] = originalValue;
                    return 1 | y1 << 2 | x2 << 12;
                }

                this.grid[y1][x2] = originalValue;
            }

            // The other one-turn corner, on row y2 and column x1.
            int backupValue = this.grid[y2][x1];
            if (this.grid[y2][x1] == 0 || this.grid[y2][x1] == -5 || this.grid[y2][x1] == -4) {
                this.grid[y2][x1] = this.grid[y1][x1];
                if (this.isClearPath(y2, x1, y1, x1) && this.isClearPath(y2, x1, y2, x2)) {
                    this.grid[y2][x1] = backupValue;
                    return 1 | y2 << 2 | x1 << 12;
                }

                this.grid[y2][x1] = backupValue;
            }

            int saved1;
            int saved2;
            int line;
            // Tries every row top to bottom, border rows 0 and rows + 1 included, so a path can go
            // around the outside; the first row that works is returned.
            for (line = 0; line < this.rows + 2; line++) {
                if ((this.grid[line][x1] == 0 || this.grid[line][x1] == -5 || this.grid[line][x1] == -4)
                        && (this.grid[line][x2] == 0 || this.grid[line][x2] == -4 || this.grid[line][x2] == -5)) {
                    saved1 = this.grid[line][x1];
                    saved2 = this.grid[line][x2];
                    this.grid[line][x1] = this.grid[y1][x1];
                    this.grid[line][x2] = this.grid[y1][x1];
                    if (this.isClearPath(line, x1, line, x2) && this.isClearPath(line, x1, y1, x1) && this.isClearPath(line, x2, y2, x2)) {
                        this.grid[line][x1] = saved1;
                        this.grid[line][x2] = saved2;
                        return 2 | line << 2;
                    }

                    this.grid[line][x1] = saved1;
                    this.grid[line][x2] = saved2;
                }
            }

            // Same search over columns, left to right, reached only when no row works.
            for (line = 0; line < this.cols + 2; line++) {
                saved1 = this.grid[y1][line];
                saved2 = this.grid[y2][line];
                if ((this.grid[y1][line] == 0 || this.grid[y1][line] == -4 || this.grid[y1][line] == -5)
                        && (this.grid[y2][line] == 0 || this.grid[y2][line] == -4 || this.grid[y2][line] == -5)) {
                    this.grid[y1][line] = this.grid[y1][x1];
                    this.grid[y2][line] = this.grid[y1][x1];
                    if (this.isClearPath(y1, line, y2, line) && this.isClearPath(y1, line, y1, x1) && this.isClearPath(y2, line, y2, x2)) {
                        this.grid[y1][line] = saved1;
                        this.grid[y2][line] = saved2;
                        return 3 | line << 2;
                    }

                    this.grid[y1][line] = saved1;
                    this.grid[y2][line] = saved2;
                }
            }

            return -1;
        }
    }

    // 提示
    public final int findHint() {
        // Tests each tile against every later cell in row-major order with findMove, so the cost
        // grows with the square of the cell count. The hint fields keep the first joinable pair,
        // but mark is overwritten on each hit and returns the last one packed seven bits per
        // field. Example: (1,2) and (3,4) give 1 + 256 + 49152 + 8388608 = 8438017; -1 means no
        // pair.
        int mark = -1;
        hintRow1 = -1;
        hintCol1 = -1;
        hintRow2 = -1;
        hintCol2 = -1;

        for (int row1 = 1; row1 < this.rows + 1; row1++) {
            for (int col1 = 1; col1 < this.cols + 1; col1++) {
                if (this.grid[row1][col1] != 0
                        && this.grid[row1][col1] != -5 && this.grid[row1][col1] != -4) {
                    for (int row2 = row1; row2 < this.rows + 1; row2++) {
                        // On row1 the search starts after col1; on later rows it starts at column
                        // 0, a border cell whose 0 never matches the tile, so findMove returns -1
                        // there.
                        for (int col2 = row2 == row1 ? col1 + 1 : 0; col2 < this.cols + 1; col2++) {
                            int move;
                            if ((move = this.findMove(row1, col1, row2, col2)) != -1) {

                                if (hintRow1 == -1 && hintCol1 == -1
                                        && hintRow2 == -1 && hintCol2 == -1) {
                                    hintRow1 = row1;
                                    hintCol1 = col1;
                                    hintRow2 = row2;
                                    hintCol2 = col2;
                                }else if(row1 != hintRow1 && row2 != hintRow2 && pendingRow == -1 && pendingCol == -1) {
                                    pendingRow = row1;
                                    pendingCol = col1;
                                }
                                mark = row1 + (col1 << 7) + (row2 << 14) + (col2 << 21);
                            }
                        }
                    }
                }
            }
        }

        return mark;
    }

    // 设置单元格的值
    private void setCell(int row, int col, int value) {
        this.grid[row][col] = value;
    }
}
