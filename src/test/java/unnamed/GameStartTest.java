package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import app.start.STA;

/** The game starts, its main menu and the menu's screens, pause, and the saved settings. */
public class GameStartTest extends MidletTest {
    /**
     * Vectors, since the watch thread adds while the tests read.
     */
    static final List<Integer> scenes = new Vector<Integer>();
    static final List<Integer> logoStates = new Vector<Integer>();
    /** What the game asked of the device: platformRequest URLs, and "destroyed" for notifyDestroyed (not passed on). */
    static final List<String> device = new Vector<String>();
    static boolean firstTip;
    static int startVolume;
    static byte[] firstRecord;

    /** Starts the game once (watching its scenes) and brings it to the main menu, cursor on the first entry. */
    static synchronized GameCanvas menu() throws Exception {
        if (scenes.isEmpty()) {
            startMidlet();
            // Records each change of scene and each distinct loadState once, as the game's loop
            // goes through them.
            Thread watch = new Thread(() -> {
                while (true) {
                    int s = GameCanvas.sceneId;
                    if (scenes.isEmpty() || scenes.get(scenes.size() - 1) != s) {
                        scenes.add(s);
                    }
                    if (!logoStates.contains(LoadingScreen.loadState)) {
                        logoStates.add(LoadingScreen.loadState);
                    }
                    Thread.yield();
                }
            });
            watch.setDaemon(true);
            watch.start();
            final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
            // notifyDestroyed and destroyMIDletContext are recorded or swallowed so one started
            // MIDlet serves every test; platformRequest is recorded and still passed on.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                    new Class[] {MicroEmulator.class}, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                            if (m.getName().equals("notifyDestroyed")) {
                                device.add("destroyed");
                                return null;
                            }
                            if (m.getName().equals("destroyMIDletContext")) {
                                return null;
                            }
                            if (m.getName().equals("platformRequest")) {
                                device.add((String) a[0]);
                            }
                            return m.invoke(emulator, a);
                        }
                    }));
            Field contexts = MIDletBridge.class.getDeclaredField("midletContexts");
            contexts.setAccessible(true);
            // A copy of the context map whose remove does nothing, so the MIDlet stays registered
            // after it asks to end.
            contexts.set(null, new HashMap<Object, Object>((Map<?, ?>) contexts.get(null)) {
                public Object remove(Object midlet) {
                    return null;   // the game stays after notifyDestroyed
                }
            });
            scene(4);
            // Left soft key on the sound question: sound on, full volume.
            go(-6, 0);
            startVolume = MainCanvas.musicLevel;
            // Read before the menu, which is the first run's record as the loading steps wrote it.
            firstRecord = saved("AMlink_v1");
            pressUntil(-5, "menu", () -> GameCanvas.sceneId == 2);
            await("first-run tip", () -> ((GameCanvas) engine()).overlayShown);
            firstTip = ((GameCanvas) engine()).sceneView.screenState == 1;
        }
        GameCanvas g = (GameCanvas) engine();
        // The overlay is cleared before and after the menu request, and the wait covers the
        // slide-in (menuLocked true, then false), so each test starts from the same screen.
        g.overlayShown = false;
        GameCanvas.requestScene(2);
        await("menu", () -> GameCanvas.sceneId == 2 && g.sceneView.menuLocked);
        await("menu slid in", () -> !g.sceneView.menuLocked);
        g.overlayShown = false;
        g.menuSel = 0;
        g.sceneView.menuScroll = 0;
        return g;
    }

    /** Presses the key until the game's loop has made the condition true (screens ignore keys while they slide in). */
    static void pressUntil(int key, String what, Condition c) throws Exception {
        // Up to 40 presses, 150 ms apart, then a final wait that fails the test if the condition
        // is still false.
        for (int i = 0; i < 40 && !c.met(); i++) {
            press(key);
            Thread.sleep(150);
        }
        await(what, c);
    }

    /** A key that the screen takes at once, and the scene it leads to. */
    static void go(int key, int id) throws Exception {
        key(key);
        scene(id);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Entry n of the "raw" file (BinResource format: u8 K, u16 N+K, N offsets, data; entry: short count, count UTFs). */
    static List<String> raw(int n) throws Exception {
        DataInputStream in = new DataInputStream(GameStartTest.class.getResourceAsStream("/raw"));
        int k = in.readUnsignedByte();
        int count = in.readUnsignedShort() - k;
        int[] off = new int[count];
        for (int i = 0; i < count; i++) {
            // count is N; the last offset is the data's length, so entry n ends at off[n + 1] and
            // n must be below count - 1.
            off[i] = in.readInt() - k * i;
        }
        byte[] data = new byte[off[count - 1]];
        in.readFully(data);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] - k);
        }
        DataInputStream e = new DataInputStream(new java.io.ByteArrayInputStream(data, off[n], off[n + 1] - off[n]));
        List<String> lines = new ArrayList<String>();
        for (int i = e.readShort(); i > 0; i--) {
            lines.add(e.readUTF());
        }
        return lines;
    }

    static List<String> talk(GameCanvas g) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < g.talk.size; i++) {
            lines.add(g.talk.getText(i));
        }
        return lines;
    }

    @Test
    public void startGoesThroughLogoLoadingSoundQuestionAndTitleToTheMenu() throws Exception {
        menu();
        // Scene order from start: -1, 5, 4, 0, then the menu 2.
        assertEquals(Arrays.asList(-1, 5, 4, 0, 2), scenes.subList(0, 5));
        assertTrue("logo shown and flashed", logoStates.containsAll(Arrays.asList(10, 1, 2, -1)));
        assertEquals("left soft key: sound on at full volume", 100, startVolume);
        assertTrue("first run: the menu's tip", firstTip);
        assertEquals("first run made the 257-byte record", 257, firstRecord.length);
        assertEquals("first run's default volumes saved", 5, firstRecord[217]);
        assertEquals(5, firstRecord[218]);
    }

    @Test
    public void soundQuestionRightSoftKeyTurnsSoundOff() throws Exception {
        GameCanvas g = menu();
        GameCanvas.requestScene(4);
        scene(4);
        go(-7, 0);
        assertEquals(0, MainCanvas.musicLevel);
        assertEquals(0, g.sceneView.musicVolume);
        GameCanvas.requestScene(4);
        scene(4);
        go(-6, 0);
        assertTrue(g.sceneView.musicVolume > 0);
        // musicVolume counts 0..5 steps of 20: 4 reads back as 80.
        assertEquals("yes reads the saved volume back", g.sceneView.musicVolume * 20, MainCanvas.musicLevel);
    }

    @Test
    public void mainMenuArrowsMoveAndEachEntryOpensItsScreen() throws Exception {
        // The scene each entry opens; entry 2 asks the game-centre question (screenState 47)
        // instead.
        int[] opens = {14, 26, 2, 3, 23, 29};
        for (int entry = 0; entry < opens.length; entry++) {
            GameCanvas g = menu();
            key(-1);
            assertEquals("up stops at the top", 0, g.menuSel);
            for (int i = 0; i < entry; i++) {
                key(-2);
            }
            // The list scrolls, so the entry is menuSel plus menuScroll.
            assertEquals(entry, g.menuSel + g.sceneView.menuScroll);
            if (entry == 2) {
                key(-6);
                await("game centre question", () -> g.overlayShown && g.sceneView.screenState == 47);
            } else {
                go(-6, opens[entry]);
            }
        }
        assertTrue("exit entry: quitting", (Boolean) get(engine(), "quitConfirmed"));
    }

    @Test
    public void gameCentreOpensGameCenterUrlAndEndsTheMidlet() throws Exception {
        GameCanvas g = menu();
        key(-2);
        key(-2);
        key(-6);
        await("question", () -> g.overlayShown && g.sceneView.screenState == 47);
        device.clear();
        key(-6);
        await("ended", () -> device.contains("destroyed"));
        // The GameCenterUrl property goes to platformRequest, and only then does the MIDlet ask to
        // end.
        assertEquals(Arrays.asList(STA.instance.getAppProperty("GameCenterUrl"), "destroyed"), device);
    }

    @Test
    public void aboutAndRulesShowTheirRawTextsAndScrollWithinBounds() throws Exception {
        // Each page: presses of down, the scene it opens, and its entry in "raw".
        int[][] pages = {{3, 3, 4}, {4, 23, 0}};
        for (int[] page : pages) {
            GameCanvas g = menu();
            for (int i = 0; i < page[0]; i++) {
                key(-2);
            }
            go(-6, page[1]);
            final List<String> text = raw(page[2]);
            await("raw text " + page[2], () -> text.equals(talk(g)));
            // last is the first visible line of the last page; down never goes past it.
            int last = g.talk.size - g.sceneView.visibleLines;
            assertTrue(last > 0);
            for (int i = 0; i < last + 2; i++) {
                key(-2);
            }
            assertEquals("down stops at the last page", last, g.sceneView.firstVisibleLine);
            key(-1);
            assertEquals(last - 1, g.sceneView.firstVisibleLine);
            for (int i = 0; i < last + 1; i++) {
                key(-1);
            }
            assertEquals("up stops at the top", 0, g.sceneView.firstVisibleLine);
            go(-7, 2);
        }
    }

    @Test
    public void moreGamesSwitchesTitlesOpensItsUrlAndEndsOrGoesBack() throws Exception {
        GameCanvas g = menu();
        set(g, "quitConfirmed", false);
        // quitConfirmed was cleared just above: from the menu the right soft key opens 29, and
        // from 29 it goes back to the menu.
        go(-7, 29);
        go(-7, 2);
        menu();
        g.menuSel = 4;
        // menuSel 4 with one line scrolled is entry 5.
        g.sceneView.menuScroll = 1;
        go(-6, 29);
        key(-3);
        final int book = (Integer) get(g, "selectedGame");
        key(-4);
        // Titles cycle 1..3: after 3 comes 3 % 3 + 1 = 1.
        await("next title", () -> (Integer) get(g, "selectedGame") == book % 3 + 1);
        key(-6);
        await("download question", () -> g.overlayShown && g.sceneView.screenState == 52);
        device.clear();
        int chosen = (Integer) get(g, "selectedGame");
        key(-6);
        await("ended", () -> device.contains("destroyed"));
        // The URL is the "Tj" + title + "Url" app property.
        assertEquals(Arrays.asList(STA.instance.getAppProperty("Tj" + chosen + "Url"), "destroyed"), device);
        assertEquals("http://example.com/game" + chosen, device.get(0));
        device.clear();
        key(-7);
        await("quit", () -> device.contains("destroyed"));
        assertEquals(29, GameCanvas.sceneId);
    }

    @Test
    public void optionsChangeTheVolumesWhichAreSavedAndReadBackOnTheNextStart() throws Exception {
        GameCanvas g = menu();
        // Marked unseen so the settings screen shows its tip again.
        g.visitedScenes[5] = false;
        key(-2);
        go(-6, 26);
        await("tip", () -> g.overlayShown && g.panelOpen);
        assertEquals("the settings screen's help", String.join("", raw(11)), String.join("", talk(g)));
        key(-6);
        await("tip read", () -> !g.overlayShown);
        g.sceneView.musicVolume = 5;
        // Left lowers the selected volume one step: music 5 to 4 is level 80, and effects 100 to
        // 60 take two presses.
        key(-3);
        assertEquals(4, g.sceneView.musicVolume);
        assertEquals(80, MainCanvas.musicLevel);
        key(-2);
        GameCanvas.soundLevel = 100;
        key(-3);
        key(-3);
        assertEquals(60, GameCanvas.soundLevel);
        go(-7, 2);
        byte[] rec = saved("AMlink_v1");
        assertEquals(4, rec[217]);
        assertEquals(3, rec[218]);
        // visitedScenes[n] is saved at byte 9 + n; the volumes in steps at 217 (music) and 218
        // (effects).
        assertEquals("tip read", 1, rec[9 + 5]);
        // the next start's loading steps 1 and 3 read the record store back
        MainCanvas.musicLevel = 100;
        GameCanvas.soundLevel = 0;
        g.sceneView.musicVolume = g.sceneView.effectVolume = 0;
        g.visitedScenes[5] = false;
        g.loadScene(10);
        g.loadScene(30);
        assertEquals(4, g.sceneView.musicVolume);
        assertEquals(80, MainCanvas.musicLevel);
        assertEquals(60, GameCanvas.soundLevel);
        assertTrue(g.visitedScenes[5]);
        // music off (0) reads back as full volume; the saved effects level is kept
        menu();
        key(-2);
        go(-6, 26);
        // Right raises effects from 60 to 80; up selects music, and four lefts take it from 4 to
        // 0.
        key(-4);
        key(-1);
        for (int i = 0; i < 4; i++) {
            key(-3);
        }
        go(-7, 2);
        MainCanvas.musicLevel = 100;
        g.loadScene(10);
        g.loadScene(30);
        assertEquals(5, g.sceneView.musicVolume);
        assertEquals(80, GameCanvas.soundLevel);
    }

    @Test
    public void modeSelectTipShowsOnceAndTheChallengeEntryShowsTheStatsScreen() throws Exception {
        GameCanvas g = menu();
        g.visitedScenes[1] = false;
        go(-6, 14);
        await("tip", () -> g.overlayShown && g.panelOpen);
        assertEquals(2, g.sceneView.screenState);
        assertEquals(String.join("", raw(7)), String.join("", talk(g)));
        key(-7);
        await("tip closed", () -> !g.overlayShown);
        go(-7, 2);
        menu();
        go(-6, 14);
        set(g.sceneView, "modeSel", 6);
        // modeSel 6 is the challenge entry; it opens scene 27 with stage 14.
        go(-6, 27);
        assertFalse("tip shown once", g.overlayShown);
        assertEquals(14, g.state.stage);
        // The first visit gives 5 hammers, saved at byte 219.
        await("first run's 5 hammers", () -> g.sceneView.coins == 5);
        assertEquals(5, saved("AMlink_v1")[219]);
        go(-7, 14);
    }

    @Test
    public void hiddenCanvasShowsThePauseScreenAndLeftSoftKeyResumes() throws Exception {
        GameCanvas g = menu();
        // While paused, the pause screen takes every key, so the menu cursor and scene stay put.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) get(MainCanvas.class, "paused"));
        pressTaken(-2);
        pressTaken(-7);
        assertEquals("paused: keys don't reach the menu", 0, g.menuSel);
        assertEquals(2, GameCanvas.sceneId);
        pressTaken(-6);
        await("resumed", () -> !(Boolean) get(MainCanvas.class, "paused"));
        key(-2);
        assertEquals(1, g.menuSel);
    }
}
