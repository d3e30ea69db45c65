/*
 * MIDlet entry point. The first start builds one MainCanvas, makes it current and runs it on a new
 * thread. Later starts only call showNotify on it. Static fields give other code the canvas,
 * display and MIDlet.
 */
package app.start;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class STA extends MIDlet {
    public static MainCanvas canvas;
    public static Display display = null;
    public static STA instance;

    public void startApp() {
        initCanvas();
    }


    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void initCanvas() {
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        instance = this;
        canvas = new MainCanvas();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }

    /**
     * Stops the music, hands url to the platform and then destroys the MIDlet. If platformRequest
     * throws, it returns instead and the MIDlet keeps running.
     */
    public static void openUrlAndExit(String url, boolean stopGame) {
        MainCanvas.stopMusic();
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
            if ("sonyericsson".equals("sonyericsson")) {
                return;
            }
        }
        if ("sonyericsson".equals("Samsung") && stopGame) {
            return;
        }
        instance.notifyDestroyed();
    }
}
