package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import mbox.MboxServer;

import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Base of the tests: MicroEmulator's MIDP implementation set up in-process and headless, the test classes loaded by the
 * emulator's MIDlet class loader so that the game's classes open their resources as in a real run.
 * startMidlet() starts the game's MIDlet as the emulator does; keys go in through press().
 */
@RunWith(MidletTest.InEmulator.class)
public abstract class MidletTest {
    /**
     * JUnit runs the copy of the test class that boot()'s loader defines, so its references to
     * game classes resolve as the game's own do.
     */
    public static class InEmulator extends BlockJUnit4ClassRunner {
        public InEmulator(Class<?> k) throws Exception {
            super(boot().loadClass(k.getName()));
        }
    }

    private static MIDletClassLoader loader;
    /** The stand-in mbox server, on a free loopback port; the JAD's MboxServerUrl points at it. */
    public static MboxServer server;
    public static int port;
    private static boolean started;

    /**
     * Builds the emulator, the loader and the mbox server once. Later calls return the same
     * loader.
     */
    public static synchronized ClassLoader boot() throws Exception {
        if (loader != null) {
            return loader;
        }
        // Built for its effect: the next line reads the emulator it registers with MIDletBridge.
        new Headless();
        Common common = (Common) MIDletBridge.getMicroEmulator();
        // Record stores held in memory, so each test JVM starts with no save file.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        final String tests = MidletTest.class.getProtectionDomain().getCodeSource().getLocation().toString();
        MIDletClassLoader cl = new MIDletClassLoader(MidletTest.class.getClassLoader()) {
            public boolean classLoadByParent(String n) {
                // These classes come from the parent, so each exists once: JUnit, the emulator,
                // the server, and MidletTest with its statics (started, loader, Condition) shared
                // by every test class.
                return super.classLoadByParent(n) || n.startsWith("org.junit.") || n.startsWith("junit.")
                        || n.startsWith("org.hamcrest.") || n.startsWith("org.microemu.") || n.startsWith("mbox.")
                        || n.equals(MidletTest.class.getName()) || n.startsWith(MidletTest.class.getName() + "$");
            }

            // Classes under the test output that are not delegated to the parent are defined here
            // from their bytes. They then belong to this loader and see the game's classes as the
            // game does.
            protected Class findClass(String n) throws ClassNotFoundException {
                URL u = findResource(n.replace('.', '/') + ".class");
                if (u == null || !u.toString().startsWith(tests) || classLoadByParent(n)) {
                    return super.findClass(n);
                }
                try {
                    byte[] b = Files.readAllBytes(Paths.get(u.toURI()));
                    return defineClass(n, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        };
        cl.configure(new MIDletClassLoaderConfig(), false);
        // The game's classes are looked up before the tests'. This relies on classes/ lying beside
        // test-classes/.
        cl.addURL(new URL(tests.replace("/test-classes/", "/classes/")));
        cl.addURL(new URL(tests));
        // The game's resources are loaded through this loader.
        MIDletResourceLoader.classLoader = cl;
        server = new MboxServer();
        // Port 0 takes any free port, and start returns the one it got.
        port = server.start(0);
        // the game's JAD, with the mbox server setting pointed at the stand-in's free port
        String jad = new String(Files.readAllBytes(Paths.get("amlink.jad")), "UTF-8")
                .replaceAll("MboxServerUrl: .*", "MboxServerUrl: http://127.0.0.1:" + port + "/");
        Path file = Files.createTempFile("amlink", ".jad");
        Files.write(file, jad.getBytes("UTF-8"));
        // Private in Common, so reached by reflection.
        Method load = Common.class.getDeclaredMethod("loadJadProperties", String.class);
        load.setAccessible(true);
        Field props = Common.class.getDeclaredField("jad");
        props.setAccessible(true);
        props.set(common, load.invoke(null, file.toUri().toString()));
        // Set last, so a boot that throws leaves loader null and the next call tries again.
        return loader = cl;
    }

    /** Starts the game's MIDlet (once per test JVM) as Common.initMIDlet does. */
    public static synchronized void startMidlet() throws Exception {
        if (started) {
            return;
        }
        Common common = (Common) MIDletBridge.getMicroEmulator();
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        String midlet = System.getProperty("midlet.class");
        // A null result means the MIDlet did not start.
        if (start.invoke(common, boot().loadClass(midlet), MIDletBridge.getMIDletAccess()) == null) {
            throw new IllegalStateException("MIDlet did not start: " + midlet);
        }
        // Set only after a successful start, so a failed one is retried.
        started = true;
        // Lets the display events the start queued run before any test looks at the game.
        sync();
    }

    /** The game's engine, as MainCanvas holds it (a class of the MIDlet's loader: cast it in the test). */
    public static Object engine() throws Exception {
        // Loaded through boot() so it is the MainCanvas the game runs, not a copy from the parent
        // loader.
        Field engine = boot().loadClass("unnamed.MainCanvas").getDeclaredField("engine");
        engine.setAccessible(true);
        return engine.get(null);
    }

    /** Waits (bounded) until the game's own loop has made the condition true, and its frame (an event) has ended. */
    public static void await(String what, Condition condition) throws Exception {
        // Polls every 20 ms and gives up after 10 s with a TimeoutException naming the wait.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException(what);
            }
            Thread.sleep(20);
        }
        // The condition may have been seen mid-frame. sync lets the event thread finish that frame
        // first.
        sync();
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Press and release, and only the display events are awaited. pressTaken and key also wait for
     * the game's loop.
     */
    public static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        sync();
    }

    /** Presses a key and waits until the game's loop has taken it (MainCanvas.currentKey back to none). */
    public static void pressTaken(int k) throws Exception {
        final Field current = boot().loadClass("unnamed.MainCanvas").getDeclaredField("currentKey");
        current.setAccessible(true);
        press(k);
        await("key " + k, new Condition() {
            public boolean met() throws Exception {
                return current.getInt(null) == 268435455;
            }
        });
    }

    /** A key, taken by the game's loop and handled in a whole frame; the display events it queued have run. */
    public static void key(int k) throws Exception {
        pressTaken(k);
        Class<?> main = boot().loadClass("unnamed.MainCanvas");
        // Read after the key is taken. A later frame means its handling finished.
        int taken = (Integer) get(main, "frameCount");
        await("frame after key " + k, () -> (Integer) get(main, "frameCount") > taken);
    }

    /** Waits until the game shows scene id on its own canvas. */
    public static void scene(int id) throws Exception {
        // Both checks are needed: sceneId can already be set while another Displayable is still
        // shown.
        await("scene " + id, () -> (Integer) get(boot().loadClass("unnamed.GameCanvas"), "sceneId") == id
                && current() == get(boot().loadClass("app.start.STA"), "canvas"));
    }

    /** Waits until the game's play (GameScene) is in state s, with no other state pending. */
    public static void state(int s) throws Exception {
        // pendingState below 0 means no state switch is queued behind the current one.
        await("state " + s, () -> (Integer) get(get(engine(), "state"), "state") == s
                && (Integer) get(get(engine(), "state"), "pendingState") < 0);
    }

    /** Closes the tips and popups the game shows, if any. */
    public static void tips() throws Exception {
        // Gives a tip that is about to open time to show before it is checked.
        Thread.sleep(200);
        Object g = engine();
        // Before play begins, state is null. Then only the engine's overlay is checked.
        while ((Boolean) get(g, "overlayShown") || get(g, "state") != null
                && ((Boolean) get(get(g, "state"), "showOverlay") || (Boolean) get(get(g, "state"), "busy"))) {
            key(-5);
        }
    }

    /** A field of an object, or a static one of a class. */
    public static Object get(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /** The one record of a record store: the game's save file (AMlink_v1), the SDK's settings (mboxclient). */
    public static byte[] saved(String store) throws Exception {
        // Not created if missing, so the store must already exist.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            assertEquals(1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** A key on the SDK's canvas, which handles it in its next paint. */
    public static void sdkKey(int k) throws Exception {
        press(k);
        frame();
        sync();
    }

    /** Paints the current screen once, on the event thread, into an offscreen image. */
    public static void frame() throws Exception {
        final Image img = Image.createImage(176, 220);
        between(new Runnable() {
            public void run() {
                display().paint(img.getGraphics());
            }
        });
    }

    /** Runs r on the MIDP event thread, between two of the game's frames (its logic runs in paint, on that thread). */
    public static void between(Runnable r) throws Exception {
        // callSerially queues r behind the pending events. sync then waits until it has run.
        display().getDisplay().callSerially(r);
        sync();
    }

    /** Waits until the MIDP event thread has caught up. */
    public static void sync() throws Exception {
        // callSerially runs in queue order, so once the latch opens, everything queued before it
        // has run.
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new TimeoutException("event thread stuck");
        }
    }
}
