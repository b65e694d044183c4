package jeib.core;

import java.util.EventListener;

/**
 * <center>Title: <b>JEibEventListener</b>
 * &nbsp;&nbsp;-&nbsp; Description: <b>EventHandler
 * interface</b>&nbsp;&nbsp;</center>
 */
public interface JEibEventListener extends EventListener {

	/**
	 * process value corresponding to given source
	 *
	 * @param evt
	 */
	public abstract void processEvent(JEibEvent evt);
}
