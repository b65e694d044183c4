/*
 * Runs a JavaScript filter over the component's inputs. Properties are read first: "script" gives
 * the code inline, "src" gives a file path, and every other property becomes a script global. The
 * script is evaluated in the "js" engine when initialize is called by a ClientDaemon, and it must
 * provide a function matching IFilter.doFilter. On each event from an input connected under a sink
 * name starting with "in", all input names and string values are passed along with the triggering
 * input's index. A non-null return is dispatched as a string value.
 */
package jeib.builtin.func;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.core.api.client.ClientDaemon;
import jeib.core.types.JEibString;
import jeib.util.LogUtil;

/**
 * Server function filter component which creates value(s) from the
 * available or received inputs to the component. The filter is
 * executed by a JavaScript filter code given by the component properties.
 */
public class Filter extends JEibSimpleComponent
{
	/**
	 * Connection order fixes each input's array position and the index passed to doFilter.
	 */
	protected Vector<JEibEventSource> FInputs;
	protected String FSource;
	protected IFilter FJsFilter;
	protected Invocable FEngine;
	private boolean FIsFileInput;
	private Map FVariables = null;


	public Filter( )
	{
		this( null, null );
	}

	public Filter( String name )
	{
		this( name, null );
	}

	public Filter( String name, JEibComponent parent )
	{
		super( name, parent );
		FInputs = new Vector<JEibEventSource>( );
	}

	public void initialize( Object caller )
	{
		// For any other caller FJsFilter stays null and processInternal produces nothing.
		if( caller instanceof ClientDaemon )
			initEngine( );
	}
	
	/** {@inheritDoc} */
	public void connectTo( String sinkName, JEibEventSource source )
	{
		if( sinkName == null || source == null )
			return;
		// Case-insensitive prefix match, so "in", "IN1" and "input" all become filter inputs.
		if( sinkName.toLowerCase( ).startsWith( "in" ) )
			FInputs.add( source );
		// call the connectTo method of extended class
		super.connectTo( sinkName, source );
	}

	/** {@inheritDoc} */
	public void disconnect( )
	{
		// Leaves FJsFilter in place, but with the input list empty no event can match an input, so
		// nothing is dispatched.
		FSource = null;
		FInputs.clear( );
		if( FVariables != null )
		{
			FVariables.clear( );
			FVariables = null;
		}
	}

	/** {@inheritDoc} */
	public void setProperties( Properties props )
	{
		try
		{
			if( props.containsKey( "script" ) )
			{
				FIsFileInput = false;
				FSource = props.getProperty( "script" );
				// Removing these keys keeps them out of the script variables; this modifies the
				// caller's Properties object, and super.setProperties is not called.
				props.remove( "script" );
			}
			else if( props.containsKey( "src" ) )
			{
				FIsFileInput = true;
				FSource = props.getProperty( "src" );
				props.remove( "src" );				
			}
			// Each remaining entry, e.g. threshold=5, becomes a script global named threshold
			// holding that property's value.
			if( !props.isEmpty( ) )
			{
				FVariables = new HashMap( );
				for( Iterator it = props.keySet( ).iterator( ); it.hasNext( ); )
				{
					String key = (String) it.next( );
					FVariables.put( key, props.get( key ) );
				}
			}
		}
		catch( Exception e )
		{
			LogUtil.alert( "[JEibFilter.setProperties] " + e.getMessage( ) );
		}
	}
	
	private void initEngine( )
	{
		Reader in = null;
		try
		{
			// create a reader for the filter source
			if( FIsFileInput )				
				in = new FileReader( FSource );
			else
				in = new StringReader( FSource );
			// create and initialize scrit engine 
			ScriptEngineManager factory = new ScriptEngineManager( );
			ScriptEngine engine = factory.getEngineByName( "js" );
			engine.eval( in );
			// The variables are put after eval, so top-level script code cannot see them; only
			// functions run later can read them.
			FJsFilter = ((Invocable)engine ).getInterface( IFilter.class );
			// add some constant values if there are any
			if( FVariables != null && !FVariables.isEmpty( ) )
			{
				Iterator it = FVariables.entrySet( ).iterator( );
				while( it.hasNext( ) )
				{
					Map.Entry mapEntry = (Map.Entry) it.next( );
					engine.put( (String)mapEntry.getKey( ), mapEntry.getValue( ) );
				}
			}			
		}
		catch( Exception e )
		{
			// Any failure, including a missing js engine (a null engine makes eval throw), is only
			// logged and leaves FJsFilter unset.
			LogUtil.error( "[JEibFilter.initEngine]: " + e.toString( ) );
		}
		finally
		{
			try
			{
				if( in != null )
					in.close( );
			}
			catch( IOException e ){}
		}
	}

	/** {@inheritDoc} */
	protected void processInternal( JEibEventSource triggeredEvent, Object value )
	{
		if( LogUtil.isDebugLevel( ) )
			LogUtil.debug( "[JEibFilter.processInternal]: " + triggeredEvent.getName( ) + "." + getName( ) + " -> " + value );
		if( FJsFilter != null )
		{
			try
			{
				int idx = -1;
				int sz = FInputs.size( );
				String[] inNames = new String[sz];
				String[] inValues = new String[sz];
				for( int i = 0; i < sz; i++ )
				{
					JEibEventSource src = FInputs.elementAt( i );
					// prepare the data
					inNames[i] = src.getName( );
					inValues[i] = src.getValue( ).toString( );
					if( src.equals( triggeredEvent ) )
						idx = i;
				}
				// An event from a source that is not a filter input leaves idx at -1 and produces
				// no output.
				if( idx >= 0 )
				{
					Object obj = FJsFilter.doFilter( idx, inNames, inValues );
					if( obj != null )
					{
						// Each non-null result allocates a new JEibString instead of assigning
						// into the existing FValue.
						FValue = new JEibString( obj.toString( ) );
						dispatchEvent( FValue );
					}
				}
			}
			catch( Exception e )
			{
				LogUtil.warning( "[JEibFilter.processInternal]: " + getName( ) + ": " + e.toString( ) );
			}
		}
	}

}
