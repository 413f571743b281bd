/** A timed terrain effect that decays or evolves to another type. */
public final class Effect extends TimedTile {

    /** Number of frames before the effect ends. */
    private int growthLimit;
    
    /** Internal timer. */
    private int progress;

    /** Terrain type for this tile */
    private int kind;

    
    /** 
     * Creates a new effect on a given tile.
     * @param posX X position in grid
     * @param posY Y position in grid
     * @param kind Type of effect to draw
     */
    public Effect( int posX, int posY, int kind ) {
        
        super(posX, posY, kind, 0);
        this.progress = 0;
        this.kind = kind;
        
        switch ( kind )
        {
            case 11:
                growthLimit = 4;
                break;

            case 109:
                growthLimit = 3;
                break;

            default:
                growthLimit = 0;
        }
    }

    /** 
     * Updates the tile under the effect and adds the entity to the level lists.
     * @param world The level this entity is attached to
     */
    public final void dispatch( Level world )
    {
        TileMap grid = world.grid;
        boolean soundToPlay = true;

        switch ( kind )
        {
            case 11:                
                grid.setTileType( posX, posY, 4 );
                break;

            case 109:
                tileType = 1;
                grid.setTileVariant( posX, posY, 0, 0 );
                grid.setTileType( posX, posY, 2 );
                break;

            default:
                soundToPlay = false;
        }

        if ( soundToPlay && world.view.isInView( posX, posY ) )
            MusicPlayer.checkBuffer();

        grid.updateNeighbors( posX, posY );
        ScrollingMap view = world.view;
        view.markTile(posX, posY);
        view.markTile(posX+1, posY);
        view.markTile(posX, posY+1);
        view.markTile(posX+1, posY+1);

        super.dispatch(world);
    }


    /**
     * Updates the time elapsed and updates this tile's type.
     * @param frameDelta Time elapsed since the previous update call
     * @param world Level this entity is attached to
     */
    public final void tick( int frameDelta, Level world )
    {
        progress += frameDelta;

        int value = kind + ( progress / 150 );

        if ( value != amount )
        {
            if ( value >= kind + growthLimit )
            {
                TileMap grid = world.grid;
                grid.setTileType( posX, posY, 0 );
                grid.updateTileShape( posX, posY );
                pending = true;
                setFlag( 8 );
            }
            else
            {
                pending = true;
                amount = value;
            }
        }
        super.tick(frameDelta, world);
     }



}
