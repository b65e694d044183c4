import java.awt.Button;
import java.awt.Color;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;
import java.util.StringTokenizer;

import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodePool;

/**
 * Dimmer row. A short press on a button switches through the ".0" node. Holding a button for 500
 * ms starts dimming through the ".1" node, and releasing it stops dimming. Only the status node
 * updates the display.
 */
public class EIS2_panel extends EIS_panel implements Runnable, KeyListener, MouseListener {
	private TextField GL_Value = new TextField();
	private Panel GL_ButtonCnt = new Panel();
	private Button GL_Up   = null;
	private Button GL_Down = null;
	private INodeAccess GL_EisObj2_0 = null; // on-off
	private INodeAccess GL_EisObj2_1 = null; // switch step code

	private Thread GL_Thread = null;
	private Button GL_PressedButton = null;
	private boolean GL_Dimming = false;

	private int FStepCode = 3; // default step code
	private Color FFgViewColor = Color.black;
	private Color FBgViewColor = Color.lightGray;

	/** Konstruktor Eis2_panel
	 *
	 *	Wenn kein Gruppenobjekt konfiguriert ist, muss eine einfache ID
	 *	uebergeben werden z.B.:
	 *		  8/1/73-on-off
	 *
	 *	Ansonsten muessen drei ID's derselben Gruppe uebergeben werden seperiert
	 *	durch ein Semikolon z.B.:
	 *		  8/1/73-on-off;8/1/77-onoff-poll;8/1/77-dim
	 *
	 */
	public EIS2_panel(String name, String iD, ClientDaemon pDaemon, Properties prop) {
		// maskierte Semikolons im iD-String durch Platzhalter ersetzen
		String EisObjID = replaceString(iD,"\\;","\u0f03")	;
		// Gruppenobjekt:
		FIsGroupObject = prop.getProperty(IpasDefaults.CPROP_GROUP).equals("1");
		// Bedienelemente anzeigen
		FIsInteractive = prop.getProperty(IpasDefaults.CPROP_SET).equals("1");
		// show wert
		FValueVisible = prop.getProperty(IpasDefaults.CPROP_STAT).equals("1");
		// abfragen
		if ((prop.get(IpasDefaults.CPROP_RDREQUEST).equals("1"))) FAccessMode |= INodeAccess.MODE_RDREQUEST;
		// auch write beobachten
		if ((prop.get(IpasDefaults.CPROP_PEEK).equals("1"))) FAccessMode |= INodeAccess.MODE_PEEKVAL;
		try {
		   // If the step code property is missing or not numeric, the default 3 stays.
		   this.FStepCode = Integer.parseInt(prop.getProperty(IpasDefaults.CPROP_STEPCODE));
		} catch(Exception e){ /*use defaults*/ }
		try {
			// The colour text is a leading character followed by hex RGB, e.g. "#FF0000" gives
			// red. Any parse failure keeps the default colour.
			FFgViewColor = new Color(Integer.parseInt(prop.getProperty(IpasDefaults.CPROP_FGVIEW).substring(1),16));
		} catch(Exception e){ /*use defaults*/}
		try {
			FBgViewColor = new Color(Integer.parseInt(prop.getProperty(IpasDefaults.CPROP_BGVIEW).substring(1),16));
		} catch(Exception e){ /*use defaults*/}
		String schalt = "";
		String switch_step = "";
		String status = "";

		if (!FIsGroupObject){
			EisObjID = EisObjID.replace('\u0f03',';');
			super.init(name, EisObjID);
			// Without a group object, the three node IDs come from one ID by suffix, e.g. "8/1/73"
			// gives "8/1/73.0", "8/1/73.1" and "8/1/73.2".
			schalt =  new String(EisObjID + ".0");
			switch_step = new String(EisObjID + ".1");
			status = new String(EisObjID + ".2");
		}
		else { // Gruppenobjekt splitten drei Parameter notwendig
			// Escaped semicolons are already the placeholder, so only real separators split. Each
			// token gets its semicolons back.
			StringTokenizer st = new StringTokenizer(EisObjID,";");
			// Anything but exactly three addresses builds only a labelled error row. No nodes are
			// registered and GL_EisObj stays null.
			if (st.countTokens() != 3){
				EisObjID = EisObjID.replace('\u0f03',';');
				super.init("Wrong ID (" + name + ") three addresses seperated by ; required",EisObjID);
				return;
			}
			schalt = new String(st.nextToken()).replace('\u0f03',';');
			switch_step = new String(st.nextToken()).replace('\u0f03',';');
			status = new String(st.nextToken()).replace('\u0f03',';');
			super.init(name,schalt);

		}
		INodePool pn = pDaemon.getNodePool();
		// Only the status node registers this panel as listener, so showValue runs on status
		// changes only.
		this.GL_EisObj2_0 = pn.remNode(null, schalt, 1, 0, FPollTime);
		this.GL_EisObj2_1 = pn.remNode(null, switch_step, 2, 0, FPollTime);
		this.GL_EisObj    = pn.remNode(this, status, 6, FAccessMode, FPollTime);
		// show current value
		this.GL_Value.setText("wait...");
		GL_Value.setBackground(FBgViewColor);
		GL_Value.setForeground(FFgViewColor);
		GL_Value.setEditable(false);
		if (FValueVisible) GL_ValuePanel.add(GL_Value);
		// button for interactive part (if editable)
		if (FIsInteractive){
			// Buttons Definieren
			this.GL_Up = new Button("/\\");
			this.GL_Down = new Button("\\/");
			GL_Up.addKeyListener(this);
			GL_Down.addKeyListener(this);
			GL_Up.addMouseListener(this);
			GL_Down.addMouseListener(this);
			GL_SetPanel.add(GL_Up);
			GL_SetPanel.add(GL_Down);
		}
		validate();
	}

