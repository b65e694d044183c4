package jeib.builtin.gate;

import jeib.core.JEibComponent;

/**
 * Logical OR. This component provides a logical OR as a building block. When having two or
 * more inputs, like
 * 
 * <pre>
 *            
 *                     out
 *                    -----
 *             a    &lt;       &gt;
 *            -----&lt;  OR   &gt;-----
 *             b    &lt;       &gt;
 *            ------&lt;     &gt;
 * </pre>
 * 
 * the output will have the following behavior
 * <table align="center" border="1">
 * 	<thead>
 * 		<tr>
 * 			<td><b>a</b></td>
 * 			<td><b>b</b></td>
 * 			<td><b>out</b></td>
 * 		</tr>
 * 	</thead><tbody>
 *		<tr>
 *			<td>0</td>
 *			<td>0</td>
 *			<td>0</td>
 *		</tr>
 *		<tr>
 *			<td>0</td>
 *			<td>1</td>
 *			<td>1</td>
 *		</tr>
 *		<tr>
 *			<td>1</td>
 *			<td>0</td>
 *			<td>1</td>
 *		</tr>
 *		<tr>
 *			<td>1</td>
 *			<td>1</td>
 *			<td>1</td>
 *		</tr>
 * 	</tbody>
 * </table>
 * 
 * The gate does have three properties: 
 * <dl>
 * 	<dt>EN</dt>
 * 	<dd>If it is set to one, the gate behaves as if it is described in the table above.
 * If it is set to zero, the output will be always zero. It can be also used to trigger a
 * gate output, like when two values need to be send at the same time, or none at all.</dd>
 * 	<dt>Ports</dt>
 * 	<dd>The gate may have two or more inputs. If there is only one input, the functionality
 * of the gate equals to the "one" component, it acts like zero or one gate, depending on its
 * enabled state and the input value.</dd>
 * 	<dt>Always</dt>
 * 	<dd>Set by the propagate property, see below.</dd>
 * </dl>
 * </p><p>
 * In its primary version, the the gate does not forward values on its output if the output
 * does not change. To forward every value independent from any changes, simply set the
 * propagate property to always.
 * </p>
 * 
 * 
 * @see jeib.builtin.gate.And
 * @see jeib.builtin.gate.Nand
 * @see jeib.builtin.gate.Nor
 * 
 */
public class Or extends GenericGate {

	/**
	 * Empty Constructor.
	 */
	public Or() {
		this(null);
	}

	/**
	 * Creates a OR gate using the supplied name.
	 * 
	 * @param name - Gate name
	 */
	public Or(String name) {
		this(name, null);
	}

	/**
	 * Creates a OR gate using the supplied name and parent component.
	 * 
	 * @param name - Gate name
	 * @param parent - Parent component
	 */
	public Or(String name, JEibComponent parent) {
		super(name, parent);
	}

	/**
	 * @see jeib.builtin.gate.GenericGate#getBoolValue(boolean)
	 */
	protected boolean getBoolValue(boolean crntValue) {
		// A high incoming value gives high without reading the other inputs.
		if (crntValue)
			return true; // abort if current value is already high (shortcut)
		boolean result = false;
		// Reads each connected input's current value. With no inputs, a low incoming value gives
		// low.
		for (int i = 0; i < FInputs.size(); i++) { // parse all inputs for high state (one value is enough)
			// An input with a null value counts as low.
			result = getValueOf(i);
			if (result)
				break; // abort, if the input value is already high		
		}
		return result;
	}
}
