/*
 * Receives parser callbacks for a netlist XML document and builds a module through the JEibDesign
 * singleton. Section elements (COMPONENTS, PORTS, WIRES) set FSection, and elements inside a
 * section set FToken, which decides how each attribute is handled. Component and port attributes,
 * including their PARAM name/value pairs, are gathered as "key=value" lines in FProperties and
 * parsed into Properties when the COMPONENT or PORT element ends. In the wires section the WIRE's
 * SRC attribute is kept and each NODE end wires that source to the node's value.
 */
package jeib.core;

import java.io.StringReader;
import java.util.Properties;

import jeib.io.ReadInputStream;
import jeib.util.StringUtil;
import jeib.xml.HandlerBase;

public class JEibNetlist extends HandlerBase
{
    // node types
    private static final int TOKEN_OTHER = 0;
    /**
     * Element kinds used both for FToken and, for the three section kinds, FSection.
     */
    private static final int TOKEN_COMPONENT = 1;
    private static final int TOKEN_COMPONENTS = 2;
    private static final int TOKEN_NODE = 3;
    private static final int TOKEN_PARAM = 4;
    private static final int TOKEN_PORT = 5;
    private static final int TOKEN_PORTS = 6;
    private static final int TOKEN_WIRE = 7;
    private static final int TOKEN_WIRES = 8;

    // DTD tags
    private static final String COMPONENT = "COMPONENT";
    private static final String COMPONENTS = "COMPONENTS";
    private static final String NAME = "NAME";
    private static final String NETLIST = "NETLIST";
    private static final String NODE = "NODE";
    private static final String PARAM = "PARAM";
    private static final String PORT = "PORT";
    private static final String PORTS = "PORTS";
    private static final String SRC = "SRC";
    private static final String VALUE = "VALUE";
    private static final String WIRE = "WIRE";
    private static final String WIRES = "WIRES";

    // local vars
    private int FToken;
    /**
     * Which section the parser is in; unchanged until another section element starts.
     */
    private int FSection;
    private String FParamName;
    private String FWireSource;
    private String FWireTarget;
    /**
     * Attribute lines of the current component or port, reset at each COMPONENT or PORT start.
     */
    private StringBuffer FProperties;
    private JEibModule FModule;

    public JEibNetlist( JEibModule p_module )
    {
        FModule = p_module;
        FToken = TOKEN_OTHER;
        FSection = TOKEN_OTHER;
        FProperties = new StringBuffer( 256 );
    }

    /**
     * Receives an attribute of the current element.
     *
     * @param p_tag Name of the specified attribute.
     * @param p_value Value of the specified attribute.
     * @param p_spec Whether the current value was specified in the XML.
     */
    public void attribute( String p_tag, String p_value, boolean p_spec )
    {
        // Unspecified attributes are skipped only when they carry no value; defaults with a value
        // are processed.
        if ( !p_spec )
        {
            if ( p_value == null )
                return;
        }

        // node
        if ( FToken == TOKEN_NODE )
            FWireTarget = p_value;

        // wire
        else if ( FToken == TOKEN_WIRE )
        {
            // Any attribute of a NODE becomes the target, whatever its name.
            if ( SRC.equalsIgnoreCase( p_tag ))
                FWireSource = p_value;
        }

        // param
        else if ( FToken == TOKEN_PARAM )
        {
            // A VALUE is recorded only if a NAME was seen since the last recorded VALUE:
            // NAME="addr" then VALUE="x" adds the line "addr=x".
            if ( NAME.equalsIgnoreCase( p_tag ))
                FParamName = p_value;
            else if (( FParamName.length() > 0 ) && ( VALUE.equalsIgnoreCase( p_tag )))
            {
                // FParamName is cleared so a second VALUE without a new NAME is skipped.
                FProperties.append( new StringBuffer().append( FParamName ).append( "=" ).append( p_value ).append( StringUtil.EOL ).toString() );
                FParamName = "";
            }
        }

        // component or port
        else
            FProperties.append( new StringBuffer().append( p_tag ).append( "=" ).append( p_value ).append( StringUtil.EOL ).toString() );
    }

