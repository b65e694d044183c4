package jeib.builtin.func;

import java.util.Properties;
import java.util.Vector;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.core.types.JEibFloat;
import jeib.util.LogUtil;

/**
 * This component can be used to smoothen values received from a sensor. It simply 
 * uses the average of the supplied values instead of the value itself.<br><br>
 * <b>Extended properties defined in jeib xml configuration file:</b>
 * <pre>
 *  size   average over how many values (default: 10)
 * </pre>
 */
public class MeanValue extends JEibSimpleComponent 
{
	private Vector FValues;
	private int FInterval;

	 // ********************** //
	// Universal constructors //
   // ********************** //
	/**
	 * creates an object instance of average
	 */
	public MeanValue() {
		this( null, null );
	}

	/**
	 * creates an object instance of average with a name
	 *
	 * @param nm	instance name
	 */
	public MeanValue( String nm ) {
		this( nm, null );
	}
	
	/**
	 * creates an object instance of average with parent and name
	 *
	 * @param nm	instance name
	 * @param par	parent component
	 */
	public MeanValue( String nm, JEibComponent par )
	{
		super( nm, par );
		FValues = new Vector();
		FValue = new JEibFloat();
		FInterval = 10;
	}

   public void setProperties(Properties ps)
   {
      try
      {
         if(ps.containsKey("size"))
         {
            // A value that is not an integer throws here, so the message is logged and
            // super.setProperties is not reached.
            setInterval(Integer.parseInt(ps.getProperty("size","10")));
         }
         super.setProperties(ps);
      }
      catch(Exception ex)
      {
         LogUtil.alert(new StringBuffer("[MeanValue.setProperties] ").append(ex.getMessage()).toString());
      }
   }

	 // **************** //
	// public functions //
   // **************** //
	/**
	 * calculation of average
	 *
	 * @param input     event source
	 * @param data      calculates the average of this value
	 */
	protected void processInternal( JEibEventSource input, Object data )
	{
		// Sliding window: the oldest value is dropped before the new one is added, so at most
		// FInterval values are kept.
		if( FValues.size() >= FInterval ) FValues.removeElementAt( 0 );
		// The input is parsed from its string form; a non-numeric value throws
		// NumberFormatException.
		FValues.addElement( new Float( data.toString() ) );
		// Until the window is full, the mean covers only the values received so far. For example,
		// with size 10 the third value divides the sum of three values by 3. count is at least 1,
		// since a value was just added.
		int count = (FValues.size() < FInterval ) ? FValues.size() : FInterval;
		double mean = 0;
		for( int i = 0; i < count; ++i )
			mean += ((Float)FValues.elementAt( i )).doubleValue();
		FValue.assign( (float)( mean / count ) );
		dispatchEvent( FValue );
	}
   
   protected synchronized void setInterval(int i)
   {
      // Growing only reserves room; the stored values are kept.
      if(i > FInterval)
      {
         if(FValues.capacity() < i)
         {
            FValues.ensureCapacity(i);
         }
      }
      else if(i < FInterval)
      {
         // Sizes below 2 are raised to 2, and shrinking drops the oldest values first.
         if(i < 2)
         {
            i = 2;  // NOTE: average for less than two values makes no sense.
         }
         while(FValues.size() > i)
         {
            FValues.removeElementAt(0);
            FValues.ensureCapacity(i);
         }
      }
      FInterval = i;
   }
}