	// nach 500 ms noch gedrueckt -> dimmen
	public void run(){
		// Reset before sleeping so a flag from an earlier press does not carry over.
		this.GL_Dimming = false;
		try {
		  Thread.sleep(500);
		} catch (InterruptedException e){ };
		// A release during the sleep clears GL_Thread, and a new press replaces it, so a stale
		// timer does not dim.
		this.GL_Dimming = (GL_Thread == Thread.currentThread());
		if (GL_Dimming) startDimmingObj();
	} // end run


	public void ButtonPressed(Button btn){
		// wenn lange gedrückt muss gedimmt werden
		this.GL_PressedButton = btn;
		// Each press starts its own timer thread. Only the newest one may start dimming.
		this.GL_Thread = new Thread(this);
		GL_Thread.start();
	} // end ButtonPressed

	public void ButtonReleased(Button btn){
		/* wenn nicht dimmt muss der short click geschickt werden */
		this.GL_Thread = null;
		this.GL_PressedButton = btn;
		// GL_Dimming is true only if the timer got past its sleep and dimming was sent.
		if (GL_Dimming) stopdimmingObj(); else switchObj();
	} // end buttonReleased


public void mousePressed(MouseEvent e){
	ButtonPressed((Button)(e.getSource()));
} // end mousePressed

public void mouseReleased(MouseEvent e){
	ButtonReleased((Button)(e.getSource()));
}


public void mouseClicked(MouseEvent e){
	// muss nicht sein
}
public void mouseEntered(MouseEvent e){}
public void mouseExited(MouseEvent e){}

public void keyPressed(KeyEvent e){
	// Space switches at once without the timer, so dimming is not possible from the keyboard.
	if (e.getKeyCode() == KeyEvent.VK_SPACE){
		GL_PressedButton = (Button)(e.getSource());
		switchObj(); //buttons reagieren auf SPACE
	}
 }

public void keyReleased(KeyEvent e){
}
public void keyTyped(KeyEvent e){}

/*** Solange ein Knopf gedrückt ist, dimmt das Objekt
     Wenn Button losgelassen -> Dimmen wird gestoppt
*/
private void startDimmingObj(){
	try {
		// Up sends the step code plus 8 and down sends it plain. The default 3 gives "11" and "3",
		// and step codes below 8 keep the two ranges apart. Send failures are ignored.
		if (GL_PressedButton == GL_Up) GL_EisObj2_1.transmitValue(CBObjTable.getClientDaemon(), String.valueOf((FStepCode+8)));
		else					   GL_EisObj2_1.transmitValue(CBObjTable.getClientDaemon(), String.valueOf(FStepCode));
	  } catch (Exception e){}
}

private void stopdimmingObj(){
	try{
		// Sending 0 ends the dimming started on press.
		GL_EisObj2_1.transmitValue(CBObjTable.getClientDaemon(), String.valueOf(0));
	  } catch (Exception e){}

}
private void switchObj(){
	try{
		// Up sends "1" and any other button sends "0".
		GL_EisObj2_0.transmitValue(CBObjTable.getClientDaemon(), (GL_PressedButton == GL_Up) ? "1" : "0");
	  } catch (Exception e){ }
}

public void showValue(){
	try{
		// Any exception, including a missing status node, shows "no data".
		if (FValueVisible)
		  if (this.GL_EisObj.isDataValid()) GL_Value.setText(this.GL_EisObj.getValue().toString());
		  else GL_Value.setText("no data");
	  } catch (Exception e){ GL_Value.setText("no data"); };
}
} // end Eis2_panel
