package jeib.util;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

/**
 * A list of listeners; getListeners enumerates a snapshot, so listeners may be added or
 * removed while an event is passed on.
 */
public class ListenerList
{
  private Vector FListeners = new Vector();

  public synchronized void addListener(EventListener listener)
  {
    if (listener != null && !FListeners.contains(listener)) FListeners.addElement(listener);
  }

  public synchronized void removeListener(EventListener listener)
  {
    FListeners.removeElement(listener);
  }

  public synchronized Enumeration getListeners()
  {
    return ((Vector)FListeners.clone()).elements();
  }
}
