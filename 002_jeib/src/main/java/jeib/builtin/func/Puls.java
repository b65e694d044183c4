package jeib.builtin.func;

import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;
import jeib.thread.TimerTask;
import jeib.util.LogUtil;

/**
 * This component can be used to send out a pulse. The length of the
 * pulse can be adjusted via the period property.<br>
 * port has a boolean value.
 * 
 * <pre>
 * *&lt;PRE&gt;
 * +--------+
 * +-+ IN   |      OUT +-+
 *    |        |
 * +-+ RST  |
 *    +--------+
 * &lt;/PRE&gt;
 *</pre>
 * <br><br><b>Extended properties defined in jeib xml configuration file:</b>
 * <pre>
 *  period [msec]  defines pulse duration
 * </pre> 
 */
public class Puls extends JEibSimpleComponent
{
	protected IValue FPulsState;
	protected IValue FResetState;
	protected JEibEventSource FTriggerPort, FResetPort;
	protected long FPeriod;
	protected boolean FKeepState;
	protected TimerTask FTask;

	 // ********************** //
	// Universal constructors //
   // ********************** //
	/**
	 * creates an object instance of pulsgenerator
	 */
	public Puls()
	{
		this( null, null );
	}

	/**
	 * creates an object instance of pulsgenerator with a name
	 *
	 * @param nm	instance name
	 */
	public Puls( String nm )
	{
		this( nm, null );
	}

	/**
	 * creates an object instance of pulsgenerator
	 * with a name and parent
	 *
	 * @param nm	instance name
	 * @param par	parent component
	 */
	public Puls( String nm, JEibComponent par )
	{
		super( nm, par );
		FPulsState = new JEibBoolean( true );
		FResetState = new JEibBoolean( true );
		FValue = new JEibBoolean( false );
		FTriggerPort = null;
		FResetPort = null;
		FPeriod = 0;
		FKeepState = false;
		FTask = null;
	}

	 // ****************** //
	// protected fuctions //
   // ****************** //
	public synchronized void setPeriod( long pe ) {
		FPeriod = pe;
	}

   /**
    * connect the trigger and reset ports to their event sources
    *
    * @param ps     port name
    * @param sr     event source
    */
   public void connectTo( String ps, JEibEventSource sr )
   {
      if(( ps != null )&&( sr != null ))
      {
         if( ps.equalsIgnoreCase( "IN" )) FTriggerPort = sr;
			else if( ps.equalsIgnoreCase( "RST" )) FResetPort = sr;
         // Both known and unknown port names are also passed on to the superclass.
         super.connectTo(ps, sr);
      }
   }
	 // **************** //
	// public functions //
   // **************** //
	/**
	 * reset pulse
	 */
	public synchronized void reset()
   {
      // Cancelling the pending task keeps it from flipping the output after the reset.
      if(FTask != null)
      {
         FTask.cancel();
         FTask = null;
      }
      // The output is set to the inverse of the pulse state, and dispatched, only if it currently
      // holds the pulse state.
      if(FValue.booleanValue() == FPulsState.booleanValue())
		{
			FValue.assign(!FPulsState.booleanValue());
			dispatchEvent();
		}
	}

   /**
    * test if pulse is running.
    * 
    * @return state
    */
   public boolean isRunning()
   {
      return (FTask != null);
   }

	/**
	 * trigger pulsgenerator
	 */
	protected synchronized void trigger()
	{
		try
		{
			// FTask is set before the output is dispatched, so isRunning() already reports true to
			// listeners.
			FTask = new TimeAction();
			jeib.thread.Timer.getInstance().schedule(FTask, FPeriod);
			// An event is dispatched only when the output actually changes.
			if(FValue.booleanValue() != FPulsState.booleanValue())
			{
				FValue.assign(FPulsState.booleanValue());
				dispatchEvent();
			}
		}
		catch(Exception ex)
      {}
	}

	/**
	 * calculates pulsgenerator
	 * @param sr	event source
	 * @param ob	received value
	 * - if no pulse is running and the trigger port delivers the pulse state,
	 * a pulse is started for the defined period
	 * - if the reset port delivers the reset state, the pulse is reset
	 */
	protected void processInternal( JEibEventSource sr, Object ob )
	{
      // While a pulse is running FTask is set, so trigger events are ignored and do not extend the
      // pulse.
      if( FTask == null && FTriggerPort != null && sr.equals( FTriggerPort ))
		{
         if(FEnabled)
			{
				// Only a value equal to the pulse state (true by default) starts a pulse.
				if(FPulsState.compareTo( ob ) == 0) trigger();
         }
		}
		else if(( FResetPort != null )&&( sr.equals( FResetPort )))
		{
			if( FResetState.compareTo( ob ) == 0 ) reset();
		}
	}
   
   /* (non-Javadoc)
    * @see jeib.core.JEibComponent#setProperties(java.util.Properties)
    */
   public void setProperties(Properties ps)
   {
      try{
         if(ps.containsKey("period"))
         {
            // The period is in milliseconds. A non-integer value is logged, and the remaining
            // properties are not applied.
            setPeriod(Integer.parseInt(ps.getProperty("period","1000")));
         }
         super.setProperties( ps );
      }
      catch(Exception ex)
      {
         LogUtil.alert(new StringBuffer("[Puls.setProperties] ").append(ex.getMessage()).toString());
      }
   }

   /**
    * TimeTask class inner class of Pulsgenerator.<br>
    * <b>Functions:</b><br>
    * - after the period has elapsed the output is set to the inverse of the pulse state
    */
   class TimeAction extends TimerTask
   {
      /**
       * TimerTask run thread
       */
      public void run()
      {
         // With FKeepState set, if the trigger input still holds the pulse state when the period
         // ends, the output and FTask stay as they are, so the pulse keeps running until a reset.
         if(FKeepState && FTriggerPort != null && FPulsState.compareTo(FTriggerPort.getValue()) == 0)
         {
            return;
         }

         FValue.assign(!FPulsState.booleanValue());
         dispatchEvent();
         // Clearing FTask lets the next trigger start a new pulse.
         FTask = null;
      }
   }
}
