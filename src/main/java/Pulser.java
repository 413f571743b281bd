/**  A tile that periodically emits pulses that can trigger other effects */
public final class Pulser extends TimedTile {

    /** Elapsed time since the pulse started. */
    private int elapsed;   
        
    /** Number of frames in one pulse. */
    private int maxSteps;

    /** Duration of one pulse frame. */
    private int period;

    /** True if a pulse is currently being emitted */
    private boolean pulsing;

    /** True if repeated pulses are to be emitted once active */
    private boolean repeating;

    /** Time left before the next pulse starts */
    private int cooldown;
    
    /** Terrain type for this tile */
    private int kind;

    /** 
     * Creates a new pulser entity.
     * @param posX X position in grid
     * @param posY Y position in grid
     * @param kind Tile type, also the first animation frame
     */
    public Pulser( int posX, int posY, int kind ) {
        super(posX, posY, kind, 1);
        this.elapsed = 0;
        this.maxSteps = 3;
        this.period = 600;
        this.pulsing = false;
        this.repeating = false;
        this.cooldown = 0;
        this.kind = kind;

        if ( kind == 104 )
        {
            maxSteps = 5;
            pulsing = true;
            period = 100 + (posX + posY) % 20;
            repeating = true;
        }
    }         

    /** 
     * Add this tile to the update and sprite lists. 
     * @param world The level this entity is attached to
     */
    public final void dispatch( Level world )
    {
        cooldown = 750 + ( world.nextRandom() & 0xFFF );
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
        if ( !pulsing )
        {
            cooldown -= frameDelta;
            if ( cooldown <= 0 )
            {
                cooldown = 750 + ( world.nextRandom() & 0xFFF );
                pulsing = true;
                elapsed = 0;
            }
        }
        else
        {
            elapsed += frameDelta;

            int value = kind + ( elapsed / period );            

            if ( value != amount )
            {
                pending = true;

                if ( value >= kind + maxSteps )
                {
                    amount = kind;
                    if ( repeating )
                        elapsed -= period * maxSteps;
                    else
                        pulsing = false;
                }
                else
                    amount = value;
            }
        }
        super.tick(frameDelta, world);
    }


    /** 
     * If the trigger bit is set on this tile, notify gromit and remove the tile.
     * @param world Level this entity is attached to
     */
    public final void lateUpdate( Level world )
    {        
        //  Check whether the trigger bit is set at this tile
        if ( world.grid.testBits( (super.posX << 1), (posY << 1), (byte) 8, false ) )
        {
            Gromit gromit = world.gromit;

            switch ( kind )
            {
                case 104:
                    gromit.stun();
                    break;

                case 117:
                    gromit.trigger();
                    break;
            }
            world.grid.setTileType( super.posX, posY, 0 );
            world.grid.clearTileFlag( super.posX, posY, 1 );
            world.view.markTile( super.posX, posY );
            
            //  Invalidate this item, we are done
            setFlag( 8 );
        }
    }
}
