import java.awt.event.ActionEvent;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.CVirtualNode;

/*****
 *
 *	implementation of virtual to EIB object connector class
 *
 *****/

public class Virtual_panel extends EIS_setpanel {


/*****
 *
 *	CONSTRUCTORS
 *
 *****/

	/*****
	 *
	 * 	Constructor
	 *
	 *****/
	public Virtual_panel(String nodename, String nid, ClientDaemon client, int eisClass, Properties params)
	{
		super(nodename, nid, params);

		// Passes TAG_MODBUS when the type property is "modbus" in any case and TAG_VIRTUAL
		// otherwise, including when it is missing.
		GL_EisObj = client.getNodePool().remVirtualNode( this, nid, eisClass, 
				("modbus".equalsIgnoreCase(params.getProperty(IpasDefaults.CPROP_TYPE)) ? CVirtualNode.TAG_MODBUS : CVirtualNode.TAG_VIRTUAL));	
	}



/*****
 *
 *	Listeners and EVENT handler methods
 *
 *****/

	/*****
	 *
	 *  Handle actions
	 *
	 *****/

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		try { 
			// Only the Set button transmits, and the text field's content is sent unchanged.
			if (evt.getSource() == GL_Set) {
				GL_EisObj.transmitValue(CBObjTable.getClientDaemon(), GL_Value.getText());
			}
		} catch (Exception e) {
			// transmission errors are ignored
		}
	}
	
}
