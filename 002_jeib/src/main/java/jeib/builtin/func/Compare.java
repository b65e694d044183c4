/*
 * Compares the float value of the source connected under sink "CMP" with a fixed value and
 * publishes the result as a boolean. Four modes are available: less, equal, greater and not equal.
 * The equal and not-equal modes use a tolerance, 0.01 by default. Every event from the CMP source
 * re-evaluates the comparison and dispatches its result, and events from other ports produce
 * nothing here. The "value", "compare" and "resolution" properties set the fixed value, the mode
 * and the tolerance.
 */
package jeib.builtin.func;

import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;
import jeib.util.LogUtil;

/**
 * General compare function which compares static values
 * with a connected source value and creates a boolean
 * response of the comparision result. 
 */
public class Compare extends JEibSimpleComponent
{
	/**
	 * Codes accepted by the "compare" property; FCompareType only ever holds one of these four.
	 */
	public static final int COMPARE_LESS = -1;
	public static final int COMPARE_EQUAL = 0;
	public static final int COMPARE_GREATER = 1;
	public static final int COMPARE_NOTEQUAL = 2;
	
	private double FCompareValue;
	/**
	 * Tolerance for EQUAL and NOTEQUAL: with compare value 20 and resolution 0.01, an input of
	 * 20.005 counts as equal and 20.02 as not equal.
	 */
	private double FResolution;
	private int FCompareType;
	private boolean FCompareResult;
	private JEibEventSource FComparePort = null;

	public Compare( )
	{
		this( null, null );
	}

	public Compare( String name )
	{
		this( name, null );
	}

	public Compare( String name, JEibComponent parent )
	{
		super( name, parent );
		FCompareType = COMPARE_LESS;
		FCompareValue = 0d;
		FResolution = 0.01d;
		FCompareResult = false;
		FValue = new JEibBoolean( false );
	}

	/**
	 * Without a connected CMP source, only the stored value changes. With one, the comparison is
	 * re-evaluated, but an event is dispatched only for a true result; a false result is kept in
	 * FCompareResult without touching FValue or notifying anyone.
	 */
	protected synchronized void setCompareValue( double value )
	{
		FCompareValue = value;
		if( FComparePort != null )
		{
			FCompareResult = compare( );
			if( FCompareResult )
			{
				FValue.assign( FCompareResult );
				dispatchEvent( FValue );
			}
		}
	}

	/** {@inheritDoc} */
	public void connectTo( String sinkName, JEibEventSource source )
	{
		if( source == null )
			return;
		if( sinkName != null && sinkName.equalsIgnoreCase( "CMP" ) )
		{
			FComparePort = source;
		}
		// call the connectTo method of extended class
		super.connectTo( sinkName, source );
	}

	/** {@inheritDoc} */
	public void setProperties( Properties props )
	{
		try
		{
			if( props.containsKey( "value" ) )
				setCompareValue( Double.parseDouble( props.getProperty( "value" ) ) );
			if( props.containsKey( "compare" ) )
			{
				// Codes other than -1, 0, 1 and 2 keep the current mode. A non-numeric code throws
				// to the outer catch, which skips the remaining properties and the superclass
				// call.
				int comp = Integer.parseInt(props.getProperty("compare" ) );
				switch( comp )
				{
				case COMPARE_LESS :
					FCompareType = COMPARE_LESS;
					break;
				case COMPARE_EQUAL :
					FCompareType = COMPARE_EQUAL;
					break;
				case COMPARE_GREATER :
					FCompareType = COMPARE_GREATER;
					break;
				case COMPARE_NOTEQUAL :
					FCompareType  = COMPARE_NOTEQUAL;
					break;
				default :
					break;
				}
			}
			if( props.containsKey( "resolution" ) )
			{
				// An unparsable resolution is silently ignored and keeps the previous tolerance,
				// so the superclass properties are still applied.
				try
				{
					FResolution = Double.valueOf( props.getProperty( "resolution" ) ).doubleValue( );
				}
				catch( Exception ex ){}
			}
			// call the setProperty for extended class
			super.setProperties( props );
		}
		catch( Exception e )
		{
			LogUtil.alert( "[Compare.setProperties] " + e.getMessage( ) );
		}
	}

	/** {@inheritDoc} */
	protected void processInternal( JEibEventSource triggeredEvent, Object value )
	{
		// Only events from the CMP source re-evaluate; unlike Add, no superclass processing is
		// called here.
		if( triggeredEvent.equals( FComparePort ) )
		{
			FCompareResult = compare( );
			FValue.assign( FCompareResult );
			dispatchEvent( FValue );
		}
	}

	/**
	 * Reads the source's current value rather than the event value. It returns false when no CMP
	 * source is connected or when the read or cast fails.
	 */
	protected boolean compare( )
	{
		double value;
		if( FComparePort != null )
		{
			try
			{
				value = ((IValue)FComparePort.getValue( )).floatValue( );
			}
			catch( Exception e )
			{
				return false;
			}
			switch( FCompareType )
			{
			case COMPARE_LESS :
				if( value < FCompareValue )
					return true;
				break;
			case COMPARE_EQUAL :
				if( Math.abs( value - FCompareValue ) < FResolution )
					return true;
				break;
			case COMPARE_GREATER :
				if( value > FCompareValue )
					return true;
				break;
			case COMPARE_NOTEQUAL :
				if( Math.abs( value - FCompareValue ) > FResolution )
					return true;
				break;
			default :
				break;
			}
		}
		return false;
	}

}
