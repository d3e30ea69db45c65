package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

import org.junit.Test;

/** The link modes played from mode select through the game's own keys and board, in order (one game a class). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkModesTest extends MidletTest {
    /**
     * The engine, set by enter(). The tests of a class share one running game and run in name
     * order, so each test starts where the one before it left off.
     */
    static GameCanvas g;

    /** From a fresh start or the main menu to mode select, then into mode m (0..6) and, in stages 8/9, level 1. */
    static void enter(int m) throws Exception {
        // startMidlet does nothing after its first call, so enter() works both on a fresh start
        // and partway through a run.
        startMidlet();
        g = (GameCanvas) engine();
        // Only a fresh start has to get past the sound question and the start screens. From the
        // main menu (2) or mode select (14) this block is skipped.
        if (GameCanvas.sceneId != 2 && GameCanvas.sceneId != 14) {
            await("sound question", new Condition() {
                public boolean met() {
                    return LoadingScreen.loadState >= 0 || GameCanvas.sceneId > 0;
                }
            });
            // Right soft key, up to 40 times, 300 ms apart, until the main menu shows. If it never
            // shows, scene(2) below times out.
            for (int i = 0; i < 40 && GameCanvas.sceneId != 2; i++) {
                key(-7);
                Thread.sleep(300);
            }
        }
        if (GameCanvas.sceneId != 14) {
            scene(2);
            tips();
            key(-5);
            scene(14);
        }
        tips();
        // modeSel moves one step for each down key. m must be a value it reaches (0..6), or this
        // loop does not end.
        while ((int) get(g.sceneView, "modeSel") != m) {
            key(-2);
        }
        key(-5);
    }

    /** Selects the tile at grid[c][r] (1-based) by moving the cursor and pressing FIRE. */
    static void tap(int c, int r) throws Exception {
        GameBoard b = g.state.board;
        // While an overlay is up or the board is busy, cursor keys are not taken as moves, so FIRE
        // clears them first.
        while (g.state.showOverlay || g.state.busy) {
            key(-5);
        }
        // The distance to the right, counted with wrap. Example: 6 columns, cursor at index 4,
        // target c = 2 gives (1 - 4 + 6) % 6 = 3, and 3 * 2 <= 6 goes right (-4). A longer
        // distance goes left (-3).
        int right = (c - 1 - (int) get(b, "curCol") + b.cols) % b.cols;
        for (int i = 0; (int) get(b, "curCol") != c - 1; i++) {
            // A cursor that stops moving fails the test here instead of hanging it. 12 covers the
            // widest board used here (10 columns).
            assertTrue("cursor moves", i < 12);
            key(right * 2 <= b.cols ? -4 : -3);
        }
        // The same rule for rows: -2 moves down, -1 moves up.
        int down = (r - 1 - (int) get(b, "curRow") + b.rows) % b.rows;
        for (int i = 0; (int) get(b, "curRow") != r - 1; i++) {
            assertTrue("cursor moves", i < 12);
            key(down * 2 <= b.rows ? -2 : -1);
        }
        key(-5);
    }

    /** The board's hint {c1, r1, c2, r2}, or null when no pair links (searched between frames: the game searches the same statics). */
    static int[] hint() throws Exception {
        final int[][] h = new int[1][];
        // findHint works in FlowBoard statics that the game's own frames also use. Reading them
        // between frames keeps the game from overwriting them halfway through.
        between(() -> {
            if (g.state.board.grid.findHint() != -1) {
                // The order is the one tap() takes: h[0], h[1] are the first tile's column and
                // row, h[2], h[3] the second's.
                h[0] = new int[] {FlowBoard.hintRow1, FlowBoard.hintCol1, FlowBoard.hintRow2, FlowBoard.hintCol2};
            }
        });
        return h[0];
    }

    /** Plays link pairs the board's own hint finds, selecting each by cursor and FIRE, until the game leaves play. */
    static int playPairs(int max) throws Exception {
        GameBoard b = g.state.board;
        int pairs = 0;
        // State 5 is the win. Stops there, or after max pairs.
        while (pairs < max && g.state.state != 5) {
            state(1);
            tips();
            Thread.sleep(100);
            // tips() may have moved play out of state 1 again. That round is retried and not
            // counted.
            if (g.state.state != 1) {
                continue;
            }
            int[] h = hint();
            // A board with no linkable pair left fails the test here.
            assertTrue("a pair is left", h != null);
            tap(h[0], h[1]);
            // The first selection can raise a tip, which would swallow the second tap.
            tips();
            tap(h[2], h[3]);
            // Both waits are needed. Without the first, the second could pass at once, before the
            // pair is taken, and the next hint would read the old board.
            await("pair linked", () -> g.state.state != 1);
            await("back in play, or won", () -> g.state.state == 5 || g.state.state == 1 && (int) get(g.state, "pendingState") < 0);
            pairs++;
        }
        return pairs;
    }

    /**
     * Mode select, then level select (16), FIRE, then play (6) in state 1.
     */
    static void playLevel(int mode) throws Exception {
        enter(mode);
        scene(16);
        tips();
        key(-5);
        scene(6);
        tips();
        state(1);
    }

    static void timeUp() throws Exception {
        await("time up", new Condition() {
            public boolean met() {
                if (g.state.state == 1 && !g.state.busy) {
                    // Set on each poll, and only while play runs and is not busy, so the loss
                    // comes well inside await's 10 s bound.
                    g.state.chaserRole.posX = 45; // the chaser has nearly caught up
                }
                // A link level ends in 6, which counts a fail. The match-3 and challenge tests
                // here end in 26.
                return g.state.state == 6 || g.state.state == 26;
            }
        });
    }

    static void toModes() throws Exception {
        // At most three back presses (score panel, then the mode's own menu). Each one waits for
        // the scene to change, so no press lands on a scene in transition.
        for (int i = 0; i < 3 && GameCanvas.sceneId != 14; i++) {
            final int from = GameCanvas.sceneId;
            key(-7); // score panel, then this mode's own menu: back
            await("back from scene " + from, new Condition() {
                public boolean met() {
                    return GameCanvas.sceneId != from;
                }
            });
        }
        scene(14);
    }

    @Test
    public void a_gravityLevelWinSavesScoreAndMaxLevel() throws Exception {
        playLevel(0);
        GameBoard b = g.state.board;
        assertEquals(6, b.cols);
        assertEquals(5, b.rows);
        // A 6 by 5 board holds 30 tiles, so 15 pairs clear it. 40 is only an upper bound.
        assertEquals(15, playPairs(40));
        state(5);
        key(-5);
        state(27);
        byte[] rec = saved("AMlink_v1");
        // The same save byte the trial test in LinkRulesTest writes through writeByte(..., 3521).
        // After one win it holds 1.
        assertEquals(1, rec[3521 >> 4]);
        // The save holds the score as a single byte, so only its low 8 bits are compared.
        assertEquals((byte) b.score, rec[273 >> 4]);
        assertTrue(b.score > 0);
        assertTrue("the panel's time taken", b.lastTime > b.startTime);
        key(-5);
        await("level select", new Condition() {
            public boolean met() {
                return GameCanvas.sceneId == 16;
            }
        });
        // The new level is open, and the cursor stands on it.
        assertEquals(1, g.sceneView.maxLevel);
        assertEquals(1, g.sceneView.currentCell);
    }

    @Test
    public void b_gravityMovesTilesMenuClosesAndTimeUpLoses() throws Exception {
        // a_ left the game at level select with the cursor on level 2, so FIRE plays stage 1.
        key(-5);
        scene(6);
        tips();
        state(1);
        GameBoard b = g.state.board;
        assertEquals(1, b.stage);
        // level 2 has a gravity direction: after a pair, tiles slide into the gap (a pair on the far edge moves none)
        int moved = 0;
        for (int n = 0; n < 6 && moved == 0; n++) {
            // Columns 0..cols+1 are copied, the border ring included.
            int[][] before = new int[b.cols + 2][];
            for (int i = 0; i < before.length; i++) {
                before[i] = b.grid.grid[i].clone();
            }
            playPairs(1);
            state(1);
            for (int c = 1; c <= b.cols; c++) {
                for (int r = 1; r <= b.rows; r++) {
                    // Cleared cells (0) are not counted. Only a tile that now differs from before
                    // shows movement.
                    if (b.grid.grid[c][r] != 0 && b.grid.grid[c][r] != before[c][r]) {
                        moved++;
                    }
                }
            }
        }
        assertTrue("gravity moved tiles", moved > 0);
        tips();
        // Left soft key opens the in-game menu (28), and right soft key closes it back to play.
        key(-6);
        state(28);
        key(-7);
        state(1);
        // Read before the loss, so exactly one added fail is checked.
        int fails = g.state.failCount;
        timeUp();
        assertEquals(6, g.state.state);
        assertEquals(fails + 1, g.state.failCount);
        key(-5);
        scene(16);
    }

    @Test
    public void c_patternLevelUsesItsMapLayout() throws Exception {
        toModes();
        playLevel(1);
        GameBoard b = g.state.board;
        assertEquals(9, g.state.stage);
        assertEquals(0, b.levelId);
        // 6 * 5 = 30 tiles, the same count as the gravity level.
        assertEquals(6 * 5, GameMenuScreen.tileCount);
        assertEquals(15, playPairs(40));
        state(5);
    }

    @Test
    public void d_creativeOddCellCountGetsPopup12ThenBoardPlays() throws Exception {
        // c_ left a won level (5). FIRE brings its score panel (27).
        key(-5);
        state(27);
        toModes();
        enter(2);
        scene(19);
        tips();
        key(-5);
        scene(10);
        tips();
        key(-5);
        // With an odd cell count, left soft key brings popup 12 instead of play.
        key(-6);
        assertTrue(g.overlayShown);
        assertEquals(12, g.sceneView.screenState);
        tips();
        key(-4);
        key(-5);
        key(-6);
        scene(6);
        tips();
        state(1);
        // The board made here holds a single pair. Linking it wins, so playPairs stops at 1 of the
        // 2 allowed.
        assertEquals(1, playPairs(2));
        state(5);
        key(-5);
        state(27);
    }

    @Test
    public void e_match3SwapClearsAndTimeUpEnds() throws Exception {
        toModes();
        enter(4);
        scene(6);
        tips();
        state(1);
        GameBoard b = g.state.board;
        assertEquals(8, b.cols);
        final int[][] found = new int[1][];
        // swap() exchanges cells of the live grid and puts them back, so it runs between frames.
        // Otherwise the game could draw or check the board half swapped.
        between(() -> found[0] = swap(b.grid.grid, b.cols, b.rows));
        // null when no adjacent swap makes a line.
        int[] sw = found[0];
        tap(sw[0], sw[1]);
        tap(sw[2], sw[3]);
        await("the line clears and scores", new Condition() {
            public boolean met() {
                return g.state.state == 1 && g.state.board.score > 0;
            }
        });
        // Checked right after play resumes, so the cleared board has settled with no run of three
        // left.
        assertFalse("no line left on the board", line(b.grid.grid, b.cols, b.rows));
        timeUp();
        assertEquals(26, g.state.state);
        key(-5);
        state(27);
    }

    @Test
    public void f_memoryEqualPairClears() throws Exception {
        toModes();
        enter(5);
        scene(6);
        tips();
        state(1);
        GameBoard b = g.state.board;
        assertEquals(6, b.cols);
        // The live grid, so the checks after the taps see the game's removal.
        int[][] v = b.grid.grid;
        for (int c = 1; c <= 6; c++) {
            for (int r = 1; r <= 6; r++) {
                for (int c2 = 1; c2 <= 6; c2++) {
                    for (int r2 = 1; r2 <= 6; r2++) {
                        // Takes the first two distinct cells with the same positive value. Cells
                        // of 0 or less are not tiles to match.
                        if ((c != c2 || r != r2) && v[c][r] == v[c2][r2] && v[c][r] > 0) {
                            tap(c, r);
                            tap(c2, r2);
                            await("pair removed", new Condition() {
                                public boolean met() {
                                    // 50 is the score of one removed pair.
                                    return g.state.board.score == 50;
                                }
                            });
                            assertEquals(0, v[c][r]);
                            assertEquals(0, v[c2][r2]);
                            // The test ends the level so the next test starts from its score
                            // panel.
                            timeUp();
                            key(-5);
                            state(27);
                            return;
                        }
                    }
                }
            }
        }
        fail("no equal pair");
    }

    @Test
    public void g_challengeLevelsUpEvery500() throws Exception {
        toModes();
        enter(6);
        scene(27);
        tips();
        key(-5);
        scene(6);
        tips();
        state(1);
        GameBoard b = g.state.board;
        assertEquals(10, b.cols);
        // Keeps going until 500, one pair at a time. A board with no pair left fails inside
        // playPairs.
        while (b.score < 500) {
            playPairs(1);
        }
        // the timer stands while the level-up shows (25) and under a tip (an egg the last pair revealed brings tip 41)
        await("level up shown", () -> b.stage == 1 && g.state.resultAnimator != null && g.state.resultAnimator.state == 3 && !g.state.resultAnimator.running);
        // Play resumes once the level-up closes, then tip 41 may still need to be closed.
        state(1);
        tips();
        timeUp();
        assertEquals(26, g.state.state);
        key(-5);
        state(27);
    }

    @Test
    public void h_findMoveStraightCornersAndOuterRing() {
        FlowBoard f = new FlowBoard(4, 4);
        int[][] v = f.grid;
        // grid[col][row]. Playable cells run from 1 to 4, and index 0 and 5 form the empty border
        // ring a link may pass through.
        v[1][1] = 5;
        v[1][3] = 5;
        assertEquals(0, f.findMove(1, 1, 1, 3));
        v[1][2] = 7;
        // The low two bits hold the turns a link takes: 0 straight, 2 going over the ring above
        // when the cell between is filled, 1 for a single corner.
        assertEquals("over the top ring", 2, f.findMove(1, 1, 1, 3) & 3);
        v[2][2] = 6;
        v[3][4] = 6;
        assertEquals(1, f.findMove(2, 2, 3, 4) & 3);
        FlowBoard full = new FlowBoard(3, 3);
        for (int c = 1; c <= 3; c++) {
            for (int r = 1; r <= 3; r++) {
                full.grid[c][r] = c * 3 + r;
            }
        }
        // A tile of the same kind in between still blocks: (1, 2) already holds 1 * 3 + 2 = 5.
        full.grid[1][1] = 5;
        full.grid[2][2] = 5;
        assertEquals("enclosed", -1, full.findMove(1, 1, 2, 2));
        // Emptying (1, 2) opens a path with one corner: (1, 1) to (1, 2) to (2, 2).
        full.grid[1][2] = 0;
        assertEquals(1 | 1 << 2 | 2 << 12, full.findMove(1, 1, 2, 2));
        // (1, 2) is now empty, and a link that starts on an empty cell is refused.
        assertEquals("an empty cell links nothing", -1, full.findMove(1, 2, 2, 1));
    }

    /**
     * Whether any horizontal or vertical run of three equal positive values lies within 1..cols
     * and 1..rows.
     */
    static boolean line(int[][] v, int cols, int rows) {
        for (int c = 1; c <= cols; c++)
            for (int r = 1; r <= rows; r++) {
                int x = v[c][r];
                if (x <= 0) continue;
                if (c + 2 <= cols && v[c + 1][r] == x && v[c + 2][r] == x) return true;
                if (r + 2 <= rows && v[c][r + 1] == x && v[c][r + 2] == x) return true;
            }
        return false;
    }

    /**
     * Measures the run through (c, r) in both directions, the cell itself included. h counts along
     * the columns, w along the rows. Empty or negative cells never count as a run.
     */
    static boolean run(int[][] v, int c, int r, int cols, int rows) {
        int x = v[c][r], h = 1, w = 1;
        for (int i = c + 1; i <= cols && v[i][r] == x; i++) h++;
        for (int i = c - 1; i >= 1 && v[i][r] == x; i--) h++;
        for (int i = r + 1; i <= rows && v[c][i] == x; i++) w++;
        for (int i = r - 1; i >= 1 && v[c][i] == x; i--) w++;
        return x > 0 && (h >= 3 || w >= 3);
    }

    /**
     * Finds the first neighbouring pair, right or down, whose exchange makes a run through either
     * cell. Checking only right and down visits each neighbouring pair once. Returns null if there
     * is none.
     */
    static int[] swap(int[][] v, int cols, int rows) {
        for (int c = 1; c <= cols; c++)
            for (int r = 1; r <= rows; r++)
                for (int d = 0; d < 2; d++) {
                    int c2 = c + (d == 0 ? 1 : 0), r2 = r + (d == 1 ? 1 : 0);
                    if (c2 > cols || r2 > rows) continue;
                    int t = v[c][r]; v[c][r] = v[c2][r2]; v[c2][r2] = t;
                    boolean ok = run(v, c, r, cols, rows) || run(v, c2, r2, cols, rows);
                    // The exchange is undone before returning, so v comes back as it went in.
                    t = v[c][r]; v[c][r] = v[c2][r2]; v[c2][r2] = t;
                    if (ok) return new int[] {c, r, c2, r2};
                }
        return null;
    }
}
