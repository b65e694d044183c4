package jeib.core;

import java.util.EventObject;

/**
 * <center>Title: <b>JEibEvent</b>
 * &nbsp;&nbsp;- Description: <b>
 * event carrier</b>
 */
public class JEibEvent extends EventObject {

	/** serialVersionUID */
	private static final long serialVersionUID = 7318262017055935191L;
	/**
	 * JEibComponent.dispatchEvent never creates an event whose value is null.
	 */
	private Object FValue;

	/**
	 * constructor
	 * @param aSrc
	 * @param aValue
	 */
	public JEibEvent(JEibEventSource aSrc, Object aValue) {
		super(aSrc);
		FValue = aValue;
	}

	/**
	 * get event value
	 *
	 * @return value
	 */
	public Object getValue() {
		return FValue;
	}

} // JEibEvent
