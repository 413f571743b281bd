/*
 * Runs the unlock offer on the first locked level twice. Unpaid, saying yes leaves the dialog on
 * its retry text with nothing unlocked. Paid, yes unlocks, records the message sent and lets the
 * level start. NAME_ASCENDING runs offerUnpaid before paidOffer, which the second test needs: the
 * first leaves the level still locked and the select still on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The SMS unlock offer on the first locked level, through the billing stand-in: unpaid, then paid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

    @BeforeClass
    public static void openOffer() {
        Phone.startAtMainMenu();
        Phone.openLevelSelect();
        // One press right moves from level 1 to the first locked level, which stays shown for both
        // tests.
        Phone.press(Phone.RIGHT);
        Phone.sleep(400);
    }

    private static Frontend offer() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("offer", () -> Phone.game.menu.dialogOpen, 2000);
        return Phone.game.menu;
    }

    @Test
    public void offerUnpaidYesShowsTheRetryAndNoCloses() {
        org.microemu.cldc.sms.Connection.setPaid(false);
        Frontend menu = offer();
        assertTrue(menu.promptShown);
        Phone.press(Phone.SOFT_LEFT);
        // sending clears once the send attempt is over, whether it succeeded or not.
        Phone.waitFor("send", () -> !menu.sending, 2000);
        assertTrue("still open", menu.dialogOpen);
        assertFalse("on its retry text", menu.promptShown);
        assertEquals("the refused send closes its connection", 0, org.microemu.cldc.sms.Connection.openCount);
        assertEquals(1, menu.unlockedLevel);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(menu.dialogOpen);
        assertEquals(7, Frontend.currentMenu);
        assertEquals(1, menu.unlockedLevel);
    }

    @Test
    public void paidOfferYesUnlocksAndTheLevelStarts() {
        org.microemu.cldc.sms.Connection.setPaid(true);
        Frontend menu = offer();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("unlock", () -> !menu.dialogOpen, 2000);
        assertEquals(3, menu.unlockedLevel);
        assertEquals("SMS_NUMBER_PLACEHOLDER", org.microemu.cldc.sms.Connection.lastAddress);
        assertEquals("SMS_CODE_PLACEHOLDER", org.microemu.cldc.sms.Connection.lastText);
        assertEquals("the send closes its connection", 0, org.microemu.cldc.sms.Connection.openCount);
        Phone.sleep(400);
        Phone.playShownLevel();
        // Index 1, the level just unlocked, is the one that started.
        assertEquals(1, menu.currentLevel);
    }
}
