package jeib.xml;

import java.util.Properties;

/**
 * Receiver of the elements XmlNodesReader finds in a file.
 */
public interface INodeContainer
{
    /**
     * Whether handleToken should get the element as well. p_depth is 1 for a child of the root
     * element, 2 for its children and so on.
     */
    boolean acceptToken( String p_tag, int p_depth );

    /**
     * Receives an accepted element after its end tag, with its text in "cdata" when it has any.
     */
    void handleToken( String p_tag, Properties p_attrs );

    /**
     * Receives every element below the root with its attributes, at its start tag.
     */
    void addPrivateNode( Properties p_attrs, String p_tag );
}
