/**
 * A moving monster class; chasers try to follow Gromit using a simple adaptative path finding algorithm.
 */
public final class Chaser extends MovingEntity {


    /** Animation duration, in ms. */
    private int cycle;

    /** Animation stride, in ms. */
    private int stride;

    /** Internal timer for animation. */
    private int timer;

    /** Direction last taken. */
    private int heading;

    /** First animation frame of the monster. */
    private int baseFrame;

    /** Flag that indicates the enemy is heading to a tile it set on fire. */
    private boolean pursuing;


    /** 
     * Creates the chaser entity.
     * @param posX X position in grid
     * @param posY Y position in grid
     * @param type Monster type: either a chaser or semi
     */
    public Chaser( int posX, int posY, int type )
    {
        super(posX, posY, type != 80 ? 109 : 65, type );
        this.cycle = 150;
        this.stride = 75;
        this.timer = 0;
        this.heading = 4;
        this.pursuing = false;

        switch ( type )
        {
            case 80:
                baseFrame = 80;
                cycle = 200;
                stride = 75;
                break;

            default:
                baseFrame = 88;
                cycle = 150;
                stride = 75;
        }

    }


    /** Returns the absolute difference between the two parameters. */
    private static final int distance( int first, int second )
    {        
        return ( (first >= second ) ? first - second : second - first );
    }


    /** 
     * Check viability of direction and determine its score. 
     * @param i Candidate direction 
     * @param cell Terrain code to check
     * @param targetX Desired X position
     * @param targetY Desired Y position
     * @return A score number for the candidate, or -1 if failed.
     */
    private int scoreDirection( int i, int cell, int targetX, int targetY )
    {
        int deltaX;
        
        //  Candidate direction is refused anyway
        if ( !TileMap.isZeroTile(cell) && !( ( baseFrame == 80 ) && ( cell == 24 || cell == 56 ) ) )
            return -1;

        //  Compute absolute distance to the target for the potential position
        deltaX = distance( homeX + Entity.DIR_DX[i],targetX)
                       + distance( homeY + Entity.DIR_DY[i],targetY);

        //  Compare with the distance of the current position
        deltaX = deltaX - (
                   distance( homeX,targetX) + distance( homeY, targetY) ) ;

        //  Any chance to make the distance smaller (or zero) is a good one
        return ( (deltaX > 0) ? 0 : 1 );
    }


    /** 
     * Simple path finding algorithm.
     * A city-block distance to Gromit is used to determine the next step.
     * @param world Corresponding game Level
     */
    public final int chooseDirection( Level world )
    {
        TileMap grid = world.grid;
        int gromitX, gromitY;
        boolean dropStraightBonus;

        //  Keep waiting while the tile ahead still burns
        if ( pursuing )
        {
            int cell = grid.getTileType(
                homeX+Entity.DIR_DX[heading],homeY+Entity.DIR_DY[heading]);

            if ( cell == 24 || cell == 56 ||
                 cell == 4 || cell == 2 )
            {
                    return 0;
            }

            pursuing=false;
        }

        //  Gromit position in grid coordinates
        gromitX = ( world.gromit.pixelX >> 16 );
        gromitY = ( world.gromit.pixelY >> 16 );

        //  Now and then, drop the bonus for keeping the current direction
        dropStraightBonus = ( (world.nextRandom() & 0xFF) > 250 );

        //  Score all directions
        int currentScore = 0, bestDir = 0, bestCell = 24;
        for (int i = 1; i <= 4; i++)
        {
            int cellThere = grid.getTileType(
                homeX+Entity.DIR_DX[i], homeY+Entity.DIR_DY[i]);

            int score = scoreDirection(
                          i, cellThere, gromitX, gromitY );

            //  Prefer to keep moving straight
            if ( direction == i && !dropStraightBonus && score > 0 )
                score++;

            if ( ( score >= currentScore ) )
            {
                pursuing = ( cellThere == 24
                             || cellThere == 56 );
                bestCell = cellThere;
                currentScore = score;
                bestDir = i;
            }
        }

        //  If the chosen tile can burn, set it on fire and wait
        if ( pursuing )
        {
            heading = bestDir;
            int t = 11;
            if ( bestCell == 56 )
                t = 109;
            world.addEntity(
                new Effect(
                    homeX + Entity.DIR_DX[heading],
                    homeY + Entity.DIR_DY[heading], t ), true );
            bestDir = 0;
        }
        return bestDir;
    }


    /** 
     * Animation frame for this step.
     * @param frameTime Time elapsed since the previous update call
     */
    public final int stepDistance (int frameTime)
    {
        int result;
        int base = baseFrame;

        if ( activated )
        {
            timer = (timer + frameTime ) % ( stride*4 );

            result = base + (timer / stride)*2;
        }
        else
        {
            if ( pursuing )
            {
                timer = (timer + 2 * frameTime ) % ( cycle*2 );
            }
            else
            if ( ( direction != 0 ) || (baseFrame == 88) )
            {
                timer = (timer + frameTime ) % ( cycle*2 );
                if (direction != 0)
                    heading = direction;
            }
            result = base+((heading-1)*2+timer / cycle);
        }
        
        return result;
    }
}
