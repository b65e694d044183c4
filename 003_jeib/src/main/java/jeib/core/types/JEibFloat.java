/*
 * Float holder whose boolean view is true for any non-zero value, including NaN, since NaN never
 * equals zero.
 */
package jeib.core.types;

public class JEibFloat extends JEibValue {
    private float FHolder = 0;
    
    public JEibFloat ( ) {
        this( 0f );
    }

    public JEibFloat ( final float initValue ) {
        super( Float.class );
        FHolder = initValue;
    }

    public boolean booleanValue ( ) {
        return FHolder == 0. ? false : true;
    }

    @Override
    public long longValue ( ) {
        // The cast truncates toward zero. 2.9f gives 2, -2.9f gives -2, and NaN gives 0.
        return ( long ) FHolder;
    }

    @Override
    public float floatValue ( ) {
        return FHolder;
    }

    @Override
    public void assign ( final boolean source ) {
        FHolder = source ? 1f : 0f;
    }

    @Override
    public void assign ( final long source ) {
        FHolder = source;
    }

    @Override
    public void assign ( final float source ) {
        FHolder = source;
    }

    @Override
    public void assign ( final IValue source ) {
        FHolder = source.floatValue( );
    }

    /**
     * Null or unparseable text stores NaN instead of throwing.
     */
    @Override
    public void assign ( final String source ) {
        try {
            FHolder = Float.parseFloat( source );
        } catch( Exception _X ) {
            FHolder = Float.NaN;
        }
    }

    /**
     * Accepts an IValue or a Number and returns 1 when this value is larger. If either side is
     * NaN, both comparisons fail and the result is 0.
     */
    @Override
    public int compareTo ( final Object source ) {
        float value;
        synchronized ( this ) {
          if ( source instanceof IValue )
                value = ( ( IValue ) source ).floatValue( );
            else
            if ( source instanceof Number )
                value = ( ( Number ) source ).floatValue( );
            else
                throw new ClassCastException( );

            return value < FHolder ? 1 : ( value > FHolder ? -1 : 0 );
        }
    }

    @Override
    public String toString ( ) {
        return String.valueOf( FHolder );
    }
    
}
