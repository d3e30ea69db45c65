package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.start.STA;

/** The mbox SDK's jobs, run through ScreenFacade -> GameHost -> AccountScreen and the worker -> the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkTest extends MidletTest {
    /**
     * These fields are shared by the tests in name order. a_ stores the _uid and _sid that later
     * tests use.
     */
    static ScreenFacade sdk;
    static Displayable game;
    static final Vector heard = new Vector();

    @BeforeClass
    public static void facade() throws Exception {
        startMidlet();
        game = current();
        // Every callback is recorded as "id,code", and the tests wait for or read these strings.
        sdk = new ScreenFacade(STA.instance, STA.display, game, new ClickListener() {
            public void onItemAction(int id, StatusCode s) {
                heard.addElement(id + "," + s.code);
            }
        }, 176, 220, -6, -7, 101, 64, "AMlink");
    }

    static AccountScreen screen() {
        return sdk.view.getCanvas();
    }

    /** The page's text, as the screen's elements hold it. */
    static String page() {
        StringBuffer sb = new StringBuffer();
        Vector items = screen().items;
        // Before the first page items may be null, and then the text is "".
        for (int i = 0; items != null && i < items.size(); i++) {
            Object o = items.elementAt(i);
            if (o instanceof TextElement) {
                sb.append(((TextElement) o).text).append('\n');
            }
        }
        return sb.toString();
    }



    static void shows(final String text) throws Exception {
        await("page shows " + text, new Condition() {
            public boolean met() throws Exception {
                frame();
                // loadState 0 means no request is running. shows("") waits only for that, since
                // indexOf("") is 0.
                return page().indexOf(text) >= 0 && screen().loader.loadState == 0;
            }
        });
    }

    static void hears(final String idCode) throws Exception {
        await("listener hears " + idCode, new Condition() {
            public boolean met() throws Exception {
                frame();
                return heard.contains(idCode);
            }
        });
        sync();
    }

    /** Types into the focused lv=1 input through the emulator's TextBox and its OK command. */
    static void type(String text) throws Exception {
        // sync before current() so the TextBox opened by FIRE is the current displayable.
        sdkKey(-5);
        sync();
        TextBox box = (TextBox) current();
        box.setString(text);
        display().commandAction(screen().leftCommand, box);
        sync();
    }

    /** Fills the login form's QQ number and password (lv=1 inputs) and presses its button. */
    static void login(String uin, String pwd) throws Exception {
        shows("QQ号码:");
        type(uin);
        sdkKey(-2);
        type(pwd);
        sdkKey(-2);
        sdkKey(-5);
    }

    @Test
    public void a_qqLogin() throws Exception {
        sdk.doAction(1, 17);
        // An empty password is refused by the server without a callback, so heard stays empty.
        login("123456", "");
        shows("密码不能为空");
        assertTrue(heard.isEmpty());
        sdkKey(-2);
        sdkKey(-5);
        login("123456", "secret");
        hears("1,0");
        shows("欢迎你");
        String sid = (String) sdk.view.settings.get("_sid");
        assertEquals("123456", sdk.view.settings.get("_uid"));
        // left soft key menu, 6. back to game: the screen closes and the settings are saved
        sdkKey(-6);
        for (int i = 0; i < 5; i++) {
            sdkKey(-2);
        }
        sdkKey(-5);
        assertTrue(current() != screen());
        // The sid must be in the saved mboxclient record after its first byte, since the check is
        // > 0.
        assertTrue(new String(saved("mboxclient"), "UTF-8").indexOf(sid) > 0);
        heard.removeAllElements();
        sdk.doAction(1, 17);
        // Once logged in, the login action answers during the call, with no page and no wait.
        assertEquals("1,0", heard.elementAt(0));
    }

    @Test
    public void b_verify() throws Exception {
        sdk.doAction(1, 18);
        hears("2,0");
        assertEquals("1", sdk.view.settings.get("_vertifyUser"));
        assertTrue(!GameHost.gameActive);
        STA.display.setCurrent(game); // the game takes the display back, as on a login
        sync();
        // counted, not due yet: answers at once
        heard.removeAllElements();
        // This answer too comes during the call, with _vertifyValue now "2".
        sdk.doAction(1, 18);
        assertEquals("2,0", heard.elementAt(0));
        assertEquals("2", sdk.view.settings.get("_vertifyValue"));
    }

    static void menu(int entry) throws Exception {
        shows("");
        sdkKey(-6);
        // The loop has no limit, so the entry must exist in the menu.
        while ((int) get(screen(), "menuCursor") != entry) {
            sdkKey(-2);
        }
        sdkKey(-5);
    }

    @Test
    public void d_pagesAndMenu() throws Exception {
        sdk.doAction(1, 10);
        shows("欢迎你, QQ123456(123456)");
        menu(3);
        shows("左软键打开菜单");
        sdkKey(-7);
        shows("欢迎你, QQ123456(123456)");
        menu(2);
        shows("左软键打开菜单");
        menu(0);
        shows("欢迎你, QQ123456(123456)");
        sdk.doAction(1, 16);
        shows("最高积分: 0  上传0次");
        ItemRenderer avatar = (ItemRenderer) screen().items.elementAt(1);
        // imageIndex counts from 1. The avatar arrives as a 16 px wide image.
        assertEquals(16, ((Image) GameScreen.images.elementAt(avatar.imageIndex - 1)).getWidth());
        sdk.doAction(1, 20);
        shows("QQ123456(123456) 积分0");
        sdkKey(-5);
        shows("QQ号码: 123456");
        menu(1);
        shows("QQ号码: 123456");
        menu(4);
        sdkKey(-6);
        shows("你已注销登录");
        assertTrue(!sdk.view.hasUid());
        menu(5);
        assertTrue(current() != screen());
    }

    @Test
    public void e_wrappedPasswordInput() throws Exception {
        sdk.doAction(1, 10);
        shows("");
        between(() -> screen().loader.processElements(new Hashtable[] {tag("type", "a", "value", "请输入QQ密码:"),
                tag("type", "input", "name", "pwd", "imp", "2", "len", "40", "size", "150", "lv", "1")}));
        TextField f = (TextField) screen().items.elementAt(1);
        assertEquals("on the next line", 1, f.lineIndex);
        // The first entry fills the 40-character length.
        type("1234567890123456789012345678901234567890");
        // The second entry replaces the first: one character, shown masked as a single '*'.
        type("1");
        assertEquals("*", f.text);
        menu(5);
    }

    static Hashtable tag(String... kv) {
        Hashtable t = new Hashtable();
        for (int i = 0; i < kv.length; i += 2) {
            t.put(kv[i], kv[i + 1]);
        }
        return t;
    }

    @Test
    public void f_cancelAndTimeout() throws Exception {
        // This socket accepts connections but never answers, so a request hangs until it is
        // cancelled or times out. held keeps the sockets referenced.
        final ServerSocket mute = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final Vector held = new Vector();
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        held.addElement(mute.accept());
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        String url = HttpRequest.sngameUrl;
        HttpRequest.sngameUrl = "http://127.0.0.1:" + mute.getLocalPort() + "/";
        try {
            heard.removeAllElements();
            sdk.doAction(1, 10);
            frame();
            // 1 while the request runs; the right key cancels it back to 0.
            assertEquals(1, screen().loader.loadState);
            sdkKey(-7);
            assertEquals(0, screen().loader.loadState);
            menu(3);
            // Up to 300 frames for the timeout text, then shows checks the page.
            for (int i = 0; i < 300 && page().indexOf("连接超时") < 0; i++) {
                frame();
            }
            shows("连接超时, 请重试!");
            assertTrue(heard.contains("-1,-1"));
        } finally {
            HttpRequest.sngameUrl = url;
            mute.close();
        }
        // With the URL restored, the home page loads normally again.
        menu(0);
        shows("QQ游戏专区");
    }
}
