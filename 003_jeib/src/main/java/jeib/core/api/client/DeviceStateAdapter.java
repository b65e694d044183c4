/*
 * Forwards each device state change, given as a group address and a state code, to every listener
 * registered through addListener, in the order the ListenerList's enumeration yields them.
 */
package jeib.core.api.client;

import java.util.Enumeration;

import jeib.util.ListenerList;

class DeviceStateAdapter
  implements IDeviceStateListener
{
  private ListenerList FListeners = new ListenerList();
  
  protected DeviceStateAdapter() {}
  
  public void addListener(IDeviceStateListener listener)
  {
    FListeners.addListener(listener);
  }
  
  public void removeListener(IDeviceStateListener listener)
  {
    FListeners.removeListener(listener);
  }
  
  public void onStateChanged(String groupaddr, int state)
  {
    Enumeration listeners = FListeners.getListeners();
    while (listeners.hasMoreElements())
      ((IDeviceStateListener)listeners.nextElement()).onStateChanged(groupaddr, state);
  }
}
