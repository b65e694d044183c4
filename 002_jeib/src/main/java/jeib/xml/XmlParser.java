/*
 * Parses XML with the JDK's SAX reader and forwards each event to the HandlerBase set by
 * setHandler. Call setHandler before parse, because every Adapter callback reads FHandler as the
 * event arrives. parse registers one Adapter as the content, entity, error and lexical handler,
 * then feeds the reader an InputSource that carries the given ids. Each SAX, I/O or configuration
 * failure comes out as an XmlException with a line and a column. These are taken from the parse
 * exception, else from the adapter's last locator position, else -1.
 */
package jeib.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Non-validating parser that reports a document to a HandlerBase, using the JDK's SAX parser.
 * The calls are startDocument, doctypeDecl, then per element startElement, one attribute call
 * per attribute (values defaulted by the DTD with specified false), its children and
 * endElement, and last endDocument.
 */
public class XmlParser
{
    /**
     * Shared by every Adapter, since they are inner instances; it is null until setHandler runs.
     */
    private HandlerBase FHandler;

    public void setHandler( HandlerBase p_handler )
    {
        FHandler = p_handler;
    }

    /**
     * Parses the document read from p_reader. p_systemId is the document's base URL, and the
     * DTD the DOCTYPE names is always read from it.
     */
    public void parse( String p_systemId, String p_publicId, Reader p_reader ) throws XmlException
    {
        // The adapter is created before the try block so that the catch blocks can ask it for the
        // last known position.
        Adapter adapter = new Adapter( p_systemId );
        try
        {
            // A default factory is neither validating nor namespace-aware, so startElement
            // receives qualified names in p_name.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler( adapter );
            reader.setEntityResolver( adapter );
            reader.setErrorHandler( adapter );
            // Registering the lexical handler is what makes startDTD, and so doctypeDecl, fire at
            // all; if the reader rejects the property, the SAXException is reported at -1, -1
            // because no locator is set yet.
            reader.setProperty( "http://xml.org/sax/properties/lexical-handler", adapter );
            InputSource src = new InputSource( p_reader );
            src.setSystemId( p_systemId );
            src.setPublicId( p_publicId );
            reader.parse( src );
        }
        catch ( SAXParseException e )
        {
            // The wrapped exception wins as the cause; for example, an exception thrown by
            // doctypeDecl reaches here inside the SAXParseException built in startDTD, and it
            // keeps the DOCTYPE's line and column.
            throw new XmlException( e.getMessage(), e.getLineNumber(), e.getColumnNumber(), e.getException() != null ? e.getException() : e );
        }
        catch ( SAXException e )
        {
            // A plain SAXException has no position, so the adapter's last locator position stands
            // in, or -1 before any locator was set.
            throw new XmlException( e.getMessage(), adapter.getLine(), adapter.getColumn(), e );
        }
        catch ( IOException e )
        {
            throw new XmlException( e.getMessage(), adapter.getLine(), adapter.getColumn(), e );
        }
        catch ( ParserConfigurationException e )
        {
            // The parser could not be built, so nothing was read and no position exists.
            throw new XmlException( e.getMessage(), -1, -1, e );
        }
    }

    /**
     * Turns the SAX events into HandlerBase calls.
     */
    private class Adapter extends DefaultHandler2
    {
        private String FDtdId;
        /**
         * Set by the reader before startDocument; until then getLine and getColumn give -1.
         */
        private Locator FLocator;

        Adapter( String p_dtdId )
        {
            FDtdId = p_dtdId;
        }

        int getLine()
        {
            return ( FLocator == null ) ? -1 : FLocator.getLineNumber();
        }

        int getColumn()
        {
            return ( FLocator == null ) ? -1 : FLocator.getColumnNumber();
        }

        public void setDocumentLocator( Locator p_locator )
        {
            FLocator = p_locator;
        }

        public InputSource resolveEntity( String p_name, String p_publicId, String p_baseURI, String p_systemId ) throws SAXException, IOException
        {
            // the external DTD subset comes from the given grammar
            if ( "[dtd]".equals( p_name ))
                return new InputSource( FDtdId );
            // For any other entity the default resolver is used, which leaves resolution to the
            // reader by system id.
            return super.resolveEntity( p_name, p_publicId, p_baseURI, p_systemId );
        }

        public void startDocument()
        {
            FHandler.startDocument();
        }

        public void endDocument()
        {
            FHandler.endDocument();
        }

        /**
         * Called only when the document has a DOCTYPE, so doctypeDecl is skipped for documents
         * without one.
         */
        public void startDTD( String p_name, String p_publicId, String p_systemId ) throws SAXException
        {
            try
            {
                FHandler.doctypeDecl( p_name, p_publicId, p_systemId );
            }
            catch ( Exception e )
            {
                throw new SAXParseException( e.getMessage(), FLocator, e );
            }
        }

        public void startElement( String p_uri, String p_local, String p_name, Attributes p_attrs )
        {
            FHandler.startElement( p_name );
            for ( int i = 0; i < p_attrs.getLength(); i++ )
            {
                // Without Attributes2 the reader cannot tell defaulted values apart, so each
                // attribute counts as specified; an attribute absent from the tag but defaulted by
                // the DTD arrives with spec false.
                boolean spec = !( p_attrs instanceof Attributes2 ) || ((Attributes2) p_attrs ).isSpecified( i );
                FHandler.attribute( p_attrs.getQName( i ), p_attrs.getValue( i ), spec );
            }
        }

        public void endElement( String p_uri, String p_local, String p_name )
        {
            FHandler.endElement( p_name );
        }
    }
}
