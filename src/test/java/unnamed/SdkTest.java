package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.start.STA;

/** The mbox SDK's jobs (issue 3), run through ScreenFacade -> GameHost -> AccountScreen and the worker -> the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkTest extends MidletTest {
    static ScreenFacade sdk;
    static Displayable game;
    static final Vector heard = new Vector();

    @BeforeClass
    public static void facade() throws Exception {
        startMidlet();
        game = current();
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
                return page().indexOf(text) >= 0 && screen().loader.pageIndex == 0;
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
        sdkKey(-5);
        sync();
        TextBox box = (TextBox) current();
        box.setString(text);
        display().commandAction(screen().leftCommand, box);
        sync();
    }

    /** The text of record store "mboxclient" (GameHost's settings table). */
    static String saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("mboxclient", false);
        return new String(rs.getRecord(1), "UTF-8");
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
        sdk.setValue(1, 17);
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
        assertTrue(saved().indexOf(sid) > 0);
        heard.removeAllElements();
        sdk.setValue(1, 17);
        assertEquals("1,0", heard.elementAt(0));
    }

    @Test
    public void b_verify() throws Exception {
        sdk.setValue(1, 18);
        hears("2,0");
        assertEquals("1", sdk.view.settings.get("_vertifyUser"));
        assertTrue(!GameHost.gameActive);
        STA.display.setCurrent(game); // the game takes the display back, as on a login
        sync();
        // counted, not due yet: answers at once
        heard.removeAllElements();
        sdk.setValue(1, 18);
        assertEquals("2,0", heard.elementAt(0));
        assertEquals("2", sdk.view.settings.get("_vertifyValue"));
    }

    @Test
    public void c_uploadRankAndUserInfo() throws Exception {
        sdk.addEntry(500, "Ann", 0, 0, "3|1|60|", "", "");
        hears("5,0");
        assertTrue(current() != screen());
        sdk.setLevel(0, 10, 1);
        hears("9,0");
        TagInfo[] rows = sdk.view.getSprites();
        assertEquals(1, rows.length);
        assertEquals("123456", rows[0].name);
        assertEquals(500, rows[0].score);
        sdk.setMode(12);
        hears("3,0");
        sdk.setMode(1001);
        hears("7,0");
        assertEquals(500, sdk.view.getScoreBoard().score);
        assertEquals("Ann", sdk.view.getScoreBoard().nickName);
    }

    static void menu(int entry) throws Exception {
        shows("");
        sdkKey(-6);
        java.lang.reflect.Field f = AccountScreen.class.getDeclaredField("menuCursor");
        f.setAccessible(true);
        while (f.getInt(screen()) != entry) {
            sdkKey(-2);
        }
        sdkKey(-5);
    }

    @Test
    public void d_pagesAndMenu() throws Exception {
        sdk.setValue(1, 10);
        shows("欢迎你, Ann(123456)");
        assertTrue(page().indexOf("1. Ann  500") > 0);
        menu(3);
        shows("左软键打开菜单");
        sdkKey(-7);
        shows("欢迎你, Ann");
        menu(2);
        shows("左软键打开菜单");
        menu(0);
        shows("欢迎你, Ann");
        sdk.setValue(1, 16);
        shows("最高积分: 500");
        ItemRenderer avatar = (ItemRenderer) screen().items.elementAt(1);
        assertEquals(16, ((Image) GameScreen.tempList.elementAt(avatar.imageIndex - 1)).getWidth());
        sdk.setValue(1, 20);
        shows("Ann(123456) 积分500");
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
    public void e_challengeAndGiveUp() throws Exception {
        heard.removeAllElements();
        sdk.setValue(1, 17);
        login("222222", "pw");
        hears("1,0");
        menu(5);
        sdk.showDialog("123456", "", 500);
        hears("10,0");
        assertTrue(current() == game);
        sdk.setMode(1002);
        hears("8,0");
        assertEquals("123456", sdk.view.getItemInfo().name);
        assertEquals(500, sdk.view.getItemInfo().value);
        sdk.showText("123456");
        hears("11,0");
        sdk.showText("123456");
        hears("11,1");
    }

    @Test
    public void f_cancelAndTimeout() throws Exception {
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
            sdk.setValue(1, 10);
            frame();
            assertEquals(1, screen().loader.pageIndex);
            sdkKey(-7);
            assertEquals(0, screen().loader.pageIndex);
            menu(3);
            for (int i = 0; i < 300 && page().indexOf("连接超时") < 0; i++) {
                frame();
            }
            shows("连接超时, 请重试!");
            assertTrue(heard.contains("-1,-1"));
        } finally {
            HttpRequest.sngameUrl = url;
            mute.close();
        }
        menu(0);
        shows("QQ游戏专区");
    }
}
