import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;

public class EIS3_panel extends EIS_setpanel {

	/** Konstruktor Eis3_panel
	 * @param EisObjID EIB-ID
	 *
	 */
	public  EIS3_panel(String name, String EisObjID, ClientDaemon pDaemon, Properties prop) {
		super(name, EisObjID, prop);
		//register node
		GL_EisObj = pDaemon.getNodePool().remNode(this, EisObjID, 3, FAccessMode, FPollTime);
	} // end Eis3_panel

	public void actionPerformed(ActionEvent e){
		//prüft id nicht
		try{
			// The text is sent unchecked. Any failure to send is reported in a modal dialog as an
			// invalid time value.
			GL_EisObj.transmitValue(CBObjTable.getClientDaemon(),GL_Value.getText());
		 } catch (Exception ex){ new ErrorDialog(new Frame(),"EIB-Info",GL_Value.getText() + ": is not a valid time value",true).show(); };
	} // end actionPerformed

} // end Eis3_panel Class Definition
