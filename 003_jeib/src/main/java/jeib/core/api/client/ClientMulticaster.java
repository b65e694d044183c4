/*
 * Combines node listeners into a binary tree of pairs, so that one reference can stand for any
 * number of listeners and each call fans out to all of them. The static add, remove and exist
 * helpers take the current head and return the new head. Null stands for an empty set, and a set
 * of one is that listener itself. Add always builds a new pair instead of changing an existing
 * one, and remove rebuilds only the branches it changed. processStatus and processEvent call the
 * first branch before the second.
 */
package jeib.core.api.client;

import java.util.EventListener;

class ClientMulticaster implements INodeListener
{
  protected final EventListener first;
  protected final EventListener second;
  
  protected ClientMulticaster(EventListener a, EventListener b)
  {
    this.first = a;
    this.second = b;
  }

  /**
   * A direct child is dropped by returning the other branch. Otherwise both branches are searched.
   * For example, removing B from (A,(B,C)) turns the second branch into C and gives the new pair
   * (A,C).
   */
  protected EventListener remove(EventListener l)
  {
    if (l == this.first) return this.second;
    if (l == this.second) return this.first;
    EventListener a = removeInternal(this.first, l);
    EventListener b = removeInternal(this.second, l);
    // When neither branch changed, the same object is returned, so callers can detect by identity
    // that nothing was removed.
    if ((a == first) && (b == second)) return this;
    return addInternal(a, b);
  }

  protected boolean exists(EventListener l)
  {
    if ((l == first) || (l == second)) return true;
    return (existInternal(first, l)) || (existInternal(second, l));
  }
  
  protected static EventListener addInternal(EventListener a, EventListener b)
  {
    // An empty side returns the other side unwrapped, so a pair is only ever created here from two
    // non-null listeners.
    if (a == null) return b;
    if (b == null) return a;
    return new ClientMulticaster(a, b);
  }
  
  protected static EventListener removeInternal(EventListener l, EventListener oldl)
  {
    // A leaf equal to oldl disappears as null, a pair recurses, and any other leaf is kept as it
    // is.
    if ((l == oldl) || (l == null)) return null;
    if ((l instanceof ClientMulticaster)) {
      return ((ClientMulticaster)l).remove(oldl);
    }
    return l;
  }
  
  protected static boolean existInternal(EventListener l, EventListener ol)
  {
    if (l == ol) return true;
    if ((l instanceof ClientMulticaster)) {
      return ((ClientMulticaster)l).exists(ol);
    }
    return false;
  }
  
  public static INodeListener add(INodeListener a, INodeListener b) {
    // The cast holds when the tree is built only through this method, because every node is either
    // an INodeListener or a pair, which itself implements INodeListener.
    return (INodeListener)addInternal(a, b);
  }
  
  public static INodeListener remove(INodeListener l, INodeListener oldl) {
    return (INodeListener)removeInternal(l, oldl);
  }
  
  public static boolean exist(INodeListener l, INodeListener ol) {
    return existInternal(l, ol);
  }
  
  public void processStatus(INodeAccess item)
  {
    ((INodeListener)this.first).processStatus(item);
    ((INodeListener)this.second).processStatus(item);
  }
  
  public void processEvent(INodeAccess item)
  {
    ((INodeListener)this.first).processEvent(item);
    ((INodeListener)this.second).processEvent(item);
  }
}
