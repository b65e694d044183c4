import java.awt.Button;
import java.awt.Label;
import java.awt.Panel;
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
 * Two-address row. A short press sends over the ".0" node, and a press held for 500 ms sends over
 * the ".1" node. Up always sends "0" and down sends "1".
 */
public class EIS7_panel extends EIS_panel implements Runnable, KeyListener, MouseListener {
	private Label GL_None = new Label(" ");
	private Panel GL_ButtonCnt = new Panel();
	private Button GL_Up = null;
	private Button GL_Down = null;
	private INodeAccess GL_EisObj7_0 = null; // switch short time

	private Thread GL_Thread = null;
	private Button GL_PressedButton = null;
	private boolean GL_LongPress = false;

	/** Konstruktor Eis7_panel
	 *
	 *	Wenn kein Gruppenobjekt konfiguriert ist, muss eine einfache ID
	 *	uebergeben werden z.B.:
	 *		  8/1/74-onoff
	 *
	 *	Ansonsten muessen 2 ID's derselben Gruppe uebergeben werden seperiert
	 *	durch ein Semikolon z.B.:
	 *		  8/1/74-onoff-short_time;8/1/76-onoff-longtime;
	 *
	 */
	public EIS7_panel(String name, String iD, ClientDaemon pDaemon, Properties prop) {
		// maskierte Semikolons im iD-String durch Platzhalter ersetzen
		String EisObjID = replaceString(iD,"\\;","\u0f03");
		// Gruppenobjekt:
		FIsGroupObject = prop.getProperty(IpasDefaults.CPROP_GROUP).equals("1");
		// Bedienelemente anzeigen
		FIsInteractive = prop.getProperty(IpasDefaults.CPROP_SET).equals("1");
		String shortId = "";
		String longId = "";
		if (!FIsGroupObject){
			EisObjID = EisObjID.replace('\u0f03',';');
			super.init(name, EisObjID);
			// Without a group object, the IDs come from one ID by suffix, e.g. "8/1/74" gives
			// "8/1/74.0" and "8/1/74.1".
			shortId =  new String(EisObjID + ".0");
			longId = new String(EisObjID + ".1");
		}
		else { // Gruppenobjekt splitten zwei Parameter notwendig
			StringTokenizer sT = new StringTokenizer(EisObjID,";");
			// Exactly two addresses are required. A trailing semicolon adds no token, because
			// StringTokenizer skips empty tokens.
			if (sT.countTokens() != 2){
				EisObjID = EisObjID.replace('\u0f03',';');
				super.init("Wrong ID (" + name + ") two addresses seperated by ; required",EisObjID);
				return;
			}
			shortId = new String(sT.nextToken()).replace('\u0f03',';');
			longId = new String(sT.nextToken()).replace('\u0f03',';');
			super.init(name,shortId);
		}
		INodePool pn = pDaemon.getNodePool();
		// Both nodes are registered without a listener and with access mode and poll time 0, so
		// showValue is never triggered and stays empty.
		this.GL_EisObj7_0 = pn.remNode(null, shortId, 1, 0, 0);
		this.GL_EisObj    = pn.remNode(null, longId, 1, 0, 0);
		// Buttons Definieren
		if (FIsInteractive) {
			this.GL_Up = new Button("/\\");
			this.GL_Down = new Button("\\/");
			GL_Up.addKeyListener(this);
			GL_Down.addKeyListener(this);
			GL_Up.addMouseListener(this);
			GL_Down.addMouseListener(this);
			GL_SetPanel.add(GL_Up);
			GL_SetPanel.add(GL_Down);
	    }
	} // end Eis7_panel

	// nach 500 ms noch gedrueckt -> langer Klick
	public void run() {
		GL_LongPress = false;
		try{
		  Thread.sleep(500);
		} catch (InterruptedException e){ };
		// A release or new press during the sleep replaces GL_Thread, so only a still-held button
		// gives a long click.
		GL_LongPress = (GL_Thread == Thread.currentThread());
		if (GL_LongPress) longClick();

	} // end run

	public void ButtonPressed(Button btn) {
		// wenn lange gedrueckt -> langer Klick
		this.GL_PressedButton = btn;
		this.GL_Thread = new Thread(this);
		GL_Thread.start();
	} // end ButtonPressed

	public void ButtonReleased(Button btn){
		this.GL_Thread = null;
		this.GL_PressedButton = btn;
		// A long click was already sent by the timer, so release sends nothing more.
		if (!GL_LongPress) shortClick();
	} // end buttonReleased


public void mousePressed(MouseEvent e) {
	ButtonPressed((Button)(e.getSource()));
} // end mousePressed

public void mouseReleased(MouseEvent e) {
	ButtonReleased((Button)(e.getSource()));
} // end mouseReleased


public void mouseClicked(MouseEvent e) {
	// muss nicht sein
}

public void mouseEntered(MouseEvent e) {}
public void mouseExited(MouseEvent e) {}

public void keyPressed(KeyEvent e){
	if (e.getKeyCode() == KeyEvent.VK_SPACE){
		GL_PressedButton = (Button)(e.getSource());
		// Space always gives a short click. A long click needs the mouse.
		shortClick(); //buttons reagieren auf SPACE
	}
 }

public void keyReleased(KeyEvent e){
}
public void keyTyped(KeyEvent e){}

public void showValue(){}

/***
	 Langer Klick*/
private void longClick(){
	try {
			GL_EisObj.transmitValue(CBObjTable.getClientDaemon(), (GL_PressedButton == GL_Up) ? "0" : "1" );
	} catch (Exception e){ }
}

private void shortClick(){
	try {
		GL_EisObj7_0.transmitValue(CBObjTable.getClientDaemon(), (GL_PressedButton == GL_Up) ? "0" : "1" );
	} catch (Exception e){ }
}
}
