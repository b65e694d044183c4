/*
 * Boolean holder that treats any non-zero number as true and reads back as 1 or 0 in every numeric
 * and text form. It passes Boolean.class as its type.
 */
package jeib.core.types;

public class JEibBoolean extends JEibValue {
    private boolean FHolder = false;
    
    public JEibBoolean ( ) {
        this( false );
    }
    
    public JEibBoolean ( final boolean init ) {
        super( Boolean.class );
        FHolder = init;
    }
    
    @Override
    public boolean booleanValue ( ) {
        return FHolder;
    }

    public byte byteValue ( ) {
        return ( byte ) ( FHolder ? 1 : 0 );
    }

    public short shortValue ( ) {
        return ( short ) ( FHolder ? 1 : 0 );
    }
    
    public int intValue ( ) {
        return FHolder ? 1 : 0;
    }
    
    @Override
    public long longValue ( ) {
        return FHolder ? 1 : 0;
    }
    
    @Override
    public float floatValue ( ) {
        return FHolder ? 1f : 0f;
    }
    
    public double doubleValue ( ) {
        return FHolder ? 1 : 0;
    }
    
    @Override
    public void assign ( final boolean source ) {
        FHolder = source;
    }
    
    public void assign ( final byte value ) {
        FHolder = value != 0;
    }
    
    public void assign ( final short value ) {
        FHolder = value != 0;
    }
    
    public void assign ( final int value ) {
        FHolder = value != 0;
    }
    
    @Override
    public void assign ( final long source ) {
        FHolder = source != 0;
    }
    
    @Override
    public void assign ( final float value ) {
        // 0.0f and -0.0f both compare equal to 0 and give false. NaN fails both tests and so gives
        // true.
        FHolder = ( ( value != 0 ) && ( value != -0 ) );
    }
    
    public void assign ( final double value ) {
        FHolder = ( ( value != 0 ) && ( value != -0 ) );
    }
    
    @Override
    public void assign ( final IValue source ) {
        FHolder = source.booleanValue( );
    }
    
    /**
     * Text is tried as a number first, so "2.5" gives true and "0" gives false. Other text falls
     * back to Boolean.valueOf, which is true only for "true" in any letter case. Null text makes
     * parseDouble throw, and Boolean.valueOf(null) then yields false.
     */
    @Override
    public void assign ( final String source ) {
        synchronized ( this ) {
            try {
                assign( Double.parseDouble( source ) );
              } catch ( Exception _X1 ) {
                try {
                  FHolder = Boolean.valueOf( source );
                } catch ( Exception _X2 ) {
                  FHolder = false;
                }
              }
        }
    }
    
    /**
     * Returns 0 when both hold the same state, 1 when this is true and the other false, and -1
     * otherwise. Types other than IValue and Boolean throw ClassCastException.
     */
    @Override
    public int compareTo ( final Object source ) {
        synchronized ( this ) {
            if ( source instanceof IValue )
                return ( ( IValue ) source ).booleanValue( ) == FHolder ? 0 : ( FHolder ? 1 : -1 );
            else
            if ( source instanceof Boolean )
                return ( ( Boolean ) source ).booleanValue( ) == FHolder ? 0 : ( FHolder ? 1 : -1 );
            else
                throw new ClassCastException( );
        }
    }

    /**
     * Produces "1" or "0" rather than "true" or "false". Passing this text back through
     * assign(String) takes the numeric path and keeps the same state.
     */
    @Override
    public String toString ( ) {
        return FHolder ? String.valueOf( 1 ) : String.valueOf( 0 );
    }
    
}
