package jeib.builtin.gate;

import java.util.Properties;
import java.util.Vector;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;
import jeib.util.LogUtil;

/**
 * A basic gate implementation with some additional gate-related functionality.
 * 
 */
abstract class GenericGate extends JEibComponent {

	/**
	 * Every non-EN source, in connection order. Indices here are what getValueOf uses. Connecting
	 * the same source twice adds it twice.
	 */
	protected Vector FInputs = new Vector();
	protected JEibBoolean FValue = new JEibBoolean();
	protected volatile boolean FPropagateAlways = false; // if true, every result is forwarded, not only changes

	/**
	 * Empty Constructor.
	 */
	public GenericGate() {
		this(null);
	}

	/**
	 * Creates a gate using the supplied name.
	 * 
	 * @param name - Gate name
	 */
	public GenericGate(String name) {
		this(name, null);
	}

	/**
	 * Creates a gate using the supplied name and parent component.
	 * 
	 * @param name - Gate name
	 * @param parent - Parent component
	 */
	public GenericGate(String name, JEibComponent parent) {
		super(name, parent);
	}

	/**
	 * Connects this object to the specified component on the given port. It is used to bind
	 * the ports of this component to the output ports of another component. All input ports
	 * are collected in a list, whereas the enable port is set individually. 
	 * 
	 * @param port - Input port id
	 * @param component - Component to connect to
	 */
	public void connectTo(String port, JEibEventSource component) {
		if (component != null) {
			// A null port name counts as a normal input. Only "EN", in any case, is kept out of
			// the list.
			if (port == null || !port.equalsIgnoreCase("EN"))
				FInputs.addElement(component);
			super.connectTo(port, component);
		}
	}

	/**
	 * @see jeib.core.JEibComponent#disconnect()
	 */
	public void disconnect() {
		// Only the input list is cleared here.
		FInputs.clear();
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
	 * Performs the notification of input value changes. The input value is converted to
	 * a boolean value. The value check is abstract and must be specified in derived 
	 * components.
	 * 
	 * @see jeib.core.JEibComponent#processInternal(jeib.core.JEibEventSource, java.lang.Object)
	 */
	public void processInternal(JEibEventSource source, Object value) {
		if (value == null) return; // ignore invalid input
		// Values that are neither IValue nor Boolean skip getBoolValue and yield low. For Not,
		// such input gives low, not the inverse.
		boolean crntValue = false; // other value types always yield a low result
		if (value instanceof IValue)
			crntValue = getBoolValue(((IValue)value).booleanValue());
		else if (value instanceof Boolean)
			crntValue = getBoolValue(((Boolean)value).booleanValue());
		// By default an event is dispatched only when the boolean result differs from the last
		// output.
		if (FPropagateAlways || crntValue != FValue.booleanValue()) { // check, if value changed (by default)
			FValue.assign(crntValue);
			dispatchEvent(FValue);
		}
	}

	/**
	 * Abstract method to calculate and get the boolean value of this gate based on the
	 * current value and calculation mode.
	 * 
	 * @param value - Current value of this input
	 * @return Boolean value
	 */
	protected abstract boolean getBoolValue(boolean value);

	/**
	 * Returns the boolean value for the specified input.
	 * 
	 * @param index - Index of the input
	 * @return Boolean value
	 */
	protected boolean getValueOf(int index) {
		Object val = ((JEibEventSource)FInputs.elementAt(index)).getValue();
		// Inputs must supply an IValue or null. Null counts as low, and any other type throws
		// ClassCastException.
		return (val != null ? ((IValue)val).booleanValue() : false);
	}

	/**
	 * Sets the update mode of patch. If enabled, notification will always be sent after an
	 * event occurs. Otherwise, when set to disabled, the gate will return an event only if
	 * the output value has changed.
	 * 
	 * @param update - Update mode (yes/no)
	 */
	public void setPropagateAlways(boolean update) {
		FPropagateAlways = update;
	}

	/**
	 * Sets the properties of this component based on the specified properties.
	 * 
	 * @see jeib.core.JEibComponent#setProperties(java.util.Properties)
	 */
	public void setProperties(Properties props) {
		try {
			if (props.containsKey("propagate")) {
				// Any value other than "always", in any case, turns propagation off.
				setPropagateAlways("always".equalsIgnoreCase(props.getProperty("propagate")));
			}
		} catch (Exception e) {
			LogUtil.alert("[GenericGate.setProperties] " + e.getMessage());
		}
	}
}
