package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ranking scenes 60000-60005 in the running game, through RankCanvas, NetClient and the SDK to the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankTest extends MidletTest {
    /**
     * NAME_ASCENDING order: a_ logs 10001 in for b_ and d_, and e_ stops the server, so it must
     * come last.
     */
    static GameCanvas g;
    static RankCanvas rank;
    static NetClient client;

    /**
     * The two players are written straight into the server before the midlet starts, so the first
     * list already has rows.
     */
    @BeforeClass
    public static void start() throws Exception {
        // two players already on the server: 20001 (300) and 20002 (200, stats with no time field)
        upload(login("20001"), "20001", "300", "9|1|00:03:00|");
        upload(login("20002"), "20002", "200", "4|0|");
        startMidlet();
        await("sound question", new Condition() {
            public boolean met() throws Exception {
                return engine() != null && ((GameCanvas) engine()).rankCanvas != null && GameCanvas.sceneId == 4;
            }
        });
        g = (GameCanvas) engine();
        rank = g.rankCanvas;
        client = (NetClient) get(rank, "client");
        key(-7);   // no sound
        scene(0);
        stats();
    }

    /** The stand-in answers a page as to a request with these parameters. */
    static String ask(String page, String... kv) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        // answer is package-private in another package, hence setAccessible. The call skips HTTP
        // and the packet decryption; the session comes only from _uid and _sid in the map.
        Method answer = server.getClass().getDeclaredMethod("answer", String.class, Map.class);
        answer.setAccessible(true);
        return (String) answer.invoke(server, page, p);
    }

    static String login(String uin) throws Exception {
        String r = ask("login", "uin", uin, "pwd", "x");
        // 14 is the length of "_sid" value=" with its quotes, so i is the sid's first character.
        // The reply must hold that cache tag.
        int i = r.indexOf("\"_sid\" value=\"") + 14;
        return r.substring(i, r.indexOf('"', i));
    }

    static void upload(String sid, String uin, String score, String data) throws Exception {
        // The stats text goes in oppName, which the server keeps as the player's data when no
        // dataValue or data is sent.
        ask("uploadData", "_uid", uin, "_sid", sid, "score", score, "oppName", data);
    }

    /** What the stand-in keeps of a player (field of its Account) or of a challenge (by the challenger's uin). */
    static Object kept(String map, String key, String field) throws Exception {
        // A missing player or challenge gives null, so a removed challenge can be asserted as
        // null.
        Object o = ((Map<?, ?>) get(server, map)).get(key);
        return o == null ? null : get(o, field);
    }

    static int num(String name) throws Exception {
        return (int) get(rank, name);
    }

    static void state(final String field, final int value) throws Exception {
        await(field + " " + value, new Condition() {
            public boolean met() throws Exception {
                return num(field) == value;
            }
        });
    }

    /** The challenge mode's stats screen (scene 27), as mode select opens it. */
    static void stats() throws Exception {
        // Stage 14 is the stage playToPanel and d_ wait for.
        g.state.stage = 14;
        GameCanvas.requestScene(27);
        scene(27);
    }

    /** Opens entry `row` of the stats screen (the cursor starts on the first). */
    static void entry(int row) throws Exception {
        // Rows used: 0 starts a challenge game, 1 opens the ranking (60000), 2 the challenge list
        // (60002, or 60003 once logged in).
        for (int i = 0; i < row; i++) {
            key(-2);
        }
        key(-5);
    }

    /** The SDK's login page: fills its lv=1 inputs through the emulator's TextBox and presses its button. */
    static void sdkLogin(String uin, String pwd) throws Exception {
        // Waits for the label and for loadState 0, the same readiness SdkTest.shows checks.
        final AccountScreen s = client.screen.view.getCanvas();
        await("login page", new Condition() {
            public boolean met() throws Exception {
                frame();
                for (int i = 0; i < s.items.size(); i++) {
                    Object o = s.items.elementAt(i);
                    if (o instanceof TextElement && "QQ号码:".equals(((TextElement) o).text)) {
                        return s.loader.loadState == 0;
                    }
                }
                return false;
            }
        });
        String[] texts = {uin, pwd};
        // FIRE opens the TextBox for the focused input, the left command confirms it, and Down
        // moves on. After both inputs, FIRE presses the button.
        for (int i = 0; i < 2; i++) {
            sdkKey(-5);
            TextBox box = (TextBox) current();
            box.setString(texts[i]);
            display().commandAction(s.leftCommand, box);
            sync();
            sdkKey(-2);
        }
        sdkKey(-5);
    }



    @Test
    public void a_notLoggedInLoginThenChallengeList() throws Exception {
        entry(2);   // 联网挑战
        scene(60002);
        // This test needs no saved login; otherwise 60003 opens at once instead of 60002.
        assertTrue(!client.screen.view.hasUid());
        press(-6);
        await("QQ login pages", new Condition() {
            public boolean met() {
                return current() == client.screen.view.getCanvas();
            }
        });
        sdkLogin("10001", "secret");
        scene(60003);   // the game's screen is back, in the challenge list
        state("dataState", 1);
        assertTrue(kept("accounts", "10001", "sid") != null);
        assertEquals("10001", client.player.uid);
        assertEquals("20001", client.rankList[0].uid);
        // The server names a new account "QQ" + uin, since no nickname was uploaded.
        assertEquals("QQ20002", client.rankList[1].nickName);
        key(-7);
        scene(27);
    }

    /** A challenge game whose time runs out, to its score panel. */
    static void playToPanel() throws Exception {
        entry(0);   // 开始挑战
        await("playing", new Condition() {
            public boolean met() {
                return g.state.board != null && g.state.stage == 14 && g.state.state == 1;
            }
        });
        // These values are set directly before the game ends, so the uploaded stats are known.
        g.state.board.score = 250;
        g.state.board.maxCombo = 6;
        g.state.board.hammersUsed = 2;
        g.state.chaserRole.posX = g.state.playerRole.posX;   // the chaser catches up: time is up
        await("over", new Condition() {
            public boolean met() {
                return g.state.state == 26;
            }
        });
        key('5');
        state(27);
    }

    @Test
    public void b_uploadScoreThenRanking() throws Exception {
        playToPanel();
        key(-5);   // the score panel: 是否上传积分？
        assertEquals(13, g.sceneView.screenState);
        key(-7);   // no: the panel again, which goes on without asking again
        state(27);
        key(-5);
        scene(27);
        playToPanel();
        key(-5);
        assertEquals(13, g.sceneView.screenState);
        key(-6);
        scene(60001);
        // The stats text starts with maxCombo 6 and hammersUsed 2: "6|2|".
        assertEquals("6|2|", RankCanvas.resultText.substring(0, 4));
        key(-6);   // upload
        state("uploadStep", 3);
        // 250 is kept because it is 10001's first upload. Later uploads replace it only when not
        // lower.
        assertEquals(Integer.valueOf(250), kept("accounts", "10001", "score"));
        assertEquals(RankCanvas.resultText, kept("accounts", "10001", "data"));
        key(-6);   // the ranking, fetched again
        scene(60000);
        state("listState", 2);
        String[] lines = (String[]) get(rank, "lines");
        // Each line is score|uid, ordered by score: 300, 250, 200.
        assertEquals("300|20001,250|10001,200|20002", lines[0] + "," + lines[1] + "," + lines[2]);
        key(-7);
        scene(27);
    }

    @Test
    public void d_challengeAndGiveUp() throws Exception {
        // At 900, 20003 tops the list once it is fetched again.
        upload(login("20003"), "20003", "900", "");
        entry(2);
        scene(60003);
        state("dataState", 1);
        key(-4);   // the next tab asks again
        assertEquals(2, num("menuIndex"));
        state("dataState", 1);
        key(-3);
        state("dataState", 1);
        assertEquals("20003", client.rankList[0].uid);
        // Down, Down, Up leaves row 1, the second by score after 20003.
        key(-2);
        key(-2);
        key(-1);   // 20001
        assertEquals(1, rank.scroller.currentRow);
        key(-6);
        await("challenge started", new Condition() {
            public boolean met() {
                return GameCanvas.sceneId == 20 && g.state.stage == 14;
            }
        });
        // Challenges are kept under the challenger's uin.
        assertEquals("20001", kept("challenges", "10001", "opp"));
        assertEquals("QQ20001", client.opponent.nickName);
        stats();
        entry(2);
        scene(60003);
        state("dataState", 1);
        key(-2);
        key(-2);
        key(-2);   // 20002, while the challenge of 20001 runs
        key(-6);
        scene(60004);
        // The server refuses a join with code -1 while another challenge runs; the test expects
        // 60004 for that.
        state("connectState", 3);
        key(-7);   // give up 20001
        scene(60005);
        state("giveUpState", 1);
        // Giving up removes the challenge, so nothing is kept for 10001.
        assertEquals(null, kept("challenges", "10001", "opp"));
        key(-6);   // and challenge 20002
        await("challenge started", new Condition() {
            public boolean met() {
                return GameCanvas.sceneId == 20;
            }
        });
        assertEquals("20002", kept("challenges", "10001", "opp"));
        stats();
    }

    @Test
    public void e_serverNotRunning() throws Exception {
        // The server is not started again, which is why this test runs last.
        server.stop();
        entry(1);
        scene(60000);
        state("listState", 3);
        String[] lines = (String[]) get(rank, "lines");
        // The line is also the assertion's message, so a failure shows the text received.
        assertTrue(lines[0], lines[0].startsWith("网络连接失败"));
        key(-7);
        scene(27);
        entry(2);   // the challenge list fails: the SDK's text, then the list's error state
        scene(60003);
        await("message", new Condition() {
            public boolean met() {
                return rank.hasMessage;
            }
        });
        // The first -7 closes the message, the second leaves the list.
        key(-7);
        state("dataState", 2);
        key(-7);
        scene(27);
    }
}
