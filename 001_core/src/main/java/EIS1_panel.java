/*
 * Displays a binary object as a coloured light and, when interactive, offers On and Off buttons
 * that send 1 or 0. The constructor reads flags, poll time and colours from the properties, picks
 * a virtual or remote node by the type property, and builds the light and buttons. showValue later
 * refreshes the light from the node.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.CVirtualNode;
import jeib.core.api.client.INodeAccess;

public class EIS1_panel extends EIS_panel implements ActionListener
{
  private Panel       GL_ButtonCnt = new Panel();
  private Button GL_On  = null;
  private Button GL_Off = null;
  private showLight GL_Light = null;
  private int    FOnColor  = Color.green.darker().getRGB();
  private int    FOffColor = Color.red.darker().getRGB();
  private int    FXColor   = Color.darkGray.getRGB();

  public EIS1_panel(String ComponentName, String ObjAdr, ClientDaemon Client, Properties props)
  {
    super(ComponentName,ObjAdr);
    // These keys and the read-request and peek keys below must be present, because a missing one
    // makes equals run on null and the constructor throw.
    FIsGroupObject  = props.getProperty(IpasDefaults.CPROP_GROUP).equals("1");
    FIsInteractive  = props.getProperty(IpasDefaults.CPROP_SET).equals("1");
    FValueVisible   = props.getProperty(IpasDefaults.CPROP_STAT).equals("1");
    if(props.get(IpasDefaults.CPROP_RDREQUEST).equals("1")) FAccessMode |= INodeAccess.MODE_RDREQUEST;
    if(props.get(IpasDefaults.CPROP_PEEK).equals("1"))      FAccessMode |= INodeAccess.MODE_PEEKVAL;
    try
    {
      FPollTime = Integer.parseInt(props.getProperty(IpasDefaults.CPROP_POLL));
    }
    catch(Exception e){}
    try
    {
      // Colour values skip their first character and parse as hex, so #00FF00 gives 65280; a
      // missing or malformed value keeps the default.
      FOnColor  = Integer.parseInt(props.getProperty(IpasDefaults.CPROP_COLORON).substring(1), 16);
    }
    catch(Exception e){}
    try
    {
      FOffColor = Integer.parseInt(props.getProperty(IpasDefaults.CPROP_COLOROFF).substring(1), 16);
    }
    catch(Exception e){}
    try
    {
      FXColor   = Integer.parseInt(props.getProperty(IpasDefaults.CPROP_COLORX).substring(1), 16);
    }
    catch(Exception e){}

    String type = props.getProperty(IpasDefaults.CPROP_TYPE);
    // The modbus and virtual types ignore the access mode and poll time read above.
    if("modbus".equalsIgnoreCase(type))
    {
        GL_EisObj     = Client.getNodePool().remVirtualNode(this,ObjAdr,1,CVirtualNode.TAG_MODBUS);
    }
    else if("virtual".equalsIgnoreCase(type))
    {
        GL_EisObj     = Client.getNodePool().remVirtualNode(this,ObjAdr,1,CVirtualNode.TAG_VIRTUAL);
    }
    else
    {
        GL_EisObj     = Client.getNodePool().remNode(this,ObjAdr,1,FAccessMode,FPollTime);
    }
    GL_Light      = new showLight(FOnColor, FOffColor, FXColor);
    if (FValueVisible) GL_ValuePanel.add(GL_Light);

    if (FIsInteractive)
    {
      GL_On = new Button("On");
      GL_Off = new Button("Off");
      GL_On.addActionListener(this);
      GL_Off.addActionListener(this);
      GL_SetPanel.add(GL_On);
      GL_SetPanel.add(GL_Off);
    }
    validate();
  }

  public void actionPerformed(ActionEvent event)
  {
    try
    {
      // Any source other than the On button sends 0; transmit errors are ignored.
      GL_EisObj.transmitValue(CBObjTable.getClientDaemon(), event.getSource() == GL_On ? "1" : "0");
    }
    catch(Exception e) {}
  }

  /**
   * Does nothing while the value is hidden; otherwise an invalid node or any exception marks the
   * light invalid.
   */
  public void showValue()
  {
  	try
    {
      if(FValueVisible == true)
      {
        if(GL_EisObj.isDataValid())
          GL_Light.setValue(GL_EisObj.getValue().booleanValue());
        else
          GL_Light.setValid(false);
      }
    }
    catch(Exception e) { GL_Light.setValid(false); }
  }
}
