/**  A special tile that triggers the end of the level if the player is stuck */
public final class Trigger extends TimedTile {

    /** Internal timer. */
    private int timer;

    /** Player death phase. */
    private int phase;
   
    
    /** 
     * Creates a new trigger tile.
     * @param posX X position in grid
     * @param posY Y position in grid
     */
    public Trigger( int posX, int posY ) {
        super(posX, posY, 15 , 0 );
        timer = 0;
        phase = 0;
    }


    /** 
     * Add the entity to the update list.
     * @param world The level this entity is attached to
     */
    public final void dispatch( Level world )
    {
        setFlag( 4 );
        super.dispatch( world );
    }


    /** 
     * Updates the time elapsed and updates this tile's type.
     * @param frameDelta Time elapsed since the previous update call
     * @param world Level this entity is attached to
     */
    public final void tick( int frameDelta, Level world )
    {       
        Gromit player = world.gromit;

        if ( phase == 0 )
        {
            if ( player.isStunned() )
                timer += frameDelta;

            if ( world.gromit.isOutOfLives() )
                phase =1;
        }
        else
            timer += phase * frameDelta;

        if ( timer >= 500 )
            timer = 0;

        byte value = (byte) (15 + (timer / 100));
        if ( value != amount )
        {
            pending = true;
            amount = value;
        }

        super.tick( frameDelta, world );
    }


    /** 
     * Prepares the player death effect if needed.
     * @param world Level this entity is attached to
     */
    public final void lateUpdate( Level world )
    {
        //  Check player death
        if ( phase == 1 )
        {
            Gromit gromit = world.gromit;
            int difX = gromit.pixelX - (posX << 16 );
            int difY = gromit.pixelY - (posY << 16 );
            if ( ( difX >= -65536 ) && ( difX <= 65536) && 
                 ( difY >= -65536 ) && ( difY <= 65536) )
            {
                //  Make sure to do this only once
                world.end( true );
                phase = 2;
            }
        }
    }

}
