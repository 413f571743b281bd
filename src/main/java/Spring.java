/**
 * Spring helper class.
 */
public final class Spring {

    /** Spring state in 16.16 fixed point. */
    private int pos,prevPos,target,velocity,force,stiffness,damping;
    
    public Spring( int sourcePos, int targetPos, int springConstant , int dampingFactor) 
    {          
        pos=prevPos=FixedMath.toFixed(sourcePos);
        target=FixedMath.toFixed(targetPos);
        velocity=force=0;
        stiffness=springConstant;
        damping=dampingFactor;
    }

    /** Returns the spring position as integer. */
    public final int getPos() {      return FixedMath.toInt(pos);    }
    
    /** Returns the spring previous position as integer. */
    public final int getPrevPos() {      return FixedMath.toInt(prevPos);    }    

    /** Sets the target position.
    @param targetPos Target position. */
    public final void setTarget( int targetPos )
    {
        target=FixedMath.toFixed(targetPos);
    }
    
    /** Sets the position immediately.
    @param newPos Position to set to. */
    public final void setPos( int newPos )
    {
        pos=FixedMath.toFixed(newPos);
    }

    /**
     * Advances the spring by one step.
     * @param t Elapsed time in milliseconds.
     */
    public final void step( int t ) {
        prevPos=pos; 
        t = FixedMath.toFixed(t) / 1000 * 3;
        int dX=(target-pos);   
        force = FixedMath.fixedMul(stiffness, dX) - FixedMath.fixedMul(damping, velocity);
        //       newpos  =   velocity*dT          + 1/2 force*dT*dT
        pos += FixedMath.fixedMul(velocity,t) + FixedMath.fixedMul(FixedMath.fixedMul(force/2,t),t);
        velocity+=FixedMath.fixedMul(force,t); 
    }

}
