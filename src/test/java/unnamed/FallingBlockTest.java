package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The falling-block mode (stage 11) from mode select through the game's keys, and OpponentData's rules as GameScene uses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FallingBlockTest extends MidletTest {
    /**
     * g and o are shared across the tests; name order makes a_ run before b_.
     */
    static GameCanvas g;
    static OpponentData o;

    /** A new game of stage 11 from mode select (or from the score panel's "continue"), natural falling stopped. */
    static void enter() throws Exception {
        startMidlet();
        g = (GameCanvas) engine();
        // State 27 is the score panel; its left soft key starts the next game.
        if (g.state != null && g.state.state == 27) {
            key(-6);
        } else {
            await("sound question", new Condition() {
                public boolean met() {
                    return LoadingScreen.loadState >= 0 || GameCanvas.sceneId > 0;
                }
            });
            for (int i = 0; i < 40 && GameCanvas.sceneId != 2; i++) {
                key(-7);
                Thread.sleep(300);
            }
            tips();
            key(-5);
            scene(14);
            tips();
            for (int i = 0; i < 3; i++) {
                key(-2);
            }
            key(-5);
        }
        scene(13);
        tips();
        key(-5);
        scene(6);
        state(1);
        tips();
        // timeStep 0 stops natural falling, so the pieces move only by key.
        g.state.timeStep = 0;
        o = g.state.fallingBlock;
    }

    static void fill(int fromRow, int toRow, int skipCol) {
        for (int y = fromRow; y <= toRow; y++) {
            for (int x = 1; x < 11; x++) {
                // skipCol 0 fills all 10 columns; any other value leaves a one-column gap.
                o.grid[x][y] = x == skipCol ? 0 : 1;
            }
        }
    }

    @Test
    public void a_playsFromModeSelectToScorePanel() throws Exception {
        enter();
        // the in-game menu has no activation entry in this mode: up from the top wraps 返回主菜单, 返回上级菜单, 声音设置
        key(-6);
        state(28);
        key(-1);
        key(-1);
        key(-1);
        assertEquals(3, (int) get(g.sceneView, "rowSel"));
        key(-7);
        state(1);
        int x = o.pieceX, y = o.pieceY, r = o.rotation;
        key(52);
        assertEquals(x - 1, o.pieceX);
        key(54);
        key(54);
        assertEquals(x + 1, o.pieceX);
        key(53);
        assertEquals((r + 1) % 4, o.rotation);
        key(56);
        assertEquals(y + 1, o.pieceY);
        // 2 drops to the floor: first time the hold tip, then the next piece enters (state 22)
        int type = o.nextTypes[0];
        key(50);
        int cells = 0;
        for (int i = 0; i < 12 * 26; i++) {
            // i / 26 is the column and i % 26 the row; after a drop to the floor the 4 cells lie
            // in rows 22..25.
            cells += o.grid[i / 26][i % 26] > 0 && i % 26 >= 22 ? 1 : 0;
        }
        assertEquals(4, cells);
        assertEquals(type, o.pieceType);
        assertEquals(42, g.sceneView.screenState);
        tips();
        key(50);
        state(1);
        // * holds the piece (all 4 blocks fly down to the box), * again releases it (up to the queue's front)
        type = o.pieceType;
        key(42);
        state(1);
        assertEquals(type, o.heldType);
        for (int i = 0; i < 4; i++) {
            assertTrue(o.flyOffsetY[i] >= 32);
        }
        key(42);
        state(1);
        assertEquals(-1, o.heldType);
        assertEquals(type, o.nextTypes[0]);
        for (int i = 0; i < 4; i++) {
            assertTrue(o.flyOffsetY[i] < 0);
        }
        // two full rows under an O: cleared (state 9) for 30, the rows above come down
        o.grid = new int[12][26];
        // Rows 24 and 25 are full except columns 1 and 2, which an O placed at pieceX 1 fills; the
        // block at row 23 falls two rows to 25.
        fill(24, 25, 1);
        o.grid[2][24] = o.grid[2][25] = 0;
        o.grid[4][23] = 1;
        o.pieceType = 3;
        o.rotation = 0;
        o.pieceX = 1;
        int score = o.score;
        key(50);
        assertEquals(score + 30, o.score);
        state(1);
        assertEquals(0, o.grid[4][23]);
        assertEquals(1, o.grid[4][25]);
        assertEquals(0, o.grid[5][25]);
        // the level rises when the score since the last level-up reaches 100
        o.score = o.lastLevelScore + 100;
        g.state.timeStep = 8;
        await("level 2", new Condition() {
            public boolean met() {
                return o.level == 2;
            }
        });
        state(1);
        g.state.timeStep = 0;
        // rows reaching the top line: game over, then 5 shows the score panel with the score
        o.grid[10][5] = 1;
        g.state.timeStep = 8;
        state(26);
        key(53);
        state(27);
        assertEquals(o.score, (int) get(g.sceneView, "panelScore"));
    }

    @Test
    public void b_placingRotatingAndClearingRules() throws Exception {
        enter();
        o.pieceType = 0; // I, vertical in column pieceX + 2
        assertEquals(1, o.canPlace(-1, 22, 0, 1));
        assertEquals(-1, o.canPlace(-2, 22, 0, 1));
        assertEquals(-1, o.canPlace(9, 22, 0, 1));
        assertEquals(-1, o.canPlace(0, 23, 0, 1));
        o.grid[1][25] = 2;
        assertEquals(0, o.canPlace(-1, 22, 0, 1));
        // 5 does not turn a vertical I at the wall out of the grid
        o.rotation = 1;
        o.pieceX = -1;
        o.pieceY = 6;
        key(53);
        assertEquals(1, o.rotation);
        // full rows clear, at most 4 at once, and a row with a gap stays
        o.grid = new int[12][26];
        // Rows 21..25 are full and row 20 has a gap in column 3; only the first four full rows,
        // 21..24, clear, and row 20 comes down four rows to 24.
        fill(20, 25, 3);
        fill(21, 25, 0);
        o.score = 0;
        o.placePiece(1, 10, 3, 0);
        assertEquals(4, o.clearedCount);
        assertEquals(100, o.score);
        assertEquals(21, o.clearedRows[0]);
        state(1);
        assertEquals(0, o.grid[3][24]);
    }
}
