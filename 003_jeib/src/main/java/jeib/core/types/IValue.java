/*
 * Contract for a mutable value that can be read as boolean, long, float or text, assigned from
 * those or from another IValue, and compared.
 */
package jeib.core.types;

public interface IValue {
    public boolean booleanValue( );
    public long longValue( );
    public float floatValue( );
    public String toString( );
    public void assign( boolean source );
    public void assign( long source );
    public void assign( float source );
    public void assign( String source );
    public void assign( IValue source );
    public int compareTo( Object o );
    public int compareTo( float value );
}
