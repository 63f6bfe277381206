package game;

import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Sango in MicroEmulator (headless, in this JVM) and plays it through the canvas's keys. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    final Sango midlet;
    final BattleCanvas canvas;
    final BattleThread thread;

    private Game(Sango midlet, BattleCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.thread = canvas.battle;
    }

    /** Each test class runs in its own JVM (see the pom), so the emulator starts once a class. */
    static Game start() throws InterruptedException {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.Sango"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getCurrentMIDlet() instanceof Sango) {
                Sango midlet = (Sango) MIDletBridge.getCurrentMIDlet();
                if (Display.getDisplay(midlet).getCurrent() instanceof BattleCanvas) {
                    return new Game(midlet, (BattleCanvas) Display.getDisplay(midlet).getCurrent());
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Sango did not start");
    }

    /** Presses and releases a key as the player does, then gives the game thread time to act. */
    Game press(int key) throws InterruptedException {
        idle();
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(250);
        return this;
    }

    Game press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
        return this;
    }

    /** Waits until the condition holds; fails after the timeout. */
    Game await(String what, long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
        return this;
    }

    /** Reads a field by name, private ones too, as a number where it is one. */
    static Object get(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object owner, String name) {
        Object value = get(owner, name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    Game awaitScreen(int screen, long millis) throws InterruptedException {
        return await("screen " + screen, millis, () -> canvas.screenId == screen);
    }

    /** Sets a field by name, private ones too (state a fresh start would have). */
    static void set(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the game again in this JVM as a new start of the MIDlet does (Sango.startApp); record stores stay. */
    Game restart() {
        BattleCanvas canvas = new BattleCanvas(midlet);
        BattleThread thread = new BattleThread();
        thread.setListener(canvas);
        canvas.battle = thread;
        canvas.setScreen((byte) 0);
        Display.getDisplay(midlet).setCurrent(canvas);
        thread.start();
        return new Game(midlet, canvas);
    }

    /** Waits until the game thread sleeps between two frames: a key pressed while it is still
     *  making a screen change would be wiped by that change (setScreen clears keyAction). */
    void idle() throws InterruptedException {
        await("the game thread to wait between frames", 30000,
            () -> thread.getState() == Thread.State.TIMED_WAITING || !thread.isAlive());
    }

    /** Presses a key and waits until the game thread has taken it, so keys are not lost while it is busy. */
    Game key(int key) throws InterruptedException {
        idle();
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        return await("key " + key + " taken", 30000, () -> canvas.keyAction == 0);
    }
}
