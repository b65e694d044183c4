package jeib.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an XML file into a tree of Nodes, using the JDK's DOM parser.
 */
public class DOMParser
{
    /**
     * Returns the root element of the file.
     */
    public Node parse( File p_file ) throws Exception
    {
        return new Node( DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( p_file ).getDocumentElement() );
    }

    /**
     * One element of a parsed file.
     */
    public static class Node
    {
        private Element FElement;

        Node( Element p_element )
        {
            FElement = p_element;
        }

        /**
         * True when the element has no child elements.
         */
        public boolean isEmpty()
        {
            NodeList list = FElement.getChildNodes();
            for ( int i = 0; i < list.getLength(); i++ )
            {
                if ( list.item( i ) instanceof Element )
                    return false;
            }
            return true;
        }

        /**
         * Iterates over the direct child elements with the given tag, compared ignoring case.
         */
        public Iterator iterator( String p_tag )
        {
            ArrayList result = new ArrayList();
            NodeList list = FElement.getChildNodes();
            for ( int i = 0; i < list.getLength(); i++ )
            {
                if (( list.item( i ) instanceof Element ) && ((Element) list.item( i )).getTagName().equalsIgnoreCase( p_tag ))
                    result.add( new Node((Element) list.item( i )));
            }
            return result.iterator();
        }

        /**
         * Returns null when the attribute is absent.
         */
        public String getAttribute( String p_name )
        {
            return getAttribute( p_name, null );
        }

        public String getAttribute( String p_name, String p_dflt )
        {
            Attr attr = FElement.getAttributeNode( p_name );
            return ( attr == null ) ? p_dflt : attr.getValue();
        }

        public String getTag()
        {
            return FElement.getTagName();
        }
    }
}
