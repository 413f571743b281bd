/*
 * Entry point of the MIDlet. The constructor opens the record store, creating it when absent, and
 * then builds the game canvas. Each lifecycle callback forwards to that canvas: start shows or
 * resumes it, pause pauses it, destroy stops its thread.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMIDlet
extends MIDlet
implements CommandListener {

    public GameCanvas game;
    public Command exitCommand;

    public GameMIDlet() {
        // A failure to open the store is only printed, and the canvas is still created.
        try
        {
            // Open the record store, creating it if it does not exist
            RecordStore.openRecordStore("trys", true);
            System.out.println( "run first" );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        
        game = new GameCanvas(this);
    }

    public final void commandAction(Command command, Displayable canvas) {
        if (command == exitCommand)
            exit();
    }

    public void startApp() {
        // The current displayable is null only before one has been set, so the first start shows
        // the canvas without resuming.
        Displayable canvas = Display.getDisplay(this).getCurrent();
        if (canvas == null) {
            Display.getDisplay(this).setCurrent(game);
            return;
        } else
        {
            Display.getDisplay(this).setCurrent(canvas);
            if (game != null)
                game.resumeGame();
        }
    }

    public final void pauseApp() {
        if (game != null)
            game.pauseGame();
        notifyPaused();
    }

    public void destroyApp(boolean flag) {
        if (game != null)
            game.stopThread();
    }

    public final void exit() {
        // The game thread is stopped before the platform is told the MIDlet is destroyed.
        destroyApp(false);
        notifyDestroyed();
    }
}
