/**
 * A moving monster class; the wanderer enemy follows a wallfollowing
 * pattern and does not look for the player. 
 */
public final class Wanderer extends MovingEntity {

    /** Next direction, indexed by the blocked-neighbour mask and the current direction */
    private static final byte[][] TURN_TABLE =
    {
        {2,1,2,3,4},{2,2,2,2,4},{3,1,3,3,3},{3,4,3,3,3},
        {4,4,2,4,4},{4,4,2,4,4},{4,4,1,4,4},{4,4,4,4,4},
        {1,1,1,3,1},{2,2,2,2,3},{1,1,1,3,1},{3,3,3,3,3},
        {1,1,1,2,1},{2,2,2,2,2},{1,1,1,1,1},{0,0,0,0,0}
    };

    /** Simple counter for timing animation. */
    private int animTick;

    /** Last direction moved in. */
    public int lastDir;


    /** 
     * Creates a new instance.
     * @param posX X position in grid
     * @param posY Y position in grid
     */
    public Wanderer( int posX, int posY ) {
        super(posX, posY, 87 , 96 );
        animTick = 0;
        lastDir = 4;        
    }         


    /** 
     * Wall follow state machine. 
     * @param world Player location and grid obstacles
     */
    public final int chooseDirection( Level world )
    {
        TileMap grid = world.grid;
        int index;

        //  Bit n-1 of index is set when the neighbour in direction n is not clear
        index  = 0;
        if ( !(TileMap.isZeroTile(grid.getTileType(homeX,homeY-1) ) ) )
            index |= 1 << (1-1) ;
        if ( !(TileMap.isZeroTile(grid.getTileType(homeX+1,homeY) ) ) )
            index |= 1 << (2-1) ;
        if ( !(TileMap.isZeroTile(grid.getTileType(homeX,homeY+1) ) ) )
            index |= 1 << (3-1) ;
        if ( !(TileMap.isZeroTile(grid.getTileType(homeX-1,homeY) ) ) )
            index |= 1 << (4-1) ;

        //  Turn if that neighbour is clear and the diagonal tile next to it is not
        int turn = Entity.rotateDirection(direction, 3);
        int diagonal = 1 << (turn - 1);
        if ( ( (index & diagonal) == 0 )
            && !TileMap.isZeroTile(grid.getTileType(homeX+Entity.DIAG_DX[ turn ],
                                                  homeY+Entity.DIAG_DY[ turn ])) )
            return turn;
        else
            return TURN_TABLE[ index ][direction];
    }


    /** 
     * Animation frame for this step.
     * @param frameTime Time elapsed since the previous update call
     */
    public final int stepDistance( int frameTime )
    {
        int result;

        if ( activated )
        {
            animTick = (animTick + frameTime ) % 300;

            //  the activated wanderer has 4 animation frames
            result = 96 + animTick / 75 * 2;
        }
         else
        {
            // if direction != 0
            if ( direction != 0 )
            {
                animTick = (animTick + frameTime ) % 200;
                lastDir = direction;
            }
            result = 96+((lastDir-1)*2+(animTick/100));
        }

        return result;
    }   

}
