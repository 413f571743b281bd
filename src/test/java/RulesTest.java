/*
 * Checks the game rules one at a time on small maps built in code and stepped by calling
 * Level.update directly in 50 ms ticks, so timing follows simulated time, not the clock. Input
 * goes through the shared GameFlow's pressedKey, which letGo clears after each test so a held key
 * cannot leak into the next one. The last test uses the menu's record table instead of a map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, each on a small walled map of its own run by Level, in the
 * started game (which waits in its main menu meanwhile).
 */
public class RulesTest {

    @BeforeClass
    public static void startGame() {
        Phone.startAtMainMenu();
    }

    @After
    public void letGo() {
        Phone.game.gameScreen.pressedKey = 0;
    }

    /** A level from rows of cell types (' ' floor, # wall, B block, C crate, F fire, W burnable). */
    private static Level map(int gromitX, int gromitY, String... rows) {
        Level level = new Level(Phone.game);
        level.reset();
        // Width comes from the first row. Every row must be as long and use only the six
        // characters, since an unknown one gives index -1 into codes.
        int w = rows[0].length(), h = rows.length;
        level.grid = new TileMap(w, h);
        int[] codes = {0, 8, 72, 56, 40, 24};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                level.grid.setTileType(x, y, codes[" #BCFW".indexOf(rows[y].charAt(x))]);
            }
        }
        level.gromit = new Gromit(gromitX, gromitY);
        level.view.setMapSize(w, h);
        // The grid is dispatched before Gromit. Then 3100 ms of ticks play the opening, so each
        // test starts with Gromit able to move.
        level.grid.dispatch(level);
        level.gromit.dispatch(level);
        run(level, 3100); // the opening, after which Gromit moves
        return level;
    }

    /** Puts a new Gromit on the map, past his blinking start. */
    private static void placeGromit(Level level, int x, int y) {
        level.gromit = new Gromit(x, y);
        level.gromit.dispatch(level);
        level.gromit.activate();
        // 2100 ms of ticks, which is 42 updates, gets past the 2 s in which a new Gromit blinks.
        run(level, 2100);
    }

    private static void run(Level level, int millis) {
        for (int t = 0; t < millis; t += 50) {
            level.update(50);
        }
    }

    private static void hold(Level level, int direction, int millis) {
        Phone.game.gameScreen.pressedKey = direction;
        run(level, millis);
        Phone.game.gameScreen.pressedKey = 0;
        // After the key is released, 300 ms more lets a started move finish on a whole tile.
        run(level, 300);
    }

    /** Moves Gromit along a row up to the given column. */
    private static void walkTo(Level level, int x) {
        Phone.game.gameScreen.pressedKey = 2;
        // Key 2 walks right. The key is let go as soon as pixelX, in 16.16 fixed point, passes the
        // tile before the target, for example beyond 65536 for column 2. The 400 ms after that
        // finish the step into the target column.
        for (int t = 0; t < 3000 && level.gromit.pixelX <= (x - 1) << 16; t += 50) {
            level.update(50);
        }
        Phone.game.gameScreen.pressedKey = 0;
        run(level, 400);
    }

    private static boolean at(Level level, int x, int y) {
        return level.gromit.pixelX == x << 16 && level.gromit.pixelY == y << 16;
    }

    @Test
    public void gromitWalksStopsAtWallsAndTurnsBackMidMove() {
        Level level = map(1, 1, "#######", "#     #", "#######");
        // Key 2 moves right, and the wall at column 6 stops Gromit at column 5, a pixelX of 5 <<
        // 16 = 327680.
        hold(level, 2, 5000);
        assertTrue("stops before the wall", at(level, 5, 1));
        // 150 ms of left starts a move, the 50 ms of right reverses it partway, and 500 ms idle
        // lets him settle back on column 5.
        Phone.game.gameScreen.pressedKey = 4;
        run(level, 150);
        Phone.game.gameScreen.pressedKey = 2;
        run(level, 50);
        Phone.game.gameScreen.pressedKey = 0;
        run(level, 500);
        assertTrue("turned back to where he came from", at(level, 5, 1));
    }

    @Test
    public void theBlockMovesOneTileAndTheCrateSlidesUntilBlocked() {
        Level level = map(1, 1, "########", "# B    #", "# C    #", "########");
        hold(level, 2, 600);
        assertEquals(0, level.grid.getTileType(2, 1));
        assertEquals("the block moved one tile", 72, level.grid.getTileType(3, 1));
        // A new Gromit goes on the crate's row, below the row where the first one pushed the
        // block.
        placeGromit(level, 1, 2);
        hold(level, 2, 400);
        run(level, 2000);
        assertEquals("the crate slid to the wall", 56, level.grid.getTileType(6, 2));
        for (int x = 2; x < 6; x++) {
            assertEquals(0, level.grid.getTileType(x, 2));
        }
    }

    @Test
    public void aCratePushedAgainstAWallOrIntoFireBurns() {
        // Row 1 has a crate against a wall. Row 2 has a crate, a fire and a burnable wall in line,
        // with a second fire below the first.
        Level level = map(1, 1, "######", "# C#F#", "# CFW#", "#  F #", "######");
        hold(level, 2, 400);
        assertEquals("against the wall it burns where it stands", 0, level.grid.getTileType(2, 1));
        placeGromit(level, 1, 2);
        hold(level, 2, 300);
        run(level, 1500);
        assertEquals("the crate burnt", 0, level.grid.getTileType(2, 2));
        assertEquals("the fire cell burnt out", 0, level.grid.getTileType(3, 2));
        assertEquals("the fire spread to the next fire tile", 0, level.grid.getTileType(3, 3));
        assertEquals("and the burnable wall burnt", 0, level.grid.getTileType(4, 2));
        assertEquals("a plain wall stays", 8, level.grid.getTileType(3, 1));
        // timerRunning stays false while the level has not ended, so Gromit was not caught by the
        // fire.
        assertFalse("Gromit, behind the crate, is unharmed", level.timerRunning);
    }

    @Test
    public void standingInTheSpreadingFireFailsTheLevel() {
        Level level = map(1, 2, "#####", "#   #", "# CF#", "# F #", "#####");
        run(level, 2100); // past Gromit's blinking
        hold(level, 2, 300);
        run(level, 1000);
        assertTrue(level.timerRunning);
        assertEquals("failure", 2, level.outcome);
    }

    @Test
    public void theWandererFollowsTheWallOnItsLeft() {
        Level level = map(1, 1, "######", "#    #", "# ## #", "#    #", "######");
        Wanderer wanderer = new Wanderer(4, 3);
        wanderer.direction = 3;
        // Each case is built from a position and a facing, then chooseDirection is asked without
        // moving anything.
        assertEquals("dead end ahead and on the right: left", 4, wanderer.chooseDirection(level));
        wanderer = new Wanderer(1, 3);
        wanderer.direction = 4;
        assertEquals("corner: turns up", 1, wanderer.chooseDirection(level));
        wanderer = new Wanderer(1, 2);
        wanderer.direction = 1;
        assertEquals("straight on along the wall", 1, wanderer.chooseDirection(level));
        level = map(1, 1, "#####", "#   #", "## ##", "#####");
        wanderer = new Wanderer(2, 2);
        wanderer.direction = 3;
        assertEquals("a dead end turns it back", 1, wanderer.chooseDirection(level));
    }

    @Test
    public void chasersHeadForGromitAndOnlyTheSlowOneBurnsThroughWalls() {
        Level level = map(5, 2, "#######", "#     #", "#  W  #", "#     #", "#######");
        Chaser chaser = new Chaser(1, 2, 88);
        assertEquals("towards Gromit", 2, chaser.chooseDirection(level));
        chaser = new Chaser(2, 2, 88);
        int direction = chaser.chooseDirection(level);
        // The faster chaser at (2, 2) must neither wait nor head right into the burnable wall at
        // (3, 2).
        assertTrue("it will not go through the burnable wall", direction != 2 && direction != 0);
        Chaser slow = new Chaser(2, 2, 80);
        assertEquals("sets the wall on fire and waits", 0, slow.chooseDirection(level));
        // Tile 4 marks the wall as burning; 1000 ms later it is floor, and the slow chaser heads
        // on towards Gromit.
        assertEquals("burning", 4, level.grid.getTileType(3, 2));
        run(level, 1000);
        assertEquals("the wall burnt away", 0, level.grid.getTileType(3, 2));
        assertEquals(2, slow.chooseDirection(level));
    }

    @Test
    public void aStunPerItemOpensTheExitAndOnlyNextToItTheLevelIsWon() {
        Level level = map(1, 1, "#######", "#     #", "#######");
        level.grid.setTileType(2, 1, 17);
        level.addEntity(new Pulser(2, 1, 117), true);
        level.grid.setTileType(3, 1, 1);
        level.addEntity(new Pulser(3, 1, 104), true);
        level.grid.setTileType(5, 1, 20);
        level.addEntity(new Trigger(5, 1), true);
        // There is one collectible. The trigger item at column 2 and the stun at column 3 are met
        // in turn before the exit at column 5.
        level.collectibleCount = 1;
        placeGromit(level, 1, 1);
        walkTo(level, 2);
        assertEquals("the trigger item takes time off, not a life", 1, level.gromit.lives);
        assertEquals(1, level.gromit.jumps);
        walkTo(level, 3);
        assertTrue("the stun took the last life", level.gromit.isOutOfLives());
        assertFalse("two tiles from the exit: not yet", level.timerRunning);
        // Column 4, next to the exit, ends the level with outcome 1.
        walkTo(level, 4);
        assertTrue(level.timerRunning);
        assertEquals("success", 1, level.outcome);
    }

    @Test
    public void aLowerTimeIsTheNewRecord() {
        Frontend menu = Phone.game.menu;
        // Slot 20 starts empty. A time replaces the record only when it is strictly lower, so a
        // tie at 50000 is refused.
        assertTrue("an empty slot takes any time", menu.recordScore(20, 50000, true));
        assertFalse(menu.recordScore(20, 60000, true));
        assertFalse(menu.recordScore(20, 50000, true));
        assertTrue(menu.recordScore(20, 40000, true));
    }
}
