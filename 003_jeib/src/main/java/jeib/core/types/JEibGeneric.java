/*
 * Abstract holder for an arbitrary object, typed by its runtime class, so the object must be
 * non-null.
 */
package jeib.core.types;

public abstract class JEibGeneric extends JEibValue {
    private Object FHolder;
    
    public JEibGeneric ( Object object ) {
        super( object.getClass( ) );
        FHolder = object;
    }
    
    public Object getValue ( ) {
        return FHolder; 
    }

}
