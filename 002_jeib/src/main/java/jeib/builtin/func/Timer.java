package jeib.builtin.func;

import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.core.api.client.CBISConst;
import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;
import jeib.core.types.JEibFloat;
import jeib.core.types.JEibInteger;
import jeib.core.types.JEibString;
import jeib.thread.TimerTask;
import jeib.util.LogUtil;

/**
 * The timer component runs for a certain amount of time when it is triggered. It returns
 * a running value during the running time, and a stopped value after that. If it is
 * triggered before it has stopped - depending on its configuration - it can be stopped
 * immediately and restarted again. If the reset signal is provided on the reset input, it
 * stops the timer running state.
 * 
 */
public class Timer extends JEibSimpleComponent {
	protected IValue FRunningValue;
	protected IValue FStoppedValue;
	protected JEibEventSource FTriggerPort;
	protected JEibEventSource FResetPort;
	/**
	 * Accepts 1 to 15 through "eis". Only 5, 9, 6, 10, 11, 14 and 15 change the value type; other
	 * codes keep boolean values.
	 */
	protected short FDataType = 1;
	protected long FPeriod;
	protected boolean FRetrigger;
	protected TimerTask FTask;

	/**
	 * Empty Constructor.
	 */
	public Timer() {
		this(null, null);
	}

	/**
	 * Creates a timer component using the supplied name.
	 * 
	 * @param name - Timer component name
	 */
	public Timer(String name) {
		this(name, null);
	}

	/**
	 * Creates a timer component using the supplied name and parent component.
	 * 
	 * @param name - Timer component name
	 * @param parent - Parent component
	 */
	public Timer(String name, JEibComponent parent) {
		super(name, parent);
		FStoppedValue = new JEibBoolean(false);
		FRunningValue = new JEibBoolean(true);
		// The output shares the stopped-value instance instead of holding a copy.
		FValue = FStoppedValue; // initially stopped
		FTriggerPort = null;
		FResetPort = null;
		FPeriod = 1000L; // [ms], default
		FRetrigger = false; // don't retrigger immediately
		FTask = null; // timer not yet running
	}

	public synchronized void setPeriod(long millis) {
		FPeriod = millis;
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
		if (port.equalsIgnoreCase("IN")) // dispatch to adequate input port
			FTriggerPort = component;
		else if (port.equalsIgnoreCase("RST"))
			FResetPort = component;
		super.connectTo(port, component);
	}

	/**
	 * Resets the timer to its default stop value.
	 */
	public synchronized void reset() {
		if (FTask != null) {
			FTask.cancel(); // stop timer by removing task from scheduler
			FTask = null;
		}
		FValue = FStoppedValue;
		dispatchEvent(); // timer was stopped
	}

	/**
	 * Returns true, if timer is still running and counting time, false otherwise.
	 * 
	 * @return true, if running
	 */
	public boolean isRunning() {
		return (FTask != null);
	}

	/**
	 * Triggers the timer to start.
	 */
	protected synchronized void trigger() {
		// The running value is dispatched before the task is scheduled. Exceptions from scheduling
		// are swallowed.
		try {
			FValue = FRunningValue; // start timer
			dispatchEvent();
			FTask = new TimeAction();
			jeib.thread.Timer.getInstance().schedule(FTask, FPeriod);
		} catch (Exception e) {
		}
	}

