package jeib.core;

import java.util.Properties;

/**
 * <center>Title: <b>JEibConnectedListener</b>
 * &nbsp;&nbsp;-&nbsp; Description: <b> component that consume events and may expect an initial state
 * after connecting</b>&nbsp;&nbsp;</center>
 */
public interface JEibConnectedListener extends JEibEventListener {

	/**
	 * prepare connection to the given driver/port
	 *
	 * @param driverName
	 * @param source
	 */
	public abstract void connectTo(String driverName, JEibEventSource source);


	/**
	 * trigger reading value from wire/driver
	 *
	 * @param parameter
	 */
	public abstract void initialize(Object parameter);

	/**
	 * set configuration options to JEIB standard components
	 *
	 * @param options
	 */
	public abstract void setProperties(Properties options);

}
