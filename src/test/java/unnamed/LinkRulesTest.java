package unnamed;

import static org.junit.Assert.*;
import static unnamed.LinkModesTest.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The link rules on a running game (one game a class): items, deadlock shuffle, in-game menu popups, loss, trial lock, challenge. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkRulesTest extends MidletTest {
    /**
     * Counts every non-zero cell, negatives such as hint tiles and eggs included.
     */
    static int tiles(GameBoard b) {
        int n = 0;
        for (int c = 1; c <= b.cols; c++) {
            for (int r = 1; r <= b.rows; r++) {
                n += b.grid.grid[c][r] != 0 ? 1 : 0;
            }
        }
        return n;
    }

    /** Empties the board but for the given tiles (col, row, value triples). */
    static void board(int... t) throws Exception {
        // Edited between frames, so the game never sees a half-written board.
        between(() -> {
            int[][] v = g.state.board.grid.grid;
            for (int c = 1; c <= g.state.board.cols; c++) {
                // Clears rows 0..rows+1 of each playable column. Columns 0 and cols+1 are left as
                // they are.
                java.util.Arrays.fill(v[c], 0);
            }
            for (int i = 0; i < t.length; i += 3) {
                v[t[i]][t[i + 1]] = t[i + 2];
            }
        });
    }

    /**
     * Opens the in-game menu (28), moves rowSel to the row, and confirms. The popup (29) must then
     * be the given screenState. Rows above 4 are reached upward, the rest downward.
     */
    static void menu(int row, int popup) throws Exception {
        tips();
        key(-6);
        state(28);
        while ((Integer) get(g.sceneView, "rowSel") != row) {
            key(row > 4 ? -1 : -2);
        }
        key(-5);
        state(29);
        assertEquals(popup, g.sceneView.screenState);
    }

    /**
     * Waits until the item's count reaches left, so the item was taken, then for play to resume.
     */
    static void item(int key, final int kind, final int left) throws Exception {
        key(key);
        await("item used", new Condition() {
            public boolean met() {
                return g.state.board.powerCounts[kind] == left;
            }
        });
        state(1);
    }

    @Test
    public void a_itemsHintRemovesPushesTimerAndWashes() throws Exception {
        playLevel(0);
        final GameBoard b = g.state.board;
        final int[][] v = b.grid.grid;
        b.powerCounts[0] = 1;
        int[] h = hint();
        final int kind = v[h[0]][h[1]];
        final long same = count(v, kind);
        // 42, 48 and 35 are MIDP's KEY_STAR, KEY_NUM0 and KEY_POUND: hint, push-back and wash
        // here.
        key(42);
        // counted between frames, before play resumes: tiles slide after it, and a board left with no pair is dealt again
        await("hinted pair removed", () -> counted(v, kind) == same - 2);
        assertEquals(kind == -1 ? 1 : 0, b.powerCounts[0]); // used; two hint tiles (-1) give one
        state(1);
        b.powerCounts[1] = 1;
        // 80 is set so that a push to at least 88 shows the item acted.
        g.state.chaserRole.posX = 80;
        item(48, 1, 0);
        await("chaser pushed back", new Condition() {
            public boolean met() {
                return g.state.chaserRole.posX >= 88;
            }
        });
        b.powerCounts[2] = 1;
        // A wash keeps the tile count and moves tiles. A linkable pair must remain afterwards.
        int[][] before = copy(v);
        int n = tiles(b);
        item(35, 2, 0);
        assertEquals(n, tiles(b));
        assertFalse("washed", java.util.Arrays.deepEquals(before, v));
        assertNotNull(hint());
    }

    @Test
    public void b_itemsNeedCountsUnlessUnlimitedAndStarWithoutPairKeepsPlaying() throws Exception {
        final GameBoard b = g.state.board;
        final int[][] v = b.grid.grid;
        tips();
        between(() -> b.powerCounts[0] = 0); // a_'s hinted pair may have been two hint tiles (-1), which give one back
        int[][] before = copy(v);
        key(42);
        // With no count left, only the notEnough flag rises. Play and the board stay unchanged.
        await("not enough", () -> (Boolean) get(b, "notEnough"));
        assertEquals(1, g.state.state);
        assertTrue(java.util.Arrays.deepEquals(before, v));
        BillingService.setPaid(true); // unlimited items: the in-game menu's order, answered paid
        key(-6);
        // Row 4 of the in-game menu is the order for unlimited items.
        while ((Integer) get(g.sceneView, "rowSel") != 4) {
            key(-2);
        }
        key(-5); // offer 30: to its end, send
        key(-2);
        key(-6);
        await("paid", () -> g.vipMode);
        key(-7); // the sending popup, the menu
        key(-7);
        state(1);
        int[] h = hint();
        final int kind = v[h[0]][h[1]];
        final long same = count(v, kind);
        key(42);
        await("unlimited hint removes", () -> counted(v, kind) == same - 2);
        assertEquals(kind == -1 ? 1 : 0, b.powerCounts[0]); // two hint tiles (-1) give one
        state(1);
        tips();
        // Two lone tiles of different kinds, 1 and 2, so the hint has no pair to take.
        board(1, 1, 1, 3, 1, 2);
        key(42);
        Thread.sleep(300);
        tips();
        state(1);
        final int f = MainCanvas.frameCount;
        // Frames keep advancing, so the game did not stop on the empty hint.
        await("still running", () -> MainCanvas.frameCount > f + 2);
        assertEquals("both tiles kept, dealt as a pair", v[1][1], v[3][1]);
    }

    @Test
    public void c_deadlockedBoardIsShuffledOnEnteringPlay() throws Exception {
        tips();
        // The board is edited while the menu holds play, so the check happens on entering play.
        key(-6);
        state(28);
        // Six tiles, each a different kind: no pair on the board.
        board(1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 1, 6);
        GameBoard b = g.state.board;
        assertNull(hint());
        key(-7);
        state(1);
        assertEquals(6, tiles(b));
        assertNotNull(hint());
        for (int c = 1; c <= b.cols; c++) {
            for (int r = 1; r <= b.rows; r++) {
                int same = 0;
                for (int c2 = 1; c2 <= b.cols; c2++) {
                    for (int r2 = 1; r2 <= b.rows; r2++) {
                        same += b.grid.grid[c][r] != 0 && b.grid.grid[c2][r2] == b.grid.grid[c][r] ? 1 : 0;
                    }
                }
                // After the new deal every kind comes in an even number, so the board can be
                // cleared.
                assertTrue(same == 0 || same % 2 == 0);
            }
        }
    }

    @Test
    public void d_menuConfirmsRestartBackAndMainMenu() throws Exception {
        // Row 1, restart (16). Right soft key cancels back to the menu, then it is confirmed for
        // real.
        menu(1, 16);
        key(-7);
        state(28);
        key(-5);
        state(29);
        key(-6);
        await("level restarted", () -> g.state.state == 1 && tiles(g.state.board) == 30);
        assertEquals(0, g.state.board.score);
        // Row 7 (popup 18) leads back to level select.
        menu(7, 18);
        key(-7);
        state(28);
        key(-5);
        state(29);
        key(-6);
        scene(16);
        key(-5);
        scene(6);
        tips();
        state(1);
        // Row 8 (popup 15) leads to the main menu (2).
        menu(8, 15);
        key(-6);
        scene(2);
        Thread.sleep(1000); // the main menu loads
    }

    @Test
    public void e_thirdLossOnTheTopLevelOffersASkip() throws Exception {
        // d_ ended at the main menu, which enter() handles.
        playLevel(0);
        // Two earlier fails, so this loss is the third.
        g.state.failCount = 2;
        timeUp();
        assertEquals(6, g.state.state);
        assertEquals(3, g.state.failCount);
        assertEquals(3, saved("AMlink_v1")[4052 >> 4]);
        key(-5);
        // On the top level open, the third loss brings the skip offer (38). Right soft key
        // declines it.
        assertTrue(g.state.showOverlay);
        assertEquals(38, g.sceneView.screenState);
        key(-7);
        scene(16);
        // the answered skip offer does not act again: the next win shows its panel and opens the next level
        key(-5);
        scene(6);
        tips();
        state(1);
        // A single pair of kind 1, so one link wins.
        board(1, 1, 1, 2, 1, 1);
        playPairs(1);
        state(5);
        key(-5);
        state(27);
        assertEquals(1, g.sceneView.maxLevel);
        key(-5);
        scene(16);
    }

    @Test
    public void f_trialLevelsStayLockedWithoutActivation() throws Exception {
        tips();
        MainCanvas.writeByte((byte) 5, 3521); // five levels passed, as saved and as level select read it
        MainCanvas.writeSaveFile();
        g.sceneView.maxLevel = 5;
        // Right moves the level-select cursor to cell 5.
        while (g.sceneView.currentCell < 5) {
            key(-4);
        }
        assertEquals(5, g.sceneView.currentCell);
        key(-5);
        scene(6);
        tips();
        state(1);
        GameBoard b = g.state.board;
        assertTrue(g.sceneView.exitRequested);
        int[][] before = copy(b.grid.grid);
        // FIRE and each of the three item keys must bring popup 26 and leave the board unchanged.
        for (int k : new int[] {-5, 42, 35, 48}) {
            key(k);
            assertTrue(g.state.showOverlay);
            assertEquals(26, g.sceneView.screenState);
            key(-7);
            assertFalse(g.state.showOverlay);
        }
        assertTrue(java.util.Arrays.deepEquals(before, b.grid.grid));
        key(-6);
        state(28);
        key(-5);
        state(1);
        assertTrue("still locked", g.sceneView.exitRequested);
        timeUp();
        key(-5);
        scene(16);
    }

    @Test
    public void g_challengeHammerBreaksEggsBonusScoresClearedBoardIsRedealt() throws Exception {
        // f_ left the game at level select. Right soft key goes back to mode select.
        key(-7);
        scene(14);
        enter(6);
        scene(27);
        tips();
        key(-5);
        scene(6);
        tips();
        state(1);
        final GameBoard b = g.state.board;
        int[][] v = b.grid.grid;
        assertEquals(5, g.sceneView.coins);
        final int items = b.powerCounts[0] + b.powerCounts[1] + b.powerCounts[2];
        // -5 is an egg. Tapping it spends a coin (5 to 4, saved) and gives one item.
        v[2][2] = -5;
        tap(2, 2);
        await("egg broken", () -> b.powerCounts[0] + b.powerCounts[1] + b.powerCounts[2] == items + 1);
        assertEquals(4, g.sceneView.coins);
        assertEquals(4, saved("AMlink_v1")[3505 >> 4]);
        state(1);
        tips();
        // With no coins, tapping brings popup 14 and the egg stays.
        g.sceneView.coins = 0;
        v[3][3] = -5;
        tap(3, 3);
        assertTrue(g.state.showOverlay);
        assertEquals(14, g.sceneView.screenState);
        assertEquals(-5, v[3][3]);
        tips();
        b.powerCounts[2] = 1;
        item(35, 2, 0);
        assertEquals("the wash keeps the egg", -5, v[3][3]);
        int score = b.score;
        // The -4 tile scores 60 when tapped.
        v[4][4] = -4;
        tap(4, 4);
        assertEquals(score + 60, b.score);
        int level = b.stage;
        board(1, 1, 1, 2, 1, 1);
        // Hidden tiles are emptied too, so linking the last pair leaves the board clear and it is
        // dealt again.
        java.util.Arrays.stream((int[][]) get(b, "hiddenTiles")).forEach(a -> java.util.Arrays.fill(a, 0));
        playPairs(1);
        await("re-dealt", () -> g.state.state == 1 && tiles(b) > 2);
        // The new deal raises the stage by one and fills every cell.
        assertEquals(level + 1, b.stage);
        assertEquals(b.cols * b.rows, tiles(b));
        assertNotNull(hint());
    }

    static long count(int[][] v, int kind) {
        return java.util.Arrays.stream(v).flatMapToInt(java.util.Arrays::stream).filter(x -> x == kind).count();
    }

    /** count, between two of the game's frames. */
    static long counted(int[][] v, int kind) throws Exception {
        final long[] n = new long[1];
        between(() -> n[0] = count(v, kind));
        return n[0];
    }

    static int[][] copy(int[][] v) {
        int[][] c = new int[v.length][];
        for (int i = 0; i < v.length; i++) {
            c[i] = v[i].clone();
        }
        return c;
    }
}
