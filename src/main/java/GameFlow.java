import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * This class manages screen change with some animation.
 */
public final class GameFlow {

    /** Reference to the entry point for rendering(static) and level data */
    public final GameCanvas game;
    
    /** Reference to the level instance */
    public final Level world;
    
    /** Reference to the end screen */
    public final EndScreen endScreen;


    /** Direction of the key currently held (0 if none) */
    public volatile int pressedKey;

    /** Current screen: 0 while playing a level, 1 for the end screen */
    public int phase;   


    /** Highest level reached */
    public int maxProgress;

    /** Whether the last level was completed */
    public boolean levelCompleted;

    /** Time taken by the last completed level, in ms */
    public int completionTime;
    
    /** Whether progress has been loaded */
    public boolean restored;
    
    /** 
     * Allocates the level and the end screen.
     * @param game Reference to the main canvas
     */
    public GameFlow( GameCanvas game )
    {
        maxProgress = 0;
        levelCompleted = false;
        completionTime = 0;
        restored = false;
        pressedKey = 0;

        this.game = game;
        world = new Level( this.game );        
        endScreen = new EndScreen( this.game );
    }


    /** 
     * Writes or reads the record data to/from a save file.     
     * @param input Input data stream
     * @param output Output data stream
     * @param versionInfo True for the progress record, false for the game state record
     * @exception IOException Thrown if an I/O error has occured
     */
    public final void serialize( DataInputStream input, DataOutputStream output, boolean versionInfo )
    throws IOException
    {
        if ( output != null )
        {
            if ( versionInfo )
            {
                output.writeInt( maxProgress );
                output.writeInt( GameCanvas.counter );
            }
            else
            {
                output.writeInt( phase );
                output.writeBoolean( levelCompleted );
                output.writeInt( completionTime );
            }
        }

        if ( input!=null )
        {
            if ( versionInfo )
            {
                maxProgress = input.readInt();
                GameCanvas.counter = input.readInt();
                restored = true;
            }
            else
            {
                phase = input.readInt();
                levelCompleted = input.readBoolean();
                completionTime = input.readInt();
            }
        }
    }


    /** Resets the game flow and loads the current level */
    public final void reset() {        
        game.gameStarted = true;
        phase = 0;  
        endScreen.dispose();
        world.dispose();
        world.reset();
        world.loadLevel( game.menu.currentLevel );
    }


    /** Returns true while a level is being played. */
    public final boolean isIdle() {
        return ( this.phase == 0 );
    }


    /** 
     * Updates the active screen which most be drawn.
     * Special check is performed for level move requests.
     * @param frameTime Time elapsed since the previous update call
     */
    public final void update(int frameTime) {
        if ( phase == 0 && game.softKey1Held )
        {
            game.softKey1Held = false;
            game.softKey2Held = false;
            game.menu.startGame( false );          
            return;
        }

        switch ( phase ) {
            
            case 0:
                if ( game.leftHeld )  { pressedKey = 4; }
                else
                if ( game.rightHeld ) { pressedKey = 2; }
                else
                if ( game.downHeld )  { pressedKey = 3; }
                else
                if ( game.upHeld )    { pressedKey = 1; }
                else pressedKey = 0; 
                
                world.update( (int)game.frameDelta );
                if ( world.finished && world.timerRunning )
                    endLevel( world.outcome, world.endTime );
                return;

            case 1:
                endScreen.tick(frameTime);
                if ( endScreen.timeRemaining <= 0 ) 
                {
                    endScreen.dispose();
                    game.resetHeldKeys();
                    game.menu.startGame( true );
                }
                return;
        }
    }

    /** 
     * Set maxinum progress.
     * @param progress Progress
     */
    public final void recordProgress( int progress ) {
      if ( progress > this.maxProgress )
      {
          this.maxProgress = progress;
      }
    }

    /** 
     * Switches to the end screen when a level is over.
     * @param outcome 1 if the level was completed, 2 otherwise
     * @param time Time stored along with a completed level
     */
    private void endLevel( int outcome, int time )
    {
        //  Can only happen during level mode
        if ( this.phase != 0 )
            return;

        switch ( outcome )
        {
            case 1:
                recordProgress( game.menu.currentLevel + 2 );
                this.levelCompleted = true;
                this.completionTime = time;
                this.phase = 1;
                game.gameStarted = false;
                world.dispose();
                endScreen.start( this, levelCompleted );
                // increase level number 
                game.menu.currentLevel++;
                break;

            case 2:
                this.levelCompleted = false;
                this.completionTime = 0;
                this.phase = 1;
                game.gameStarted = false;
                endScreen.start( this, levelCompleted );
                // not increase level number
                break;
        }
    }


    /** 
     * Paints the current screen.
     * @param g Canvas to paint on
     */
    public final void render( Graphics g )
    {
        //  Clear the screen
        g.setColor( 0 , 0, 0 );
        g.fillRect( 0, 0, 176, 220);

        switch ( phase )
        {
        case 0:
            world.view.render( g );      
            break;

        case 1:
            endScreen.paint(g);
            break;
            
         }  
    }

}
