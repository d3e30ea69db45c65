/*
 * Collects typed characters into text, up to maxLength. Outside mode 2, a digit key starts or
 * cycles a pending letter taken from KEYS. That letter joins text when onTimeout runs, when a
 * different key starts a new letter, or on key -504. Mode 2 appends digits at once. drawText shows
 * the pending letter highlighted with a blinking caret after it, then copies active into ready.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Inline editor of an input field (lv=0): multi-tap letters, digits as typed, '*' symbol picker. */
public final class TextEditor {
    private static final String[] KEYS = {" 0", ".,?!1@", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    GameHost screen;
    // 0 multi-tap text, 1 read only, 2 keys as typed
    int inputMode;
    String text;
    int maxLength;
    // frames until the pending letter is taken
    int timer;
    // the symbol picker is open
    boolean active;
    // arrows belong to the editor
    boolean ready;
    char[] chars;
    int cursor;
    int perRow;
    int rowCount;
    String okLabel;
    String cancelLabel;
    private char pending;
    private int pendingKey;
    private int tap;
    private boolean upper;

    public TextEditor(int constraints, int maxLength, GameHost screen) {
        this.screen = screen;
        this.maxLength = maxLength;
        text = "";
        // The low 16 bits hold the constraint kind, and bit 0x20000 (TextField's UNEDITABLE) is
        // checked first: 0x20002 gives mode 1 even though its kind is 2.
        int kind = constraints & 0xFFFF;
        if ((constraints & 0x20000) != 0) {
            inputMode = 1;
        } else if (kind == 2 || kind == 3 || kind == 5) {
            // NUMERIC, PHONENUMBER, DECIMAL
            inputMode = 2;
        } else {
            inputMode = 0;
        }
        chars = ".,?!@:;'\"-_/\\()&#*+=%$~<>".toCharArray();
        perRow = 5;
        okLabel = "\u786e\u5b9a";
        cancelLabel = "\u53d6\u6d88";
    }

    public final void handleKey(int code, int action) {
        if (code >= 48 && code <= 57) {
            if (inputMode == 2) {
                if (text.length() < maxLength) {
                    text = text + (char) code;
                }
                return;
            }
            String letters = KEYS[code - 48];
            // The same key pressed again while timer is above 0 cycles its letters, so pressing 2
            // three times shows a, b, c. Any other key first commits the pending letter and then
            // starts at index 0.
            if (pending != 0 && code == pendingKey && timer > 0) {
                tap = (tap + 1) % letters.length();
            } else {
                onTimeout();
                // The length check runs after committing, so a field that fills up keeps the
                // letter just committed but rejects the new one.
                if (text.length() >= maxLength) {
                    return;
                }
                pendingKey = code;
                tap = 0;
            }
            pending = letters.charAt(tap);
            // Case is applied on each tap, so toggling '#' mid-cycle changes the next letter
            // shown.
            if (upper) {
                pending = Character.toUpperCase(pending);
            }
            timer = 10;
            return;
        }
        switch (code) {
            case 35:
                // '#' switches letter case
                if (inputMode == 0) {
                    upper = !upper;
                }
                break;
            case -503:
            case -8:
                // Backspace first drops an uncommitted letter and leaves text untouched; it
                // deletes the last character only when nothing is pending.
                if (pending != 0) {
                    pending = 0;
                    timer = 0;
                } else if (text.length() > 0) {
                    text = text.substring(0, text.length() - 1);
                }
                break;
            case -504:
                onTimeout();
                break;
        }
    }

    /** Takes the pending letter into the text. */
    public final void onTimeout() {
        if (pending != 0) {
            if (text.length() < maxLength) {
                text = text + pending;
            }
            pending = 0;
        }
    }

    /** Draws the pending letter and the caret after the field's text. */
    public final void drawText(Graphics g, int x, int y, int width) {
        int h = g.getFont().getHeight();
        if (pending != 0) {
            int w = g.getFont().charWidth(pending);
            g.setColor(HtmlElement.colorHover);
            g.fillRect(x, y, w, h);
            g.setColor(0xFFFFFF);
            g.drawChar(pending, x, y, Graphics.TOP | Graphics.LEFT);
            x += w;
        }
        // The caret is visible during even half-second intervals of the clock, so it blinks once a
        // second.
        if (System.currentTimeMillis() / 500 % 2 == 0) {
            g.setColor(0);
            g.drawLine(x, y, x, y + h - 1);
        }
        ready = active;
    }
}
