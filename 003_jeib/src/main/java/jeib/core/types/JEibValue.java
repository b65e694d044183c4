package jeib.core.types;

public abstract class JEibValue implements IValue {
    /**
     * Set once by the subclass: Boolean, Float, Long, String, or the runtime class of a generic
     * value.
     */
    public final Class TYPE;

    protected JEibValue ( final Class vtype ) {
        super( );
        TYPE = vtype;
    }

    /**
     * If this value is NaN and the argument is not, it throws. A NaN argument against a number
     * returns -1, and two NaNs also return -1.
     */
    @Override
    public int compareTo ( final float value ) {
        synchronized ( this ) {
            float fv = floatValue( );
            // Auch unter Java ist NaN weder kleiner oder größer oder gleich einem Zahlenwert!
            if ( Float.isNaN( fv ) && !Float.isNaN( value ) )
               throw new ClassCastException( );
            
            return fv == value ? 0 : fv > value ? 1 : -1;
        }
    }
}
