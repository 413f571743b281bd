/**
 * Base class for all active objects in the game; all these entities
 * are dispatched to the level on startup or when added later on.
 */
public abstract class Entity {

    //  Direction component tables;
    //  The index in the table is the code of the direction (0-4)
    //  0 (stop), UP = 1, R = 2, DOWN = 3, L = 4
    //  Thus, using the direction code this is possible:
    //      PosX = PosX + 1*tableX[direction]
    //      PosY = PosY + 1*tableY[direction]
    /** Direction lookup table for sprite movement, X component */
    public static final int[] DIR_DX = { 0,  0, 1,  0, -1 };

    /** Direction lookup table for sprite movement, Y component */
    public static final int[] DIR_DY = { 0, -1, 0,  1,  0 };

    /** Diagonal direction lookup tables, X and Y components */
    public static final int[] DIAG_DX = {0,-1, 1, 1, -1};
    public static final int[] DIAG_DY = {0,-1,-1, 1, 1 };

    
    /** 
     * Rotates the direction clockwise.
     * @param direction Starting direction
     * @param times How many clockwise rotation steps to perform
     * @return The final direction
     */
    public static final int rotateDirection( int direction, int times )
    {
        return (direction - 1 + times) % 4 + 1;
    }


    /**
     * Current state flags for this entity; 2: added to the sprite list,
     * 4: added to the late update list, 8: finished.
     */
    public int flags;

    /** 
     * Creates an entity and sets the default state flags.
     */
    public Entity()
    {
        flags = 1;
    }


    /** 
     * Add the entity to the level update and sprite lists. 
     * @param world The level the entity is attached to
     */
    public void dispatch( Level world )
    {
        if ( ( flags & 2 ) != 0 )
            world.addSprite( this );

        if ( ( flags & 4 ) != 0 )
            world.addLateUpdater( this );
    }


    /** 
     * Per-frame check run after every entity has ticked; does nothing by default.
     * @param world The level this entity is attached to
     */
    public void lateUpdate( Level world )
    {
    }


    /** 
     * Paints this entity on the screen; does nothing by default.
     *
     * @param view Current viewport of the game level.
     */
    public void paint( ScrollingMap view ) 
    { 
    }

    /** 
     * Updates this entity.
     * @param frameDelta Time elapsed since the previous update call
     * @param world Level this entity is attached to
     */
    public abstract void tick( int frameDelta, Level world );
    

    
    /** 
     * Signals a state change for this entity. 
     * @param newFlag New state, bitwise or'ed with current flags.
     */
    public final void setFlag( int newFlag )
    {
        flags |= newFlag;
    }


    /** 
     * Clears a set bit in this entity's state. 
     * @param oldFlag State to invalidate
     */
    public final void clearFlag( int oldFlag )
    {
        flags &= ~oldFlag;
    }

}
