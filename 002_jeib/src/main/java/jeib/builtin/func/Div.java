/*
 * Divides the value of the source connected under sink "Z" by the one under sink "N" and publishes
 * the quotient as a float. Each event first goes through the superclass handling. When enabled and
 * the event comes from either of those sources, the quotient is rebuilt from current values; an
 * unconnected side falls back to its constant. The constant setters also write into a connected
 * source's value.
 */
package jeib.builtin.func;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.core.types.IValue;
import jeib.core.types.JEibFloat;

/**
 * Function component which performs arithmetic division
 * with two connected source components or constant values. 
 */
public class Div extends JEibSimpleComponent
{
	private JEibEventSource FDivident;
	private JEibEventSource FDivisor;
	private float FConstDivisor;
	private float FConstDivident;
	

	public Div( )
	{
		this( null, null );
	}

	public Div( String name )
	{
		this( name, null );
	}

	public Div( String name, JEibComponent parent )
	{
		super( name, parent );
		FValue = new JEibFloat( );
		// Defaults keep an unconnected side neutral: with only Z connected at 6 the result is 6 /
		// 1 = 6, and with only N connected it is 0.
		FConstDivisor = 1.0f;
		FConstDivident = 0.0f;
	}

	/** {@inheritDoc} */
	public void connectTo( String sinkName, JEibEventSource source )
	{
		if( source == null )
			return;
		if( "N".equalsIgnoreCase( sinkName ) )
		{
			FDivisor = source;
		}
		else if( "Z".equalsIgnoreCase( sinkName ) )
		{
			FDivident = source;
		}
		// call the connectTo method of extended class
		super.connectTo( sinkName, source );
	}

	/** {@inheritDoc} */
	protected void processInternal( JEibEventSource triggeredSource, Object value )
	{
		super.processInternal( triggeredSource, value );
		if( FEnabled )
		{
			if( triggeredSource.equals( FDivisor ) || triggeredSource.equals( FDivident) )
			{
				float divident = FDivident != null ? ((IValue)FDivident.getValue( )).floatValue( ) : FConstDivident;
				float divisor = FDivisor != null ? ((IValue)FDivisor.getValue( )).floatValue( ) : FConstDivisor;			
				FValue.assign( divident / divisor );
				dispatchEvent( FValue );
			}
		}
	}

	/**
	 * Sets a constant divident value
	 */
	public void setDividentValue( float value )
	{
		FConstDivident = value;
		if( FDivident != null )
			((IValue)FDivident.getValue( )).assign( value );
	}

	/**
	 * Sets a constant divisor value
	 */
	public void setDivisorValue( float value )
	{
		// A zero constant is ignored entirely, so neither the constant nor a connected source
		// changes. A zero read from a connected N source is not checked, and float division then
		// yields an infinite or NaN result.
		if( value != 0 )
		{
			FConstDivisor = value;
			if( FDivisor != null )
				((IValue)FDivisor.getValue( )).assign( value );
		}
	}

}
