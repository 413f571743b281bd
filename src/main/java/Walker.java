/**  Moving entity class. */
public final class Walker extends Entity {

    /** Player speed, 16.16 fixed point per millisecond. */
    public static final int GROMIT_SPEED = 218;
    /** Monster speed, 16.16 fixed point per millisecond. */
    public static final int MONSTER_SPEED = 327;

    /** Position in 16.16 fixed point, facing direction and speed. */
    public int fixedX, fixedY, facing, speed;

    
    /** Indicates whether this is the player */
    private boolean isPlayer;

    /** Current position on grid */
    private int startX, startY;

    /**  Next tile on grid */
    private int nextX, nextY; 

    /** Frame drawn for this walker */
    public int tileId;


    /** 
     * Creates a new gromit or monster instance on a given position.
     * @param posX X component of the starting tile
     * @param posY Y component of the starting tile
     * @param direction Starting direction, a number between 1 and 4.
     * @param isPlayer Identifies this pawn as the player
     */
    public Walker( int posX, int posY, int direction, boolean isPlayer ) {
        this.isPlayer = isPlayer;

        startX = posX;
        startY = posY;

        fixedX = posX << 16;
        fixedY = posY << 16;

        facing = direction;

        speed = ( isPlayer ? GROMIT_SPEED : MONSTER_SPEED );
        this.tileId = ( isPlayer ? 7 : 6 );

        nextX = posX + Entity.DIR_DX[facing];
        nextY = posY + Entity.DIR_DY[facing];
    }


    /** 
     * Clears the starting tile and marks the area on-screen.
     * Add this tile to the update and sprite lists. 
     * @param world The level this entity is attached to
     */
    public final void dispatch( Level world )
    {
        TileMap grid = world.grid;

        grid.setTileType( startX, startY, 0 );
        grid.updateTileShape( startX, startY );
        grid.updateNeighbors( startX, startY );

        //  Spread 1x1 region to 2x2
        ScrollingMap view = world.view;
        view.markTile(startX, startY);
        view.markTile(startX+1, startY);
        view.markTile(startX, startY+1);
        view.markTile(startX+1, startY+1);

        setFlag( 2 );
        super.dispatch( world );
    }

    /** 
     * Move to the target position and update the grid.
     * @param newX X component of next position in fixed point
     * @param newY Y component of next position in fixed point
     * @param world Current level
     */
    private void moveTo(int newX, int newY, Level world) {
        ScrollingMap view = world.view;

        //  Logical tile position update
        view.markRegion( fixedX,fixedY );
        fixedX = newX ;
        fixedY = newY ;
        view.markRegion( fixedX,fixedY );

        TileMap grid = world.grid;
        //  Update each closest tile to the new position
        int baseX = fixedX >> 15;
        int baseY = fixedY >> 15;
        grid.setBit(baseX, baseY, (byte) 1);
        grid.setBit(baseX+1, baseY, (byte) 1);
        grid.setBit(baseX, baseY+1, (byte) 1);
        grid.setBit(baseX+1, baseY+1, (byte) 1);   
        //  Also if straddling the next column
        if ( ( fixedX & 0x7fff )> 0 )
        {
            grid.setBit(baseX+2, baseY, (byte) 1);
            grid.setBit(baseX+2, baseY+1, (byte) 1);
        }
        //  Also if straddling the next row
        if ( ( fixedY & 0x7fff ) > 0 )
        {
            grid.setBit(baseX, baseY+2, (byte) 1);
            grid.setBit(baseX+1, baseY+2, (byte) 1);
        }        
    }


    /** 
     * Update this entity. 
     * @param frameDelta Time elapsed since the previous update call
     * @param world Level this entity is attached to
     */
    public final void tick( int frameDelta, Level world )    
    {
        //  Speed is stored as a fixed 16+16 value
        int newX = fixedX + Entity.DIR_DX[facing] * speed * frameDelta;
        int newY = fixedY + Entity.DIR_DY[facing] * speed * frameDelta;

        //  Is next position past goal ?
        int condition = ((nextX << 16) - newX) * Entity.DIR_DX[ facing ]
            + ((nextY << 16) - newY) * Entity. DIR_DY[ facing ];
        if ( condition <= 0 )
        {
            //  visit this tile, see what is there
            startX = nextX;
            nextX = startX  + Entity.DIR_DX [ facing ];

            startY = nextY;
            nextY = startY + Entity.DIR_DY [ facing ];

            //  See what is inside this tile
            TileMap grid = world.grid;
            int cell = grid.getTileType( nextX, nextY );

            //  Does the monster hit a fire tile ?
            if ( !isPlayer && (cell == 40) )
            {
                //  The monster hit fire tile, it's dead in (fracking) pieces !!!
                setFlag( 8 );
                world.addEntity( new Effect( startX, startY, 109 ), true );
                world.addEntity( new FireSpreader( nextX, nextY, startX, startY ), true );
                newX = startX<<16;
                newY = startY<<16;
            }
            else
            {
                //  Can the monster keep moving ?
                if ( !isPlayer && !TileMap.isNonEmpty( cell ) )
                {
                    moveTo( newX, newY, world );
                    return;
                }

                //  Taken something : update the map image
                grid.setTileType( startX, startY, (isPlayer ? 72 : 56) ); 
                grid.setTileVariant( startX, startY, 0, (isPlayer ? 7 : 6 ) );
                setFlag( 8 );
                grid.updateNeighbors( startX, startY );

                //  Spread 1x1 region to 2x2
                ScrollingMap view = world.view;
                view.markTile(startX, startY);
                view.markTile(startX+1, startY);
                view.markTile(startX, startY+1);
                view.markTile(startX+1, startY+1);
    
                newX = startX<<16;
                newY = startY<<16;
            }
        }

        moveTo( newX, newY, world );
    }


    /** 
     * Draws this walker if it is still alive.
     * @param view Current viewport of the game level.
     */
    public final void paint( ScrollingMap view )
    {
        if ( ( (flags & 8) == 0) && view.isMarked( fixedX,fixedY )  )
            view.drawFrame( tileId, fixedX,fixedY );
    }

    

}
