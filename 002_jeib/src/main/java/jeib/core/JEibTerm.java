package jeib.core;

import java.util.Properties;

import jeib.util.Attributes;
import jeib.util.ConvertUtil;

/**
 * This class is used to define a Term in XIB
 * We use here overloading of constructor's
 * because there are different instantiations for
 * a Term.
 */
public class JEibTerm
{
	/**
	 * Comparison code from JEibConst.stringToCompare; values of 3 and above select the bit matches
	 * on FLongValue and FBitMask, the rest compare FValue.
	 */
	private int     FCondition;
	private float   FValue;
	private float   FUpperBound;
	private float   FLowerBound;
	private long    FLongValue;
	private long    FBitMask;
	/**
	 * One-shot terms fire once, then stay locked until the value leaves the hysteresis band (float
	 * conditions) or until a caller resets the lock.
	 */
	private boolean FOneShot;
	private boolean FLocked;
	private Attributes FAttributes = null;
	
	/**
	 * Used for static create a Term in a component
	 * with properties and a modifiable list of attributes
	 * @param owner JEibComponent to bind a Term
	 * @param props Properties with all information for the Term
	 * @param attrnames list of attributenames to copy to the Attribute of the Term
	 */
	public static void addTermTo(JEibComponent owner,Properties props,String[] attrnames)
	{
		// Missing keys default to an "any" condition that runs on every match, with no bounds, so
		// both bounds equal the value.
		String cond = props.getProperty("condition","any");
		String limit = props.getProperty("bounds","");
		String value = props.getProperty("value","");
		String once = props.getProperty("run","always");
		JEibTerm t = new JEibTerm(cond,value,limit,once);
		if (attrnames != null && attrnames.length > 0)
		{
			for(int i = 0; i < attrnames.length; i++)
			{
				// Attribute names absent from props give null, which setAttribute ignores.
				t.setAttribute(attrnames[i],props.getProperty(attrnames[i]));
			}
		}
		owner.addTerm(t);
	}

	/**
	 * Primary constructor for the class
	 * @param condition  condition to test with (<,>,=,<>)
	 * @param value      value to compare
	 * @param limits     upper and lower bound
	 */
	public JEibTerm(String condition, String value, String limits)
	{
		this(condition,value,limits,false);
	}

	/**
	 * Constructor with run once param
	 * @param condition  condition to test with  (<,>,=,<>)
	 * @param value      value to compare
	 * @param limits     upper and lower bound
	 * @param once       parameter to run term one shot
	 */
	public JEibTerm(String condition, String value, String limits, String once)
	{
		// Only "once", in any case, makes the term one-shot; null or any other text gives a
		// repeating term.
		this(condition,value,limits,(once != null ? once.equalsIgnoreCase("once") : false));
	}

	/**
	 * Constructor with run once param
	 * @param condition  condition to test with  (<,>,=,<>)
	 * @param value      value to compare
	 * @param limits     upper and lower bound
	 * @param once       parameter to run term one shot
	 */
	public JEibTerm(String condition, String value, String limits,boolean once)
	{
		this.FLocked = false;
		// The condition must be set first, since setBounds reads it to choose between the bit mask
		// and the float band.
		this.FCondition = JEibConst.stringToCompare(condition);
		this.FOneShot = once;
    // conditions from 3 upwards are bit conditions on long values
    if (this.FCondition >= JEibConst.COMPARE_AND)
    {
		  this.FValue = Float.NaN;
		  this.FBitMask = 0x0L;
		  this.FLongValue = ConvertUtil.valTolong(value);
		  // For bit conditions the bounds string is parsed as the bit mask, not as a band.
		  this.setBounds(limits);
    }
    else
    {
       this.FValue = ConvertUtil.valTofloat(value);
       // FValue is assigned before setBounds because the band is computed from it.
       if (this.FValue != Float.NaN) this.setBounds(limits);
    }
	}
	
