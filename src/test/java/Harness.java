import java.io.File;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.*;

/**
 * Runs Genetix inside MicroEmulator, set up as its Headless starter does, with frames driven by the test.
 * The game's classes live in MicroEmulator's MIDletClassLoader (a new one per start, so every start has
 * fresh statics), so their state is reached by name: "field" is a GameCanvas member, "Class.field" a
 * member of another game class (instance members of Genetix and GameCanvas resolve to the running objects).
 */
public final class Harness implements AutoCloseable {
    static { System.setProperty("java.awt.headless", "true"); }
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    public final MIDlet midlet;
    public final Canvas canvas;
    public final ClassLoader loader;
    public final Image screen = Image.createImage(352, 416);

    /** The MIDlet Display's event queue. No thread runs it: frame() runs its show/hide notifications. */
    public static final class ManualDispatcher extends EventDispatcher {
        private final List<Event> queue = new ArrayList<Event>();
        public synchronized void put(Event e) {
            // Paint requests and callSerially runnables (Genetix.run, the self-rescheduling frame loop) are dropped.
            if (e instanceof ShowNotifyEvent || e instanceof HideNotifyEvent) queue.add(e);
        }
        void pump() {
            List<Event> now;
            synchronized (this) { now = new ArrayList<Event>(queue); queue.clear(); }
            for (Event e : now) e.run(); // Display's show/hide runnables: showNotify/hideNotify of the canvas
        }
    }

    /** The J2SEDevice, except that a Display gets a ManualDispatcher instead of a started "event-thread". */
    public static final class TestDevice extends J2SEDevice {
        static ManualDispatcher dispatcher;
        public UIFactory getUIFactory() {
            final UIFactory ui = super.getUIFactory();
            return new UIFactory() {
                public EventDispatcher createEventDispatcher(Display d) { return dispatcher = new ManualDispatcher(); }
                public AlertUI createAlertUI(Alert a) { return ui.createAlertUI(a); }
                public CanvasUI createCanvasUI(Canvas c) { return ui.createCanvasUI(c); }
                public CommandUI createCommandUI(Command c) { return ui.createCommandUI(c); }
                public FormUI createFormUI(Form f) { return ui.createFormUI(f); }
                public ListUI createListUI(javax.microedition.lcdui.List l) { return ui.createListUI(l); }
                public TextBoxUI createTextBoxUI(TextBox t) { return ui.createTextBoxUI(t); }
            };
        }
    }

    /** Starts MIDlet Genetix (startApp runs) with the repo's Genetix.jad plus extra lines such as "HO-LangList: en-GB". */
    public static Harness start(String... extraJadLines) {
        try {
            File jad = new File("Genetix.jad");
            if (extraJadLines.length > 0) {
                List<String> lines = new ArrayList<String>(Files.readAllLines(jad.toPath(), StandardCharsets.UTF_8));
                lines.addAll(Arrays.asList(extraJadLines));
                jad = File.createTempFile("genetix", ".jad"); // a temp copy with the extra properties
                jad.deleteOnExit();
                Files.write(jad.toPath(), lines, StandardCharsets.UTF_8);
            }
            // Headless's own EmulatorContext (no UI display component, J2SE input method, display and fonts).
            Common common = (Common) field(Headless.class, "emulator").get(new Headless());
            List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "352", "416",
                    "--propertiesjad", jad.getAbsolutePath(), "Genetix"));
            DeviceEntry entry = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
            common.initParams(args, entry, TestDevice.class);
            common.initMIDlet(true);
            return new Harness(MIDletBridge.getCurrentMIDlet());
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private Harness(MIDlet midlet) throws Exception {
        if (midlet == null || !midlet.getClass().getName().equals("Genetix")) throw new IllegalStateException("Genetix did not start: " + midlet);
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        // After 15 reflective calls of one method the JDK generates an accessor; its superclass must come from the
        // JDK, but the MIDletClassLoader hands only sun.reflect (not jdk.internal.reflect) to its parent.
        ((org.microemu.app.classloader.MIDletClassLoader) loader).disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
        this.canvas = (Canvas) get("Genetix.engine");
        ((Timer) field(Display.class, "timer").get(Display.getDisplay(midlet))).cancel(); // ticker/gauge repaints: unused
        TestDevice.dispatcher.pump(); // setCurrent's showNotify: started = true, splashDeadline = now + 2 s
    }

