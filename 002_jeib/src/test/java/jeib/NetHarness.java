package jeib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jeib.core.JEibDesign;
import jeib.core.JEibModule;
import jeib.core.JEibUpdateChannel;
import jeib.core.api.client.CVirtualNode;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodeListener;
import jeib.core.daemon.DaemonLoader;
import stubs.GatewayStub;

/**
 * Joins a netlist, the runtime's ClientDaemon and the stand-in gateway as jeibnet does (without
 * its -3823 licence request), plus a second client that plays the bus devices.
 */
public class NetHarness implements AutoCloseable, INodeListener
{
  public static final File HOME = new File("target/test-classes/home").getAbsoluteFile();

  public final GatewayStub gateway;
  public final ClientDaemon runtime, peer;
  private final DaemonLoader.DaemonHandler FRuntime, FPeer;
  private final Map<String, INodeAccess> FNodes = new ConcurrentHashMap<>();
  private final Map<String, BlockingQueue<String>> FValues = new ConcurrentHashMap<>();

  public NetHarness() throws Exception
  {
    System.setProperty("jeib.home", HOME.getPath());
    gateway = new GatewayStub("127.0.0.1", 0).start();
    FRuntime = load("jeib");
    FPeer = load("peer");
    runtime = (ClientDaemon)FRuntime.getDaemon();
    peer = (ClientDaemon)FPeer.getDaemon();
    JEibDesign.CBClient = runtime;
    assertTrue(FPeer.start());
  }

  private DaemonLoader.DaemonHandler load(String uid)
  {
    return DaemonLoader.loadDaemon("jeib.core.api.client.ClientDaemon",
        new String[] {"host=127.0.0.1", "port=" + gateway.getPort(), "uid=" + uid});
  }

  /**
   * Loads netlists/name (relative to jeib.home), initialises it, starts the runtime's daemon and
   * waits until all of its nodes are connected.
   */
  public JEibModule start(String netlist) throws Exception
  {
    JEibDesign design = JEibDesign.getInstance();
    design.loadModule("", null, new File(HOME, netlist).getPath());
    assertTrue(design.initDesign());
    assertTrue(FRuntime.start());
    long end = System.currentTimeMillis() + 5000;
    for (Enumeration e = runtime.getNodePool().elements(); e.hasMoreElements(); )
    {
      INodeAccess node = (INodeAccess)e.nextElement();
      while (!node.isConnected() && node.isEibNode())
      {
        assertTrue(System.currentTimeMillis() < end, "not connected: " + node.getName());
        Thread.sleep(10);
      }
      // the peer listens on every typed bus address of the netlist from the start
      if (node.isEibNode() && !(node instanceof CVirtualNode) && node.getDataType() > 0)
        node(node.getName(), node.getDataType());
    }
    return (JEibModule)design.getTopModule();
  }

  /** The peer's node on a bus address. */
  public INodeAccess node(String address, int eis) throws Exception
  {
    INodeAccess node = FNodes.computeIfAbsent(address, a -> {
      FValues.put(a, new LinkedBlockingQueue<>());
      return peer.getNodePool().remNode(this, a, eis, 0, 0);
    });
    for (long end = System.currentTimeMillis() + 5000; !node.isConnected(); Thread.sleep(10))
      assertTrue(System.currentTimeMillis() < end, "peer not connected: " + address);
    return node;
  }

  /** A bus device writes value to address. */
  public void write(String address, int eis, String value) throws Exception
  {
    node(address, eis).transmitValue(peer, value);
  }

  /** The next value another client writes to address, or null after ms milliseconds. */
  public String next(String address, int eis, long ms) throws Exception
  {
    node(address, eis);
    return FValues.get(address).poll(ms, TimeUnit.MILLISECONDS);
  }

  /** The next value another client writes to address; fails after 3 s. */
  public String next(String address, int eis) throws Exception
  {
    String value = next(address, eis, 3000);
    assertNotNull(value, "nothing written to " + address);
    return value;
  }

  public void processStatus(INodeAccess node) {}

  public void processEvent(INodeAccess node)
  {
    if (node.getEibAction() == INodeAccess.ACTION_WRITE_INDICATION)
      FValues.get(node.getName()).add(node.getValue().toString());
  }

  public void close() throws Exception
  {
    FRuntime.destroy();
    FPeer.destroy();
    gateway.close();
    JEibDesign.getInstance().destroy();
    JEibDesign.CBClient = null;
    JEibUpdateChannel.clear();
  }
}
