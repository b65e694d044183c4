package jeib.core.api.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The node pool of a ClientDaemon: one node per name. New server nodes are registered through
 * the daemon. Node monitors are never taken while the pool is locked (listeners may call back).
 */
class CNodePool implements INodePool
{
  private final ClientDaemon FDaemon;
  private final HashMap<String, INodeAccess> FNodes = new HashMap<>();

  CNodePool(ClientDaemon daemon) { FDaemon = daemon; }

  /**
   * Bus and virtual nodes are known to the server; a CMultiNodes only groups such nodes.
   */
  static boolean isServerNode(INodeAccess node)
  {
    return node instanceof CVirtualNode || (node instanceof CObjectNode && !(node instanceof CMultiNodes));
  }

  public INodeAccess remVirtualNode(INodeListener list, String alias, int plugid)
  {
    return remVirtualNode(list, alias, plugid, CVirtualNode.TAG_VIRTUAL);
  }

  /**
   * plugid is the EIS type, address the tag (CVirtualNode.TAG_VIRTUAL or TAG_MODBUS).
   */
  public INodeAccess remVirtualNode(INodeListener list, String alias, int plugid, int address)
  {
    INodeAccess old;
    CNode node = null;
    synchronized (this)
    {
      old = FNodes.get(alias);
      if (old == null) FNodes.put(alias, node = new CVirtualNode(alias, plugid, address));
    }
    if (old != null) return reuse(old, list, 0);
    node.addNodeListener(list);
    FDaemon.sendRegistration(node);
    return node;
  }

  /**
   * An alias of several ';'-separated addresses gives a CMultiNodes with one element per address.
   */
  public INodeAccess remNode(INodeListener list, String alias, int eis, int mode, int poll)
  {
    INodeAccess old;
    CObjectNode node = null;
    synchronized (this)
    {
      old = FNodes.get(alias);
      if (old == null)
      {
        node = alias.indexOf(';') < 0 ? new CObjectNode(alias, eis, mode, poll)
                                       : new CMultiNodes(alias, eis, mode, poll, new StringTokenizer(alias, ";").countTokens());
        FNodes.put(alias, node);
      }
    }
    if (old != null) return reuse(old, list, mode);
    node.addNodeListener(list);
    if (node instanceof CMultiNodes) configure((CMultiNodes)node, list, alias, eis, mode, poll);
    else FDaemon.sendRegistration(node);
    return node;
  }

  /**
   * An INodeConfigurator listener places the elements itself; otherwise EIS2 takes EIS1, EIS2 and
   * EIS6 elements, EIS7 two EIS1 elements, other types elements of their own type. The status
   * element gets mode and poll time, and the container listens to every element.
   */
  private void configure(CMultiNodes multi, INodeListener list, String alias, int eis, int mode, int poll)
  {
    StringTokenizer st = new StringTokenizer(alias, ";");
    for (int i = 0; st.hasMoreTokens(); i++)
    {
      String token = st.nextToken();
      if (list instanceof INodeConfigurator)
        ((INodeConfigurator)list).configureNode(multi, token, i);
      else
      {
        int type = eis == CBISConst.EIS2 && i < 3 ? new int[] {CBISConst.EIS1, CBISConst.EIS2, CBISConst.EIS6}[i] : eis == CBISConst.EIS7 ? CBISConst.EIS1 : eis;
        boolean status = i == multi.getStatusIndex();
        multi.setElementAt(remNode(null, token, type, status ? mode : 0, status ? poll : 0), i, true);
      }
    }
  }

  /**
   * plugid is the EIS type; without an alias the node is named line/zone/address.
   */
  public INodeAccess remNode(INodeListener list, String alias, int plugid, int line, int zone, int address)
  {
    return remNode(list, alias, plugid, line, zone, address, 0);
  }

  /**
   * As the 6-argument form; extraaddr is not used.
   */
  public INodeAccess remNode(INodeListener list, String alias, int plugid, int line, int zone, int address, int extraaddr)
  {
    String name = alias != null && alias.length() > 0 ? alias : line + "/" + zone + "/" + address;
    return remNode(list, name, plugid, 0, 0);
  }

  /**
   * Takes a node made elsewhere (e.g. a container) into the pool, unless its name is known, and
   * (re)registers it at the server.
   */
  public void remNode(INodeAccess node)
  {
    synchronized (this)
    {
      if (!FNodes.containsKey(node.getName())) FNodes.put(node.getName(), node);
    }
    if (isServerNode(node)) FDaemon.sendRegistration(node);
  }

  public void lockNode(INodeAccess node) { ((CNode)node).lock(); }

  public void unlockNode(String alias)
  {
    INodeAccess node = findNode(alias);
    if (node != null) unlockNode(node);
  }

  public void unlockNode(INodeAccess node) { ((CNode)node).unlock(); }

  public INodeAccess getNode(String alias) { return findNode(alias); }

  public synchronized INodeAccess findNode(String alias) { return FNodes.get(alias); }

  public synchronized Enumeration elements() { return Collections.enumeration(new ArrayList<>(FNodes.values())); }

  public synchronized int size() { return FNodes.size(); }

  /**
   * A known node is locked once more and gets the listener; new mode flags register it again.
   */
  private INodeAccess reuse(INodeAccess old, INodeListener list, int mode)
  {
    ((CNode)old).lock();
    old.addNodeListener(list);
    if (isServerNode(old) && old instanceof CObjectNode && ((CObjectNode)old).changeMode(mode)) FDaemon.sendRegistration(old);
    return old;
  }
}