    public Object get(String name) {
        try { Field f = field(gameClass(name), member(name)); return f.get(owner(f)); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }

    public void set(String name, Object value) {
        try { Field f = field(gameClass(name), member(name)); f.set(owner(f), value); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }

    public int getInt(String name) { return ((Number) get(name)).intValue(); }
    public int state() { return getInt("screenState"); }

    /** Calls the first method of that name whose parameters fit the args; exceptions it throws pass through unwrapped. */
    public Object call(String name, Object... args) {
        for (Class<?> k = gameClass(name); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(member(name)) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    try { return m.invoke(owner(m), args); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
                    catch (InvocationTargetException e) {
                        if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                        if (e.getCause() instanceof Error) throw (Error) e.getCause();
                        throw new RuntimeException(e.getCause());
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " for " + Arrays.toString(args));
    }

    /** One frame: pending show/hide notifications, then the canvas's paint (renderFrame) on a fresh Graphics of screen. */
    public void frame() {
        TestDevice.dispatcher.pump();
        try { call("paint", screen.getGraphics()); }
        catch (RuntimeException e) { throw new IllegalStateException("paint failed on screenState " + state(), e); }
    }

    public void frames(int n) { for (int i = 0; i < n; i++) frame(); }

    /** Key pressed, one frame, key released, one frame. */
    public void press(int keyCode) {
        call("keyPressed", keyCode); frame();
        call("keyReleased", keyCode); frame();
    }

    /** Ends the splash (2 s) and title (3 s) waits now: splashDeadline and introDeadline become 0. */
    public void expireDeadlines() { set("splashDeadline", 0L); set("introDeadline", 0L); }

    /** Runs frames, expiring the deadlines before each, until screenState is reached; fails after maxFrames. */
    public void untilState(int screenState, int maxFrames) {
        for (int i = 0; i < maxFrames && state() != screenState; i++) { expireDeadlines(); frame(); }
        if (state() != screenState) throw new AssertionError("screenState " + screenState + " not reached in " + maxFrames + " frames; it is " + state());
    }

    /** From the start: English on the language menu (if shown), sound Yes, the title; then the main menu takes keys. */
    public void toMainMenu() {
        for (int i = 0; i < 300 && state() != 19; i++) {
            if (state() == 40) press(FIRE); else { expireDeadlines(); frame(); }
        }
        press(FIRE);
        untilState(6, 300);
        frame(); // the title's setScreen(6) leaves pageLatch set; a frame with no key held re-arms it
    }

    /**
     * A record of this run's (memory) record store, or null if the store or record is missing. RecordStore is a
     * javax.microedition class, which the MIDletClassLoader leaves to its parent: the game and the test share it.
     */
    public static byte[] record(String store, int id) {
        RecordStore rs = null;
        try { rs = RecordStore.openRecordStore(store, false); return rs.getRecord(id); } catch (Exception e) { return null; }
        finally { try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) { /* closed */ } }
    }

    /** Stops the input method's threads (its key-release Timer is not a daemon) and forgets the MIDlet. */
    public void close() {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        im.dispose();
        try { ((Timer) field(J2SEInputMethod.class, "keyReleasedDelayTimer").get(im)).cancel(); }
        catch (IllegalAccessException e) { throw new RuntimeException(e); }
        finally { MIDletBridge.clear(); }
    }

    private Class<?> gameClass(String name) {
        int dot = name.lastIndexOf('.');
        try { return dot < 0 ? canvas.getClass() : Class.forName(name.substring(0, dot), true, loader); }
        catch (ClassNotFoundException e) { throw new IllegalArgumentException(name, e); }
    }

    private static String member(String name) { return name.substring(name.lastIndexOf('.') + 1); }

    private Object owner(Member m) {
        Class<?> c = m.getDeclaringClass();
        return Modifier.isStatic(m.getModifiers()) ? null : c.isInstance(canvas) ? canvas : c.isInstance(midlet) ? midlet : null;
    }

    static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try { Field f = k.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { /* up */ }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c.getName());
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) return false;
        }
        return true;
    }
}
