/*
 * Holds a module's named child components and ports in hash tables, plus a second table that
 * indexes ports by alias, and resolves dotted names against them. Dotted names descend into nested
 * modules, and a trailing segment can select a virtual node of an EisPortGeneric port. wireNodes
 * resolves a source node and a target terminal by name and then calls the target's connectTo.
 * initialize forwards to every component and then to every port. destroy clears and drops all
 * three tables.
 */
package jeib.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import jeib.builtin.port.EisPortGeneric;
import jeib.util.LogUtil;

public class JEibModule extends JEibComponent
{
    /**
     * Keyed by component name; addComponent keeps keys unique by renaming newcomers.
     */
    private Hashtable<String, JEibComponent> FComponents = null;
    /**
     * Keyed by port name; a port with an alias is stored here and also in FPortAlias.
     */
    private Hashtable<String, JEibComponent> FPorts = null;
    private Hashtable<String, JEibPort> FPortAlias = null;

    public JEibModule()
    {
        this( null, null );
    }

    public JEibModule( String p_name )
    {
        this( p_name, null );
    }

    public JEibModule( String p_name, JEibComponent p_parent )
    {
        super( p_name, p_parent );
        FComponents = new Hashtable<>();
        FPorts = new Hashtable<>();
        FPortAlias = new Hashtable<>();
    }

    /**
     * Clears the tables when the module is collected.
     */
    protected void finalize() throws Throwable
    {
        destroy();
    }

    /**
     * Afterwards getComponents and getPorts return null.
     */
    public void destroy()
    {
        if ( FComponents != null )
        {
            FComponents.clear();
            FComponents = null;
        }
        if ( FPorts != null )
        {
            FPorts.clear();
            FPorts = null;
        }
        if ( FPortAlias != null )
        {
            FPortAlias.clear();
            FPortAlias = null;
        }
    }

    public void addComponent( JEibComponent p_comp )
    {
        if ( p_comp == null )
            return;

        String nm = p_comp.getName();
        // A clashing name is replaced by getUniqueComponentName and written back to the component,
        // so the earlier entry is kept rather than overwritten.
        if ( FComponents.containsKey( nm ))
        {
            nm = getUniqueComponentName( nm );
            p_comp.setName( nm );
        }
        FComponents.put( nm, p_comp );
        p_comp.setParent( this );
    }

    public void addPort( JEibPort p_port )
    {
        if ( p_port == null )
            return;

        // Unlike components, a port with an existing name or alias replaces the earlier entry.
        FPorts.put( p_port.getName(), p_port );
        String sAlias = p_port.getAlias();
        if ( sAlias != null )
            FPortAlias.put( sAlias, p_port );
    }


    /**
     * Tries the whole name as a port first, then splits at the first dot: for "a.b.c" it takes
     * component "a" and, if that is a module, resolves "b.c" inside it.
     */
    public JEibComponent findNode( String p_name )
    {
        JEibComponent port = getPort( p_name );
        if ( port == null )
        {
            int pos = p_name.indexOf( '.' );
            if ( pos > 0 )
            {
                port = FComponents.get( p_name.substring( 0, pos ));
                if ( port != null )
                {
                    // A matching prefix that is not a module is returned itself, ignoring the rest
                    // of the name.
                    if ( port instanceof JEibModule )
                        port = ((JEibModule)port).findNode( p_name.substring( pos + 1 ));
                }
            }
            else
                port = FComponents.get( p_name );
        }
        return port;
    }

    public synchronized Enumeration<JEibComponent> getComponents()
    {
        return ( FComponents != null ) ? FComponents.elements() : null;
    }

    public synchronized Enumeration<JEibComponent> getPorts()
    {
        return ( FPorts != null ) ? FPorts.elements() : null;
    }

    /**
     * Components are initialized before ports; a failure in one is logged and the loop goes on
     * with the rest.
     */
    public void initialize( Object p_obj )
    {
        Enumeration inits = FComponents.elements();
        JEibComponent comp = null;
        while ( inits.hasMoreElements() )
        {
            comp = (JEibComponent)inits.nextElement();
            try {
                comp.initialize( p_obj );
            }
            catch ( Exception e ) {
                LogUtil.warning( "[JEibModule.initialize]: cannot init component " + comp.getName() );
            }
        }

        inits = FPorts.elements();
        JEibPort port = null;
        while ( inits.hasMoreElements() )
        {
            port = (JEibPort)inits.nextElement();
            try {
                port.initialize( p_obj );
            }
            catch ( Exception e ) {
                LogUtil.warning( "[JEibModule.initialize]: cannot init port " + port.getName() );
            }
        }
    }

