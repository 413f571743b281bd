/*
 * Starts the phone game, then waits in turn for the splash transition, a ready title at state 0,
 * and state 1, expecting menu 3 opened.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashAndTitleLeadToTheMainMenu() {
        Phone.start();
        Phone.waitFor("splash", () -> Phone.game.transitionStep > 0, 5000);
        Phone.waitFor("title", () -> Phone.game.gameReady && Phone.game.state == 0, 10000);
        Phone.waitFor("main menu", () -> Phone.game.state == 1, 20000);
        assertEquals(3, Frontend.currentMenu);
    }
}
