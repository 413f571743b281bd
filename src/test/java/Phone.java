import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator without a window (record stores in memory), as the
 * host does, and presses its keys. Every wait is bounded.
 */
public final class Phone {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static GameMIDlet midlet;
    public static GameCanvas game;

    /** Starts the MIDlet and waits for its canvas. */
    public static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
    }

    /** Starts the MIDlet and skips the title intro with fire, as a player may. */
    public static void startAtMainMenu() {
        start();
        waitFor("title", () -> game.state == 0 && game.running, 10000);
        waitFor("main menu", () -> {
            press(FIRE);
            return game.state == 1 && Frontend.currentMenu == 3;
        }, 10000);
    }

    public static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds a key long enough for a few frames of the game loop. */
    public static void press(int keyCode) {
        game.keyPressed(keyCode);
        sleep(120);
        game.keyReleased(keyCode);
        sleep(120);
    }

    /** Moves to a main menu entry from the top and selects it with the left soft key. */
    public static void choose(int option) {
        waitFor("main menu", () -> game.state == 1 && Frontend.currentMenu == 3, 5000);
        for (int guard = 0; game.menu.menuOption != option && guard < 12; guard++) {
            press(DOWN);
        }
        waitFor("soft key", () -> game.selectedLeft > 0, 2000);
        press(SOFT_LEFT);
    }
}
