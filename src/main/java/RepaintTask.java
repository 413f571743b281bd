import java.util.TimerTask;

/** This class can be used to update the graphics during the menu animation; in that mode the 
  * rendering is not driven by the game tick loop. It is used to draw some objects before initialization. */
public final class RepaintTask extends TimerTask {

    /** Reference to the parent game canvas. */
    public GameCanvas game;

    /** 
     * Creates a new renderer for the graphics.
     * @param parent The parent canvas that provides the device context.
     */
    public RepaintTask( GameCanvas parent ) {
        game = parent;
    }

    /** 
     * Calls the canvas repaint method from time to time.
     */
    public final void run() {
        if ( game.transitionStep == 0 )
        {
            game.repaint();
            game.serviceRepaints();
        }
        if ( game.transitionStep == 4 )
        {
            game.repaint();
            game.serviceRepaints();
        }
        if ( game.transitionStep == 6 )
        {
            game.repaint();
            game.serviceRepaints();
        }

        if ( game.transitionStep == 8 )
        {
            game.gameReady = true;
            game.repaint();
            game.serviceRepaints();
            game.startThread();
            cancel();
        }

        if ( game.transitionStep >= 8 )
            cancel();

        game.transitionStep++;
        game.repaint();
        game.serviceRepaints();

    }
}
