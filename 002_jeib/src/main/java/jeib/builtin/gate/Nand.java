package jeib.builtin.gate;

import jeib.core.JEibComponent;

/**
 * Logical NAND. This component provides a logical NAND as a building block. When having
 * two or more inputs, like
 * 
 * <pre>
 *            
 *                     out
 *                    -----
 *             a    &lt;        &gt;
 *            -----&lt;  NAND  &gt;-----
 *             b    &lt;        &gt;
 *            ------&lt;      &gt;
 * </pre>
 * 
 * A Nand will output a zero if and only if all its inputs are one.
 * <table align="center" border="1">
 * <caption>Operation of NAND</caption>
 * <thead>
 * <th>
 * <ul>
 * <li>
 * a</li>
 * <li>
 * b</li>
 * <li>
 * out</li>
 * </ul>
 * </th>
 * </thead> <tbody>
 * <tr>
 * <td>
 * <ul>
 * <li>
 * 0</li>
 * <li>
 * 0</li>
 * <li>
 * 1</li>
 * </ul>
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>
 * <ul>
 * <li>
 * 0</li>
 * <li>
 * 1</li>
 * <li>
 * 1</li>
 * </ul>
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>
 * <ul>
 * <li>
 * 1</li>
 * <li>
 * 0</li>
 * <li>
 * 1</li>
 * </ul>
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>
 * <ul>
 * <li>
 * 1</li>
 * <li>
 * 1</li>
 * <li>
 * 0</li>
 * </ul>
 * </td>
 * </tr>
 * </tbody>
 * </table>
 * The gate does have three properties: <dl>
	 * <dt>EN</dt>
	 * <dd>If it is set to one, the gate behaves as if it is described in the table above. If
 * it is set to zero, the output will be always zero. It can be also used to trigger a gate
 * output, like when two values need to be send at the same time, or none at all.</dd>
 * <dt>Ports</dt>
 * <dd>The gate may have two or more inputs. If there is only one input, the functionality
 * of the gate equals to the "one" component, it acts like zero or one gate, depending on
 * its enabled state and the input value.</dd>
 * <dt>Always</dt>
 * <dd>Set by the propagate property, see below.</dd></dl> In its primary version, the the
 * gate does not forward values on its output if the output does not change. To forward
 * every value independent from any changes, simply set the propagate property to always.
 * 
 * 
 * @see jeib.builtin.gate.And
 * @see jeib.builtin.gate.Nor
 * @see jeib.builtin.gate.Or
 * 
 * 
 */
public class Nand extends GenericGate {

	/**
	 * Empty Constructor.
	 */
	public Nand() {
		this(null);
	}

	/**
	 * Creates a NAND gate using the supplied name.
	 * 
	 * @param name - Gate name
	 */
	public Nand(String name) {
		this(name, null);
	}

	/**
	 * Creates a NAND gate using the supplied name and parent component.
	 * 
	 * @param name - Gate name
	 * @param parent - Parent component
	 */
	public Nand(String name, JEibComponent parent) {
		super(name, parent);
	}

	/**
	 * @see jeib.builtin.gate.GenericGate#getBoolValue(boolean)
	 */
	protected boolean getBoolValue(boolean crntValue) {
		// A low incoming value gives high at once, without reading the other inputs.
		if (!crntValue)
			return true; // abort if current value is already low
		// Stays low unless some input is low. With no inputs, a high incoming value gives low.
		boolean result = false;
		for (int i = 0; i < FInputs.size(); i++) { // parse all inputs for low state (one value is enough)
			result = !getValueOf(i); // invert current input value
			// One low input is enough for a high result. An input with a null value counts as low.
			if (result)
				break; // abort, if the input value is already low
		}
		return result;
	}
}
