import java.awt.event.ActionEvent;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;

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
	public Virtual_panel(String nodename, String nid, ClientDaemon cc, int index, Properties params)
	{
		super(nodename, nid, params);

		// Passes 1 when the type property is "modbus" in any case and 0 otherwise, including when
		// it is missing. These match CVirtualNode.TAG_MODBUS and TAG_VIRTUAL.
		GL_EisObj = cc.getNodePool().remVirtualNode( this, nid, index, 
				("modbus".equalsIgnoreCase(params.getProperty(IpasDefaults.CPROP_TYPE)) ? 1 : 0));	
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
				String setValue = GL_Value.getText();
				GL_EisObj.transmitValue(CBObjTable.getClientDaemon(), setValue);
			}
		} catch (Exception e) {
			// transmission errors are ignored
		}
	}
	
}
