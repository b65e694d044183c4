package jeib.builtin.gate;

import jeib.core.JEibComponent;

/**
 * Logical NOT. This component provides a logical negation of an input as a boolean value.
 * Every input of the NOT component becomes inverted when propagating to the output. It has
 * three properties: <dl>
 * <dt>EN</dt>
 * <dd>If it is set to one, the gate inverts its input. If it is set to zero, the output
 * will be always zero. It can be also used to trigger a gate output, like when two values
 * need to be send at the same time, or none at all.</dd>
 * </dl>
 * <dl>
 * <dt>IN</dt>
 * <dd>The input of the not gate to be inverted.</dd>
 * </dl>
 * <dl>
 * <dt>Always</dt>
 * <dd>Set by the propagate property, see below.</dd>
 * </dl>
 * In its primary version, the the gate does not forward values on its output if the output
 * does not change. To forward every value independent from any changes, simply set the
 * propagate property to always.
 * 
 * 
 */
public class Not extends GenericGate {

	/**
	 * Empty Constructor.
	 */
	public Not() {
		this(null);
	}

	/**
	 * Creates a NOT gate using the supplied name.
	 * 
	 * @param name - Gate name
	 */
	public Not(String name) {
		this(name, null);
	}

	/**
	 * Creates a NOT gate using the supplied name and parent componen.
	 * 
	 * @param name - Gate name
	 * @param parent - Parent component
	 */
	public Not(String name, JEibComponent parent) {
		super(name, parent);
	}

	/**
	 * @see jeib.builtin.gate.GenericGate#getBoolValue(boolean)
	 */
	protected boolean getBoolValue(boolean crntValue) {
		// Only the incoming value is used; the other connected inputs are never read. With
		// propagation off, a repeat of the same input dispatches nothing.
		return !crntValue; // inverted input value
	}
}
