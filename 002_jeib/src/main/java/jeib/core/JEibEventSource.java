package jeib.core;

/**
 * Contract for a node that passes messages to registered listeners, can be driven by external
 * terms, and keeps arbitrary values under string tags.
 */
public interface JEibEventSource
{
    public abstract void addEventListener( JEibEventListener  listener );
    public abstract void removeEventListener( JEibEventListener  listener );
    /**
     * The message is a plain Object, so each receiver decides which message types it handles.
     */
    public abstract void dispatchEvent( Object p_msg );
    public abstract String getName();
    public abstract String getDisplayName( boolean p_fqn );
    public abstract Object getValue();

    /**
     * Specifies that the given driver term is an external driver for the node
     */
    public abstract void addTerm( JEibTerm p_term );

    /**
     * Gets the driver term associated with this node that matches the given
     * event id.
     */
    public abstract JEibTerm getMatchingTerm( Object p_eventID );
    public abstract boolean hasTerm();
    public abstract void removeTerm( JEibTerm  p_term );

	/**
	 * Sets an arbitrary variable represented by a name (p_tag) to
	 * the given value (p_object).
	 */
	public void setAttribute( String p_tag, Object p_object );

	/**
	 * Returns a previously stored variable value, which must have been stored
	 * by calling setAttribute() with a matching tag.
	 */
	public Object getAttribute( String p_tag );

	/**
	 * Removes a previously stored variable value, matching the given name, if
	 * it exists.
	 */
	public void removeAttribute( String p_tag );
}
