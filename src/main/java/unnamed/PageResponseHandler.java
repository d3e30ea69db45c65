/*
 * Turns a page that the server sends as an array of attribute tables into layout items on the
 * account canvas, and turns header elements into status callbacks. It also builds outgoing
 * FormRequests from numeric codes and passes them to the RequestDispatcher that it owns.
 * processElements lays items out left to right, wrapping on the canvas's cursorX and wrapWidth. It
 * stacks listtitle records in entries, and updateState later picks the last of them, or the rank
 * list. resultListener must be set before any header element or showMessage runs, because both of
 * them call it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageResponseHandler {

    GameHost app;

    /**
     * Rebuilt from entries by updateState on callback 9. It holds TagInfo records with distinct
     * uids, at most 50 of them, in first-seen order.
     */
    Vector recentRanks;

    /**
     * Set by updateState on callbacks 8 and 10 to the last entry if it is an ItemInfo, otherwise
     * null.
     */
    ItemInfo currentFriend;

    /**
     * Set by updateState on callback 7 to the last entry if it is a UserInfo, otherwise null.
     */
    UserInfo currentUser;

    /**
     * Collects UserInfo, TagInfo and ItemInfo records from listtitle elements across calls,
     * because processElements does not clear it.
     */
    Vector entries;

    /**
     * Called once for every header element and once from showMessage. A null here makes those
     * calls throw.
     */
    ClickListener resultListener;

    public int loadState;
    public int progress;
    /**
     * Set to true by showMessage.
     */
    public boolean finished;

    int progressFrames;
    int waitFrames;
    /**
     * Created in the constructor with this handler, so the dispatcher and this handler refer to
     * each other.
     */
    RequestDispatcher connector;

    public PageResponseHandler(GameHost app) {
        this.app = app;
        this.entries = new Vector();
        recentRanks = new Vector();
        connector = new RequestDispatcher(app, this);
    }

    /**
     * Starts the dispatcher's worker thread at most once while running is true. The flag is set
     * before the thread starts, so a second call made in between does not spawn another thread.
     * Priority 5 is the normal Java thread priority.
     */
    public final void startWorker() {
        MessageOwner worker = connector.worker;
        if (!worker.running) {
            worker.running = true;
            worker.thread = new WorkerThread(worker);
            worker.thread.setPriority(5);
            worker.thread.start();
        }
    }

    /**
     * Walks the elements in order and dispatches each one on the index of its "type" in
     * HtmlElement.TAG_NAMES. Any index without a case, including -1 for an unknown type, is
     * skipped. Text, inputs, buttons, pictures and labels are appended to the canvas at cursorX
     * and contentY. Header elements fire status callbacks, and listtitle elements append records
     * to entries. An "a" element sends a request and returns at once, which skips the rest of the
     * array and the layout finishing after the loop.
     */
    public final void processElements(Hashtable[] elements) {
        // On a fresh page the image list is emptied. Picture ids therefore count only the images
        // decoded in this call.
        if (GameHost.gameActive) {
            if (app.getScreen().hasMenu) {
                app.getCanvas().clearPage();
            }
            GameScreen.images.removeAllElements();
        }
        for (int i = 0; i < elements.length; i++) {
            Hashtable element = elements[i];
            int tagIndex = -1;
            String elementType = getString(element, "type");
            for (int k = 0; k < HtmlElement.TAG_NAMES.length; k++) {
                if (HtmlElement.TAG_NAMES[k].equals(elementType)) {
                    tagIndex = k;
                    break;
                }
            }
            switch (tagIndex) {
                case 0: // text
                    app.getCanvas().addText(element);
                    break;
                case 1: // input
                    app.getCanvas().addInput(element);
                    break;
                // The "lv" attribute picks the placement. Slot 0 is an inline text button. Slots 1
                // and 2 fill softkey labels 10 and 11 and their entries. Any other slot value is
                // ignored.
                case 2: { // small button
                    AccountScreen canvas =
                            app.getCanvas();
                    String url = getString(element, "href");
                    String cache = getString(element, "cache");
                    String label = getString(element, "value");
                    int slot = getInt(element, "lv", 0);
                    switch (slot) {
                        case 0: {
                            int itemWidth= GameScreen.font.stringWidth(label);
                            // Wraps before placing when the label would overrun the line. For
                            // example, with cursorX 150, a width of 40 and wrapWidth 176, the sum
                            // is 190 > 176, so a new line starts.
                            if (canvas.cursorX+ itemWidth > canvas.wrapWidth) {
                                canvas.newLine();
                            }
                            // The menu index is the current menuEntries size, so it matches the
                            // entry that addMenuItem appends two lines below.
                            LabelButton item =
                                    new LabelButton(canvas.lineCount, canvas.items.size(),
                                            canvas.menuEntries.size());
                            item.label = label;
                            item.setBounds(canvas.cursorX, canvas.contentY, itemWidth, GameScreen.lineHeight);
                            canvas.cursorX += itemWidth;
                            if (item.elementHeight > canvas.currentLineHeight) {
                                canvas.currentLineHeight = item.elementHeight;
                            }
                            canvas.addItem(item);
                            canvas.addMenuItem(url, cache, getString(element, "addField"));
                            break;
                        }
                        case 1: {
                            GameScreen.labels[10] = label;
                            canvas.prevEnabled = true;
                            canvas.setSoftKeyEntry(url, cache, getString(element, "addField"), slot);
                            break;
                        }
                        case 2: {
                            canvas.nextEnabled = true;
                            GameScreen.labels[11] = label;
                            canvas.setSoftKeyEntry(url, cache, getString(element, "addField"), slot);
                            break;
                        }
                    }
                    break;
                }
                case 3: { // hidden
                    String name = getString(element, "name");
                    // A hidden element whose name ends in "_server" also replaces the base URL
                    // used for HTTP requests. Every hidden value is copied into app.settings under
                    // its raw name.
                    if (name.endsWith("_server")) {
                        HttpRequest.apiBaseUrl = getString(element, "value");
                    }
                    app.settings.put(element.get("name"), getString(element, "value"));
                    break;
                }
                case 4: // br
                    app.getCanvas().newLine();
                    break;
                case 5: { // picture
                    String imageData = getString(element, "value");
                    // An empty value adds no image, but the element is still placed using its id.
                    if (imageData.length() > 0) {
                        try {
                            byte[] bytes = Base64Decoder.decode(imageData);
                            Image image = Image.createImage(bytes,0, bytes.length);
                            GameScreen.images.addElement(image);
                        } catch (Exception e) {
                          e.printStackTrace();
                          GameScreen.images.addElement(AccountScreen.errorImage);
                        }
                    }
                    AccountScreen canvas =
                            app.getCanvas();
                    String url = getString(element, "href");
                    boolean hasUrl = false;
                    if (url.length() > 0) {
                        hasUrl = true;
                    }
                    int imageKey = getInt(element, "id", -1);
                    Image image;
                    // The id is a 1-based index into the images decoded so far. For example, with
                    // 2 images, id 2 picks elementAt(1). An id of 0 or below, or above the count,
                    // falls back to the error image with index -1.
                    if (GameScreen.images.size() <= 0 || imageKey <= 0 || imageKey > GameScreen.images.size()) {
                        image = AccountScreen.errorImage;
                        imageKey = -1;
                    } else {
                        image = (Image) GameScreen.images.elementAt(imageKey - 1);
                    }
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // The picture wraps if it would pass wrapWidth, and the line height grows to
                    // the tallest item on the line.
                    if (canvas.cursorX + width > canvas.wrapWidth) {
                        canvas.newLine();
                    }
                    ItemRenderer item =
                            new ItemRenderer(canvas.lineCount, canvas.items.size(), hasUrl, canvas.menuEntries.size());
                    if (height > canvas.currentLineHeight) {
                        canvas.currentLineHeight = height;
                    }
                    item.setBounds(canvas.cursorX, canvas.contentY, width, height);
                    // Alignment defaults to 1 horizontally and 2 vertically when the attributes
                    // are absent or empty.
                    int alignX = getInt(element, "align", 1);
                    int alignY = getInt(element, "valign", 2);
                    item.imageIndex = imageKey;
                    item.alignX = alignX; //align
                    item.alignY = alignY;
                    canvas.cursorX += width;
                    canvas.addItem(item);
                    if (hasUrl) {
                        canvas.addMenuItem(url, getString(element, "cache"), getString(element, "addField"));
                    }
                    break;
                }
                case 7: { // header
                    StatusCode result;
                    // The "id" attribute selects the callback type that the switch below,
                    // updateState and resultListener receive.
                    int callbackType = getInt(element, "id", -1);
                    try {
                        String code = getString(element, "code");
                        String subCode = getString(element, "subCode");
                        String msg = getString(element, "msg");
                        Hashtable table;
                        // When code, subCode and msg are all empty, the status comes from the
                        // packed "value" string instead. For example, a count of 1, then key
                        // length 4 "code", then value length 1 "0" ends at offset 2+1+4+2+1 = 10.
                        // A count of 0 leaves table null, and the getInt call below then throws,
                        // so the catch block yields the status (-1, -1, "").
                        if (code.length() == 0 && subCode.length() == 0 && msg.length() == 0) {
                            // packed table: short count, then per entry a byte-length key and a short-length value
                            String data = getString(element, "value");
                            byte[] bytes = data.getBytes("UTF-8");
                            int offset = 0;
                            int count = RequestDispatcher.readShort(bytes, 0);
                            offset += 2;
                            if (count == 0) {
                                table = null;
                            } else {
                                table = new Hashtable(count);
                                for (int j = 0; j < count; j++) {
                                    int keyLen = bytes[offset];
                                    offset++;
                                    String itemKey = new String(bytes, offset, keyLen, "UTF-8");
                                    offset += keyLen;
                                    int valLen = RequestDispatcher.readShort(bytes, offset);
                                    offset += 2;
                                    String itemVal = new String(bytes, offset, valLen, "UTF-8");
                                    offset += valLen;
                                    table.put(itemKey, itemVal);
                                }
                            }
                        } else {
                            table = new Hashtable(3);
                            table.put("code", code);
                            table.put("subCode", subCode);
                            table.put("msg", msg);
                        }
                        // Any failure while decoding, including a non-numeric code, gives the
                        // status (-1, -1, "") instead of aborting the page.
                        result = new StatusCode(getInt(table, "code", -1),
                                getInt(table, "subCode", -1),
                                getString(table, "msg"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = new StatusCode(-1, -1, "");
                    }
                    String num;
                    String interval;
                    int ratio;
                    switch (callbackType) {
                        // Callback 1 handles status code 1 by switching the screen to action 1
                        // unless mode is already 1, then showing the message. Status code 2
                        // returns to the menu first. Other codes show nothing.
                        case 1:
                            switch (result.code) {
                                case 1:
                                    if (this.app.getScreen().mode !=
                                            1) {
                                        this.app.getScreen().handleAction(1);
                                    }
                                    this.app.getScreen().showMessage(result.label);
                                    break;
                                case 2:
                                    this.app.showMenu();
                                    this.app.getScreen().showMessage(result.label);
                                    break;
                            }
                            break;
                        case 2:
                            switch (result.code) {
                                case 0:
                                    // Status 0 advances a counter stored as a string in settings,
                                    // wrapping it when it equals the interval. For example, with
                                    // an interval of "3" the value goes 1→2, then 3→0. Both
                                    // settings must hold integer strings, or parseInt throws.
                                    num = (String) this.app.settings.get("_vertifyValue");
                                    interval = (String) this.app.settings.get("_vCInterval");
                                    ratio = Integer.parseInt(num);
                                    int num2 = Integer.parseInt(interval);
                                    if (ratio == num2) {
                                        ratio = 0;
                                    } else {
                                        ratio++;
                                    }
                                    this.app.settings.put("_vertifyValue", String.valueOf(ratio));
                                    this.app.getScreen().prepareExit();
                                    break;
                                case 1:
                                    this.app.getScreen().showMessage(result.label);
                                    this.app.getScreen().handleAction(5);
                                    break;
                            }
                            break;
                        // Every other callback type, including 7 to 10, ends the screen. In game
                        // mode the previous displayable is restored if there is one. Outside game
                        // mode, all pending requests are cancelled.
                        default:
                            if (GameHost.gameActive) {
                                this.app.getScreen().prepareExit();
                                if (this.app.currentDisplayable != null) {
                                    this.app.display.setCurrent(this.app.currentDisplayable);
                                }
                            } else {
                                this.connector.cancelAll();
                            }
                            break;
                    }
                    // State and the listener are updated for every header, whatever the status
                    // code. Listtitle elements earlier in the same array are therefore already in
                    // entries.
                    updateState(callbackType, result);
                    this.resultListener.onItemAction(callbackType, result);
                    break;
                }
                case 8: { // label
                    AccountScreen canvas =
                            app.getCanvas();
                    String prefix = getString(element, "value");
                    String url = getString(element, "href");
                    int leftMargin = getInt(element, "space", 0);
                    int labelHeight = getInt(element, "height", 0);
                    // This colour is used when the element has no "color" attribute.
                    int labelColor = getInt(element, "color", -16777216);
                    boolean hasUrl = false;
                    if (url.length() > 0) {
                        hasUrl = true;
                    }
                    if (prefix.length() <= 0) {
                        prefix = null;
                    }
                    // A label gets a menu index only when it has a link, otherwise -1.
                    TextLabel item =
                            new TextLabel(canvas.lineCount, canvas.items.size(), hasUrl, hasUrl ? canvas.menuEntries.size() : -1);
                    item.setLabel(prefix, leftMargin, labelHeight, labelColor);
                    item.y = canvas.contentY;
                    // Moving the cursor to leftMargin short of the wrap edge makes the next wider
                    // item wrap. For example, with wrapWidth 176 and space 20, cursorX becomes
                    // 156, and an item of width 30 then starts a new line.
                    canvas.cursorX = canvas.wrapWidth - leftMargin;
                    if (labelHeight > canvas.currentLineHeight) {
                        canvas.currentLineHeight = labelHeight;
                    }
                    canvas.addItem(item);
                    if (hasUrl) {
                        canvas.addMenuItem(url, getString(element, "cache"), getString(element, "addField"));
                    }
                    break;
                }
                case 9: { // emptystring
                    AccountScreen canvas =
                            app.getCanvas();
                    // Advances the cursor by a horizontal gap and wraps once it passes wrapWidth.
                    // The gap itself is not carried onto the new line.
                    int rightMargin = getInt(element, "pixel", 0);
                    canvas.cursorX += rightMargin;
                    if (canvas.cursorX > canvas.wrapWidth) {
                        canvas.newLine();
                    }
                    break;
                }
                case 10: { //a
                    AccountScreen canvas =
                            app.getCanvas();
                    // Builds and sends the request at once, using the input fields named by
                    // "addField" and the "cache" parts. The request also becomes the canvas home
                    // entry.
                    FormRequest request = new FormRequest();
                    request.enabled = true;
                    request.url = getString(element, "href");
                    TextField[] fields = canvas.findFieldsByName(getString(element, "addField"));
                    request.setParts(getString(element, "cache"));
                    canvas.homeEntry = request;
                    canvas.loader.send(request, fields);
                    this.app.getCanvas()
                            .showTip("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");
                    return;
                }
                case 11: { // listtitle
                    // some attributes are parsed without being kept
                    switch (getInt(element, "id", -1)) {
                        // The element's "id" selects which record type is appended to entries. Ids
                        // other than 7 to 10 are ignored.
                        case 7: {
                            UserInfo user = new UserInfo();
                            user.uid = getString(element, "uid");
                            user.age = getInt(element, "age", 0);
                            user.dataKey = getString(element, "dataKey");
                            user.dataValue = getString(element, "dataValue");
                            getInt(element, "honor", 0);
                            getInt(element, "level", 0);
                            getInt(element, "lost", 0);
                            user.nickName = getString(element, "nickName");
                            user.score = getInt(element, "score", 0);
                            user.sex = getInt(element, "sex", 0);
                            user.status = getInt(element, "status", 0);
                            getInt(element, "win", 0);
                            entries.addElement(user);
                            break;
                        }

                        case 9: {
                            TagInfo rank = new TagInfo();
                            rank.uid = getString(element, "uid");
                            getInt(element, "age", 0);
                            getString(element, "dataKey");
                            rank.dataValue = getString(element, "dataValue");
                            rank.nickName = getString(element, "nickName");
                            rank.score = getInt(element, "score", 0);
                            rank.sex = getInt(element, "sex", 0);
                            getInt(element, "time", 0);
                            getInt(element, "iType", 0);
                            entries.addElement(rank);
                            break;
                        }
                        // Ids 8 and 10 both produce an ItemInfo, which updateState reads back as
                        // currentFriend.
                        case 8:
                        case 10: {
                            ItemInfo profile = new ItemInfo();
                            profile.uid = getString(element, "uid");
                            getInt(element, "age", 0);
                            getString(element, "dataKey");
                            getString(element, "dataValue");
                            getInt(element, "level", 0);
                            profile.nickName = getString(element, "nickName");
                            profile.score = getInt(element, "score", 0);
                            getInt(element, "sex", 0);
                            entries.addElement(profile);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Closes the last line and updates the scrollbar. The thumb is scaled by
        // viewHeight/contentY in fixed point. For example, viewHeight 200, contentY 400 and
        // scrollBarHeight 102 give 200*10000/400 = 5000, then 5000*100/10000 = 50. The thumb is
        // never shorter than one text line.
        if (GameHost.gameActive) {
            if (this.app.getScreen().hasMenu) {
                AccountScreen canvas =
                        app.getCanvas();
                canvas.contentY += canvas.currentLineHeight + 1;
                if (canvas.contentY > canvas.viewHeight) {
                    canvas.scrolling = true;
                    canvas.scrollThumbHeight =
                            (canvas.viewHeight * 10000 / canvas.contentY) *
                                    (canvas.scrollBarHeight - 2) / 10000;
                    if (canvas.scrollThumbHeight < GameScreen.lineHeight) {
                        canvas.scrollThumbHeight = GameScreen.lineHeight;
                    }
                }
            }
            // A page that produced no items shows a busy tip.
            if (this.app.getCanvas().items.size() == 0) {
                this.app.getCanvas()
                        .showTip("\u7f51\u7edc\u8fde\u63a5\u7e41\u5fd9, \u8bf7\u7a0d\u540e\u518d\u8bd5!");
            }
        }
    }

    /**
     * Missing keys read as the empty string, so callers can call length() without a null check.
     */
    public static String getString(Hashtable table, String key) {
        String value = (String) table.get(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * A missing or empty value gives defaultVal. Any other text goes to Integer.parseInt, which
     * throws NumberFormatException if the text is not a decimal integer.
     */
    public static int getInt(Hashtable table, String key,
                             int defaultVal) {
        String value = (String) table.get(key);
        if (value == null || value.length() == 0) {
            return defaultVal;
        }
        return Integer.parseInt(value);
    }

    /**
     * Reports a failed request. In game mode the message is shown on screen. Outside game mode,
     * all pending requests are cancelled. finished is set either way.
     */
    public final void showMessage(String message) {
        if (GameHost.gameActive) {
            this.app.getScreen().showMessage(message);
        } else {
            this.connector.cancelAll();
        }
        this.finished = true;
        // the game hears the failure too (a request that got no page)
        this.resultListener.onItemAction(-1, new StatusCode(-1, -1, message));
    }

    /**
     * Maps a numeric request code to a path. Several codes share a path and differ only in the
     * "_type" query value. A code with no case leaves item.url as it was.
     */
    static void setUrlForCode(FormRequest item, int code) {
        switch (code) {
            case 1:
                item.url = "invoke/pay.m?_type=1";
                break;
            case 2:
                item.url = "invoke/pay.m?_type=2";
                break;
            case 10: //home
                item.url = "index.m";
                break;
            case 12:
                item.url = "scoreTop.m";
                break;
            case 16: //profile
                item.url = "profile.m";
                break;
            case 17: //login
                item.url = "loginInput.m";
                break;
            case 18:
                item.url = "verify.m";
                break;
            case 20:
                item.url = "onlineList.m";
                break;
            case 100: //help
                item.url = "help.m";
                break;
            case 101: //login
                item.url = "login.m";
                break;
            case 102: //logout
                item.url = "logout.m";
                break;
            case 1001:
                item.url = "invoke/getUserInfo.m";
                break;
            case 1002:
                item.url = "invoke/getOppUserInfo.m";
                break;
            case 1003:
                item.url = "invoke/getServTime.m";
                break;
            case 1504:
                item.url = "invoke/getFeedInfo.m?_type=0";
                break;
            case 1505:
                item.url = "invoke/getFeedInfo.m?_type=1";
                break;
            case 1506:
                item.url = "invoke/getFeedInfo.m?_type=2";
                break;
            case 1507:
                item.url = "invoke/getFeedInfo.m?_type=3";
                break;
            case 1508:
                item.url = "invoke/getFeedInfo.m?_type=4";
                break;
            case 1509:
                item.url = "invoke/joinChallenge.m";
                break;
            case 1510:
                item.url = "invoke/giveUpChallenge.m";
                break;
            case 2002:
                item.url = "invoke/getRankData.m?_type=2";
                break;
            case 2003:
                item.url = "invoke/getRankData.m?_type=1";
                break;
            case 2005:
                item.url = "invoke/getRankData.m?_type=3";
                break;
            case 2100: //upload data
                item.url = "invoke/uploadData.m";
                break;
        }
    }

    /**
     * Sends a parameterless request for the code. Code 18 also carries one extra attribute, whose
     * key is the stored uid and whose value is the settings entry stored under that uid. For
     * example, _uid "42" with settings "42"→"k" sends attribute 42=k.
     */
    public final void request(int code) {
        FormRequest item = new FormRequest();
        setUrlForCode(item, code);
        item.attributes = new Hashtable();
        String uid = (String) this.app.settings.get("_uid");
        if (code == 18 && uid != null) {
            String key = (String) this.app.settings.get(uid);
            if (key != null) {
                item.attributes.put(uid, key);
            }
        }
        addCommonParams(item);
        this.connector.send(item, null);
    }

    /**
     * A request with an empty url is dropped without being sent. The url must not be null.
     */
    public final void send(FormRequest item, TextField[] fields) {
        if (item.url.length() == 0) {
            return;
        }
        this.connector.send(item, fields);
    }

    /**
     * Sends a paged request. The page number and page size go as decimal strings alongside the
     * common parameters.
     */
    public final void sendRequestAsync(int code, int pageNo, int pageSize) {
        FormRequest item = new FormRequest();
        setUrlForCode(item, code);
        item.attributes = new Hashtable();
        item.attributes.put("pageNo", String.valueOf(pageNo));
        item.attributes.put("pageSize", String.valueOf(pageSize));
        addCommonParams(item);
        this.connector.send(item, null);
    }

    /**
     * Uploads a match result through code 2100. The string arguments must be non-null because
     * Hashtable rejects null values.
     */
    public final void sendMatchRequestAsync(int score, String nickName, int level, int mode,
                                            String oppName, String oppAvatar, String avatar) {
        FormRequest item = new FormRequest();
        setUrlForCode(item, 2100);
        item.attributes = new Hashtable();
        item.attributes.put("score", String.valueOf(score));
        item.attributes.put("nickName", nickName);
        item.attributes.put("level", String.valueOf(level));
        item.attributes.put("mode", String.valueOf(mode));
        item.attributes.put("oppName", oppName);
        item.attributes.put("oppAvatar", oppAvatar);
        item.attributes.put("avatar", avatar);
        addCommonParams(item);
        this.connector.send(item, null);
    }

    /**
     * Joins a challenge through code 1509, with the opponent, data key and score. oppUin and
     * dataKey must be non-null.
     */
    public final void sendChallengeAsync(String oppUin, String dataKey, int score) {
        FormRequest item = new FormRequest();
        setUrlForCode(item, 1509);
        item.attributes = new Hashtable();
        item.attributes.put("oppUin", oppUin);
        item.attributes.put("dataKey", dataKey);
        item.attributes.put("score", String.valueOf(score));
        addCommonParams(item);
        this.connector.send(item, null);
    }

    /**
     * Gives up a challenge through code 1510. oppUin must be non-null.
     */
    public final void sendGiveUpChallengeAsync(String oppUin) {
        FormRequest item = new FormRequest();
        setUrlForCode(item, 1510);
        item.attributes = new Hashtable();
        item.attributes.put("oppUin", oppUin);
        addCommonParams(item);
        this.connector.send(item, null);
    }

    /**
     * Copies the session values _uid, _sid and _a8 from settings into the request. A missing one
     * is sent as an empty string, so all three keys are always present. item.attributes must
     * already exist.
     */
    void addCommonParams(FormRequest item) {
        String uid = (String) this.app.settings.get("_uid");
        String sid = (String) this.app.settings.get("_sid");
        String a8 = (String) this.app.settings.get("_a8");
        if (uid == null) {
            item.attributes.put("_uid", "");
        } else {
            item.attributes.put("_uid", uid);
        }
        if (sid == null) {
            item.attributes.put("_sid", "");
        } else {
            item.attributes.put("_sid", sid);
        }
        if (a8 == null) {
            item.attributes.put("_a8", "");
        } else {
            item.attributes.put("_a8", a8);
        }
    }

    /**
     * Refreshes the cached records from entries after a header callback. Types 7, 8 and 10 take
     * only the last entry, and type 9 rebuilds the rank list. Other types change nothing.
     */
    private void updateState(int callbackType, StatusCode result) {
        switch (callbackType) {
            case 6:
                break;
            case 7:
                this.currentUser = null;
                if (entries.size() > 0) {
                    Object last = entries.elementAt(entries.size() - 1);
                    if (last instanceof UserInfo) {
                        this.currentUser = (UserInfo) last;
                        break;
                    }
                }
                break;
            case 8:
            case 10:
                currentFriend = null;
                //get last friend info
                if (entries.size() > 0) {
                    Object last = entries.elementAt(entries.size() - 1);
                    if (last instanceof ItemInfo) {
                        currentFriend = (ItemInfo) last;
                    }
                }
                break;
            case 9:
                // keep at most 50 entries, one per name
                recentRanks.removeAllElements();
                for (int i = 0;
                     entries != null && i < entries.size(); i++) {
                    if (entries.elementAt(i) instanceof TagInfo) {
                        TagInfo rank = (TagInfo)entries.elementAt(i);
                        int j;
                        for (j = 0; j < recentRanks.size();
                             j++) {
                            TagInfo old =
                                    (TagInfo) recentRanks.elementAt(j);
                            if (rank.uid.equals(old.uid)) {
                                break;
                            }
                        }
                        if (j == recentRanks.size()) {
                            if (recentRanks.size() == 50) {
                                recentRanks.removeElementAt(0);
                            }
                            recentRanks.addElement(rank);
                        }
                    }
                }
                break;
        }
    }

}
