import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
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
    private static DisplayAccess display;

    /** Starts the MIDlet and waits for its canvas. */
    public static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet and skips the title intro with fire, held from the splash as a player may. */
    public static void startAtMainMenu() {
        start();
        waitFor("splash", () -> game.transitionStep > 0, 5000);
        keyDown(FIRE);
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

    /** Keys go through the host's event queue, in turn with the paints, as the phone's do. */
    public static void keyDown(int keyCode) {
        display.keyPressed(keyCode);
    }

    public static void keyUp(int keyCode) {
        display.keyReleased(keyCode);
    }

    /** Holds a key long enough for a few frames of the game loop. */
    public static void press(int keyCode) {
        keyDown(keyCode);
        sleep(120);
        keyUp(keyCode);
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

    public static Level level() {
        return game.gameScreen.world;
    }

    /** From the main menu's start entry into the level select. */
    public static void openLevelSelect() {
        choose(1);
        waitFor("level select", () -> Frontend.currentMenu == 7 && game.selectedLeft > 0, 5000);
    }

    /** Starts the level shown in the level select and waits until Gromit can move. */
    public static void playShownLevel() {
        Gromit before = level().gromit;
        press(SOFT_LEFT);
        waitFor("level", () -> game.state == 2 && level().gromit != null && level().gromit != before, 5000);
        waitFor("opening", () -> level().view.progress < 65536, 5000);
        waitFor("Gromit active", () -> level().view.progress >= 65536, 8000);
    }

    /** Holds a direction until Gromit has stopped against something, then lets go. */
    public static void walkUntilStopped(int keyCode) {
        keyDown(keyCode);
        try {
            waitFor("Gromit to set off", () -> !gromitStill(), 2000);
            waitFor("Gromit to stop", () -> gromitStill(), 10000);
        } finally {
            keyUp(keyCode);
        }
    }

    /** Holds a direction just long enough for Gromit to set off, so he moves one tile. */
    public static void step(int keyCode) {
        int x = level().gromit.pixelX, y = level().gromit.pixelY;
        keyDown(keyCode);
        try {
            waitFor("Gromit to set off", () -> level().gromit.pixelX != x || level().gromit.pixelY != y, 2000);
        } finally {
            keyUp(keyCode);
        }
        waitFor("Gromit to stop", () -> gromitStill(), 2000);
    }

    /** Holds a direction until Gromit heads into the given column or row, where he stops. */
    public static void walkTo(int keyCode, int tile) {
        keyDown(keyCode);
        try {
            waitFor("Gromit to head for " + tile, () -> {
                Gromit gromit = level().gromit;
                switch (keyCode) {
                    case RIGHT: return gromit.pixelX > (tile - 1) << 16;
                    case LEFT: return gromit.pixelX < (tile + 1) << 16;
                    case DOWN: return gromit.pixelY > (tile - 1) << 16;
                    default: return gromit.pixelY < (tile + 1) << 16;
                }
            }, 10000);
        } finally {
            keyUp(keyCode);
        }
        waitFor("Gromit to stop", () -> gromitStill(), 2000);
    }

    /** Holds a direction until the block or crate at the given tile has been pushed. */
    public static void push(int keyCode, int tileX, int tileY) {
        int tile = level().grid.getTileType(tileX, tileY);
        keyDown(keyCode);
        try {
            waitFor("the push", () -> level().grid.getTileType(tileX, tileY) != tile, 3000);
        } finally {
            keyUp(keyCode);
        }
    }

    /** Level 1 by Gromit's own moves: the item and the stun open the exit, then next to it. */
    public static void winLevelOne() {
        walkUntilStopped(RIGHT);
        walkUntilStopped(DOWN);
        step(UP);
        walkUntilStopped(LEFT);
        walkUntilStopped(RIGHT);
        walkUntilStopped(DOWN);
        waitFor("end screen", () -> game.gameScreen.phase == 1, 5000);
    }

    /** Level 1 lost: the crate pushed into the fire spreads it onto Gromit. */
    public static void failLevelOne() {
        walkUntilStopped(DOWN);
        sleep(2200); // Gromit blinks, untouchable, for his first 2 s
        push(RIGHT, 2, 6);
        waitFor("end screen", () -> game.gameScreen.phase == 1, 5000);
    }

    /** Waits out the end screen, back to the level select. */
    public static void leaveEndScreen() {
        waitFor("level select", () -> game.state == 1 && Frontend.currentMenu == 7, 10000);
        sleep(400);
    }

    private static boolean gromitStill() {
        Gromit gromit = level().gromit;
        int x = gromit.pixelX, y = gromit.pixelY;
        sleep(80);
        return x == gromit.pixelX && y == gromit.pixelY && (x & 0xFFFF) == 0 && (y & 0xFFFF) == 0;
    }

    public static boolean at(int tileX, int tileY) {
        return level().gromit.pixelX == tileX << 16 && level().gromit.pixelY == tileY << 16;
    }
}
