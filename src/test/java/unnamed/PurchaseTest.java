package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Purchases from the offers of the challenge menu and the in-game menu, through SmsSender and the billing stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends MidletTest {
    /**
     * Set by a_ and reused by b_. NAME_ASCENDING makes b_ run after a_, in the same game and in
     * the state a_ leaves.
     */
    static GameCanvas g;

    /**
     * Presses k up to 30 times, 300 ms apart, until the scene is reached. The extra 500 ms gives
     * the new scene time before the next key.
     */
    static void until(int k, final int scene) throws Exception {
        for (int i = 0; i < 30 && GameCanvas.sceneId != scene; i++) {
            key(k);
            Thread.sleep(300);
        }
        assertEquals(scene, GameCanvas.sceneId);
        Thread.sleep(500);
    }

    /** Moves the menu cursor (the challenge menu's row, the in-game menu's item) down to the row and presses FIRE. */
    static void choose(int row) throws Exception {
        // At most 10 Down presses, so a row that is never reached fails the assertion instead of
        // looping.
        for (int i = 0; i < 10 && (int) get(g.sceneView, "rowSel") != row; i++) {
            key(-2);
        }
        assertEquals(row, get(g.sceneView, "rowSel"));
        key(-5);
    }

    /** From play, the left soft key opens the in-game menu. */
    static void openShop() throws Exception {
        await("play", new Condition() {
            public boolean met() {
                return g.state.state == 1 && !g.state.showOverlay;
            }
        });
        key(-6);
        assertEquals(28, g.state.state);
    }

    @Test
    public void a_unpaidOrdersFailAndGrantNothing() throws Exception {
        startMidlet();
        await("engine", new Condition() {
            public boolean met() throws Exception {
                return engine() != null && ((GameCanvas) engine()).sceneView != null;
            }
        });
        g = (GameCanvas) engine();
        until(-7, 0);
        for (int i = 0; i < g.visitedScenes.length; i++) {
            g.visitedScenes[i] = true;
        }
        g.state.saveSettings();
        until(-5, 2);
        until(-5, 14);
        key(-1);
        until(-5, 27);
        // The failed orders below must leave this coin count unchanged.
        int coins = g.sceneView.coins;
        // challenge menu: activation, unlimited items, unlimited hammers
        for (int row = 3; row <= 5; row++) {
            // The saved record must be byte-for-byte the same after each failed order.
            byte[] before = saved("AMlink_v1");
            choose(row);
            // Row 3 shows 26, row 4 shows 30, row 5 shows 31.
            assertEquals(new int[] {26, 30, 31}[row - 3], g.sceneView.screenState);
            key(-6);
            assertEquals(29, g.sceneView.screenState);
            assertEquals("发送失败！", g.talk.getText(0));
            key(-6);
            assertFalse(g.overlayShown);
            assertEquals(27, GameCanvas.sceneId);
            assertArrayEquals(before, saved("AMlink_v1"));
        }
        choose(0);
        until(-5, 6);
        // in-game menu: unlimited items, unlimited hammers, activation (Down reads to the offer's end, then the left key)
        for (int item = 4; item <= 6; item++) {
            byte[] before = saved("AMlink_v1");
            openShop();
            choose(item);
            // Item 4 shows 30, item 5 shows 31, item 6 shows 26: the same screens as the challenge
            // menu, in another order.
            assertEquals(new int[] {30, 31, 26}[item - 4], g.sceneView.screenState);
            key(-2);
            key(-6);
            assertEquals(29, g.sceneView.screenState);
            assertEquals("发送失败！", g.talk.getText(0));
            key(-6);
            assertFalse(g.state.showOverlay);
            assertArrayEquals(before, saved("AMlink_v1"));
        }
        assertEquals(coins, g.sceneView.coins);
        assertFalse(g.purchaseDone || g.paidFlag || g.vipMode || g.menuReady);
    }

    @Test
    public void b_paidOrdersGrantAndSave() throws Exception {
        // Every order from here on is paid.
        BillingService.setPaid(true);
        int coins = g.sceneView.coins;
        openShop();
        // the first paid order activates, the second buys the hammers
        choose(6);
        key(-2);
        key(-6);
        assertEquals(26, g.sceneView.screenState);
        assertTrue(g.paidFlag);
        // The cursor is still on item 6, so only items 5 and 4 need choose.
        for (int item = 6; item >= 4; item--) {
            if (item < 6) {
                choose(item);
            }
            key(-2);
            key(-6);
            assertEquals(28, g.sceneView.screenState);
            assertEquals("发送成功！", g.talk.getText(0));
            key(-6);
            // Item 4 ends on 34, item 5 on 35, item 6 on 33.
            assertEquals(new int[] {34, 35, 33}[item - 4], g.sceneView.screenState);
            key(-6);
            assertFalse(g.state.showOverlay);
            assertEquals(28, g.state.state);
        }
        // The three paid orders together add exactly 10 coins.
        assertEquals(coins + 10, g.sceneView.coins);
        assertTrue(g.purchaseDone && g.vipMode && g.menuReady);
        byte[] data = saved("AMlink_v1");
        // Offsets are shifted right by 4: 3505 >> 4 = 219, so the coins are the signed byte at
        // 219. This holds only while coins + 10 is at most 127.
        assertEquals(coins + 10, data[3505 >> 4]);
        // 3809, 3825, 3937 and 3953 >> 4 give bytes 238, 239, 246 and 247. The AND is 1 only when
        // each has its low bit set and they share no other bit.
        assertEquals(1, data[3809 >> 4] & data[3825 >> 4] & data[3937 >> 4] & data[3953 >> 4]);
    }
}
