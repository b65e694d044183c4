package jeib.builtin.gate;

import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;

/**
 * 0/1 gate. This component provides output for some other gates. It will simply output a
 * zero if and only if a low value has come in from an other component. The component may
 * be efficiently used to make a "when" type. Having a falling edge, the gate will output a
 * zero:
 * 
 * <pre>
 *            
 *                     out
 *                    -----
 *             x    &lt;        &gt;
 *            -----&lt;  ZERO  &gt;-----
 *                 1 &lt;        &gt;
 *            --------&lt;      &gt;
 * </pre>
 * 
 * </p>
 * 
 * 
 */
public class Zero extends JEibComponent {
	protected JEibEventSource FInput;
	/**
	 * Never changed, so getValue always reports low and every dispatch sends this same instance.
	 */
	protected JEibBoolean FValue = new JEibBoolean(false); // more performance: predefined value/instance

	/**
	 * Empty Constructor.
	 * 
	 */
	public Zero() {
		this(null, null);
	}

	/**
	 * Creates a 0 component with the supplied name.
	 * 
	 * @param name - Gate name
	 */
	public Zero(String name) {
		this(name, null);
	}

	/**
	 * Creates a 0 component with the supplied name and parent component.
	 * 
	 * @param name - Gate name
	 * @param parent - Parent component
	 */
	public Zero(String name, JEibComponent parent) {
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
	 * as a low input arrives. The input is converted to a boolean value.
	 * 
	 * @see jeib.core.JEibComponent#processInternal(jeib.core.JEibEventSource, java.lang.Object)
	 */
	public void processInternal(JEibEventSource source, Object value) {
		if (value == null) return; // ignore invalid input
		// Starts high, so types not listed here count as high and dispatch nothing.
		boolean crntValue = true;
		if (value instanceof IValue)
			crntValue = ((IValue)value).booleanValue();
		else if (value instanceof Boolean)
			crntValue = ((Boolean)value).booleanValue();
		else if (value instanceof Number)
			crntValue = (((Number)value).intValue() != 0);
		// Every low input dispatches, including repeats. High inputs never produce an event.
		if (crntValue == FValue.booleanValue()) // propagate only if the input is low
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
