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
    public final EndScreen menu;


    /** Direction of the key currently held (0 if none) */
    public volatile int pressedKey;

    /** Current screen: 0 while playing a level, 1 for the end screen */
    public int phase;   


    /** Highest level reached */
    public int maxProgress;

    /** Whether the last level was completed */
    public boolean moving;

    /** Value passed along with a completed level */
    public int moveDir;
    
    /** Whether progress has been loaded */
    public boolean restored;
    
    /** 
     * Allocates the menu objects.
     * @param game Reference to the main canvas
     */
    public GameFlow( GameCanvas game )
    {
        maxProgress = 0;
        moving = false;
        moveDir = 0;
        restored = false;
        pressedKey = 0;

        this.game = game;
        world = new Level( this.game );        
        menu = new EndScreen( this.game );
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
                output.writeBoolean( moving );
                output.writeInt( moveDir );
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
                moving = input.readBoolean();
                moveDir = input.readInt();
            }
        }
    }


    /** Resets the game flow and loads the current level */
    public final void reset() {        
        game.gameStarted = true;
        phase = 0;  
        menu.dispose();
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
                    startMove( world.mode, world.randomSeed );
                return;

            case 1:
                menu.tick(frameTime);
                if ( menu.timeRemaining <= 0 ) 
                {
                    menu.dispose();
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
     * @param soundID 1 if the level was completed, 2 otherwise
     * @param moveDirection Value stored along with a completed level
     */
    private void startMove( int soundID, int moveDirection )
    {
        //  Can only happen during level mode
        if ( this.phase != 0 )
            return;

        switch ( soundID )
        {
            case 1:
                recordProgress( game.menu.currentLevel + 2 );
                this.moving = true;
                this.moveDir = moveDirection;
                this.phase = 1;
                game.gameStarted = false;
                world.dispose();
                menu.start( this, moving );
                // increase level number 
                game.menu.currentLevel++;
                break;

            case 2:
                this.moving = false;
                this.moveDir = 0;
                this.phase = 1;
                game.gameStarted = false;
                menu.start( this, moving );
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
            menu.paint(g);
            break;
            
         }  
    }

}