	/**
	 * Method:  getCondition
	 * Desc:    return the condition to compare
	 * @return  int with conditionvalue
	 */
	public int getCondition()
	{
		return(this.FCondition);
	}
		
	/**
	 * Method:  getValue
	 * Desc:    return the value to compare
	 * @return  float with the compare value
	 */
	public float getValue()
	{
		return(this.FValue);
	}
		
	/**
	 * Method:  getUpperbound
	 * Desc:    return the value of the upperbound
	 *          to compare with hystereses
	 * @return  float with upperbound
	 */
	public float getUpperBound()
	{
		return(this.FUpperBound);
	}

	/**
	 * Method:  getLowerbound
	 * Desc:    return the value of the lowerbound
	 *          to compare with hystereses
	 * @return  float with lowerbound
	 */
	public float getLowerBound()
	{
		return(this.FLowerBound);
	}

	/**
	 * Method:  getAttribute
	 * Desc:    Get the value of an attribute
	 * @param   key to lookup the attribute
	 * @param   defaultvalue to return if no attribute present
	 * @result  Object containing a reference to the attribute
	 */
	public Object getAttribute(String key,Object defaultvalue)
	{
		if (this.FAttributes != null)
		{
			return(this.FAttributes.getAttribute(key,defaultvalue));
		}
		else
		{
			return(defaultvalue);
		}
	}

	/**
	 * Method:  setAttribute
	 * Desc:    Adds one attribute to the list of attributes
	 * @param   name  String with the name for the attribute
	 * @param   value Object with the value of the attribute
	 */
	public void setAttribute(String name,Object value)
	{
		if (name != null && value != null && name.length() > 0)
		{
			if (this.FAttributes == null) this.FAttributes = new Attributes();
			this.FAttributes.setAttribute(name,value);
		}
	}

	/**
	 * Sets the reference to the list of attributes
	 * @param attribs reference to the list of attributes
	 */
	public void setAttributes(Attributes attribs)
	{
		if (this.FAttributes != null)
		{
			// The previous list is cleared before being replaced, so any other holder of that same
			// Attributes object sees it emptied.
			this.FAttributes.clearAttributes();
			this.FAttributes = null;
		}
		this.FAttributes = attribs;
	}

	/**
	 * Method:  matchCondition
	 * Desc:    match a floatvalue with the value
	 *          conditions
	 * @param   value for comparing
	 * @return  true if the value match the conditions
	 */
	public boolean matchCondition(float value)
	{
		if (this.FValue != Float.NaN && value != Float.NaN)
		{
			switch (this.FCondition)
			{
				// Less-than: a one-shot term that matched stays locked while the value is below the
				// upper bound and re-arms once it reaches it. The band never locks a term that has not
				// matched.
				case JEibConst.COMPARE_LESS:
				{
					boolean result = (value < this.FValue);
					boolean locked = (this.FOneShot && value < this.FUpperBound);
          if (result && !this.FLocked)
          {
            this.FLocked = this.FOneShot;
            return(true);
          }
          this.FLocked = this.FLocked && locked;
					break;
				}
				// Not-equal keeps the lock while the value is strictly inside the band, equal while it is
				// inside the band or on one of its ends, one of which is the value itself.
				case JEibConst.COMPARE_NOTEQUAL:
				{
					boolean result = (value != this.FValue);
					boolean locked = (this.FOneShot && value > this.FLowerBound && value < this.FUpperBound);
          if (result && !this.FLocked)
          {
            this.FLocked = this.FOneShot;
            return(true);
          }
          this.FLocked = this.FLocked && locked;
					break;
				}

				case JEibConst.COMPARE_EQUAL:
				{
          boolean result = (value == this.FValue);
					boolean locked = (this.FOneShot && value >= this.FLowerBound && value <= this.FUpperBound);
          if (result && !this.FLocked)
          {
            this.FLocked = this.FOneShot;
            return(true);
          }
          this.FLocked = this.FLocked && locked;
					break;
				}

				// Greater-than keeps the lock while the value is above the lower bound.
				case JEibConst.COMPARE_GREATER:
				{
          boolean result = (value > this.FValue);
					boolean locked = (this.FOneShot && value > this.FLowerBound);
          if (result && !this.FLocked)
          {
            this.FLocked = this.FOneShot;
            return(true);
          }
          this.FLocked = this.FLocked && locked;
					break;
				}

				// Matches every value and never touches the lock, so it is never one-shot.
				case JEibConst.COMPARE_ANY:
				{
					return(true);
				}
				default:
				{
					return(false);
				}
		 }
	 }
	 return(false);
	}

