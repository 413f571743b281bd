/*
 * Walks the main menu's help, sound settings and credits entries, checking that the help and
 * credits text scrolls and that sound toggles. It then leaves a level through the in-game menu key
 * and returns with continue, finding the same Gromit where he stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu key and continue, and the help, sound settings and credits screens. */
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        Phone.startAtMainMenu();
    }

    /**
     * creditsY must fall within 300 ms as the text moves up the screen.
     */
    private static void assertScrolls() {
        int y = Phone.game.menu.creditsY;
        Phone.sleep(300);
        assertTrue("the text scrolls", Phone.game.menu.creditsY < y);
    }

    private static void back() {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Frontend.currentMenu);
    }

    @Test
    public void helpSoundAndCreditsScreens() {
        Phone.choose(2);
        assertEquals(6, Frontend.currentMenu);
        assertScrolls();
        boolean sound = GameCanvas.soundOn;
        Phone.press(Phone.FIRE);
        assertEquals(!sound, GameCanvas.soundOn);
        // The help menu's second entry label follows the new setting: turning sound off shows
        // SOUND_OFF.
        assertEquals(sound ? Messages.SOUND_OFF : Messages.SOUND_ON, Frontend.flags[6][1]);
        Phone.press(Phone.FIRE);
        assertEquals(sound, GameCanvas.soundOn);
        back();

        Phone.choose(3);
        assertEquals(4, Frontend.currentMenu);
        // In the sound settings, UP switches sound on and DOWN switches it off, whatever it was
        // before.
        Phone.press(Phone.UP);
        assertTrue(GameCanvas.soundOn);
        Phone.press(Phone.DOWN);
        assertTrue(!GameCanvas.soundOn);
        back();

        Phone.choose(4);
        assertEquals(2, Frontend.currentMenu);
        assertScrolls();
        back();
    }

    @Test
    public void inGameMenuKeyAndContinueResumeTheLevel() {
        Phone.openLevelSelect();
        Phone.playShownLevel();
        Phone.walkUntilStopped(Phone.RIGHT);
        Gromit gromit = Phone.level().gromit;
        Phone.waitFor("menu key", () -> Phone.game.selectedLeft == GameCanvas.CMD_SECOND, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("main menu", () -> Phone.game.state == 1 && Frontend.currentMenu == 3, 2000);
        assertEquals("continue is offered first", 0, Phone.game.menu.menuOption);
        Phone.choose(0);
        Phone.waitFor("level", () -> Phone.game.state == 2, 2000);
        // The same Gromit object at the same tile shows that continue resumed the level rather
        // than reloading it.
        assertSame(gromit, Phone.level().gromit);
        assertTrue(Phone.at(8, 1));
        Phone.walkUntilStopped(Phone.DOWN);
        assertTrue("the level goes on", Phone.at(8, 6));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("main menu", () -> Phone.game.state == 1 && Frontend.currentMenu == 3, 2000);
    }
}
