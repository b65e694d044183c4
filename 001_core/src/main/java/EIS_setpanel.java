/*
 * Base for the single-value panels. It adds a text field to the value column and, when
 * interactive, a Set button whose clicks reach the subclass actionPerformed. The properties
 * constructor reads the flags, access mode bits, colours and poll time, then applies the
 * interactive state. showValue refreshes the field from GL_EisObj each time the node reports an
 * event or a status.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import jeib.core.api.client.INodeAccess;

public abstract class EIS_setpanel extends EIS_panel implements ActionListener {

	protected TextField GL_Value = new TextField();
	// fallsOneObjectInteractive
	protected Button GL_Set = null;
	/**
	 * Edit colours apply while interactive and view colours while read-only; the properties
	 * constructor can replace both pairs.
	 */
	protected Color FFgEditColor = Color.black;
	protected Color FBgEditColor = Color.white;
	protected Color FFgViewColor = Color.black;
	protected Color FBgViewColor = Color.lightGray;

	/** Konstruktor Eis_setpanel
	 * @see <code>EIS_panel</code>
	 *
	 */
	public EIS_setpanel(String name, String EisObjID) {
		super(name, EisObjID);
		//show current value
		GL_Value.setText("wait...");
		GL_Value.setBackground(FBgEditColor);
		GL_ValuePanel.add(GL_Value);
		validate();
	} // end konstruktor Eis_setpanel

	public EIS_setpanel(String name, String EisObjID, Properties prop) {
		super(name, EisObjID);
		// Bedienelemente anzeigen
		FIsInteractive = prop.getProperty(IpasDefaults.CPROP_SET).equals("1");
		// Gruppenobjekt
		FIsGroupObject = prop.getProperty(IpasDefaults.CPROP_GROUP).equals("1");
		// abfragen
		if (prop.get(IpasDefaults.CPROP_RDREQUEST).equals("1")) FAccessMode |= INodeAccess.MODE_RDREQUEST;
		// auch write überwachen (vergleichen)
		if (prop.get(IpasDefaults.CPROP_PEEK).equals("1")) FAccessMode |= INodeAccess.MODE_PEEKVAL;
		// Farben übernehmen
		try {
			// Colour values are read after a one-character prefix as hex: "#FF0000" gives
			// "FF0000", which is 0xFF0000, red. A missing or malformed value keeps the default.
			FFgViewColor = new Color(Integer.parseInt(prop.getProperty(IpasDefaults.CPROP_FGVIEW).substring(1),16));
		} catch(Exception e){ /*use defaults*/}
		try {
			FBgViewColor = new Color(Integer.parseInt(prop.getProperty(IpasDefaults.CPROP_BGVIEW).substring(1),16));
		} catch(Exception e){ /*use defaults*/}
		try {
			FFgEditColor = new Color(Integer.parseInt(prop.getProperty(IpasDefaults.CPROP_FGEDIT).substring(1),16));
		} catch(Exception e){ /*use defaults*/}
		try {
			FBgEditColor = new Color(Integer.parseInt(prop.getProperty(IpasDefaults.CPROP_BGEDIT).substring(1),16));
		} catch(Exception e){ /*use defaults*/}
		try {
			// Poll time stays 0 unless an integer is given.
			FPollTime = Integer.parseInt(prop.getProperty(IpasDefaults.CPROP_POLL));
		} catch(Exception e){ /*use defaults*/}

		//show current value
		GL_Value.setText("wait...");
		GL_Value.setBackground(FBgEditColor);
		GL_Value.setForeground(FFgEditColor);
		GL_ValuePanel.add(GL_Value);
		// Runs after the field is added, so in read-only mode it can switch the field to view
		// colours and turn editing off.
		setInteractive(FIsInteractive);
	} // end konstruktor Eis_setpanel

	protected void setInteractive(boolean isInteractive){
		super.setInteractive(isInteractive);
		// The null check stops repeated calls from adding a second Set button.
		if (FIsInteractive && (GL_Set == null)){
			GL_Set = new Button("Set");
			GL_Set.addActionListener(this);
			GL_SetPanel.add(GL_Set);
			GL_Value.setBackground(FBgEditColor);
			GL_Value.setForeground(FFgEditColor);
			GL_Value.setEditable(true);
		} else if (!isInteractive) {
			// Going read-only removes the button if there is one and sets the field to view
			// colours, not editable.
			if (GL_Set != null) {
				GL_SetPanel.remove(GL_Set);
				GL_Set = null;
		    }
			GL_Value.setBackground(FBgViewColor);
			GL_Value.setForeground(FFgViewColor);
			GL_Value.setEditable(false);
		}
		validate();
	} // end Set Interactiv

	// wird in Unterklassen ueberschrieben
	public void actionPerformed(ActionEvent e){
	} // end actionPerformed

	public void showValue(){
		//show Value (cast in string)
		try{
			// An unregistered (null) node or invalid data both show "no data" instead of throwing.
			if (GL_EisObj.isDataValid()) this.GL_Value.setText(GL_EisObj.getValue().toString());
			else this.GL_Value.setText("no data");
		  } catch (Exception e){ this.GL_Value.setText("no data"); };
	} // end showValue
} // end Eis_setpanel class definition
