/*
 * Checks the level data and the level-select flow. Each of the 30 levels must load with wall tiles
 * along its top and bottom rows and a Gromit, and the levels file must be exactly their packed
 * size. The second test browses the select and declines the unlock offer. It then plays level 1 to
 * a win and to a loss, checking which level the select offers after each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level select, playing level 1 to success and failure, and the levels file. */
public class LevelTest {

    @BeforeClass
    public static void startGame() {
        Phone.startAtMainMenu();
    }

    @Test
    public void everyLevelLoadsWalledWithGromitAtItsSize() throws Exception {
        int bytes = 0;
        for (int i = 0; i < 30; i++) {
            NibbleGrid cells = Phone.game.menu.loadLevel(i);
            Level level = new Level(Phone.game);
            level.reset();
            level.loadLevel(i);
            for (int x = 0; x < cells.stride; x++) {
                assertEquals(8, level.grid.getTileType(x, 0));
                assertEquals(8, level.grid.getTileType(x, cells.height - 1));
            }
            assertTrue(level.gromit != null);
            // Each cell takes half a byte, rounded up per level: a 20 by 15 grid of 300 cells
            // packs into 150 bytes, and a 21 by 15 grid of 315 cells into 158.
            bytes += (cells.stride * cells.height + 1) / 2;
        }
        InputStream in = GameMIDlet.class.getResourceAsStream("/gfx/levels.dat");
        int length = 0;
        while (in.read() != -1) {
            length++;
        }
        // The sum over all levels must match the file's byte count read to its end, so no level is
        // padded and no data trails the last one.
        assertEquals("levels.dat holds the 30 levels and nothing more", bytes, length);
    }

    @Test
    public void levelOneWinsThenFailsAndTheSelectBrowses() throws Exception {
        Phone.openLevelSelect();
        Frontend menu = Phone.game.menu;
        assertEquals(0, menu.currentLevel);
        // only level 1 is free: browsing wraps over it and the first locked level
        Phone.press(Phone.RIGHT);
        assertEquals(1, menu.currentLevel);
        Phone.press(Phone.RIGHT);
        assertEquals(0, menu.currentLevel);
        Phone.press(Phone.LEFT);
        assertEquals(1, menu.currentLevel);
        Phone.sleep(400);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("locked level to offer the unlock", () -> menu.dialogOpen, 2000);
        // The offer opens over the level select; the game stays in state 1 and no level starts.
        assertEquals(1, Phone.game.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(menu.dialogOpen);
        Phone.press(Phone.RIGHT);
        assertEquals(0, menu.currentLevel);
        Phone.sleep(400);

        // level 1 to success
        Phone.playShownLevel();
        Phone.winLevelOne();
        GameFlow flow = Phone.game.gameScreen;
        assertTrue("the success screen, with a time", flow.levelCompleted);
        Phone.leaveEndScreen();
        assertEquals("level 2 is offered", 1, menu.currentLevel);
        assertEquals("and stays locked", 1, menu.unlockedLevel);

        // back to level 1, and fail it in the fire of the crate pushed into it
        Phone.press(Phone.LEFT);
        Phone.sleep(400);
        Phone.playShownLevel();
        Phone.failLevelOne();
        assertFalse("the failure screen", flow.levelCompleted);
        Phone.leaveEndScreen();
        assertEquals("the same level is offered again", 0, menu.currentLevel);
    }
}
