/*
 * Sums the current float values of every source connected to this component, except one connected
 * under the sink name "EN", and publishes the total as a float event. Each processed event, from
 * any port, first goes through the superclass handling. Then, when FEnabled is set, the whole sum
 * is rebuilt from each source's current value rather than from the event value. The total is
 * clamped to the range from setMinValue and setMaxValue, which default to the full float range and
 * can be set by the "min" and "max" properties.
 */
package jeib.builtin.func;

import java.util.Properties;
import java.util.Vector;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.core.types.IValue;
import jeib.core.types.JEibFloat;
import jeib.util.LogUtil;

/**
 * Function component which performs arithmetic addition
 * upon all values of its connected triggered sources.
 */
public class Add extends JEibSimpleComponent
{
	/**
	 * Summed sources in connection order; a source connected twice is added twice and counted
	 * twice.
	 */
	private Vector<JEibEventSource> FInputs = new Vector<JEibEventSource>();
	private float FMinValue;
	private float FMaxValue;
	
	public Add( )
	{
		this( null, null );
	}

	public Add( String name )
	{
		this( name, null );
	}

	public Add( String name, JEibComponent parent )
	{
		super( name, parent );
		FValue = new JEibFloat( );
		FMinValue = -Float.MAX_VALUE;
		FMaxValue = Float.MAX_VALUE;
	}

	public void setMinValue( float value )
	{
		FMinValue = value;
	}
	
	public void setMaxValue( float value )
	{
		FMaxValue = value;
	}

	/** {@inheritDoc} */
	public void connectTo( String sinkName, JEibEventSource source )
	{
		if( source == null )
			return;
		if( !"EN".equalsIgnoreCase( sinkName ) )
		{
			FInputs.addElement( source );
		}
		// call the connectTo method of extended class
		super.connectTo( sinkName, source );
	}

	/** {@inheritDoc} */
	public void setProperties( Properties props )
	{
		try
		{
			if( props.containsKey( "min" ) )
				setMinValue( Float.parseFloat( props.getProperty( "min" ) ) );
			if( props.containsKey( "max" ) )
				setMaxValue( Float.parseFloat( props.getProperty( "max" ) ) );
			super.setProperties( props );
		}
		catch( Exception e )
		{
			LogUtil.alert( "[Compare.setProperties] " + e.getMessage( ) );
		}
	}

	/** {@inheritDoc} */
	protected void processInternal( JEibEventSource triggeredSource, Object value )
	{
		super.processInternal( triggeredSource, value );
		if( FEnabled )
		{
			double calc = 0;
			for( JEibEventSource source : FInputs )
			{
				calc += ((IValue)source.getValue()).floatValue( );
			}
			// Clamping applies to the finished sum, e.g. inputs 3.5 and 2 with max 5 give 5.5,
			// which becomes 5.
			if( calc > FMaxValue )
				calc = FMaxValue;
			if( calc < FMinValue )
				calc = FMinValue;
			FValue.assign( (float)calc );
			dispatchEvent( FValue );
		}
	}

}
