package app.quiz;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import z.playw.template.Mid;

import static org.junit.Assert.assertEquals;

/**
 * Runs the MIDlet in MicroEmulator's headless host, feeds keys through the canvas as the host
 * does, and reads the canvas's private state.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7;

    static void start(String jad, int width, int height) {
        if (Mid.thread != null) {
            QuizCanvas.running = false;
            try {
                Mid.thread.join(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Mid.gameCanvas = null;
        Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "" + width, "" + height,
                "--appclassloader", "system", "--propertiesjad", jad, "z.playw.template.Mid"});
        for (int i = 0; i < 250 && Mid.gameCanvas == null; i++) {
            sleep(20);
        }
    }

    static void start() {
        start(System.getProperty("jad"), 240, 320);
    }

    static QuizCanvas canvas() {
        return Mid.gameCanvas;
    }

    /** A new start of the game, through the first language choice and the splash screen. */
    static void mainMenu() {
        start();
        waitState("LANGUAGE");
        key(FIRE);
        key(FIRE);
        waitState("MAIN_MENU");
    }

    static void key(int code) {
        canvas().keyPressed(code);
        canvas().keyReleased(code);
        settle();
    }

    /** Waits until the game loop has handled the queued keys. */
    static void settle() {
        for (int i = 0; i < 250 && QuizCanvas.input.hasPending; i++) {
            sleep(20);
        }
        sleep(100);
    }

    /** Presses spread over ticks, as the key queue holds 60 entries (a press and a release each). */
    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            canvas().keyPressed(code);
            canvas().keyReleased(code);
            sleep(20);
        }
        settle();
    }

    static int state() {
        return ((Number) get(canvas(), "state")).intValue();
    }

    static int constant(String state) {
        return ((Number) get(QuizCanvas.class, "STATE_" + state)).intValue();
    }

    static void waitState(String state) {
        for (int i = 0; i < 750 && state() != constant(state); i++) {
            sleep(20);
        }
        assertEquals(state, constant(state), state());
    }

    static Image paint() {
        Image image = Image.createImage(240, 320);
        canvas().paint(image.getGraphics());
        return image;
    }

    static MenuNode menu() {
        return (MenuNode) get(canvas(), "menu");
    }

    static RouletteGame session() {
        return (RouletteGame) get(canvas(), "session");
    }

    /** A field of an object, or a static field when target is a class. */
    static Object get(Object target, String name) {
        try {
            Class c = target instanceof Class ? (Class) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Class c, String name, Class[] types, Object... args) {
        try {
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