    public void doctypeDecl( String p_name, String p_type, String p_loc ) throws Exception
    {
        // Throwing here stops parsing of any document whose doctype is not NETLIST, compared
        // case-insensitively.
        if ( !NETLIST.equalsIgnoreCase( p_name ))
            throw new Exception( "Not a valid JEib netlist!" );
    }

    public void startElement( String p_elem )
    {
        // root enters in section
        if ( COMPONENTS.equalsIgnoreCase( p_elem ))
            FSection = TOKEN_COMPONENTS;
        else if ( PORTS.equalsIgnoreCase( p_elem ))
            FSection = TOKEN_PORTS;
        else if ( WIRES.equalsIgnoreCase( p_elem ))
        {
            // Cleared here too, since wire data never uses the buffer.
            FSection = TOKEN_WIRES;
            FProperties.setLength( 0 );
        }
        // components section
        else if ( FSection == TOKEN_COMPONENTS )
        {
            // begin a component declaration
            if ( COMPONENT.equalsIgnoreCase( p_elem ))
            {
                // Each declaration starts with an empty buffer; its PARAM children only switch the
                // token, so their lines add to the same buffer.
                FProperties.setLength( 0 );
                FToken = TOKEN_COMPONENT;
            }
            // a component param
            else if ( PARAM.equalsIgnoreCase( p_elem ))
                FToken = TOKEN_PARAM;
        }
        // ports section
        else if ( FSection == TOKEN_PORTS )
        {
            // begin a port declaration
            if ( PORT.equalsIgnoreCase( p_elem ))
            {
                FProperties.setLength( 0 );
                FToken = TOKEN_PORT;
            }
            // a port param
            else if ( PARAM.equalsIgnoreCase( p_elem ))
                FToken = TOKEN_PARAM;
        }
        // wires section
        else if ( FSection == TOKEN_WIRES )
        {
            // begin a wire
            if ( WIRE.equalsIgnoreCase( p_elem ))
            {
                // Cleared so a WIRE without SRC does not reuse the previous wire's source.
                FWireSource = "";
                FToken = TOKEN_WIRE;
            }
            // a wire node
            else if ( NODE.equalsIgnoreCase( p_elem ))
                FToken = TOKEN_NODE;
        }
    }

    /**
     * Each NODE end makes one connection, so a WIRE with several NODEs fans out from one source.
     */
    public void endElement( String p_elem )
    {
        if ( p_elem == null )
            return;

        // complete wire
        if ( p_elem.equalsIgnoreCase( NODE ))
            JEibDesign.getInstance().wireNodes( FModule, FWireSource, FWireTarget );
        // complete port
        else if ( p_elem.equalsIgnoreCase( PORT ))
            JEibDesign.getInstance().addPort( FModule, getProperties());
        // complete component
        else if ( p_elem.equalsIgnoreCase( COMPONENT ))
            JEibDesign.getInstance().addComponent( FModule, getProperties());
        // Reset after every end tag, including PARAM, so later attributes of the enclosing element
        // take the default branch.
        FToken = TOKEN_OTHER;
    }

    /**
     * Resets the parsing state, so that documents can be processed
     * multiple times.
     */
    public void startDocument()
    {
        // FProperties is not reset here; each COMPONENT or PORT start clears it.
        try {
            FToken = TOKEN_OTHER;
            FSection = TOKEN_OTHER;
        }
        catch ( Exception e ) {
        }// do nothing
    }

    public void endDocument()
    {
        // nothing to do here...
    }

    private Properties getProperties()
    {
        Properties props = new Properties();
        try {
            // Properties.load reads the buffered lines; when a key repeats, the later line wins.
            props.load( new ReadInputStream( new StringReader( FProperties.toString() )));
        }
        catch ( Exception e ) {
            // A parse failure passes null on to JEibDesign.
            props = null;
        }
        return props;
    }
}
