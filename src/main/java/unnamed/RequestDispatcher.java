/*
 * Turns form submissions into binary request bodies, queues them as HttpRequests, and turns XML
 * replies into tables for the page view. send fills the FormRequest's attributes from settings and
 * text fields. encodeRequest packs those attributes, together with player fields, into a
 * length-checked packet and runs it through CbcTeaEncoder. The request is then appended to the
 * MessageQueue under its lock. Replies come back through onResponse or onError. Static helpers
 * cover byte order, table serialization and logging.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

public class RequestDispatcher implements RequestListener {
    private PageResponseHandler view;
    MessageQueue queue;
    MessageOwner worker;
    private GameHost app;

    /**
     * Wires the queue and the MessageOwner both ways: the owner receives the queue, and the
     * queue's owner field points back at the owner.
     */
    public RequestDispatcher(GameHost app, PageResponseHandler view) {
        this.view = view;
        this.app = app;
        this.queue = new MessageQueue(app);
        this.worker = new MessageOwner(queue);
        queue.owner = worker;
    }

    /**
     * 处理服务器响应
     */
    public final void onResponse(HttpRequest request) {
        // A null body returns at once, so the view keeps finished false and keeps its entries.
        byte[] body = request.getBody();
        if (body == null) return;

        Hashtable[] parsed = parseResponse(body);
        // The view gets the parsed tags before finished is set and its entries are cleared. The
        // same array is stored as history only while a game is active and the screen has a menu.
        view.processElements(parsed);

        PageResponseHandler page = view;

        page.finished = true;
        page.entries.removeAllElements();

        if (GameHost.gameActive && page.app.getScreen().hasMenu) {
            // 把处理后的数据添加到缓存中
            page.app.getCanvas().addHistory(parsed);
        }

    }

    public final void onError(HttpRequest request) {
        view.showMessage(request.getErrorMessage());
    }

    /**
     * Decodes the bytes as UTF-8 and maps each parsed tag to a Hashtable: a tag a with attribute
     * href="x" gives {type=a, href=x}. Attributes are put after type, so an attribute named type
     * replaces the tag name, and a repeated name keeps its last value. On any exception the trace
     * is printed and the method returns either null or an array whose later slots are still null.
     */
    private static Hashtable[] parseResponse(byte[] data) {
        Hashtable[] result = null;
        try {
            String xml = new String(data, "UTF-8");

            XmlParser parser = new XmlParser();
            parser.parse(xml);
            result = new Hashtable[parser.tags.size()];

            for (int i = 0; i < result.length; i++) {
                result[i] = new Hashtable(10);

                ItemList item = (ItemList) parser.tags.elementAt(i);
                result[i].put("type", item.name);

                for (int j = 0; j < item.attributes.size(); j++) {
                    MenuEntry entry;

                    if (item.attributes.size() == 0) {
                        entry = null;
                    } else {
                        entry = (MenuEntry) item.attributes.elementAt(j);
                    }

                    result[i].put(entry.name, entry.value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Each call resets the view's progress counters. If a load is already pending (loadState 1),
     * the queue is emptied first, so only this request waits.
     */
    public final void send(FormRequest params, TextField[] fields) {
        AccountScreen canvas = app.getCanvas();
        canvas.homeEntry = params;

        if (this.view.loadState == 1) {
            queue.clear();
        }

        PageResponseHandler v = this.view;
        v.loadState = 1;
        v.progress = 0;
        v.progressFrames = 0;
        v.finished = false;
        v.waitFrames = 0;

        // A url starting with http is handed to platformRequest and nothing is queued, whether or
        // not that call throws.
        if (params.url != null && params.url.startsWith("http")) {
            try {
                this.app.midlet.platformRequest(params.url);
                return;
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }

        if (params.attributes == null) {
            params.attributes = new Hashtable();
        }
        // Each name in parts is copied from settings. Fields are put afterwards, so a field with
        // the same name wins.
        if (params.parts != null) {
            for (int i = 0; i < params.parts.length; i++) {
                params.attributes.put(params.parts[i],
                        PageResponseHandler.getString(this.app.settings, params.parts[i]));
            }
        }
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                TextField field = fields[i];
                if (field == null) continue;
                // 密码输入框的内容编码后再发送
                params.attributes.put(field.name,
                        field.style == 0x10000 ? PasswordCodec.encode(field.fullText.getBytes()) : field.text);
            }
        }

        byte[] body = null;
        try {
            if (false) {
                throw (UnsupportedEncodingException) null;
            }
            body = encodeRequest(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A null or blank url is sent as the label main. The label is appended to sngameUrl when
        // score is 888888, otherwise to apiBaseUrl.
        String label = params.url;
        if (label == null || label.trim().length() == 0) {
            label = "main";
        }

        HttpRequest req = new HttpRequest(this.app.score == 888888 ? HttpRequest.sngameUrl + label : HttpRequest.apiBaseUrl + label, body, this);
        // encodeRequest returns null when the table cannot be serialized or the length check
        // fails; in that case a GET with no body is sent.
        if (body == null) {
            req.setMethod("GET");
        } else {
            req.setMethod("POST");
        }

        MessageQueue q = queue;
        synchronized (q.lock) {
            // When the queue already holds capacity requests, this one is dropped without notice.
            // Otherwise notifyAll wakes the threads waiting on the lock.
            if (q.queue.size() < q.capacity) {
                q.queue.addElement(req);
                q.lock.notifyAll();
            }
        }
    }

    /**
     * Clears paused before taking the lock, then drops every queued request and wakes the waiters.
     */
    public final void cancelAll() {
        MessageQueue q = queue;
        q.paused = false;
        synchronized (q.lock) {
            q.queue.removeAllElements();
            q.lock.notifyAll();
        }
    }

    /**
     * Builds a big-endian packet in this order: byte 0 holds 2, bytes 1-4 the total size, bytes
     * 5-6 the short 100 and bytes 7-10 the int 4. Then come score, stage and level as ints, the
     * title with a 2-byte length, and _uuid with a 2-byte length. After those come a zero
     * timestamp, params.level as a short, the serialized attributes and a final byte 3.
     */
    private byte[] encodeRequest(FormRequest params) {
        if (params == null) return null;
        byte[] paramsData = serializeTable(params.attributes);
        if (paramsData == null) return null;
        String levelName = this.app.title;

        byte[] levelNameBytes = new byte[0];
        if (levelName != null) {
            // Encodes the title as UTF-8 by hand, reserving 4 bytes per char: 'A' gives 41, U+00E9
            // gives C3 A9 and U+4E2D gives E4 B8 AD.
            byte[] temp = new byte[levelName.length() * 4];
            int length = 0;
            for (int i = 0; i < levelName.length(); i++) {
                char character = levelName.charAt(i);
                if (character < 128) {
                    temp[length++] = (byte) character;
                } else if (character < 2048) {
                    temp[length++] = (byte) ((character >> 6 & 31) | 192);
                    temp[length++] = (byte) ((character & 63) | 128);
                } else if (character < 65536) {
                    temp[length++] = (byte) ((character >> 12 & 15) | 224);
                    temp[length++] = (byte) ((character >> 6 & 63) | 128);
                    temp[length++] = (byte) ((character & 63) | 128);
                } else if (character < 2097152) {
                    temp[length++] = (byte) ((character >> 18 & 7) | 240);
                    temp[length++] = (byte) ((character >> 12 & 63) | 128);
                    temp[length++] = (byte) ((character >> 6 & 63) | 128);
                    temp[length++] = (byte) ((character & 63) | 128);
                }
            }
            byte[] result = new byte[length];
            for (int i = 0; i < length; i++) {
                result[i] = temp[i];
            }
            levelNameBytes = result;
        }

        // At most 32 bytes of the title are sent, counted in bytes rather than characters.
        int levelNameLength = levelNameBytes.length > 32 ? 32 : levelNameBytes.length;

        String userId = "";
        Hashtable settings = this.app.settings;
        if (settings.containsKey("_uuid")) {
            userId = (String) settings.get("_uuid");
        }
        byte[] userIdBytes = new byte[0];
        try {
            userIdBytes = userId.getBytes("UTF-8");
        } catch (Exception e) {
            try {
                userIdBytes = userId.getBytes("UTF-8");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }
        // Example: a 2-byte title, a 36-byte _uuid and a 10-byte table give 25+2+2+36+4+2+10+1 =
        // 82. The check below returns null unless the offsets end exactly at size.
        int size = 25 + levelNameLength + 2 + userIdBytes.length + 4 + 2 + paramsData.length + 1;
        short level = params.level;
        int timestamp = 0;

        int codeKey = 2;

        byte[] result = new byte[size];
        result[0] = (byte) codeKey;// 包头
        writeInt(result, 1, size);// 包长
        writeShort(result, 5, (short) 100);
        this.app.getClass();
        writeInt(result, 7, 0 | 4);
        writeInt(result, 11, this.app.score);// 积分
        writeInt(result, 15, this.app.stage);// 关卡
        writeInt(result, 19, this.app.level);// 等级
        writeShort(result, 23, (short) levelNameLength);// 等级文本长度
        System.arraycopy(levelNameBytes, 0, result, 25, levelNameLength);// 等级文本
        int offset = 25 + levelNameLength;// 直到等级文本结束
        writeShort(result, offset, (short) userIdBytes.length);//用户UUID长度
        offset += 2;
        System.arraycopy(userIdBytes, 0, result, offset, userIdBytes.length);// 用户UUID
        offset += userIdBytes.length;
        writeInt(result, offset, timestamp);// 时间戳
        offset += 4;
        writeShort(result, offset, level);// 等级
        offset += 2;
        System.arraycopy(paramsData, 0, result, offset, paramsData.length);
        offset += paramsData.length;
        result[offset] = (byte) 3;
        offset++;
        if (size != offset) {
            return null;
        }
        byte[] packetData = result;

        String key = "REPLACE_WITH_KEY";
        CbcTeaEncoder encoder = new CbcTeaEncoder();

        // The key string's bytes, in the platform default charset, are used as teaKey.
        byte[] keyBytes = key.getBytes();
        int length = packetData.length;
        encoder.block = new byte[8];
        encoder.iv = new byte[8];
        encoder.index = 1;
        encoder.padding = 0;
        encoder.lastPos = 0;
        encoder.outPos = 0;
        encoder.teaKey = keyBytes;
        encoder.firstBlock = true;
        // The pad count makes length+10+pad a multiple of 8: for 82 bytes, 92 % 8 = 4, so pad is 4
        // and the output is 96 bytes.
        encoder.index = (length + 10) % 8;
        if (encoder.index != 0) {
            encoder.index = 8 - encoder.index;
        }
        encoder.output = new byte[(length + encoder.index) + 10];
        // The first byte keeps random high bits and stores the pad count in its low three bits;
        // pad random bytes follow it.
        encoder.block[0] = (byte) ((encoder.random.nextInt() & 248) | encoder.index);
        for (int x = 1; x <= encoder.index; x++) {
            encoder.block[x] = (byte) encoder.random.nextInt();
        }
        encoder.index++;
        for (int x = 0; x < 8; x++) {
            encoder.iv[x] = (byte) 0;
        }
        // Next come two random bytes, then the packet, then seven zero bytes, so 1+pad+2+length+7
        // equals the output size. Each loop advances only while index is below 8, so every
        // processBlock call must leave index under 8.
        encoder.padding = 1;
        while (encoder.padding <= 2) {
            if (encoder.index < 8) {
                byte[] block = encoder.block;
                int pos = encoder.index;
                encoder.index = pos + 1;
                block[pos] = (byte) encoder.random.nextInt();
                encoder.padding++;
            }
            if (encoder.index == 8) {
                encoder.processBlock();
            }
        }
        int inPos = 0;
        while (length > 0) {
            if (encoder.index < 8) {
                byte[] block = encoder.block;
                int pos = encoder.index;
                encoder.index = pos + 1;
                int srcPos = inPos;
                inPos++;
                block[pos] = packetData[srcPos];
                length--;
            }
            if (encoder.index == 8) {
                encoder.processBlock();
            }
        }
        encoder.padding = 1;
        while (encoder.padding <= 7) {
            if (encoder.index < 8) {
                byte[] block = encoder.block;
                int pos = encoder.index;
                encoder.index = pos + 1;
                block[pos] = (byte) 0;
                encoder.padding++;
            }
            if (encoder.index == 8) {
                encoder.processBlock();
            }
        }

        return encoder.output;
    }

    /**
     * Writes the low 32 bits big-endian: 82 becomes 00 00 00 52.
     */
    private static void writeInt(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) ((value >> 24) & 255);
        buffer[offset + 1] = (byte) ((value >> 16) & 255);
        buffer[offset + 2] = (byte) ((value >> 8) & 255);
        buffer[offset + 3] = (byte) (value & 255);
    }

    /**
     * Big-endian: 100 becomes 00 64.
     */
    private static void writeShort(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    /**
     * The high byte is sign-extended and the low byte masked, so FF 01 reads as -255.
     */
    public static short readShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset] << 8) | (buffer[offset + 1] & 0xFF));
    }

    /**
     * Writes a 2-byte entry count, then for each entry a 1-byte key length, the key, a 2-byte
     * value length and the value, all in UTF-8 and in Hashtable enumeration order. For example,
     * {id=7} gives 00 01 02 69 64 00 01 37. Keys and values must be Strings. Any exception prints
     * its trace and yields null.
     */
    public static byte[] serializeTable(Hashtable table) {
        if (table == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int size = table.size();
        try {

            Enumeration keys = table.keys();
            String key;
            byte[] keyBytes;
            String value;
            byte[] valueBytes;
            byte[] entry;
            byte[] sizeData = new byte[2];
            writeShort(sizeData, 0, (short) size);
            output.write(sizeData);
            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                keyBytes = key.getBytes("UTF-8");
                int entryLength = 1 + keyBytes.length;
                value = (String) table.get(key);
                valueBytes = value.getBytes("UTF-8");
                entryLength = entryLength + (2 + valueBytes.length);
                entry = new byte[entryLength];
                entry[0] = (byte) keyBytes.length;
                System.arraycopy(keyBytes, 0, entry, 1, keyBytes.length);
                int offset = 1 + keyBytes.length;
                writeShort(entry, offset, (short) valueBytes.length);
                offset += 2;
                System.arraycopy(valueBytes, 0, entry, offset, valueBytes.length);
                output.write(entry);
            }
            return output.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Leaves every instance field null, so only the static helpers work on an object built this
     * way.
     */
    public RequestDispatcher() {
    }

    /**
     * Levels 0 to 4 get a fixed 8-character prefix. Other values return null, which string
     * concatenation prints as null.
     */
    public static String levelName(byte level) {
        switch (level) {
            case 0:
                return "[DEBUG] ";
            case 1:
                return "[INFOM] ";
            case 2:
                return "[WARNI] ";
            case 3:
                return "[ERROR] ";
            case 4:
                return "[FATAL] ";
            default:
                return null;
        }
    }

    /**
     * Any non-negative level is enabled, so only negative bytes are silenced.
     */
    public static boolean isLevelEnabled(int level) {
        if (level >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void log(String message, byte level) {
        if (isLevelEnabled(level)) {
            System.out.println(levelName(level) + message);
        }
    }

    public static void logValue(String name, long value, byte level) {
        if (isLevelEnabled(level)) {
            System.out.println(levelName(level) + name + " = " + value);
        }
    }

    /**
     * Prints whatever the level, with two tabs between tag and message.
     */
    public static void logTag(String tag, String message) {
        System.out.println("[" + tag + "]" + '\t' + '\t' + message);
    }

    public static void logTagLevel(String tag, String message, byte level) {
        if (isLevelEnabled(level)) {
            System.out.println(levelName(level) + "[" + tag + "]" + '\t' + '\t' + message);
        }
    }
}
