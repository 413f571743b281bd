/*
 * Plays level 1 to a win, checks the record lines the level select shows for it, then exits
 * through the main menu's confirm question and reads the saved settings back, both raw from the
 * record store and through a new GameCanvas. The steps must run in this order: the record has to
 * exist before it is shown, and the MIDlet has to end before its store is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A record kept and shown, exit from the main menu, and the next start reading it all back. */
public class ExitAndSaveTest {

    @Test
    public void recordShownThenExitSavesAndTheNextStartReadsItBack() throws Exception {
        Phone.startAtMainMenu();
        Phone.openLevelSelect();
        Phone.playShownLevel();
        Phone.winLevelOne();
        int time = Phone.game.gameScreen.completionTime;
        Phone.leaveEndScreen();
        Phone.press(Phone.LEFT);
        Field info = Frontend.class.getDeclaredField("levelInfoLines");
        info.setAccessible(true);
        Phone.sleep(1500); // the lines wait 1200 ms before they show
        String[] lines = (String[]) info.get(Phone.game.menu);
        assertNotNull("level 1 shows its record", lines);
        assertEquals(Messages.getText(Messages.TIME) + ":", lines[0]);
        // Minutes, two-digit seconds, then tenths: 75300 ms gives 1, then 15, then 3, so "1:15:3".
        assertEquals(time / 60000 + ":" + time / 1000 % 60 / 10 + time / 1000 % 10 + ":" + time / 100 % 10, lines[1]);
        assertEquals(3, lines[2].split("/").length);

        // the main menu's last entry, then OK on the question
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(5);
        assertEquals(5, Frontend.currentMenu);
        // CMD_FIFTH on the left soft key marks the question's OK as ready to press.
        Phone.waitFor("OK", () -> Phone.game.selectedLeft == GameCanvas.CMD_FIFTH, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to end", () -> !Phone.game.running
                && org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.midlet, 3000);

        RecordStore store = RecordStore.openRecordStore("Settings", false);
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The first ten bytes are skipped; the two ints after them are the unlocked level and the
        // level reached.
        settings.skipBytes(2 + 4 + 4);
        assertEquals("unlocked levels saved", 1, settings.readInt());
        assertEquals("progress saved: level 2 reached", 2, settings.readInt());

        GameCanvas next = new GameCanvas(Phone.midlet);
        assertEquals(1, next.menu.unlockedLevel);
        // This only holds while the saved time is under 60000 ms, since a slower time must not
        // replace the record.
        assertFalse("the record read back beats a slower time", next.menu.recordScore(0, 60000, true));
    }
}
