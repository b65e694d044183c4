package jeib.xml;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Hands the elements of an XML file to an INodeContainer. The root element is skipped. Every
 * element below it goes to addPrivateNode at its start tag; when acceptToken agrees, it goes to
 * handleToken as well at its end tag, with its trimmed text as "cdata" if it has any.
 */
public class XmlNodesReader
{
    private XmlNodesReader()
    {

    }

    public static void read( InputStream p_strm, INodeContainer p_container ) throws Exception
    {
        SAXParserFactory.newInstance().newSAXParser().parse( p_strm, new NodesHandler( p_container ));
    }

    /**
     * An element below the root that is still open.
     */
    private static class OpenNode
    {
        String FTag;
        Properties FAttrs;
        StringBuffer FText = new StringBuffer();
    }

    private static class NodesHandler extends DefaultHandler
    {
        private INodeContainer FContainer;
        /** depth of the current element, 0 for the root */
        private int FDepth = -1;
        private ArrayDeque<OpenNode> FOpen = new ArrayDeque<OpenNode>();

        NodesHandler( INodeContainer p_container )
        {
            FContainer = p_container;
        }

        public void startElement( String p_uri, String p_local, String p_name, Attributes p_attrs )
        {
            FDepth++;
            if ( FDepth == 0 )
                return;
            OpenNode node = new OpenNode();
            node.FTag = p_name;
            // handleToken gets its own copy, since addPrivateNode may change the properties
            if ( FContainer.acceptToken( p_name, FDepth ))
                node.FAttrs = toProperties( p_attrs );
            FOpen.push( node );
            FContainer.addPrivateNode( toProperties( p_attrs ), p_name );
        }

        public void characters( char[] p_ch, int p_start, int p_len )
        {
            if ( !FOpen.isEmpty() )
                FOpen.peek().FText.append( p_ch, p_start, p_len );
        }

        public void endElement( String p_uri, String p_local, String p_name )
        {
            FDepth--;
            if ( FOpen.isEmpty() )
                return;
            OpenNode node = FOpen.pop();
            if ( node.FAttrs != null )
            {
                String text = node.FText.toString().trim();
                if ( text.length() > 0 )
                    node.FAttrs.setProperty( "cdata", text );
                FContainer.handleToken( node.FTag, node.FAttrs );
            }
        }

        private static Properties toProperties( Attributes p_attrs )
        {
            Properties props = new Properties();
            for ( int i = 0; i < p_attrs.getLength(); i++ )
                props.setProperty( p_attrs.getQName( i ), p_attrs.getValue( i ));
            return props;
        }
    }
}
