/*
 * Reads a netlist XML stream into a module: the stream is wrapped in a reader and parsed by
 * XmlParser with a JEibNetlist handler, which adds ports, components and wires to the module.
 * Parse errors are logged and not rethrown, and the stream is closed in every case.
 */
package jeib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jeib.util.LogUtil;
import jeib.xml.XmlException;
import jeib.xml.XmlParser;

public class JEibNetlistReader
{
    /**
     * Only the static read method is meant to be used.
     */
    private JEibNetlistReader()
    {

    }

    public static void read( InputStream p_strm, JEibModule p_mod )
    {
        InputStreamReader reader = new InputStreamReader( p_strm );
        JEibNetlist handler = new JEibNetlist( p_mod );
        XmlParser parser = new XmlParser();
        parser.setHandler( handler );
        try
        {
            // The classpath URL of the netlist DTD is passed as the system identifier, with no
            // public identifier; the content comes from reader.
            parser.parse( JEibDesign.class.getResource( "/jeib/core/dtd/netlist.dtd" ).toString(), null, reader );
        }
        catch ( XmlException e )
        {
            // Grammar errors are logged with their line and column; other exceptions go to
            // standard error.
            LogUtil.emergency( "[JEibNetlistReader]: Error parsing grammar for " + p_mod.getName() + " " +
                                        "(line:" + e.getLine() + ", col: " + e.getColumn() + ")." );
        }
        catch ( Exception e )
        {
            e.printStackTrace( System.err );
        }
        finally
        {
            // Both are closed; close failures are ignored.
            try {
                p_strm.close();
                reader.close();
            }
            catch ( IOException ignore ) {
            }// do nothing
        }
    }

}
