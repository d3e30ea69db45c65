/*
 * Runs a MIDP game screen: run() repaints about every 70 ms until stop() is called. Each paint
 * shows the pause screen, the loading logo or a GameCanvas frame. Key callbacks only record codes
 * and digit bitmasks in static fields, and paint consumes them once per frame. The static draw
 * helpers use the Graphics that paint stores in graphics. The remaining statics give looped music,
 * bounded random numbers, wrap-around counters and a 257-byte save record addressed by packed
 * offset keys.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.start.STA;

public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Face 0, style 0 and size 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static int screenWidth;

    /**
     * keyCode is the key delivered to the frame being painted, and heldKey is the last pressed key
     * until paint handles its release; 268435455 means no key in every key field.
     */
    public static int keyCode;
    public static int heldKey;
    public static int releasedKey;
    /**
     * Counts engine frames since the last key press; keyPressed resets it to 0.
     */
    public static int frameCount;
    /**
     * Bit n is set while digit n from keyToDigit is held, and paint clears it once that key's
     * release is seen.
     */
    public static int heldKeys;

    private static int currentKey;
    private static GameCanvas engine;
    /**
     * Per-frame digit bitmasks set by the key callbacks and cleared by paint.
     */
    private static int pressedMask;
    private static int releasedMask;

    private static boolean stopped = false;
    private static boolean paused;
    private static boolean visible;
    public static Graphics graphics;

    private static Sprite sprite;
    private static Image blankImage;

    private static SoundPlayer music;
    public static int musicLevel = 100;
    private static Random random;

    /**
     * The 257-byte save buffer; readSaveFile must run before the read and write helpers, which
     * index it directly.
     */
    private static byte[] saveData;

    /**
     * Creates the engine with this canvas, clears all key state and seeds the random source from
     * the clock. Full-screen mode is set before the width is read, and setVisible(true) also
     * clears paused.
     */
    public MainCanvas() {
        engine = new GameCanvas(this);
        keyCode = 268435455;
        heldKey = 268435455;
        releasedKey = 268435455;
        currentKey = 268435455;
        frameCount = 0;
        heldKeys = 0;
        pressedMask = 0;
        releasedMask = 0;
        stopped = false;
        setFullScreenMode(true);
        random = new Random(System.currentTimeMillis());
        setVisible(true);
        screenWidth = this.getWidth();
        this.getHeight();
    }

    /**
     * run() checks this flag once per frame, so the loop ends after the current frame.
     */
    public static void stop() {
        stopped = true;
    }

    /**
     * The deadline is taken before painting, serviceRepaints blocks until paint returns, and the
     * thread then yields until the deadline, so a slow paint lengthens the frame beyond 70 ms. Any
     * exception ends the loop silently, and in either case STA.instance.notifyDestroyed() is then
     * called.
     */
    public final synchronized void run() {
        try {
            while(!stopped) {
                long nextFrameTime = System.currentTimeMillis() + 70L;

                this.repaint();
                this.serviceRepaints();

                while(nextFrameTime > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception ignored) {
        }

        STA.instance.notifyDestroyed();
    }

    public final void showNotify() {
    }

    /**
     * Clearing paused here means the pause screen is not shown on the next paint.
     */
    public static void setVisible(boolean visible) {
        MainCanvas.visible = visible;
        paused = false;
    }

    /**
     * Only the first hide after play saves engine state; further hides do nothing until paused is
     * cleared again.
     */
    public final void hideNotify() {
        if (!paused) {
            paused = true;
            if (engine != null) {
                engine.saveState();
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        currentKey = keyCode;
        heldKey = keyCode;
        frameCount = 0;
        int digit;
        // Only keys that keyToDigit maps to 0 or more enter the bitmasks; other keys only set the
        // code fields.
        if ((digit = GameCanvas.keyToDigit(keyCode)) > -1) {
            pressedMask |= 1 << digit;
            heldKeys |= 1 << digit;
        }

    }

    protected final void keyReleased(int keyCode) {
        releasedKey = keyCode;
        int digit;
        if ((digit = GameCanvas.keyToDigit(keyCode)) > -1) {
            releasedMask |= 1 << digit;
        }

    }

    /**
     * The engine branch sets graphics back to null at the end, so the draw helpers are meant to be
     * called from within paint.
     */
    public final void paint(Graphics g) {
        graphics = g;
        if (sprite == null) {
            blankImage = Image.createImage(10, 10);
            sprite = new Sprite(blankImage);
        }

        graphics.setClip(0, 0, 176, 220);
        graphics.setFont(font);

        // While paused and visible, key -6 resumes the engine. All key fields are then cleared so
        // the press that ends the pause is not also handed to the game.
        if (paused && visible) {
            LoadingScreen.paintPaused();
            if (currentKey == -6) {
                paused = false;
                if (engine != null) {
                    engine.resumeGame();
                }
            }

            currentKey = 268435455;
            releasedKey = 268435455;
            heldKey = 268435455;
            return;
        } else {
            int i;
            // A negative loadState sends the frame to the engine; otherwise the loading logo is
            // painted, and its errors are printed instead of thrown.
            if (LoadingScreen.loadState < 0) {
                engine.applyScene();
                // A press is handed over once and currentKey cleared, so the engine sees it for
                // one frame only.
                keyCode = currentKey;
                currentKey = 268435455;

                // Bits 0-19 of pressedMask are cleared before the engine paints.
                for(i = 0; i < 20; ++i) {
                    pressedMask &= ~(1 << i);
                }

                engine.paint(graphics);
                ++frameCount;
                // A release seen since the last frame also ends heldKey.
                if (releasedKey != 268435455) {
                    releasedKey = 268435455;
                    heldKey = 268435455;
                }

                // Each digit released since the last frame is removed from heldKeys.
                for(i = 0; i < 20; ++i) {
                    if ((releasedMask >> i & 1) > 0) {
                        releasedMask &= ~(1 << i);
                        heldKeys &= ~(1 << i);
                    }
                }
            } else {
                keyCode = currentKey;
                currentKey = 268435455;

                try {
                    LoadingScreen.paintLogo();
                } catch (Exception e) {
                    System.out.println("Loading Err @ " + LoadingScreen.loadState);
                    e.printStackTrace();
                }

                if (releasedKey != 268435455) {
                    releasedKey = 268435455;
                    heldKey = 268435455;
                }
            }

        }
        graphics = null;
    }

    /**
     * Fills the fixed 176 x 220 area, the same size used for the full clip.
     */
    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 220);
    }

    /**
     * Draws the clipWidth x clipHeight region at (clipX, clipY) of image at (x, y). The clip
     * admits only the target rectangle, and the image is shifted by the source offset. Example:
     * clipX 16, clipY 0, width 16 shows the second 16-pixel column. Anchor 20 is TOP | LEFT, and
     * the full clip is restored afterwards.
     */
    public static void drawClipped(Image image, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        graphics.setClip(x, y, clipWidth, clipHeight);
        graphics.drawImage(image, x - clipX, y - clipY, 20);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Transform 0 draws directly. Otherwise the shared Sprite, which is placed by its top-left
     * corner, is used, so the anchor is converted by hand: anchor & 13 picks HCENTER (1) or RIGHT
     * (8), and anchor & 50 picks VCENTER (2) or BOTTOM (32). Example: width 30, anchor HCENTER |
     * TOP at x 88 starts at x 73. The offsets use the untransformed width and height.
     */
    public static void drawSprite(Image image, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
        } else {
            int w = image.getWidth();
            int h = image.getHeight();
            int drawX = x;
            int drawY = y;
            switch(anchor & 13) {
                case 1:
                    drawX = x - (w >> 1);
                    break;
                case 8:
                    drawX = x - w;
            }

            switch(anchor & 50) {
                case 2:
                    drawY = y - (h >> 1);
                    break;
                case 32:
                    drawY = y - h;
            }

            sprite.setImage(image, w, h);
            sprite.setTransform(transform);
            sprite.setPosition(drawX, drawY);
            sprite.paint(graphics);
            // Resetting to the 10 x 10 blank image with no transform drops the caller's image from
            // the shared sprite, so the next call starts untransformed.
            sprite.setImage(blankImage, 10, 10);
            sprite.setTransform(0);
        }
    }

    /**
     * Top-left anchored draw with an optional Sprite transform.
     */
    public static void drawImage(Image image, int x, int y, int transform) {
        drawSprite(image, x, y, 20, transform);
    }

    /**
     * Transform 2 is Sprite.TRANS_MIRROR, a left-right flip, and the anchor is handled as in
     * drawSprite. A paint must have run first so that sprite exists.
     */
    public static void drawFlipped(Image image, int x, int y, int anchor) {
        int w = image.getWidth();
        int h = image.getHeight();
        int drawX = x;
        int drawY = y;
        sprite.setImage(image, w, h);
        switch(anchor & 13) {
            case 1:
                drawX = x - (w >> 1);
                break;
            case 8:
                drawX = x - w;
        }

        switch(anchor & 50) {
            case 2:
                drawY = y - (h >> 1);
                break;
            case 32:
                drawY = y - h;
        }

        sprite.setTransform(2);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(0);
    }

    /**
     * Transform 1 is Sprite.TRANS_MIRROR_ROT180, which flips the image top to bottom.
     */
    public static void drawRotated(Image image, int x, int y, int anchor) {
        int w = image.getWidth();
        int h = image.getHeight();
        int drawX = x;
        int drawY = y;
        sprite.setImage(image, w, h);
        switch(anchor & 13) {
            case 1:
                drawX = x - (w >> 1);
                break;
            case 8:
                drawX = x - w;
        }

        switch(anchor & 50) {
            case 2:
                drawY = y - (h >> 1);
                break;
            case 32:
                drawY = y - h;
        }

        sprite.setTransform(1);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(0);
    }

    /**
     * Does nothing when musicLevel is 0, leaving any current track playing. Otherwise it stops the
     * current track, and a null sound just leaves playback stopped. The new sound is kept in music
     * only if prepare returns true and playLooped does not throw.
     */
    public static void playMusic(SoundPlayer sound) {
        if (musicLevel != 0) {
            stopMusic();
            if (sound != null) {
                try {
                    if (sound.prepare()) {
                        sound.playLooped();
                        music = sound;
                    }
                } catch (Exception ignored) {
                }

            }
        }
    }

    /**
     * Errors from stop are ignored, and music is cleared in any case.
     */
    public static void stopMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception ignored) {
            }

            music = null;
        }
    }

    /**
     * Returns a value from min to max inclusive: for (0, 5) the random value modulo 6 gives 0 to
     * 5. When max is min - 1 the range size is 0, so it logs a warning and returns min instead of
     * taking a modulo by zero.
     */
    public static int nextRandom(int min, int max) {
        if (max - min + 1 == 0) {
            RequestDispatcher.logTag("Warning", "NextInt max - min + 1 == 0");
            return min;
        } else {
            int rand = Math.abs(random.nextInt());
            return rand % (max - min + 1) + min;
        }
    }

    /**
     * Example: value 4 with mod 5 becomes 5, which wraps to 0 when reset is true or stays at 4
     * otherwise.
     */
    public static int wrapIncrement(int value, int mod, boolean reset) {
        ++value;
        if (value >= mod) {
            value = reset ? 0 : mod - 1;
        }
        return value;
    }

    /**
     * Example: value 0 becomes -1, which wraps to mod - 1 when reset is true or stays at 0
     * otherwise.
     */
    public static int wrapDecrement(int value, int mod, boolean reset) {
        --value;
        if (value < 0) {
            value = reset ? mod - 1 : 0;
        }

        return value;
    }

    /**
     * Overwrites record 1 of the save store with saveData, opening the store with create set.
     * readSaveFile must have run first so that record 1 exists and saveData is set. Any exception
     * is printed, and closing the store is then attempted.
     */
    public static void writeSaveFile() {
        System.out.println("RMS ---- SaveFile ");

        RecordStore rmsFile = null;
        try {
            if ((rmsFile = RecordStore.openRecordStore("AMlink_v1", true)) == null) {
                return;
            }

            rmsFile.setRecord(1, saveData, 0, saveData.length);
            if (rmsFile != null) {
                rmsFile.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                rmsFile.closeRecordStore();
            } catch (Exception e2) {
            }
        }

        System.out.println("RMS ---- SaveFile END");
    }

    /**
     * When the store has no records, a zeroed 257-byte record is added as record 1, the first ID
     * in a new store. Otherwise record 1 is loaded into saveData.
     */
    public static void readSaveFile() {
        System.out.println("RMS ---- LoadData");

        RecordStore rmsFile = null;
        try {
            if ((rmsFile = RecordStore.openRecordStore("AMlink_v1", true)) == null) {
                return;
            }

            int totalRecords = rmsFile.getNumRecords();
            if (totalRecords == 0) {
                System.out.println("RMS ---- LoadData: FirstRun");
                saveData = null;
                saveData = new byte[257];
                rmsFile.addRecord(saveData, 0, 257);
            } else {
                saveData = null;
                saveData = rmsFile.getRecord(1);
            }

            if (rmsFile != null) {
                rmsFile.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                rmsFile.closeRecordStore();
            } catch (Exception e2) {
            }
        }

        System.out.println("RMS ---- LoadData END");
    }

    /**
     * A key packs a byte offset in bits 4 and up and a field size in the low four bits. Only the
     * offset is used here, and offsets past the 257-byte buffer read 0.
     */
    public static byte readByte(int key) {
        int dataOffset;
        if ((dataOffset = key >> 4) < 257) {
            return saveData[dataOffset];
        } else {
            return 0;
        }
    }

    /**
     * Reads element index of a field at (key >> 4) + index * size, where size = key & 15 bytes,
     * little-endian. Example: key 162 (offset 10, size 2) with index 3 reads bytes 16 and 17 as
     * b16 | b17 << 8. Bytes past the buffer end are skipped, so they count as 0.
     */
    public static int readInt(int key, int index) {
        int result = 0;

        int size = key & 15;
        int dataOffset;
        if ((dataOffset = (key >> 4) + index * size) >= 257) {
            return 0;
        } else {

            int i;

            for (i = dataOffset; i < 257 && i - dataOffset < size; ++i) {
                result |= (255 & saveData[i]) << (i - dataOffset << 3);
            }

            return result;
        }
    }

    /**
     * Uses only the offset bits of key; offsets past the buffer write nothing.
     */
    public static void writeByte(byte value, int key) {
        int dataOffset;
        if ((dataOffset = key >> 4) < 257) {
            saveData[dataOffset] = value;
        }
    }

    /**
     * Stores the low size bytes of value little-endian at the offset readInt uses, dropping any
     * bytes that fall past the buffer end.
     */
    public static void writeInt(int value, int key, int index) {

        int size = key & 15;
        int dataOffset;
        if ((dataOffset = (key >> 4) + index * size) >= 257) {

            return;

        } else {

            int i;

            for (i = dataOffset; i < 257 && i - dataOffset < size; ++i) {
                saveData[i] = (byte) (255 & value);
                value >>= 8;

            }

            return;

        }
    }
}
