package jeib.builtin.gate;

import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;

/**
 * 0/1 gate. This component provides output for some other gates. It will simply output a
 * one if and only if a high value has come in from an other component. The component may be
 * efficiently used to ma a "when" type. Having a raising edge, the gate will output a one:
 * 
 * <pre>
 *            
 *                     out
 *                    -----
 *             x    &lt;       &gt;
 *            -----&lt;  ONE  &gt;-----
 *                 1 &lt;       &gt;
 *            --------&lt;     &gt;
 * </pre>
 * 
 * </p>
 * 
 * 
 */
public class One extends JEibComponent {
	protected JEibEventSource FInput;
	/**
	 * Never changed, so getValue always reports high and every dispatch sends this same instance.
	 */
	protected JEibBoolean FValue = new JEibBoolean(true); // more performance: predefined value/instance

	/**
	 * Empty Constructor.
	 */
	public One() {
		this(null, null);
	}

	/**
	 * Creates a 1 component using the supplied name.
	 * 
	 * @param name - Gate name
	 */
	public One(String name) {
		this(name, null);
	}

	/**
	 * Creates a 1 component using the supplied name and parent component.
	 * 
	 * @param name - Gate name
	 * @param parent - Parent component
	 */
	public One(String name, JEibComponent parent) {
		super(name, parent);
		FInput = null;
	}

	/**
	 * Connects this object to the specified component on the given port.
	 * 
	 * @param port - Input port id
	 * @param component - Component to connect to
	 */
	public void connectTo(String port, JEibEventSource component) {
		if (component != null) {
			// A null port name or "IN" sets the input. Other port names are only passed to the
			// parent.
			if (port == null || port.equalsIgnoreCase("IN")) {
				FInput = component;
			}
			super.connectTo(port, component);
		}
	}

	/**
	 * @see jeib.core.JEibComponent#initialize(java.lang.Object)
	 */
	public void initialize(Object value) {
	}

	/**
	 * Returns the current value of the gate
	 * 
	 * @see jeib.core.JEibComponent#getValue()
	 */
	public Object getValue() {
		return FValue;
	}

	/**
	 * Performs the notification of input value changes, and sends the output value as soon
	 * as a high input arrives. The input is converted to a boolean value.
	 * 
	 * @see jeib.core.JEibComponent#processInternal(jeib.core.JEibEventSource, java.lang.Object)
	 */
	public void processInternal(JEibEventSource source, Object value) {
		if (value == null) return; // ignore invalid input
		// Types not listed here count as low and so dispatch nothing.
		boolean crntValue = false;
		if (value instanceof IValue)
			crntValue = ((IValue)value).booleanValue();
		else if (value instanceof Boolean)
			crntValue = ((Boolean)value).booleanValue();
		else if (value instanceof Number)
			crntValue = (((Number)value).intValue() != 0);
		// Every high input dispatches, including repeats. Low inputs never produce an event.
		if (crntValue == FValue.booleanValue()) // propagate only if the input is high
			dispatchEvent(FValue);
	}

	/**
	 * Sets the properties of this component; there are none.
	 * 
	 * @see jeib.core.JEibComponent#setProperties(java.util.Properties)
	 */
	public void setProperties(Properties props) {
	}
}
