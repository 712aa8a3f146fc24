import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The emulator's key codes. */
interface Keys {
    int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}

/**
 * GloftDOFE in MicroEmulator without a window (memory record stores, the project's JAD): keys sent
 * to the canvas, GameCanvas's statics read and set. The game's classes come from MicroEmulator's
 * class loader, which rewrites their resource reads, so each start has fresh statics. Unless paced,
 * a clock thread cuts the loop's 66 ms frame sleep short; every wait counts frames, not time.
 */
final class Emulator implements Keys {
    private static final Method PRESS, RELEASE, SHOW, HIDE;

    static {
        try {
            PRESS = Canvas.class.getDeclaredMethod("keyPressed", int.class);
            RELEASE = Canvas.class.getDeclaredMethod("keyReleased", int.class);
            SHOW = Canvas.class.getDeclaredMethod("showNotify");
            HIDE = Canvas.class.getDeclaredMethod("hideNotify");
            Method.setAccessible(new Method[] { PRESS, RELEASE, SHOW, HIDE }, true);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static volatile boolean pacedStart;
    volatile boolean paced = pacedStart;
    final Class<?> game;
    /** What the game asked of the phone, and app properties that override the JAD's. */
    final List<String> requests = new Vector<String>();
    final List<Integer> vibrations = new Vector<Integer>();
    volatile boolean destroyed;
    final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    private Thread loop;

    /** Starts the game; extra lines go into a copy of the JAD. */
    static Emulator start(String... jadLines) throws Exception {
        String jad = "GloftDOFE.jad";
        if (jadLines.length > 0) {
            File copy = File.createTempFile("GloftDOFE", ".jad");
            copy.deleteOnExit();
            String text = "";
            for (String line : Files.readAllLines(new File(jad).toPath())) {
                boolean kept = true;
                for (String extra : jadLines) {
                    kept &= !line.startsWith(extra.substring(0, extra.indexOf(':') + 1));
                }
                text += kept ? line + "\n" : "";
            }
            Files.write(copy.toPath(), (text + String.join("\n", jadLines) + "\n").getBytes("UTF-8"));
            jad = copy.getPath();
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        org.microemu.log.Logger.removeAllAppenders();
        org.microemu.app.Headless.main(new String[] { "--resizableDevice", "176", "208", "--appclasspath",
                "target/classes", "GloftDOFE", "--propertiesjad", jad });
        for (int k = 0; k < 1000 && MIDletBridge.getCurrentMIDlet() == before; k++) {
            Thread.sleep(10);
        }
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    private Emulator(MIDlet midlet) throws Exception {
        game = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator(proxy(MicroEmulator.class, (p, m, a) -> {
            if (m.getName().equals("platformRequest")) {
                requests.add((String) a[0]);
                return false;
            }
            if (m.getName().equals("notifyDestroyed")) {
                destroyed = true;
                return null;
            }
            return m.getName().equals("getAppProperty") && properties.containsKey(a[0]) ? properties.get(a[0])
                    : call(m, emulator, a);
        }));
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice(proxy(Device.class, (p, m, a) -> {
            if (m.getName().equals("vibrate")) {
                vibrations.add((Integer) a[0]);
            }
            return call(m, device, a);
        }));
        for (int k = 0; k < 1000 && loop == null; k++) {
            Thread[] all = new Thread[Thread.activeCount() + 10];
            for (Thread t : java.util.Arrays.copyOf(all, Thread.enumerate(all))) {
                for (StackTraceElement s : t.getStackTrace()) {
                    if (s.getClassName().equals("GameCanvas") && s.getMethodName().equals("run")) {
                        loop = t;
                    }
                }
            }
            Thread.sleep(5);
        }
        if (loop == null) {
            throw new AssertionError("the game loop did not start");
        }
        Thread clock = new Thread(() -> {
            while (loop.isAlive()) {
                if (!paced) {
                    loop.interrupt();
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
            }
        });
        clock.setDaemon(true);
        clock.start();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(Emulator.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    private static Object call(Method m, Object target, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The phone hides or shows the canvas, as an incoming call does. */
    void shown(boolean show) throws Exception {
        (show ? SHOW : HIDE).invoke(get("canvasRef"));
    }

    /** Ends the game loop as the Exit entry does. */
    void stop() throws Exception {
        set("exitRequested", true);
        loop.join(5000);
    }

    /** Holds the game loop, as an interruption does. */
    void freeze() throws Exception {
        set("suspended", true);
        Thread.sleep(150);
    }

    boolean running() {
        return loop.isAlive();
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of a game object, or a static one when the owner is a class. */
    static Object get(Object owner, String name) {
        boolean type = owner instanceof Class;
        try {
            return field(type ? (Class<?>) owner : owner.getClass(), name).get(type ? null : owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(Class<?> c, String name, Object value) {
        try {
            Field f = field(c, name);
            Class<?> t = f.getType();
            f.set(null, t == byte.class ? (Object) ((Number) value).byteValue()
                    : t == long.class ? (Object) ((Number) value).longValue() : value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls a static method by name and argument count through a method handle (plain reflection
     * soon generates an accessor class that MicroEmulator's class loader cannot link).
     */
    static Object invoke(Class<?> c, String name, Object... args) {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                Class<?>[] p = m.getParameterTypes();
                for (int k = 0; k < args.length; k++) {
                    if (p[k] == byte.class && args[k] instanceof Integer) {
                        args[k] = ((Integer) args[k]).byteValue();
                    }
                }
                try {
                    return MethodHandles.privateLookupIn(c, MethodHandles.lookup()).unreflect(m).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, game.getClassLoader());
    }

    Object get(String name) {
        return get(game, name);
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    Object get(String type, String name) throws Exception {
        return get(type(type), name);
    }

    void set(String name, Object value) {
        put(game, name, value);
    }

    Object call(String name, Object... args) {
        return invoke(game, name, args);
    }

    /** Presses and releases each key on the canvas, then lets two frames run. */
    void key(int... codes) throws Exception {
        for (int code : codes) {
            PRESS.invoke(get("canvasRef"), code);
            RELEASE.invoke(get("canvasRef"), code);
            frames(2);
        }
    }

    void frames(int n) throws Exception {
        int start = i("tickCount");
        until("frames", () -> i("tickCount") >= start + n || !loop.isAlive());
    }

    interface Check {
        boolean met() throws Exception;
    }

    void until(String what, Check check) throws Exception {
        until(what, 20, check);
    }

    void until(String what, int seconds, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !check.met(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + get("currentState") + "/"
                        + get("activeSubState"));
            }
        }
    }

    void waitFor(int state, int... subState) throws Exception {
        until("state " + state + (subState.length > 0 ? "/" + subState[0] : ""), () -> i("currentState") == state
                && (subState.length == 0 || i("activeSubState") == subState[0]));
    }

    /** Waits until the open dialog has finished its opening steps. */
    void dialog() throws Exception {
        until("dialog", () -> i("dialogOpenStep") >= 4);
        frames(1);
    }

    /** Waits for a loading screen to finish, then presses FIRE as its blinking prompt asks. */
    void loaded() throws Exception {
        until("loading", () -> i("currentState") == 1 && i("loaderStep") >= i("loaderStepCount"));
        key(FIRE);
    }

    /** Starts the game (extra JAD lines as in start) and answers the sound prompt; the title is shown. */
    static Emulator boot(boolean sound, String... jadLines) throws Exception {
        Emulator e = start(jadLines);
        e.waitFor(3);
        e.dialog();
        if (sound) {
            e.key(LEFT);
        }
        e.key(FIRE);
        e.waitFor(2, 0);
        return e;
    }

    /** From the title, a key opens the main menu list. */
    Emulator menu() throws Exception {
        key(FIRE);
        waitFor(2, 1);
        return this;
    }

    /** Moves the cursor of the open list down to the entry with this text id and selects it. */
    void select(int id) throws Exception {
        for (int k = 0; k < 10 && i("listSelectedId") != id; k++) {
            key(DOWN);
        }
        if (i("listSelectedId") != id) {
            throw new AssertionError("no entry " + id);
        }
        key(FIRE);
    }

    /** One-time hints taken as seen, hints off, fast play: shorter paths to a situation. */
    Emulator quick() {
        set("shownHints", -1L);
        set("hintsOn", false);
        set("fastPlay", true);
        return this;
    }

    /** From the main menu: New career, the profile form as it is, then the career map's cursor. */
    Emulator newCareer() throws Exception {
        select(8002);
        waitFor(8);
        frames(12);
        key(SOFT_LEFT);
        loaded();
        waitFor(6, 7);
        return this;
    }

    /** From the career map's cursor: the region, its match after this many RIGHT moves, the intro, the loading. */
    Emulator match(int moves) throws Exception {
        key(FIRE);
        waitFor(6, 8);
        for (int k = 0; k < moves; k++) {
            key(RIGHT);
        }
        key(FIRE);
        waitFor(9, 1);
        while (i("currentState") == 9) {
            key(FIRE);
        }
        loaded();
        waitFor(4);
        // a goal out of reach, so that a round that ends early does not end the match
        set("targetScore", 10000);
        return this;
    }

    /** In a match: closes dialogs (and takes the first end offered) until the player's turn to choose a tile. */
    void turn() throws Exception {
        until("the player's turn", () -> {
            int s = i("activeSubState");
            if (s == 17 || s == 20 || s == 24 || s == 25) {
                dialog();
            }
            if (s == 3 || s == 17 || s == 20 || s == 24 || s == 25) {
                key(FIRE);
            }
            return i("currentState") == 4 && i("activeSubState") == 2;
        });
    }
}
