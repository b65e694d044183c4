import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.INodeAccess;

public class EIS10_panel extends EIS_setpanel
{
  public EIS10_panel(String ComponentName, String ObjAdr, ClientDaemon Client, Properties props)
  {
    super(ComponentName,ObjAdr,props);
    // The unsigned bit is set unless UNSIGNED is "0" or SIGNED is "1". The defaults set it.
    // Non-numeric values throw from the constructor.
    if(Integer.parseInt(props.getProperty(IpasDefaults.CPROP_UNSIGNED,"1")) != 0 &&
       Integer.parseInt(props.getProperty(IpasDefaults.CPROP_SIGNED,"0")) != 1)
    {
      FAccessMode |= INodeAccess.MODE_UNSIGNED;
    }
    GL_EisObj = Client.getNodePool().remNode(this,ObjAdr,10,FAccessMode,FPollTime);
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      GL_EisObj.transmitValue(CBObjTable.getClientDaemon(),GL_Value.getText());
    }
    catch(Exception e)
    {
      new ErrorDialog(new Frame(),"EIB-Info", GL_Value.getText() + ": is not a valid integer value", true).show();
    }
  }
}
