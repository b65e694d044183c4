/*
 * Binds one node of type code 9 to the inherited text row; the panel listens for its updates, and
 * pressing Set sends the text.
 */
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;

public class EIS9_panel extends EIS_setpanel {

	/** Konstruktor Eis9_panel
	 * @param EisObjID EIB-ID
	 *
	 */
	public  EIS9_panel(String name, String EisObjID, ClientDaemon pDaemon, Properties prop) {
		// The base constructor must run first because it fills FAccessMode and FPollTime, which
		// the registration below passes on.
		super(name, EisObjID, prop);
		//register node
	  this.GL_EisObj = pDaemon.getNodePool().remNode(this,EisObjID, 9, FAccessMode, FPollTime);
	} // end Eis9_panel

	public void actionPerformed(ActionEvent e){
		try {
			if (e.getSource() == GL_Set) {
				try{
					GL_EisObj.transmitValue(CBObjTable.getClientDaemon(),GL_Value.getText());
				  } catch (Exception ex){ new ErrorDialog(new Frame(),"EIB-Info",GL_Value.getText() + ": is not a valid float value",true).show(); };
			}
		} catch (Exception ex){ };
	} // end actionPerformed

} // end Eis9_panel class definition.