	/**
	 * Method:  matchCondition
	 * Desc:    match a longvalue with the bit
	 *          conditions
	 * @param   value for comparing
	 * @return  true if the value match the conditions
	 */
	public boolean matchCondition(long value)
	{
		switch (this.FCondition)
		{
			case JEibConst.COMPARE_AND:
			{
        boolean result = ((value & this.FBitMask) == this.FLongValue);
		   	// A mismatch leaves the lock as it is, so a one-shot bit term that fired can fire again
		   	// only after resetOnce clears the lock.
		   	boolean locked = this.FOneShot;
				if (result)
				{
					if (!this.FLocked)
					{
						this.FLocked = this.FOneShot;
						return(true);
					}
					else
						return(false);
				}
				else
				  this.FLocked = this.FLocked && locked;
				break;
			}
			case JEibConst.COMPARE_OR:
			{
        boolean result = ((value | this.FBitMask) == this.FLongValue);
        boolean locked = this.FOneShot;
				if (result)
				{
					if (!this.FLocked)
					{
						this.FLocked = this.FOneShot;
						return(true);
					}
					else
						return(false);
				}
				else
				  this.FLocked = this.FLocked && locked;
				break;
			}
			case JEibConst.COMPARE_XOR:
			{
        boolean result = ((value ^ this.FBitMask) == this.FLongValue);
        boolean locked = this.FOneShot;
				if (result)
				{
					if (!this.FLocked)
					{
						this.FLocked = this.FOneShot;
						return(true);
					}
					else
						return(false);
				}
				else
				  this.FLocked = this.FLocked && locked;
				break;
			}
			default:
			{
			  return(false);
			}
		}
		return(false);
	}

	/**
	 * Method:  isOneShotTerm
	 * Desc:    Returns true if a term don't
	 *          automaticly reset
	 * @return  true if a term don't automaticly reset
	 */
	public boolean isOneShotTerm()
	{
		return(this.FOneShot);
	}

	/**
	 * Method:  matchConditionValue
	 * Desc:    Compares the Object and execute the
	 *          comparison, after laundry
	 * @param   the value
	 * @return  true if the value match the conditions
	 */
	public boolean matchConditionValue(Object value, boolean resetOnce)
	{
    if (this.FCondition >= JEibConst.COMPARE_AND)
    {
			long val = ConvertUtil.valTolong(value);
			// Clearing the lock before matching lets a one-shot term fire again on this call.
			if (resetOnce) this.FLocked = false;
			return(this.matchCondition(val));
    }
    else
    {
      float val = ConvertUtil.valTofloat(value);
      if (val != Float.NaN)
      {
				if (resetOnce) this.FLocked = false;
				return(this.matchCondition(val));
      }
    }
    return(false);
	}
	
	/**
	 * Method:  matchConditionValue
	 * Desc:    Compares the Object and execute the
	 *          comparison, after laundry
	 * @param   the value
	 * @return  true if the value match the conditions
	 */
	public boolean matchConditionValue(Object value)
	{
		return(this.matchConditionValue(value,false));
	}

