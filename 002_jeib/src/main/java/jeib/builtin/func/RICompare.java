/*
 * Drives a boolean output from three ports: true on IN sets the output true, false on IN arms the
 * component, and while armed the CMP port's value is tested against the stored compare value,
 * turning the output false once the test holds. A matching value on RST disarms it and sets the
 * output false. FCompareResult keeps the last test, so arming while the condition already holds
 * clears the output at once.
 */
package jeib.builtin.func;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;

public class RICompare extends JEibSimpleComponent
{
	public static final int COMPARE_LESS     = -1;
	public static final int COMPARE_EQUAL    =  0;
	public static final int COMPARE_GREATER  =  1;
	public static final int COMPARE_NOTEQUAL =  2;

	private JEibEventSource FInputPort;
	private JEibEventSource FComparePort;
	private JEibEventSource FResetPort;
	private JEibBoolean FResetState;
	
	/**
	 * FResolution is the tolerance used by the equal and not-equal tests.
	 */
	private double FCompareValue, FResolution;
	private int FCompareType;
	private boolean FCompareResult, FStayTuned;

	public RICompare()
	{
		this( null, null );
	}

	public RICompare( String nm )
	{
		this( nm, null );
	}

	public RICompare( String nm, JEibComponent par )
	{
		super( nm, par );
		FInputPort = null;
		FComparePort = null;
		FResetPort = null;
		FResetState = new JEibBoolean( true );
		FValue = new JEibBoolean( false );
		FCompareType = COMPARE_EQUAL;
		FCompareValue = 0.0;
		FResolution =   0.01;
		FCompareResult = false;
		FStayTuned = false;
	}

	protected synchronized void setCompareValue( double value ) {
		FCompareValue = value;
		if( FStayTuned && ( FComparePort != null ))
		{
			FCompareResult = compare();
			if( FCompareResult )
			{
				FValue.assign( false );
				dispatchEvent( FValue );
			}
		}
	}

	public void connectTo( String ps, JEibEventSource sr )
	{
		if(( ps != null )&&( sr != null ))
		{
			if( ps.equalsIgnoreCase( "IN" )) FInputPort = sr;
			else if( ps.equalsIgnoreCase( "CMP" )) FComparePort = sr;
			else if( ps.equalsIgnoreCase( "RST" )) FResetPort = sr;
			else return;
			// Port names other than IN, CMP and RST return before this, so such sources are never
			// listened to.
			sr.addEventListener( this );
		}
	}

	protected void processInternal( JEibEventSource sr, Object ob )
	{
		// Reset is checked first, so a source wired to RST and to another port is handled only as
		// reset.
		if( sr.equals( FResetPort ))
		{
			// The reset port may deliver an IValue or a Boolean, and the input port an IValue.
			if( FResetState.compareTo( ob ) == 0 )
			{
				FStayTuned = false;
				FValue.assign( false );
				dispatchEvent( FValue );
			}
		}
		else if( sr.equals( FInputPort ))
		{
			if(((IValue)ob).booleanValue()) {
				FStayTuned = false;
				FValue.assign( true );
				dispatchEvent( FValue );
			}
			else {
				FStayTuned = true;
				if( FCompareResult )
				{
					FValue.assign( false );
					dispatchEvent( FValue );
				}
			}
		}
		else if( sr.equals( FComparePort ))
		{
			// The result is refreshed on every CMP event, even when not armed, so a later false on
			// IN can act on it.
			FCompareResult = compare();
			if( FStayTuned && FCompareResult )
			{
				FValue.assign( false );
				dispatchEvent( FValue );
			}
		}
	}

	protected boolean compare()
	{
		if( FComparePort != null )
		{
			double value = 0.0;
			// The value is read from the port, not from ob; a failing read counts as no match.
			try { value = ((IValue)FComparePort.getValue()).floatValue(); }
			catch( Exception e ) { return false; }

			switch( FCompareType )
			{
				case COMPARE_LESS:
					if( value < FCompareValue ) return true;
					break;
				case COMPARE_EQUAL:
					// Example: 20.005 against 20.0 gives 0.005 < 0.01, so equal; a difference of
					// exactly the resolution matches neither equal nor not-equal.
					if( Math.abs( value - FCompareValue ) < FResolution ) return true;
					break;
				case COMPARE_GREATER:
					if( value > FCompareValue ) return true;
					break;
				case COMPARE_NOTEQUAL:
					if( Math.abs( value - FCompareValue ) > FResolution ) return true;
					break;
			}
		}
		return false;
	}
}
