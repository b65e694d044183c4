/*
 * String-backed holder that stores numbers and booleans as their String.valueOf text and parses
 * its text again on every numeric read. Null input to assign(String) becomes an empty string.
 */
package jeib.core.types;

public class JEibString extends JEibValue {
    private String FHolder = null;
    
    public JEibString ( ) {
        this( "" );
    }
     
    /**
     * Copies the given text. new String(null) throws NullPointerException, so value must be
     * non-null.
     */
    public JEibString ( final String value ) {
        super( String.class );
        FHolder = new String( value );
    }

    /**
     * Yields true only for "true" in any letter case. For other text such as "1" or "yes",
     * Boolean.valueOf gives false.
     */
    public boolean booleanValue ( ) {
        if ( FHolder != null ) {
            synchronized ( this ) {
                try {
                    return Boolean.valueOf( FHolder );
                } catch ( Exception _X1 ) {
                    try {
                        return floatValue( ) != 0f;
                    } catch ( Exception _X2 ) {
                        return false;
                    }
                }
            }
        } else
            return false;
    }

    /**
     * Parses on each call and throws NumberFormatException for text that is not an integer, such
     * as "2.5" or "".
     */
    @Override
    public long longValue ( ) {
        return Long.parseLong( FHolder );
    }

    /**
     * Parses on each call. Text that is not a number throws NumberFormatException.
     */
    @Override
    public float floatValue ( ) {
        return Float.parseFloat( FHolder );
    }

    @Override
    public void assign ( final boolean data ) {
        FHolder = String.valueOf( data );
    }

    @Override
    public void assign ( final long data ) {
        FHolder = String.valueOf( data );
    }

    @Override
    public void assign ( final float data ) {
        FHolder = String.valueOf( data );
    }

    @Override
    public void assign ( final String data ) {
        if ( data == null )
            FHolder = new String("");
        else
            FHolder = new String( data );
    }

    @Override
    public void assign ( final IValue data ) {
        FHolder = data.toString( );
    }

    /**
     * Compares lexicographically against the other object's toString, so "10" sorts before "9".
     */
    @Override
    public int compareTo ( Object value ) {
        synchronized ( this ){
            return FHolder.compareTo( value.toString( ) );
        }
    }
    
    @Override
    public String toString ( ) {
        return FHolder;
    }
}
