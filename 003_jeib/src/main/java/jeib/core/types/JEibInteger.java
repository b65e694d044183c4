/*
 * Long-backed integer holder. Narrower views cast and keep the low bits, floating inputs truncate
 * toward zero, and booleans map to 1 or 0.
 */
package jeib.core.types;

public class JEibInteger extends JEibValue {
    private long FHolder = 0;

    public JEibInteger ( ) {
        this( 0L );
    }

    public JEibInteger ( final long init ) {
        super( Long.class );
        FHolder = init;
    }

    @Override
    public boolean booleanValue ( )  {
        return ( FHolder != 0 ) ? true : false;
    }

    /**
     * Keeps the low 8 bits, so 300 gives 44 and 255 gives -1.
     */
    public byte byteValue ( ) {
        return ( byte ) FHolder;
    }

    public short shortValue ( ) {
        return ( short ) FHolder;
    }
    
    public int intValue ( ) {
        return ( int ) FHolder;
    }
    
    @Override
    public long longValue ( ) {
        return FHolder;
    }
    
    @Override
    public float floatValue ( ) {
        return FHolder; 
    }
    
    public double doubleValue ( ) {
        return FHolder; 
    }

    @Override
    public void assign ( final boolean value ) {
        FHolder = value ? 1 : 0;
    }

    public void assign ( final byte source ) {
        FHolder = source;
    }

    public void assign ( final short source ) {
        FHolder = source;
    }

    public void assign ( final int source ) {
        FHolder = source;
    }

    @Override
    public void assign ( final long source ) {
        FHolder = source;
    }

    /**
     * The cast truncates toward zero. 2.9f becomes 2, NaN becomes 0, and values beyond the long
     * range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
     */
    @Override
    public void assign ( final float source ) {
        FHolder = ( long ) source;
    }

    public void assign ( final double source ) {
        FHolder = ( long ) source;
    }

    @Override
    public void assign ( final IValue source ) {
        FHolder = source.longValue( );
    }

    /**
     * The text is parsed as a double and then truncated, so "3.7" stores 3. Null or unparseable
     * text is swallowed and leaves the current value unchanged.
     */
    @Override
    public void assign ( final String source ) {
        try {
            assign( ( long ) Double.parseDouble( source ) );
        }
        catch ( Exception _X ) { }
    }

    /**
     * Compares as longs and returns 1 when this value is larger. A Float argument is truncated by
     * Number.longValue, so 2.5f compares equal to 2.
     */
    @Override
    public int compareTo ( final Object source ) {
        long value;
        if ( source instanceof IValue )
            value = ( ( IValue ) source ).longValue( );
        else
        if ( source instanceof Number )
            value = ( ( Number ) source ).longValue( );
        else
            throw new ClassCastException( );
        return ( value < FHolder ) ? 1 : ( value > FHolder ) ? -1 : 0;
    }

    @Override
    public String toString ( ) {
        return String.valueOf( FHolder );
    }
    
}
