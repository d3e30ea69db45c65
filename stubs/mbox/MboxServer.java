// Stand-in for Tencent's mbox game and QQ sign-in server (not the real service): a plain local HTTP server for the SDK.
// It decrypts the SDK's QQ-TEA request packet, keeps accounts, scores and challenges in memory and answers in the
// XML that unnamed.XmlParser reads. Start: java -cp <classes> mbox.MboxServer [port]   (port 0 = any free port)
package mbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public final class MboxServer {
    /** The key string RequestDispatcher.encodeRequest passes to its TEA encoder. */
    static final byte[] KEY = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
    /** Keeps the session on links: the SDK sends the named settings with a link's request. */
    static final String SESSION = "_uid&_sid";

    static final class Account {
        String uin, nick, sid, key, dataKey = "", data = "";
        int sex, score, wins, losses, uploads;
        long time;
    }

    static final class Challenge {
        String opp, data;
        int oppScore;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Random random = new Random();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new MboxServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("mbox stand-in listening on http://127.0.0.1:" + port + "/");
    }

    /** Binds to 127.0.0.1 (port 0 = a free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = body.length == 0 ? new HashMap<>() : parsePacket(decrypt(body, KEY));
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
            String path = ex.getRequestURI().getPath();
            String page = path.substring(path.lastIndexOf('/') + 1);
            if (page.endsWith(".m")) page = page.substring(0, page.length() - 2);
            System.out.println("[mbox] " + page + " " + p.keySet() + " uid=" + p.get("_uid"));
            synchronized (this) {
                reply = answer(page, p);
            }
        } catch (Exception e) {
            reply = new Xml().text("请求无法识别: " + e).toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- pages ----

    String answer(String page, Map<String, String> p) {
        Account me = session(p);
        Xml x = new Xml();
        switch (page) {
            case "loginInput":
                return loginForm(x, null);
            case "login":
                return login(x, p);
            case "logout":
                if (me != null) me.sid = null;
                return x.cache("_uid", "").cache("_sid", "").title("注销")
                        .text("你已注销登录。").link("重新登录", "loginInput.m").link("专区首页", "index.m").toString();
            case "index":
                return index(x, me);
            case "help":
                x.title("帮助");
                x.text("1. 用QQ号码和密码登录后, 可上传积分, 查看排行榜, 挑战其他玩家。");
                x.text("2. 上传的积分按最高分排名。");
                x.text("3. 挑战: 选择一位玩家, 在游戏中超过他的积分即挑战成功, 也可以放弃挑战。");
                x.text("4. 左软键打开菜单: 首页, 刷新, 前进, 帮助, 注销, 返回游戏。");
                return x.link("返回首页", "index.m").toString();
            case "profile":
                return profile(x, me, p.get("uin"));
            case "onlineList":
                x.title("在线玩家");
                x.partline();
                int n = 0;
                for (Account a : accounts.values()) {
                    if (a.sid != null) {
                        x.link(++n + ". " + a.nick + "(" + a.uin + ") 积分" + a.score, "profile.m?uin=" + a.uin);
                    }
                }
                if (n == 0) x.text("现在没有在线玩家。");
                return x.link("返回首页", "index.m").toString();
            case "verify":
                if (me == null && !validKey(p)) return x.ret(2, 1, "验证失败, 请先登录QQ").toString();
                return x.cache("_vertifyUser", "1").cache("_lastvTime", new SimpleDateFormat("yyyyMMdd").format(new Date()))
                        .ret(2, 0, "验证成功").toString();
            case "pay":
                return x.ret(4, 1, "本地服务器不提供Q币支付").toString();
            case "getServTime":
                String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                return x.cache("_servTime", now).ret(6, 0, now).toString();
            case "scoreTop":
                return scoreTop(x);
            case "getUserInfo":
                if (me == null) return x.ret(7, 1, "请先登录QQ").toString();
                return x.struct(7, me, me.score, challenges.containsKey(me.uin) ? 1 : 0).ret(7, 0, "").toString();
            case "getOppUserInfo": {
                Challenge c = me == null ? null : challenges.get(me.uin);
                if (c == null) return x.ret(8, 1, me == null ? "请先登录QQ" : "当前没有挑战对手").toString();
                return x.struct(8, accounts.get(c.opp), c.oppScore, 0).ret(8, 0, "").toString();
            }
            case "getFeedInfo":
            case "getRankData": {
                List<Account> rows = list(page.equals("getRankData") && "3".equals(p.get("_type")) ? "0" : p.get("_type"), me);
                int size = Math.max(1, toInt(p.get("pageSize"), 50)), from = (Math.max(1, toInt(p.get("pageNo"), 1)) - 1) * size;
                for (int i = from; i < rows.size() && i < from + size; i++) {
                    x.struct(9, rows.get(i), rows.get(i).score, 0);
                }
                return x.ret(9, 0, "").toString();
            }
            case "uploadData":
                return upload(x, me, p);
            case "joinChallenge":
                return join(x, me, p);
            case "giveUpChallenge": {
                if (me == null) return x.ret(11, 1, "请先登录QQ").toString();
                Challenge c = challenges.get(me.uin);
                String opp = opponent(p);
                if (c == null || (opp != null && !opp.equals(c.opp))) return x.ret(11, 1, "没有进行中的挑战").toString();
                challenges.remove(me.uin);
                return x.ret(11, 0, "放弃成功").toString();
            }
            default:
                return x.title("页面不存在").text("找不到页面: " + page).link("返回首页", "index.m").toString();
        }
    }

    private String loginForm(Xml x, String error) {
        x.title("QQ登录");
        if (error != null) x.text(error);
        x.text("QQ号码:").input("uin", "QQ号码", 1, 12).br();
        x.text("QQ密码:").input("pwd", "QQ密码", 2, 16).br();
        return x.button("登 录", "login.m", "uin&pwd").br().link("帮助", "help.m").toString();
    }

    private String login(Xml x, Map<String, String> p) {
        String uin = p.get("uin");
        if (uin == null) return loginForm(x, null); // the menu's "QQ login" (page 101) asks for the form
        if (!uin.trim().matches("[0-9]{5,12}")) {
            return x.title("登录失败").text("请输入正确的QQ号码。").link("重新登录", "loginInput.m").toString();
        }
        if (emptyPassword(p.get("pwd"))) {
            return x.title("登录失败").text("密码不能为空, 请重新输入。").link("重新登录", "loginInput.m").toString();
        }
        Account a = accounts.computeIfAbsent(uin.trim(), k -> {
            Account n = new Account();
            n.uin = k;
            n.nick = "QQ" + k;
            return n;
        });
        a.sid = hex(8);
        a.key = hex(8);
        x.cache("_uid", a.uin).cache("_sid", a.sid).cache(a.uin, a.key);
        x.title("登录成功").text("欢迎你, " + a.nick + "!").link("进入专区首页", "index.m");
        return x.ret(1, 0, "登录成功").toString();
    }

    private String index(Xml x, Account me) {
        x.title("QQ游戏专区");
        if (me == null) {
            x.text("你还没有登录。").link("QQ登录", "loginInput.m");
        } else {
            x.text("欢迎你, " + me.nick + "(" + me.uin + ")");
            x.text("最高积分: " + me.score + "  胜" + me.wins + " 负" + me.losses);
        }
        x.partline().text("积分排行:");
        List<Account> top = list("1", me);
        for (int i = 0; i < top.size() && i < 5; i++) {
            Account a = top.get(i);
            x.blank(10).text((i + 1) + ". " + a.nick + "  " + a.score);
        }
        if (top.isEmpty()) x.text("暂无积分");
        x.partline().link("我的资料", "profile.m").link("在线玩家", "onlineList.m").link("帮助", "help.m");
        if (me != null) x.link("注销登录", "logout.m");
        return x.toString();
    }

    private String profile(Xml x, Account me, String uin) {
        Account a = uin != null ? accounts.get(uin) : me;
        x.title("玩家资料");
        if (a == null) {
            return x.text(uin != null ? "没有这个玩家。" : "请先登录QQ。").link("QQ登录", "loginInput.m").toString();
        }
        x.tag("img", "value", avatar(a.uin), "id", 1).br();
        x.text("昵称: " + a.nick).text("QQ号码: " + a.uin).text("最高积分: " + a.score + "  上传" + a.uploads + "次");
        x.text("挑战: 胜" + a.wins + " 负" + a.losses);
        Challenge c = challenges.get(a.uin);
        x.text(c == null ? "当前没有挑战" : "正在挑战: " + accounts.get(c.opp).nick + " (" + c.oppScore + "分)");
        return x.link("返回首页", "index.m").toString();
    }

    /** A player's picture: a 16x16 PNG in a colour taken from the QQ number, base64 as the img element carries it. */
    static String avatar(String uin) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(uin.hashCode() & 0xffffff));
        g.fillOval(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return "";
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private String scoreTop(Xml x) {
        StringBuilder sb = new StringBuilder();
        for (Account a : list("1", null)) {
            if (sb.length() > 0) sb.append("|#|");
            sb.append(a.score).append('|').append(a.uin);
        }
        return x.ret(3, 0, sb.length() == 0 ? "null" : sb.toString()).toString();
    }

    private String upload(Xml x, Account me, Map<String, String> p) {
        if (me == null) return x.ret(5, 1, "请先登录QQ再上传积分").toString();
        int score = toInt(first(p, "score"), 0);
        String nick = first(p, "nickName", "nick");
        if (nick != null && nick.length() > 0) me.nick = nick;
        me.uploads++;
        me.time = System.currentTimeMillis();
        if (score >= me.score || me.uploads == 1) {
            me.score = score;
            me.data = or(first(p, "dataValue", "data", "oppName"), ""); // NetClient sends its stats text in uploadScore's oppName slot
            me.dataKey = or(first(p, "dataKey"), "");
        }
        StringBuilder msg = new StringBuilder("上传成功! 本次得分" + score + ", 最高积分" + me.score
                + ", 排名第" + (list("1", null).indexOf(me) + 1) + "。");
        Challenge c = challenges.remove(me.uin);
        if (c != null) {
            Account opp = accounts.get(c.opp);
            boolean won = score > c.oppScore;
            if (won) { me.wins++; opp.losses++; } else { me.losses++; opp.wins++; }
            msg.append(won ? "挑战" + opp.nick + "成功!" : "挑战" + opp.nick + "失败。");
        }
        return x.ret(5, 0, msg.toString()).toString();
    }

    private String join(Xml x, Account me, Map<String, String> p) {
        if (me == null) return x.ret(10, 1, "请先登录QQ").toString();
        Account opp = accounts.get(or(opponent(p), ""));
        if (opp == null || opp == me) return x.ret(10, 1, opp == null ? "对手不存在" : "不能挑战自己").toString();
        Challenge c = challenges.get(me.uin);
        if (c != null && !c.opp.equals(opp.uin)) {
            return x.struct(10, accounts.get(c.opp), c.oppScore, 0).ret(10, -1, "你正在挑战其他选手").toString();
        }
        c = new Challenge();
        c.opp = opp.uin;
        c.oppScore = toInt(first(p, "score"), opp.score);
        c.data = or(first(p, "dataValue", "dataKey", "data"), opp.data);
        challenges.put(me.uin, c);
        return x.struct(10, opp, c.oppScore, 0).ret(10, 0, "挑战开始").toString();
    }

    /** Rows for the feed/rank lists: 1 = by score, 2 = online, 3 = my challenge partners, else newest uploads first. */
    private List<Account> list(String type, Account me) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            boolean keep;
            if ("2".equals(type)) keep = a.sid != null;
            else if ("3".equals(type)) keep = me != null && a != me && (isOpp(me, a) || isOpp(a, me));
            else keep = a.uploads > 0;
            if (keep) out.add(a);
        }
        out.sort("1".equals(type) || "2".equals(type) ? Comparator.comparingInt((Account a) -> -a.score)
                : Comparator.comparingLong((Account a) -> -a.time));
        return out.size() > 50 ? out.subList(0, 50) : out;
    }

    private boolean isOpp(Account a, Account b) {
        Challenge c = challenges.get(a.uin);
        return c != null && c.opp.equals(b.uin);
    }

    private Account session(Map<String, String> p) {
        Account a = accounts.get(or(p.get("_uid"), ""));
        return a != null && a.sid != null && a.sid.equals(p.get("_sid")) ? a : null;
    }

    /** verify.m also carries the setting named after the uid, which login cached. */
    private boolean validKey(Map<String, String> p) {
        Account a = accounts.get(or(p.get("_uid"), ""));
        return a != null && a.key != null && a.key.equals(p.get(a.uin));
    }

    private static String opponent(Map<String, String> p) {
        return first(p, "oppUin", "oppUid", "opp", "uin", "fuin");
    }

    /** Any non-empty password passes; "" and the MD5 of "" (hex or Base64, as PasswordCodec may send it) are empty. */
    static boolean emptyPassword(String pwd) {
        if (pwd == null || pwd.length() == 0) return true;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(new byte[0]);
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) hex.append(String.format("%02x", b & 255));
            return pwd.equalsIgnoreCase(hex.toString()) || pwd.equals(Base64.getEncoder().encodeToString(md5));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- packet: QQ-TEA decrypt and the plain layout of RequestDispatcher.encodeRequest ----

    /** Inverse of CbcTeaEncoder as driven by RequestDispatcher: x[i] = D(C[i] ^ x[i-1]), P[i] = x[i] ^ C[i-1]. */
    static byte[] decrypt(byte[] in, byte[] key) {
        if (in.length < 16 || in.length % 8 != 0) throw new IllegalArgumentException("bad cipher length " + in.length);
        byte[] out = new byte[in.length];
        byte[] x = new byte[8];
        byte[] t = new byte[8];
        for (int pos = 0; pos < in.length; pos += 8) {
            for (int i = 0; i < 8; i++) t[i] = (byte) (in[pos + i] ^ x[i]);
            x = decipher(t, key);
            for (int i = 0; i < 8; i++) out[pos + i] = (byte) (x[i] ^ (pos == 0 ? 0 : in[pos - 8 + i]));
        }
        int start = 1 + (out[0] & 7) + 2;
        int end = out.length - 7;
        for (int i = end; i < out.length; i++) {
            if (out[i] != 0) throw new IllegalArgumentException("bad padding (wrong key?)");
        }
        byte[] plain = new byte[end - start];
        System.arraycopy(out, start, plain, 0, plain.length);
        return plain;
    }

    private static byte[] decipher(byte[] b, byte[] k) {
        int y = readInt(b, 0), z = readInt(b, 4);
        int k0 = readInt(k, 0), k1 = readInt(k, 4), k2 = readInt(k, 8), k3 = readInt(k, 12);
        int delta = 0x9E3779B9, sum = delta * 16;
        for (int i = 0; i < 16; i++) {
            z -= ((y << 4) + k2) ^ (y + sum) ^ ((y >>> 5) + k3);
            y -= ((z << 4) + k0) ^ (z + sum) ^ ((z >>> 5) + k1);
            sum -= delta;
        }
        return new byte[] {(byte) (y >> 24), (byte) (y >> 16), (byte) (y >> 8), (byte) y,
                (byte) (z >> 24), (byte) (z >> 16), (byte) (z >> 8), (byte) z};
    }

    /** 0x02, int len, short 100, int 4, int score, int stage, int level, short+title, short+uuid, int 0, short level, table, 0x03. */
    static Map<String, String> parsePacket(byte[] b) {
        if (b[0] != 2 || b[b.length - 1] != 3 || readInt(b, 1) != b.length) throw new IllegalArgumentException("bad packet");
        int pos = 23;
        pos += 2 + readShort(b, pos);                   // title (game name)
        String uuid = utf8(b, pos + 2, readShort(b, pos));
        pos += 2 + readShort(b, pos) + 4 + 2;           // uuid, timestamp, request level
        Map<String, String> p = new HashMap<>();
        int count = readShort(b, pos);
        pos += 2;
        for (int i = 0; i < count; i++) {
            int kl = b[pos++] & 255;
            String k = utf8(b, pos, kl);
            pos += kl;
            int vl = readShort(b, pos);
            p.put(k, utf8(b, pos + 2, vl));
            pos += 2 + vl;
        }
        p.putIfAbsent("_uuid", uuid);
        return p;
    }

    static int readInt(byte[] b, int o) {
        return (b[o] & 255) << 24 | (b[o + 1] & 255) << 16 | (b[o + 2] & 255) << 8 | (b[o + 3] & 255);
    }

    private static int readShort(byte[] b, int o) {
        return (b[o] & 255) << 8 | (b[o + 1] & 255);
    }

    private static String utf8(byte[] b, int o, int n) {
        return new String(b, o, n, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(Integer.toHexString(256 + random.nextInt(256)).substring(1));
        return sb.toString();
    }

    private static String first(Map<String, String> p, String... names) {
        for (String n : names) {
            if (p.get(n) != null) return p.get(n);
        }
        return null;
    }

    private static String or(String s, String dflt) {
        return s == null ? dflt : s;
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    /** Reply builder: self-closing tags, quoted values without '"', inside a <tml> wrapper the parser skips. */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tml>\n");

        Xml tag(String name, Object... kv) {
            sb.append('<').append(name);
            for (int i = 0; i < kv.length; i += 2) {
                sb.append(' ').append(kv[i]).append("=\"").append(String.valueOf(kv[i + 1]).replace('"', '\'')).append('"');
            }
            sb.append("/>\n");
            return this;
        }

        Xml title(String s) { return tag("a", "value", s, "style", 1, "size", 2).br(); }
        Xml text(String s) { return tag("a", "value", s).br(); }
        Xml link(String s, String href) { return tag("a", "value", s, "href", href, "cache", SESSION).br(); }
        Xml br() { return tag("br"); }
        Xml blank(int px) { return tag("blank", "pixel", px); }
        Xml partline() { return tag("partline", "value", "", "space", 0, "height", 3, "color", 1397123).br(); }
        Xml cache(String name, String value) { return tag("cache", "name", name, "value", value); }
        Xml input(String name, String prompt, int imp, int len) {
            return tag("input", "name", name, "prompt", prompt, "imp", imp, "len", len, "size", 100, "lv", 1);
        }
        Xml button(String label, String href, String fields) {
            return tag("button", "value", label, "href", href, "addField", fields, "lv", 0);
        }
        Xml ret(int id, int code, String msg) { return tag("return", "id", id, "code", code, "subCode", 0, "msg", msg); }

        Xml struct(int id, Account a, int score, int status) {
            return tag("struct", "id", id, "uid", a.uin, "nickName", a.nick, "score", score, "sex", a.sex, "age", 0,
                    "level", 1, "status", status, "honor", 0,
                    "win", a.wins, "lost", a.losses, "dataKey", a.dataKey, "dataValue", a.data,
                    "time", a.time / 1000, "iType", 0);
        }

        @Override
        public String toString() {
            return sb + "</tml>\n";
        }
    }
}
