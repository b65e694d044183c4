/*
 * Binds one node of type code 6 to the inherited text row; the panel receives the node's updates,
 * and pressing Set sends the typed text.
 */
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;

public class EIS6_panel extends EIS_setpanel {

	/** Konstruktor Eis6_panel
	 * @param EisObjID EIB-ID
	 *
	 */
	public  EIS6_panel(String name, String EisObjID, ClientDaemon pDaemon, Properties prop) {
		super(name, EisObjID, prop);
		//register node
		this.GL_EisObj = pDaemon.getNodePool().remNode(this, EisObjID, 6, FAccessMode, FPollTime);
	} // end Eis6_panel

	public void actionPerformed(ActionEvent e){
		try {
		// Sends only while interactive and only for the Set button; a failed send opens a modal
		// dialog that names the text.
		if (FIsInteractive && (e.getSource() == GL_Set)) {
			try{
				GL_EisObj.transmitValue(CBObjTable.getClientDaemon(),GL_Value.getText());
			  } catch (Exception ex){ new ErrorDialog(new Frame(),"EIB-Info",GL_Value.getText() + ": is not a valid integer value",true).show(); };
		}
		} catch (Exception ex){ };
	} // end actionPerformed

} // end Eis6_panel Class Definition