	/**
	 * Method:  setBounds
	 * Desc:    Calculates the upperbound and lowerbound
	 *          to compare a value.
	 * @param   bounds string with bounds value including a leading
	 *          + or - and a trailing %
	 */
	public void setBounds(String bounds)
	{
    if (this.FCondition >= JEibConst.COMPARE_AND)
    {
    	this.FBitMask = ConvertUtil.valTolong(bounds);
    }
    else
    {
  		float value;
	  	boolean percentage;
		  boolean plussign;
		  boolean minsign;
		  if (bounds != null && bounds.length() > 0)
		  {
			  // Accepts an optional trailing % and one leading sign. With FValue 20: "+10%" gives
			  // [20..22], "-2" gives [18..20], "25" gives [20..25], "15" gives [15..20].
			  percentage = bounds.charAt(bounds.length() - 1) == '%';
			  if (percentage) bounds = bounds.substring(0,bounds.length() - 1);
			  plussign = bounds.charAt(0) == '+';
			  if (plussign) bounds = bounds.substring(1);
			  minsign = bounds.charAt(0) == '-';
			  if (minsign) bounds = bounds.substring(1);
			  value = ConvertUtil.valTofloat(bounds);
			  if (!Float.isNaN(value))
			  {
				  // A percentage is taken of FValue, so "10%" of 20 is 2.
				  value = (percentage ? this.FValue * value / 100.0f : value);
				  // A plus sign widens upward only; without a sign the number is an absolute bound
				  // placed on whichever side of FValue it lies.
				  this.FUpperBound = (plussign ? this.FValue + value : (this.FValue > value || minsign ? this.FValue : value));
				  this.FLowerBound = (minsign ? this.FValue - value : (this.FValue < value || plussign ? this.FValue : value));
				  return;
			  }
		  }
		  // With no bounds, both bounds equal FValue, which leaves the band empty.
		  this.FUpperBound = this.FValue;
		  this.FLowerBound = this.FValue;
    }
	}
	
	/**
	 * Method:  getProperties
	 * Desc:    fill a Properties list with data
	 * @param   reference to the list
	 */
	public void getProperties(Properties proplist)
	{
		if (proplist != null)
		{
			proplist.setProperty("$CONDITION",JEibConst.compareToString(this.FCondition));
			if (this.FCondition >= JEibConst.COMPARE_AND)
			{
			  // Bit terms are written in hex, float terms as a "[lower..upper]" band.
			  proplist.setProperty("$TRIGGER","0x" + Long.toHexString(this.FLongValue));
			  proplist.setProperty("$HYSTERESE","0x" + Long.toHexString(this.FBitMask));
			}
			else
			{
  			proplist.setProperty("$TRIGGER",String.valueOf(this.FValue));
	  		proplist.setProperty("$HYSTERESE","[" + String.valueOf(this.FLowerBound) + ".." + String.valueOf(this.FUpperBound) + "]");
      }
		}
	}

	/**
	 * Method:  toString
	 * Desc:    Collects the content of an Term to a String
	 * @return  string with the collected data
	 */
	public String toString()
	{
		String result = "{ condition=" + JEibConst.compareToString(this.FCondition) + " runOnce=" + String.valueOf(this.FOneShot) + " locked=" + String.valueOf(this.FLocked);
    if (this.FCondition >= JEibConst.COMPARE_AND)
    {
		  result += " value=0x" + Long.toHexString(this.FLongValue) + " mask=0x" + Long.toHexString(this.FBitMask);
    }
    else
    {
		  result += " value=" + String.valueOf(this.FValue) + " ubound=" + String.valueOf(this.FUpperBound) + " lbound=" + String.valueOf(this.FLowerBound);
		}
		result += " }";
		return(result);
	}

	/**
	 * Method:  finalize
	 * Desc:    cleanup all references
	 * @throws  Throwable
	 */
	protected void finalize() throws Throwable
	{
		this.FAttributes.clearAttributes();
		this.FAttributes = null;
		super.finalize();
	}
}
