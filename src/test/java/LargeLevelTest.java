/*
 * Drives the game to its last level, level 30 at index 29. It checks that the view scrolls with
 * Gromit, that the monsters move and can be crushed, and that fire spreads from a burnt crate to a
 * wall. It also checks that reaching the exit ends the whole game with the win tune. Sound is
 * switched on first so the end tune has a player to check, and level 30 is bought with three paid
 * unlocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;

import org.junit.Test;

/** Level 30, after its own paid unlock: scrolling, its monsters, fire and blocks, the win and its tune. */
public class LargeLevelTest {

    /**
     * Browses right to the index equal to unlockedLevel, which is the first locked level. It then
     * presses the left soft key twice, once to open the offer and once to accept it; the caller
     * has already set the paid flag.
     */
    private static void buyOnFirstLockedLevel() {
        Frontend menu = Phone.game.menu;
        while (menu.currentLevel < menu.unlockedLevel) {
            Phone.press(Phone.RIGHT);
        }
        Phone.sleep(400);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("offer", () -> menu.dialogOpen, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("unlock", () -> !menu.dialogOpen, 2000);
    }

    /**
     * Returns the first Wanderer among the level's sprites, or null once none is left; a null
     * result is how its death is seen.
     */
    private static Wanderer wanderer() {
        for (Enumeration e = Phone.level().getSprites(); e.hasMoreElements();) {
            Object sprite = e.nextElement();
            if (sprite instanceof Wanderer) {
                return (Wanderer) sprite;
            }
        }
        return null;
    }

    @Test
    public void levelThirtyScrollsAndItsMonstersFireAndBlocksRun() throws Exception {
        Phone.startAtMainMenu();
        Phone.choose(3); // sound on, for the win tune
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_RIGHT);
        org.microemu.cldc.sms.Connection.setPaid(true);
        Phone.openLevelSelect();
        buyOnFirstLockedLevel();
        buyOnFirstLockedLevel();
        buyOnFirstLockedLevel();
        // Three paid unlocks bring the unlocked count to 30, so all 30 levels are open.
        assertEquals(30, Phone.game.menu.unlockedLevel);
        while (Phone.game.menu.currentLevel != 29) {
            Phone.press(Phone.LEFT);
        }
        Phone.sleep(400);
        Phone.playShownLevel();
        Level level = Phone.level();
        // At the start the view shows the top-left corner and not tile (18, 18); the later asserts
        // reverse this once Gromit has walked there.
        assertTrue(level.view.isInView(1, 1));
        assertFalse(level.view.isInView(18, 18));
        Wanderer wanderer = wanderer();
        int x = wanderer.pixelX;
        Phone.waitFor("the wanderer to walk", () -> wanderer.pixelX != x, 3000);

        Phone.walkUntilStopped(Phone.RIGHT);
        Phone.step(Phone.DOWN);
        Phone.walkUntilStopped(Phone.LEFT);
        assertTrue("the item and the stun open the exit", level.gromit.isOutOfLives());
        Phone.walkTo(Phone.RIGHT, 10);
        Phone.walkTo(Phone.DOWN, 14);
        // the crate shutting in the wanderer slides down its corridor and crushes it
        Phone.push(Phone.RIGHT, 11, 14);
        // Tile type 56 is the crate code, as in RulesTest's maps. The crate must come to rest at
        // (16, 14) before the wanderer's removal is awaited.
        Phone.waitFor("the crate to come to rest", () -> level.grid.getTileType(16, 14) == 56, 3000);
        Phone.waitFor("the wanderer to die", () -> wanderer() == null, 3000);

        // the crate pushed into the fire burns, and the fire burns the wall beside it
        Phone.walkUntilStopped(Phone.DOWN);
        Phone.step(Phone.UP);
        Phone.walkUntilStopped(Phone.RIGHT);
        assertTrue(Phone.at(12, 17));
        Phone.push(Phone.RIGHT, 13, 17);
        Phone.waitFor("the fire to burn the wall", () -> level.grid.getTileType(15, 16) == 0, 3000);
        assertEquals(0, level.grid.getTileType(13, 17));
        Phone.sleep(500);

        Phone.step(Phone.DOWN);
        Phone.walkUntilStopped(Phone.RIGHT);
        assertTrue(Phone.at(17, 18));
        assertTrue("the view followed Gromit", level.view.isInView(18, 18));
        assertFalse(level.view.isInView(1, 1));
        javax.microedition.media.Player theme = MusicPlayer.player;
        GameFlow flow = Phone.game.gameScreen;
        Phone.waitFor("end screen", () -> flow.phase == 1, 5000);
        assertTrue(flow.levelCompleted);
        Phone.waitFor("the end tune", () -> MusicPlayer.player != theme && MusicPlayer.isPlaying(), 2000);
        Field won = EndScreen.class.getDeclaredField("won");
        won.setAccessible(true);
        assertTrue("the whole game is won, so it is the win tune", won.getBoolean(flow.endScreen));
    }
}
