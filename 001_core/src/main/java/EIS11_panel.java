/*
 * Set panel that registers a remote node for its address with the number 11, adding the unsigned
 * access bit under the shared property rule. Pressing Set transmits the text field's content
 * through the static client from CBObjTable.
 */
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.INodeAccess;

public class EIS11_panel extends EIS_setpanel
{
  public EIS11_panel(String ComponentName, String ObjAdr, ClientDaemon Client, Properties props)
  {
    super(ComponentName,ObjAdr,props);
    // Same signed rule as the other set panels: the unsigned bit is set unless UNSIGNED is "0"
    // or SIGNED is "1".
    if(Integer.parseInt(props.getProperty(IpasDefaults.CPROP_UNSIGNED,"1")) != 0 &&
       Integer.parseInt(props.getProperty(IpasDefaults.CPROP_SIGNED,"0")) != 1)
    {
      FAccessMode |= INodeAccess.MODE_UNSIGNED;
    }
    GL_EisObj = Client.getNodePool().remNode(this,ObjAdr,11,FAccessMode,FPollTime);
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      // Only the Set button transmits; a failed transmit shows a dialog, and anything else thrown
      // is swallowed by the outer catch.
      if(event.getSource() == GL_Set)
      {
        try
        {
          GL_EisObj.transmitValue(CBObjTable.getClientDaemon(), GL_Value.getText());
        }
        catch(Exception e)
        {
          new ErrorDialog(new Frame(),"EIB-Info", GL_Value.getText() + ": is not a valid integer value", true).show();
        }
      }
    }
    catch(Exception e) {}
  }
}
