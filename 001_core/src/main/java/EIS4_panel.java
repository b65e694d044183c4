import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;

public class EIS4_panel extends EIS_setpanel {

	/** Konstruktor Eis4_panel
	 * @param EisObjID EIB-ID
	 *
	 */
	public  EIS4_panel(String name, String EisObjID, ClientDaemon pDaemon, Properties prop) {
		super(name, EisObjID, prop);
		//register node
		this.GL_EisObj = pDaemon.getNodePool().remNode(this, EisObjID, 4, FAccessMode, FPollTime);
	} // end Eis4_panel

	public void actionPerformed(ActionEvent e){
		//prüft ID nicht
			try{
				// The text is sent unchecked. Any failure to send is reported in a modal dialog as
				// an invalid yyyy-mm-dd value.
				GL_EisObj.transmitValue(CBObjTable.getClientDaemon(),GL_Value.getText());
			  } catch (Exception ex){ new ErrorDialog(new Frame(),"EIB-Info",GL_Value.getText() + ": is not a valid yyyy-mm-dd value",true).show(); };
	} // end actionPerformed

} // end Eis4_panel class definition
