import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CosmicGirl3D the way the host does, in MicroEmulator's headless device within this JVM,
 * and drives it with the handset's key codes.
 */
public abstract class GameHarness {
    CosmicGirl3D midlet;
    GameScreen game;

    /** Starts the MIDlet headless; a null value clears that system property. */
    static MIDlet launch(String m3gVersion, String locale) {
        setProperty("microedition.m3g.version", m3gVersion);
        setProperty("microedition.locale", locale);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CosmicGirl3D"});
        return MIDletBridge.getCurrentMIDlet();
    }

    static void setProperty(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    /** Starts the game and waits for its title menu. */
    void start(String locale) {
        midlet = (CosmicGirl3D) launch("1.1", locale);
        game = (GameScreen) Display.getDisplay(midlet).getCurrent();
        waitFor("title menu", () -> game.state == game.STATE_MENU);
    }

    /** Starts a new game, waits for play on level 1 and stops the loop there. */
    void startPlay() {
        start("en");
        press(Canvas.KEY_NUM5);
        waitFor("play", () -> game.state == game.STATE_PLAYING);
        stopLoop();
    }

    /** Pauses the MIDlet through the host's pauseApp and waits for the loop thread to end. */
    void stopLoop() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        try {
            game.gameThread.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (game.gameThread.isAlive()) {
            throw new AssertionError("the loop thread did not end");
        }
    }

    @After
    public void quit() {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.quit();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * One press that a menu acts on: waits until the loop has taken the key and finished that
     * frame's update (it is then waiting, in flushGraphics or between frames), then releases it.
     */
    void press(int keyCode) {
        game.keyPressed(keyCode);
        waitFor("key " + keyCode + " taken", () -> game.keyAction == 0
                && game.gameThread.getState() != Thread.State.RUNNABLE);
        game.keyReleased(keyCode);
    }

    /** A press that the screen does not clear: held for about eight frames. */
    void tap(int keyCode) {
        long end = System.currentTimeMillis() + 200;
        hold(keyCode, "200 ms", () -> System.currentTimeMillis() >= end);
    }

    /** Holds a key until the condition holds, then releases it. */
    void hold(int keyCode, String what, BooleanSupplier condition) {
        game.keyPressed(keyCode);
        try {
            waitFor(what, condition);
        } finally {
            game.keyReleased(keyCode);
        }
    }

    /** Runs frames of play on this thread until the condition holds, at most limit frames. */
    void playUntil(String what, int limit, BooleanSupplier condition) {
        for (int i = 0; i < limit && !condition.getAsBoolean(); i++) {
            game.updateGame();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError(what + " not reached in " + limit + " frames");
        }
    }

    /** Moves the enemies far ahead, so nothing meets the player by chance. */
    void clearAhead() {
        for (int i = 0; i < 6; i++) {
            game.posZs[i] = game.scrollZ + 100000;
        }
    }
}
