/*
 * Follows the theme player through one run that starts with sound off. A level creates its player
 * without playing it, and switching sound on then continuing starts it. The main menu pauses it,
 * and the end screen and the next level each bring a new player, closing the one before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music through the MIDI player, on the null sound device where there is no sound card. */
public class MusicTest {

    private static void toMainMenu() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("main menu", () -> Phone.game.state == 1 && Frontend.currentMenu == 3, 2000);
    }

    @Test
    public void themePausedOnTheMenuResumedOnContinueAndTheEndTune() {
        Phone.startAtMainMenu();
        assertFalse(GameCanvas.soundOn);
        Phone.openLevelSelect();
        Phone.playShownLevel();
        // The player exists even with sound off; only its playback depends on the setting.
        assertTrue(MusicPlayer.hasPlayer());
        assertFalse("sound off: the theme does not start", MusicPlayer.isPlaying());

        toMainMenu();
        Phone.choose(3);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(GameCanvas.soundOn);
        Phone.choose(0);
        Phone.waitFor("continue to resume the theme", () -> MusicPlayer.isPlaying(), 3000);
        toMainMenu();
        Phone.waitFor("the main menu to pause it", () -> !MusicPlayer.isPlaying(), 2000);
        Phone.choose(0);
        Phone.waitFor("continue to resume it", () -> MusicPlayer.isPlaying(), 3000);

        Player theme = MusicPlayer.player;
        Phone.failLevelOne();
        Phone.waitFor("the end screen's tune", () -> MusicPlayer.player != theme && MusicPlayer.isPlaying(), 2000);
        Phone.leaveEndScreen();
        Player tune = MusicPlayer.player;
        Phone.playShownLevel();
        assertTrue("sound on: a new level starts its theme", MusicPlayer.isPlaying());
        // Checked against the saved end-screen player, so each new tune closes the one before it
        // rather than leaving it open.
        assertEquals("the player before it is closed", Player.CLOSED, tune.getState());
    }
}