    public JEibComponent getComponent( String p_name )
    {
        return FComponents.get( p_name );
    }

    /**
     * Looks up by name, then by alias, then treats the part after the last dot as a virtual node:
     * for "lamp.on" it finds port "lamp" (alias checked before name) and asks it for "on".
     */
    public JEibComponent getPort( String p_name )
    {
        JEibComponent port = FPorts.get( p_name );
        if ( port == null )
            port = FPortAlias.get( p_name );
        if ( port == null )
        {
            int i = p_name.lastIndexOf( '.' );
            if ( i > 0 )
            {
                String sName = p_name.substring( 0, i );
                JEibComponent parent = FPortAlias.get( sName );
                if ( parent == null )
                    parent = FPorts.get( sName );
                // Only EisPortGeneric parents can supply virtual nodes; other ports leave the
                // result null.
                if ( ( parent != null ) && ( parent instanceof EisPortGeneric ))
                    port = ((EisPortGeneric)parent).getVirtualNode( p_name.substring( i + 1 ));
            }
        }
        return port;
    }

    public Object getValue()
    {
        return null;
    }

    /**
     * The full term name is passed on to the resolved port; an unresolved term is ignored.
     */
    public void connectTo( String p_term, JEibEventSource p_src )
    {
        if ( p_src == null )
            return;

        JEibComponent port = getPort( p_term );
        if ( port != null )
            port.connectTo( p_term, p_src );
    }

    protected void processInternal( JEibEventSource  p_src, Object p_msg )
    {
        if ( LogUtil.isDebugLevel() )
            LogUtil.debug( "Module " + getFullName() + ": " + p_src.getName() + " -> " + p_msg );
    }

    public void setProperties( Properties p_props )
    {
        // dummy implementation
    }

    /**
     * NOTE: This function is virtual node safe
     */
    public void wireNodes( String p_src, String p_target )
    {
        try {
            String nm = null;
            JEibComponent comp = null, port = null;

            // resolve the source node
            port = getPort( p_src );
            if ( port == null )
            {
                // Drops trailing segments until a prefix names a component: "m.sub.out" tries
                // "m.sub", then "m".
                int pos = p_src.lastIndexOf( '.' );
                if ( pos > 0 )
                {
                    do {
                        port = FComponents.get( p_src.substring( 0, pos ));
                    }
                    while (( port == null ) && (( pos = p_src.lastIndexOf( '.', pos - 1 )) >= 0 ));
                }
                // For a module match the rest of the name is looked up as one of its ports; if
                // that fails, the module itself becomes the source.
                if (( port != null ) && ( port instanceof JEibModule ))
                {
                    nm = p_src.substring( pos + 1 );
                    comp = ((JEibModule)port).getPort( nm );
                    if ( comp != null )
                        port = comp;
                }
                else if ( port == null )
                {
                    // With no dotted match, "comp$x" falls back to component "comp".
                    pos = p_src.lastIndexOf( '$' );
                    if ( pos > 0 )
                        port = FComponents.get( p_src.substring( 0, pos ));
                }
                if ( port == null )
                    throw new RuntimeException( "Could not find node " + p_src );
            }

            // resolve the target node and the name of its terminal
            nm = null;
            // If the target is found directly as a port, nm stays null and the port gets no
            // terminal name.
            comp = getPort( p_target );
            if ( comp == null )
            {
                int pos = p_target.lastIndexOf( '.' );
                if ( pos > 0 )
                {
                    do {
                        comp = FComponents.get(  p_target.substring( 0, pos ));
                        // nm is set on every pass, so after the loop it holds the text after the
                        // prefix that matched.
                        nm = p_target.substring( pos + 1 );
                    }
                    while (( comp == null ) && (( pos = p_target.lastIndexOf( '.', pos - 1 )) >= 0 ));
                }
                if ( comp == null )
                {
                    pos = p_target.lastIndexOf( '$' );
                    if ( pos > 0 )
                    {
                        comp = FComponents.get( p_target.substring( 0, pos ));
                        nm = p_target.substring( pos + 1 );
                    }
                }
                if ( comp == null )
                    throw new RuntimeException( "Could not find node " + p_target );
            }

            // The target receives the terminal name and the source node; a module target then
            // resolves that name through getPort.
            comp.connectTo( nm, port );
        }
        catch ( Exception e )
        {
            // Unresolved names and other errors are logged with the module name and not rethrown.
            LogUtil.error( "[JeibModule.wireNodes]: " + e.getMessage() + " in module " + getName() );
        }
    }

}
