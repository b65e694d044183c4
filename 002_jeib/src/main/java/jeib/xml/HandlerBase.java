package jeib.xml;

/**
 * Callbacks of XmlParser. Every method does nothing; subclasses override what they need.
 */
public class HandlerBase
{
    public void startDocument()
    {
    }

    public void endDocument()
    {
    }

    /**
     * Receives the DOCTYPE declaration. An exception thrown here ends the parse.
     */
    public void doctypeDecl( String p_name, String p_publicId, String p_systemId ) throws Exception
    {
    }

    public void startElement( String p_elem )
    {
    }

    public void endElement( String p_elem )
    {
    }

    /**
     * Receives an attribute of the element last started. p_spec is false for a value taken from
     * a DTD default.
     */
    public void attribute( String p_name, String p_value, boolean p_spec )
    {
    }
}
