/*
 * Set panel that registers a remote node with the number 15 using the inherited access mode
 * unchanged, and sends the text field when Set is pressed; transmit errors are discarded.
 */
import java.awt.event.ActionEvent;
import java.util.Properties;

import jeib.core.api.client.ClientDaemon;

public class EIS15_panel extends EIS_setpanel
{
  public EIS15_panel(String ComponentName, String ObjAdr, ClientDaemon Client, Properties props)
  {
    super(ComponentName,ObjAdr,props);
    GL_EisObj = Client.getNodePool().remNode(this,ObjAdr,15,FAccessMode,FPollTime);
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
       if(event.getSource() == GL_Set)
       {
         GL_EisObj.transmitValue(CBObjTable.getClientDaemon(), GL_Value.getText());

       }
    }
    catch(Exception e){}
  }
}
