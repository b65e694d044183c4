package jeib.builtin.func;

import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;
import jeib.util.LogUtil;

/**
 * Threshold component can be used to compare an input value with an constant threshold
 * value. If the input value changes, the output may change according to the comparison
 * of that input with the threshold value. This component can take an additional input which
 * yields dynamic threshold values when different values arrive on that port.
 * 
 */
public class Threshold extends JEibSimpleComponent {
	/**
	 * Property keys read by setProperties. Each key is removed once it parses, so only unparsed or
	 * unknown keys reach the parent's setProperties.
	 */
	static final String PROP_THRESHOLD = "threshold";
	static final String PROP_HYSTERESE = "hysteresis";
	static final String PROP_LOVAL = "lowval";
	static final String PROP_HIVAL = "highval";

	private double FThreshold;
	private double FCrntValue = 0;
	private double FHysterese;
	private JEibBoolean FLowerResult;
	private JEibBoolean FHigherResult;
	private JEibEventSource FComparePort;
	private JEibEventSource FThresholdPort;

	/**
	 * Empty constructor
	 */
	public Threshold() {
		this(null, null);
	}

	/**
	 * Creates a threshold component with the supplied name.
	 * 
	 * @param name - Threshold component name
	 */
	public Threshold(String name) {
		this(name, null);
	}

	/**
	 * Creates a threshold component with the supplied name and container component.
	 * 
	 * @param name - Threshold component name
	 * @param parent - Container component
	 */
	public Threshold(String name, JEibComponent parent) {
		super(name, parent);
		FThreshold = 0;
		FHysterese = 0;
		FLowerResult = new JEibBoolean(false);
		FHigherResult = new JEibBoolean(true);
		FValue = new JEibBoolean(false); // initially lower!
		FComparePort = null;
		FThresholdPort = null;
	}

	/**
	 * Connects this object to the specified component on the given port. It is used to bind
	 * the ports of this component to the output ports of another component.
	 * 
	 * @param port - Input port id
	 * @param component - Component to connect to
	 */
	public void connectTo(String port, JEibEventSource component) {
		if (port == null || component == null)
			return;
		if (port.equalsIgnoreCase("CMP")) // dispatch to adequate input port
			FComparePort = component;
		else if (port.equalsIgnoreCase("THR"))
			FThresholdPort = component;
		super.connectTo(port, component);
	}

	/**
	 * Specifies hysteresis of the threshold operation. This is used to avoid multiple
	 * switches in the output if the input varies nearby the threshold value. Hysteresis
	 * specifies a range of a value of the input below the threshold.
	 * 
	 * @param val - Hysteresis value
	 */
	public void setHysteresis(double val) {
		FHysterese = val;
	}

	/**
	 * Sets the threshold level.
	 * 
	 * @param val - Threshold value
	 */
	public void setThreshold(double val) {
		FThreshold = val;
	}

	/**
	 * Reads and sets properties of this component
	 * 
	 * @param props - Properties of this component
	 */
	public void setProperties(Properties props) {
		try {
			if (props.containsKey(PROP_THRESHOLD)) {
				try {
					// If parsing fails, the previous threshold stays and the key is left in props,
					// so it is passed on to the parent unchanged.
					FThreshold = Double.parseDouble(props.getProperty(PROP_THRESHOLD));
					props.remove(PROP_THRESHOLD);
				} catch (Exception ex) {
				}
			}
			if (props.containsKey(PROP_HYSTERESE)) {
				try {
					FHysterese = Double.parseDouble(props.getProperty(PROP_HYSTERESE));
					props.remove(PROP_HYSTERESE);
				} catch (Exception ex) {
				}
			}
			if (props.containsKey(PROP_LOVAL)) {
				try {
					FLowerResult.assign(props.getProperty(PROP_LOVAL));
					props.remove(PROP_LOVAL);
				} catch (Exception ex) {
				}
			}
			if (props.containsKey(PROP_HIVAL)) {
				try {
					FHigherResult.assign(props.getProperty(PROP_HIVAL));
					props.remove(PROP_HIVAL);
				} catch (Exception ex) {
				}
			}
			super.setProperties(props);
		} catch (Exception e) {
			LogUtil.alert("[P2Regler.setProperties] " + e.getMessage());
		}
	}

	/**
	 * Performs the threshold operation.
	 * 
	 * @param source - Input port
	 * @param value - Input value
	 */
	protected void processInternal(JEibEventSource source, Object value) {
		// The enable port is checked first, so enable events are handled even while disabled, and
		// the text filter below does not apply to them.
		if (source != null && source.equals(FEnablePort)) {
			if ((((IValue) value).booleanValue() == FEnableState)) {
				// When enabled, this reads the compare port's current value instead of the value
				// that just arrived. Within the hysteresis band the previous output is kept.
				FCrntValue = ((IValue) FComparePort.getValue()).floatValue(); // direct access to compare output			
				// check, if the signal raises or drops below a certain threshold
				if (FCrntValue >= FThreshold)
					FValue.assign(FHigherResult);
				else if (FCrntValue <= FThreshold - FHysterese)
					FValue.assign(FLowerResult);
			} else {
				// When disabled, the output is forced to false, not to the configured low result.
				FValue.assign(false);
			}
			// Enable events always dispatch, even if the output did not change.
			dispatchEvent(FValue);
		} else if (FEnabled && !"X".equals(((IValue) value).toString())) {
			// Compare and threshold events update their stored number and then re-evaluate. Events
			// from any other port, or whose text is "X", change nothing.
			if (source.equals(FComparePort)) {
				FCrntValue = ((IValue) value).floatValue();
			} else if (source.equals(FThresholdPort))
				FThreshold = ((IValue) value).floatValue();
			else
				return;
			// check, if the signal raises or drops below a certain threshold
			if (FCrntValue >= FThreshold) {
				// With threshold 20 and hysteresis 2, an input of 20 or more gives the high result
				// and 18 or less gives the low result. Anything in between keeps the last output
				// and dispatches nothing.
				FValue.assign(FHigherResult);
				dispatchEvent(FValue);
			} else if (FCrntValue <= FThreshold - FHysterese) {
				FValue.assign(FLowerResult);
				dispatchEvent(FValue);
			}
		}
	}
}
