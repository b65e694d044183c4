import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;

import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodeListener;

/**
 * Base row with a label, an optional address, a value area and a set area side by side. The panels
 * stay null until init runs.
 */
public abstract class EIS_panel extends Panel implements INodeListener {

	// Werden fuer alle Objekte gleich eingesetzt
	static boolean GL_ShowEIBID = false;

	protected spanel GL_LabelPanel = null;
	protected spanel GL_ValuePanel = null;
	protected spanel GL_SetPanel = null;


	protected boolean GL_IsGroupMode = false;
	protected boolean FIsGroupObject = false;
	protected boolean FIsInteractive = true;
	protected boolean FValueVisible = true;
	protected int     FAccessMode = 0;
	protected int	  FPollTime = 0;
	protected INodeAccess GL_EisObj = null;

	/**
	 * Subclasses using this constructor must call init before touching the panels.
	 */
	public EIS_panel(){
	}

	/** Konstruktor <code>EIS_panel</code>
	 * @param  name			Objekt-Name
	 * @param  eibGrpAdress	EIB-Gruppenadresse
	 *
	 */
	public EIS_panel(String name, String eibGrpAdress) {
		init(name,eibGrpAdress);
	} // end EIS_panel(String name, String eibGrpAdress)

	public void init(String name, String grpAddress){
		GL_LabelPanel = new spanel(IpasDefaults.GL_LabelWidth);
		GL_ValuePanel = new spanel(IpasDefaults.GL_ValueWidth);
		GL_SetPanel = new spanel(IpasDefaults.GL_SetWidth);

		setLayout(new GridBagLayout());
		GridBagConstraints GridBagConstr = new GridBagConstraints();
		// One constraint object serves every cell, so all areas get equal weight and the same
		// insets.
		GridBagConstr.anchor  = GridBagConstraints.WEST;
		GridBagConstr.fill =  GridBagConstraints.BOTH;
		GridBagConstr.weightx = 1.0;
		GridBagConstr.weighty = 1.0;
		GridBagConstr.insets = new Insets(2,2,0,0);

		this.GL_LabelPanel.add(new Label(name));

		add(GL_LabelPanel,GridBagConstr);
		// EIB - ID on or off
		if (GL_ShowEIBID) {
			spanel GL_IdPanel = new spanel(IpasDefaults.GL_IdWidth);
			GL_IdPanel.add(new Label(grpAddress));
			add(GL_IdPanel,GridBagConstr); // panel definieren
		}
		add(GL_ValuePanel,GridBagConstr);
		add(GL_SetPanel,GridBagConstr);

	} // end init()

	protected void setInteractive(boolean isInteractive){
		FIsInteractive = isInteractive;
	} // end setInteractive

	protected void setValueVisible(boolean isValueVisible){
		FValueVisible = isValueVisible;
	} // end setValueVisible
	/* globale Hilfsmethode */
	public String replaceString(String in, String find, String replace){
		// Replaces every occurrence, rescanning from the start each time, e.g. ("a\;b", "\;", "#")
		// gives "a#b". find must be non-empty and must not occur in replace, or the loop never
		// ends.
		int idx  = in.indexOf(find);
		String result = in;
		while (idx >= 0) {
			result = result.substring(0, idx) + replace + result.substring(idx + find.length());
			idx = result.indexOf(find);
		}
		return result;
	} // end replaceString

 	public void paint(Graphics g){
		// Painting only lays out the children again, with no drawing of its own.
		validate();
	} // end paint

	/*
	 * Wird bei Ereignissen und Statusaenderungen eines Knotens aufgerufen
	 */
	public abstract void showValue();

	/** Wert eines EIB-Objektes anzeigen
	 * @param <code>pt</code> NodeACcess objekt
	 */
	public void processEvent(INodeAccess pt){
		// Both node callbacks just refresh the display.
		showValue();
	};

	/** Status eines EIB-Objektes anzeigen
	 * @param <code>pt</code> NodeACcess objekt
	 */
	public void processStatus(INodeAccess pt){
		showValue();
	};
 } // end EIS_panel
