/** 16.16 fixed point helpers */
public final class FixedMath
{
    

    /**
    Int to Fixed
    */
    public final static  int toFixed( int x )
    {
            int value=Math.abs(x)<<16;
            return (x>=0?value:-value);
    }

    /**
    Fixed to Int
    */
    public final static int toInt( int x )
    {
            int value=Math.abs(x)>>16;
            return (x>=0?value:-value);
    }

    /**
    Fixed multiplication
    */
    public final static int fixedMul( int x,int y)
    {
        int value=(Math.abs(x)>>8)*(Math.abs(y)>>8);
        //  The product is negative only when the signs differ
        return ((x^y)<0?-value:value );    
    } 

}
