package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏核心类 - 主控制类
 * 管理用户设置、游戏屏幕和网络请求
 */
public final class GameHost {
    /** 记录存储 */
    private static RecordStore recordStore = null;
    // 用户代理字符串
    private String userAgent;
    // 屏幕尺寸描述
    private String screenSize;
    // 设备屏幕宽度和高度
    public int width, height;
    // 大字体尺寸描述
    private String largeFontSize;
    // 中字体尺寸描述
    private String mediumFontSize;
    // 小字体尺寸描述
    private String smallFontSize;
    public boolean hasPointer;
    // 用户设置
    public Hashtable settings = loadSettings();
    /** 显示管理器 */
    public Display display;
    // 当前显示对象
    public Displayable currentDisplayable;
    // MIDlet 主类引用
    public MIDlet midlet;
    public final int leftKey, rightKey;

    public int level;
    public int stage;
    public int score;
    public String title;
    // 游戏屏幕
    private GameScreen gameScreen;
    // 消息监听器
    private ClickListener resultListener;
    // 待处理的动作 ID
    public int pendingAction;
    // 游戏屏幕是否已显示过
    public static boolean gameActive = false;  
    /**
     * 构造函数
     * 初始化设备信息、字体尺寸和游戏屏幕
     */
    public GameHost(
        MIDlet midlet, Display display,
        Displayable currentDisplayable, ClickListener resultListener, 
        int width, int height, int leftKey, int rightKey, int level, int stage, int score, String title, 
        boolean startGameApplication) {
        if (settings == null) {
            settings = new Hashtable();
        }
        String platformInfo = System.getProperty(
            "microedition.platform");
        // 获取平台应用名称    
        String appName = "SN2010";
        // Only the part before the first '/' is kept. Example: "ABC/1.0" gives the agent
        // "SN2010-ABC/4".
        int slashIndex = platformInfo.indexOf('/');
        // 如果存在 '/'，提取部分平台信息
        if (slashIndex > 0) {
            platformInfo = platformInfo.substring(0,
                slashIndex);
        }     
        userAgent = (new StringBuffer(String.valueOf(appName))).append("-")
            .append(platformInfo).append("/").append(4).toString();
     		 
        this.display = display;
        this.currentDisplayable = currentDisplayable;
        this.midlet = midlet;
        // MboxServerUrl (JAD / app property) points the SDK at another server, e.g. a stand-in
        String serverUrl = midlet.getAppProperty("MboxServerUrl");
        if (serverUrl != null && serverUrl.length() > 0) {
            HttpRequest.apiBaseUrl = serverUrl;
            HttpRequest.sngameUrl = serverUrl;
            HttpRequest.sngameBackupUrl = serverUrl;
        }
        this.width = width;
        this.height = height;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.level = level;
        this.stage = stage;
        this.score = score;
        this.title = title;
        screenSize = (new StringBuffer(String.valueOf(this.width)))
            .append("X").append(this.height).toString();     
        // Each size string is the width of one wide CJK glyph and the font height, e.g. "16X18".
        // The size arguments 16, 0 and 8 are MIDP LARGE, MEDIUM and SMALL.
        String str = "\u56FD";
        Font font = Font.getFont(0, 0, 16);
        // 获取大字体尺寸    
        int largeFontWidth = font.stringWidth(str);     
        largeFontSize = (new StringBuffer(String.valueOf(largeFontWidth)))
            .append("X").append(font.getHeight()).toString();
        // 获取中字体尺寸
        Font sysFont = Font.getFont(0, 0, 0);     
        int mediumFontWidth = sysFont.stringWidth(str);
        mediumFontSize = (new StringBuffer(String.valueOf(mediumFontWidth)))
            .append("X").append(sysFont.getHeight()).toString();     
        sysFont = Font.getFont(0, 0, 8);     
        int smallFontWidth = sysFont.stringWidth(str);
        smallFontSize = (new StringBuffer(String.valueOf(smallFontWidth)))
            .append("X").append(sysFont.getHeight()).toString();
        this.resultListener = resultListener;
        gameScreen = null;
        gameScreen = new AccountScreen(this);
        gameScreen.setListener(resultListener);
    }
    public final String getUserAgent() {
        return userAgent;
    }
    // 获取屏幕尺寸
    public final String getScreenSize() {
        return screenSize;
    }
    // 获取大字体尺寸
    public final String getLargeFontSize() {
        return largeFontSize;
    }
    // 获取中字体尺寸
    public final String getMediumFontSize() {
        return mediumFontSize;
    }
    // 获取小字体尺寸
    public final String getSmallFontSize() {
        return smallFontSize;
    }
    /**
     * 检查用户ID是否已设置
     */
    public final boolean hasUid() {
        if (settings.get("_uid") != null
            && settings.get("_uid").toString()
                .length() > 0) {
            return true;
        } 
        return false;
    }
    /**
     * 让游戏屏幕处理动作 2
     * @return 固定返回 1
     */
    public final int showMenu() {
        gameScreen.handleAction(2);
        return 1;
    }
    /**
     * 显示游戏屏幕
     * 初始化游戏屏幕并启动游戏线程
     */
    private void showGameScreen() {
        // Runs only when the screen is not already current. running is set before start so the new
        // thread's loop sees it.
        if (display.getCurrent() != gameScreen) {  
            gameActive = true;
            if (gameScreen.hasMenu) {
                gameScreen.updateState();
            }
            display.setCurrent(gameScreen);
            gameScreen.thread = new Thread(gameScreen);
            gameScreen.running = true;
            gameScreen.thread.start();
            gameScreen.loader.startWorker();
        }
    }
    /**
     * 保存游戏记录到 RMS
     */
    public static void saveRecord(byte[] data) {
        try {
            // Always overwrites record 1, which getRecordStore guarantees exists. Errors are
            // printed and dropped.
            getRecordStore().setRecord(1, data, 0, data.length); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取或创建游戏记录存储
     * 首次打开时添加一条空记录
     */
    private static RecordStore getRecordStore() throws RecordStoreException {
        if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("mboxclient", true);
                // A new store gets an empty record 1, so later setRecord(1, ...) calls have a
                // target.
                if (recordStore.getNumRecords() == 0) {
                    byte[] empty = new byte[0];
                    recordStore.addRecord(empty, 0, 0);
                }
        }
        return recordStore;
    }
    /**
     * 从 RMS 加载用户设置
     */
    private Hashtable loadSettings() {
        // 创建新的设置哈希表
        Hashtable result = new Hashtable();
        // 从 RMS 加载原始字节数据
        byte[] rawData = null;
        // Defaults are applied only when the record is missing or empty, not when individual keys
        // are absent.
        if ((rawData = loadRecordBytes()) == null) {
                // 如果记录为空，设置默认验证参数
                result.put("_vCInterval", "5");
                result.put("_vTInterval", "3");
                result.put("_vertifyValue", "0");
                result.put("_lastvTime", "0");
            // 返回默认设置
            return result;
        } 
        try {   
            // 将字节数据转换为输入流
            ByteArrayInputStream byteStream = new ByteArrayInputStream(rawData);
            // 创建数据输入流
            DataInputStream dataStream = new DataInputStream(byteStream);
            // 读取记录大小（记录条数）
            short size = dataStream.readShort();
            // 循环读取每条设置记录
            for (int i = 0; i < size; ++i) {
                byte keyLength = dataStream.readByte();
                // 读取 UTF-8 字节
                byte[] keyBytes = readBytes(keyLength, dataStream);
                String key = readUtf(keyBytes, 0,  keyLength);               
                // 读取值长度
                short valueLength = dataStream.readShort();
                byte[] valueBytes = readBytes(valueLength, dataStream);
                String value = readUtf(valueBytes, 0,  valueLength);
                result.put(key, value);
            }
        } catch (Exception e) {} 
        // 检查并设置服务器地址
        String serverAddress = (String)result.get("_server");
        if (serverAddress != null && serverAddress.length() > 0) {
            // 更新 API 基础 URL
            HttpRequest.apiBaseUrl = serverAddress;
        } 
        return result;
    }
    /**
     * 从 RMS 加载记录字节数据
     */
    private static byte[] loadRecordBytes() {
        byte[] data = null;
        try {
           data = getRecordStore().getRecord(1);
        }
        catch(Exception e) {
                e.printStackTrace();
        }
        if(data == null || data.length == 0) {
                return null;
        }
        return data;
    }
    /**
     * 从字节数组读取 UTF-8 编码字符串
     */
    private static String readUtf(byte[] array, int offset, int length) {
        String result = "";
        ByteArrayInputStream byteInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            // Prepends the big-endian length that readUTF expects. Example: length 5 gives bytes
            // 0x00 0x05. Any failure returns "".
            byte[] adjustedArray = new byte[length + 2];
            adjustedArray[0] = (byte) (length >> 8);
            adjustedArray[1] = (byte) length;
            System.arraycopy(array, offset, adjustedArray, 2, length);
            byteInputStream = new ByteArrayInputStream(adjustedArray);
            dataInputStream = new DataInputStream(byteInputStream);
            result = dataInputStream.readUTF();
            dataInputStream.close();
            dataInputStream = null;
            byteInputStream.close();
            byteInputStream = null;
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            } 
            if (byteInputStream != null) {
                try {
                    byteInputStream.close();
                } catch (IOException e) {}
            }
        } 
        return result;
    }
    /**
     * 从数据输入流读取指定长度的字节数组
     */
    private static byte[] readBytes(int length,
        DataInputStream dataInputStream) {
        // Returns null for a length of zero or less. A short read returns the array with the
        // unread tail left as zeros.
        if (length > 0 && dataInputStream != null) {
                byte[] result = null;
            try {
                result = new byte[length];
                for (int i = 0; i < length; ++i) {
                    result[i] = dataInputStream.readByte();
                } 
                return result;
            } catch (IOException e) {
            } 
            return result;
        } 
        return null;
    }
    /**
     * 处理用户界面动作
     * 根据不同的动作类型执行相应的游戏逻辑
     */
    protected final void onAction(final int viewType, int actionCode) {
        switch (actionCode) {
         case 17:
            if (resolveAction(actionCode) == -1) {
                resultListener.onItemAction(1, new StatusCode(0, 0, null));
                return;
            } 
            break;
         case 18: 
            if (resolveAction(actionCode) == -1) {
                gameScreen.prepareExit();
                resultListener.onItemAction(2, new StatusCode(0, 0, null));
                return;
            } 
            break;
        } 
        showGameScreen();
        pendingAction = actionCode;
        if (viewType == 2) {
            gameScreen.handleAction(0);
        } else {
            ((AccountScreen) gameScreen)
                .connect(actionCode);
            gameScreen.handleAction(1);
        }
    }
    /**
     * 判断动作是否需要联网处理
     * @return 需要时返回动作码，否则返回 -1
     */
    private int resolveAction(int actionCode) {
        // Returns -1 when the action can be handled locally. Settings must hold decimal strings;
        // otherwise NumberFormatException propagates.
        switch (actionCode) {
         case 18: 
            String verifyUser = (String) settings
                .get("_vertifyUser");
            String verifyValue = (String) settings
                .get("_vertifyValue");
            String lastVerifyTime = (String) settings
                .get("_lastvTime");
            String verifyCountInterval = (String) settings
                .get("_vCInterval");
            String verifyTimeInterval = (String) settings
                .get("_vTInterval");
            // The local path is taken only when verification is on, the count is below its
            // interval, and the date gap is below its interval and not negative. A negative gap
            // means the clock went backwards.
            if (verifyUser != null && Integer.parseInt(verifyUser) != 0) {
                int count = Integer.parseInt(verifyValue);
                if (count >= Integer.parseInt(verifyCountInterval)) {
                    return actionCode;
                }
                Calendar now = Calendar.getInstance();
                // 当前日期（yyyyMMdd）与上次验证日期之差
                int dayDiff = now.get(1) * 10000 + (now.get(2) + 1) * 100 
                    + now.get(5) - Integer.parseInt(lastVerifyTime);
                if(dayDiff >= Integer.parseInt(verifyTimeInterval) || dayDiff < 0) {
                    return actionCode;
                }
                ++count;
                settings.put("_vertifyValue", 
                    String.valueOf(count));
                break;
            } 
            return actionCode;
         case 17: 
            String sid;
            String uid = (String) settings.get("_uid");
            // Action 17 stays local only when both _uid and _sid are non-empty.
            if(uid == null || uid.length() == 0
                || (sid = (String) settings.get("_sid")) == null || sid.length() == 0) {
                return actionCode;
            }
            break;
        } 
        return -1;
    }
    protected final void showPage(int pageCode) {
        gameScreen.loader.startWorker();
        gameScreen.loader.request(pageCode);
    }
    /**
     * 发送带尺寸参数的请求
     */
    protected final void sendFeedRequest(int requestType, int pageSize,
        int pageNo) {
        gameScreen.loader.startWorker();
        // Request codes are offset by 1504. Note the argument order: page number first, then page
        // size.
        gameScreen.loader.sendRequestAsync(requestType + 1504, pageNo, pageSize);
    }
    /**
     * 发送比赛结果到服务器
     */
    protected final void sendMatchResult(int score, String playerNick,
        int playerLevel, int gameMode, String opponentName,
        String opponentAvatar, String playerAvatar) {
        showGameScreen();
        ((AccountScreen) gameScreen)
            .showTip("正在连接中...请稍后!");
        gameScreen.handleAction(1);
        gameScreen.loader.sendMatchRequestAsync(score, playerNick,
            playerLevel, gameMode, opponentName, opponentAvatar,
            playerAvatar);
    }
    /**
     * 发送包含对手 UIN、分数和数据键的请求
     */
    protected final void sendChallenge(String oppUin,
        String dataKey, int score) {
        showGameScreen();
        ((AccountScreen) gameScreen)
            .showTip("正在连接中...请稍后!");
        gameScreen.handleAction(1);
        gameScreen.loader.sendChallengeAsync(oppUin, dataKey,
            score);
    }
    /**
     * 发送包含对手 UIN 的请求
     */
    protected final void sendGiveUpChallenge(String oppUin) {
        showGameScreen();
        ((AccountScreen) gameScreen)
            .showTip("正在连接中...请稍后!");
        gameScreen.handleAction(1);
        gameScreen.loader.sendGiveUpChallengeAsync(oppUin);
    }
    /**
     * 返回当前游戏屏幕（账户屏幕）
     */
    public final AccountScreen getCanvas() {
        // The constructor always creates an AccountScreen, so this cast holds.
        return (AccountScreen) gameScreen;
    }
    /**
     * 获取当前游戏屏幕
     * 返回游戏屏幕实例
     */
    public final GameScreen getScreen() {
        return gameScreen;
    }
    /**
     * 从页面加载器获取用户信息
     */
    public final UserInfo getPlayer() {
        return gameScreen.loader.currentUser;
    }
    /**
     * 从页面加载器获取项目信息
     */
    public final ItemInfo getOpponent() {
        return gameScreen.loader.currentFriend;
    }
    /**
     * 返回页面加载器列表的数组副本
     */
    public final TagInfo[] getRankList() {
        // Returns a new array, which has length 0 when there are no ranks.
        TagInfo[] result = new TagInfo[gameScreen.loader
                        .recentRanks.size()];
        if (gameScreen.loader
                        .recentRanks.size() > 0) {
            gameScreen.loader
                        .recentRanks.copyInto(result);
        } 
        return result;
    }
}