	/**
	 * Performs the notification of input value changes.
	 * 
	 * @param source - Input port
	 * @param value - Input value
	 */
	protected synchronized void processInternal(JEibEventSource source, Object value) {
		if (!FEnabled)
			return;
		if (FTriggerPort != null && source.equals(FTriggerPort)) {
			boolean isOn = false; // check on/off value always, independent of status or retrigger
			if (value instanceof IValue)
				isOn = ((IValue)value).booleanValue();
			else if (value instanceof Boolean)
				isOn = ((Boolean)value).booleanValue();
			else if (value instanceof Number)
				isOn = (((Number)value).intValue() != 0);
			if (isOn) {
				// With retrigger, an on event restarts a full period and dispatches the running
				// value again. Without it, on events while running are ignored and the period is
				// not extended.
				if (FTask != null && FRetrigger) {
					FTask.cancel(); // stop immediately and retrigger
					FTask = null;
				}
				if (FTask == null)
					trigger();
			} else {
				// An off event ends the run early. When idle, it dispatches nothing.
				if (FTask != null) { // stop immediately
					FTask.cancel();
					FTask = null;
					FValue = FStoppedValue;
					dispatchEvent();
				}
			}
		} else if (FTask != null && FResetPort != null && source.equals(FResetPort)) {
			// Reset events are only looked at while a task is running. When idle they have no
			// effect.
			boolean doReset = false; // check on/off value always, independent of status or retrigger
			if (value instanceof IValue)
				doReset = ((IValue)value).booleanValue();
			else if (value instanceof Boolean)
				doReset = ((Boolean)value).booleanValue();
			else if (value instanceof Number)
				doReset = (((Number)value).intValue() != 0);
			if (doReset)
				reset(); // still running => stop immediately
		}
	}

	/**
	 * Sets the properties of this component based on the specified properties.
	 * 
	 * @param props - Timer properties
	 */
	public void setProperties(Properties props) {
		try {
			if (props.containsKey("duration")) {
				try {
					long mult = 1;
					String val = props.getProperty("duration");
					// The last character selects the unit, and bare numbers are milliseconds. "2m"
					// gives 2 * 60000 = 120000 ms, and "90" gives 90 ms. An empty or unparsable
					// value throws here and keeps the old period.
					char last = val.charAt(val.length() - 1);
					if (last == 'h') {
						mult = 3600000;
						val = val.substring(0, val.length() - 1);
					} else if (last == 'm') {
						mult = 60000;
						val = val.substring(0, val.length() - 1);
					} else if (last == 's') {
						mult = 1000;
						val = val.substring(0, val.length() - 1);
					}
					// The multiplication is done in long, so even the largest int in hours fits.
					setPeriod(mult * Integer.parseInt(val));
				} catch (Exception ex) {
				}
			}
			if (props.containsKey("eis")) {
				try {
					short eis = (short)Integer.parseInt(props.getProperty("eis"));
					// Codes outside 1 to 15 are ignored and the previous type is kept.
					if (eis > 0 && eis < 16)
						FDataType = eis;
				} catch (Exception ex) {
				}
			}
			if (props.containsKey("retrigger")) { // must be explicitly enabled, otherwise: ignore
				// Any text other than "true", in any case, turns retrigger off.
				FRetrigger = "TRUE".equalsIgnoreCase(props.getProperty("retrigger"));
			}
			String sRunningValue = props.getProperty("runValue", "1"); // specific default text for scenario
			String sStoppedValue = props.getProperty("stopValue", "0"); // specific default text for scenario
			// value types depend on the configured data type, boolean otherwise
			switch (FDataType) {
				case CBISConst.EIS5:
				case CBISConst.EIS9:
					FRunningValue = new JEibFloat();
					FStoppedValue = new JEibFloat();
				break;
				case CBISConst.EIS6:
				case CBISConst.EIS10:
				case CBISConst.EIS11:
				case CBISConst.EIS14:
					FRunningValue = new JEibInteger();
					FStoppedValue = new JEibInteger();
				break;
				case CBISConst.EIS15:
					FRunningValue = new JEibString();
					FStoppedValue = new JEibString();
				break;
			}
			// Assigned after the type is chosen, so the text is converted by the value type in
			// use.
			FRunningValue.assign(sRunningValue);
			FStoppedValue.assign(sStoppedValue);
			super.setProperties(props);
		} catch (Exception e) {
			LogUtil.alert("[Timer.setProperties] " + e.getMessage());
		}
	}

	/**
	 * Private class TimeAction for TimerTask
	 */
	class TimeAction extends TimerTask {
		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// The task is cleared only after dispatching, so isRunning still reports true while
			// listeners handle the stopped event. A task stopped or replaced meanwhile does
			// nothing, and one a listener starts is kept.
			synchronized (Timer.this) {
				if (FTask != this)
					return;
				FValue = FStoppedValue; // timer stopped
				dispatchEvent();
				if (FTask == this)
					FTask = null; // finish task, not running any longer
			}
		}
	}
}
