package jeib.builtin.func;

import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;
import jeib.thread.Timer;
import jeib.thread.TimerTask;

/**
 * Delay function component which creates a delayed 
 * response after the component was triggered.
 * inline reset functionality supported.
 */
public class Delay extends JEibSimpleComponent
{
	/**
	 * Output is true while the delay runs and false once it has expired.
	 */
	protected JEibBoolean FRunningValue;
	protected JEibBoolean FStoppedValue;
	protected JEibEventSource FTriggerPort;
	protected JEibEventSource FResetPort;
	protected long FPeriod;
	protected boolean FIsSafeTimer;
	
	private TimerTask FTask;
	
	public Delay( )
	{
		this( null, null );
	}

	public Delay( String name )
	{
		this( name, null );
	}

	public Delay( String name, JEibComponent parent )
	{
		super( name, parent );
		FValue = new JEibBoolean( );
		FStoppedValue = new JEibBoolean( false );
		FRunningValue = new JEibBoolean( true );
		FTriggerPort = null;
		FResetPort = null;
		FPeriod = 0l;
		FTask = null;
	}

	/** {@inheritDoc} */
	public void connectTo( String sinkName, JEibEventSource source )
	{
		if( sinkName == null || source == null )
			return;
		if( sinkName.equalsIgnoreCase( "IN" ) )
		{
			FTriggerPort = source;
		}
		else if( sinkName.equalsIgnoreCase( "RST" ) )
		{
			FResetPort = source;
		}
		// call the connectTo method of extended class
		super.connectTo( sinkName, source );
	}

	/**
	 * Specifies the delay call back period
	 */
	public synchronized void setPeriod( long value )
	{
		FPeriod = value;
	}
	
	/**
	 * Reads the delay "period" in milliseconds, as Puls does.
	 */
	public void setProperties( Properties props )
	{
		setPeriod( Long.parseLong( props.getProperty( "period", "0" ).trim( ) ) );
		super.setProperties( props );
	}

	/**
	 * Resets the component. The time delay is canceled immediately. 
	 */
	public synchronized void reset( )
	{
		if( FTask != null )
		{
			try
			{
				FTask.cancel( );
			}
			catch( Exception e ){}
			FTask = null;
		}
		// Dispatches only when the output actually changes.
		if( FValue.booleanValue( ) != FStoppedValue.booleanValue( ) )
		{
			FValue.assign( FStoppedValue.booleanValue( ) );
			dispatchEvent( FValue );
		}
	}

	/**
	 * Checks if the component is still running
	 * @return
	 * 		true is the delay is active
	 */
	public boolean isRunning( )
	{
		if( FTask != null )
			return true;
		return false;
	}
	
	/**
	 * Starts the delay process
	 */
	protected synchronized void trigger( )
	{
		try
		{
			// A delay still pending is restarted, so the period counts from the last falling input.
			if( FTask != null )
				FTask.cancel( );
			FTask = new TimeAction( );
			Timer.getInstance( ).schedule( FTask, FPeriod );
			if( FValue.booleanValue( ) != FRunningValue.booleanValue( ) )
			{
				FValue.assign( FRunningValue.booleanValue( ) );
				dispatchEvent( FValue );
			}
		}
		catch( Exception e ){}
	}

	/** {@inheritDoc} */
	protected void processInternal( JEibEventSource triggeredEvent, Object value )
	{
		if( FTriggerPort != null && triggeredEvent.equals( FTriggerPort ) )
		{
			// A true input passes through at once and cancels any pending delay. A false or null
			// input starts the delay, so the output stays true until the period ends.
			if( value != null && ((IValue)value).booleanValue( ) == FRunningValue.booleanValue( ) )
			{
				if( FTask != null )
				{
					try
					{
						FTask.cancel( );
					}
					catch( Exception e ){}
					FTask = null;
				}
				FValue.assign( FRunningValue.booleanValue( ) );
				dispatchEvent( FValue );
			}
			else
			{
				// When disabled, a falling input never starts a delay, but a true input still
				// passes through.
				if( FEnabled )
					trigger( );
			}
		}
		else if( FResetPort != null && triggeredEvent.equals( FResetPort ) )
		{
			// Only a true value on RST resets; false is ignored.
			if( ((IValue)value).booleanValue( ) )
				reset( );
		}
	}
	
	class TimeAction extends TimerTask
	{
		public void run( )
		{
			// When the timer fires, the output stays running if the trigger input is true again.
			// The event is sent even if the value is unchanged.
			FValue.assign( FStoppedValue.booleanValue( ) );
			if( ((IValue)FTriggerPort.getValue( )).booleanValue( ) )
				FValue.assign( FRunningValue.booleanValue( ) );
			dispatchEvent( FValue );
			// Clearing the task makes isRunning report false.
			FTask = null;
		}
	}
	
}
