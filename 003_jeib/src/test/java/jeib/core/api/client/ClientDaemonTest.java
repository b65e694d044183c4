/*
 * Runs the client daemon end to end against local gateway stubs. Each test starts stubs, loads
 * daemons through DaemonLoader with host, port and uid arguments, registers nodes and services,
 * and checks the listener callbacks, which Rec records as text lines. Everything a test opens is
 * queued in FClose and closed after the test in the order it was added, so gateways opened first
 * are closed before the daemons are destroyed.
 */
package jeib.core.api.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jeib.core.daemon.DaemonLoader;
import jeib.core.daemon.DaemonLoader.DaemonHandler;
import stubs.GatewayStub;

class ClientDaemonTest
{
  private final List<AutoCloseable> FClose = new ArrayList<>();

  /** Records node events, status changes and licence answers as text. */
  static class Rec implements INodeListener, ILicRequestor
  {
    final LinkedBlockingQueue<String> FSeen = new LinkedBlockingQueue<>();
    public void processStatus(INodeAccess node) { FSeen.add("status " + node.isConnected()); }
    public void processEvent(INodeAccess node) { FSeen.add("event " + node.getEibAction() + " " + node.getValue().floatValue()); }
    public void connectAccepted(short id, boolean status) { FSeen.add("licence " + id + " " + status); }

    /**
     * Waits up to five seconds for each next line and drops lines that do not match. The expected
     * line may therefore follow unrelated ones, but anything before it is consumed. The test fails
     * once no line arrives in time.
     */
    void expect(String what) throws InterruptedException
    {
      for (String s; (s = FSeen.poll(5, TimeUnit.SECONDS)) != null; ) if (s.equals(what)) return;
      fail("not seen: " + what);
    }
  }

  private GatewayStub gateway(int port) throws Exception
  {
    GatewayStub gw = new GatewayStub("127.0.0.1", port).start();
    FClose.add(gw);
    return gw;
  }

  private DaemonHandler load(GatewayStub gw)
  {
    DaemonHandler h = DaemonLoader.loadDaemon("jeib.core.api.client.ClientDaemon",
        new String[] {"host=127.0.0.1", "port=" + gw.getPort(), "uid=test"});
    // The method reference turns destroy into an AutoCloseable, so tearDown destroys every loaded
    // daemon even when an assertion fails midway.
    FClose.add(h::destroy);
    return h;
  }

  @AfterEach
  void tearDown() throws Exception
  {
    for (AutoCloseable c : FClose) c.close();
  }

  @Test
  void postedValueReachesTheOtherClientInItsType() throws Exception
  {
    GatewayStub gw = gateway(0);
    DaemonHandler ha = load(gw), hb = load(gw);
    ClientDaemon a = (ClientDaemon)ha.getDaemon(), b = (ClientDaemon)hb.getDaemon();
    Rec ra = new Rec(), rb = new Rec();
    // registered while offline: sent on connect
    INodeAccess na = a.getNodePool().remNode(ra, "1/2/3", 5, 0, 0);
    INodeAccess nb = b.getNodePool().remNode(rb, "1/2/3", 5, 0, 0);
    // The sending side registers its virtual alias without a listener; only the receiving daemon b
    // records events for it.
    INodeAccess va = a.getNodePool().remVirtualNode(null, "scene.level", 5, 0);
    INodeAccess vb = b.getNodePool().remVirtualNode(rb, "scene.level", 5, 0);
    assertTrue(ha.start() && hb.start());
    ra.expect("status true");
    rb.expect("status true");
    // Both daemons share one gateway. The text posted on a's node must arrive at b's node with the
    // same group address. b's node must hold it as EISFloat16, and a's own listener must get the
    // value back too.
    na.transmitValue(a, "21.5");
    rb.expect("event 10 21.5");
    assertTrue(nb.getValue() instanceof EISFloat16);
    ra.expect("event 6 21.5");
    va.transmitValue(a, "3.25");
    rb.expect("event 10 3.25");
    assertEquals("3.25", vb.getValue().toString());
  }

  @Test
  void licenceIsRefusedToItsOwnRequestorOnly() throws Exception
  {
    DaemonHandler h = load(gateway(0));
    ClientDaemon c = (ClientDaemon)h.getDaemon();
    Rec r1 = new Rec(), r2 = new Rec();
    // The licence answer must go to the requestor that asked. The sleep and the empty queues then
    // show that neither requestor got any further answer.
    c.addService((short)-3837, r1, (short)1);
    h.start();
    r1.expect("licence -3837 false");
    c.addService((short)-3838, r2);
    r2.expect("licence -3838 false");
    Thread.sleep(200);
    assertTrue(r1.FSeen.isEmpty() && r2.FSeen.isEmpty());
  }

  @Test
  void nodesDisconnectAndRegisterAgainAfterServerOrHandlerRestart() throws Exception
  {
    GatewayStub gw = gateway(0);
    int port = gw.getPort();
    DaemonHandler h = load(gw);
    ClientDaemon c = (ClientDaemon)h.getDaemon();
    Rec r = new Rec();
    INodeAccess node = c.getNodePool().remNode(r, "1/0/1", 1, 0, 0);
    c.addService((short)-3823, r);
    h.start();
    r.expect("status true");
    // Closing the gateway must drop both the node and the daemon offline.
    gw.close();
    r.expect("status false");
    assertFalse(node.isConnected() || c.isOnline());
    // A new stub on the same port lets the daemon reconnect. It asks for its licence again and
    // registers its nodes again. A stop and start of the handler must repeat that sequence.
    gateway(port);
    r.expect("licence -3823 false");
    r.expect("status true");
    h.stop();
    r.expect("status false");
    assertTrue(h.start());
    r.expect("licence -3823 false");
    r.expect("status true");
  }

  @Test
  void multiNodeElementsAndReusedAliasReregisteredForRead() throws Exception
  {
    GatewayStub gw = gateway(0);
    DaemonHandler ha = load(gw), hb = load(gw);
    ClientDaemon a = (ClientDaemon)ha.getDaemon(), b = (ClientDaemon)hb.getDaemon();
    Rec rm = new Rec(), rs = new Rec();
    // A ';'-separated address list yields one CMultiNodes. Registering the same list again returns
    // the same instance.
    CMultiNodes multi = (CMultiNodes)a.getNodePool().remNode(rm, "1/1/1;1/1/2;1/1/3", 2, 2, 0);
    assertSame(multi, a.getNodePool().remNode(null, "1/1/1;1/1/2;1/1/3", 2, 2, 0));
    assertEquals(6, multi.nodeAt(2).getDataType());
    INodeAccess sw = b.getNodePool().remNode(rs, "1/1/1", 1, 0, 0);
    INodeAccess dim = b.getNodePool().remNode(null, "1/1/3", 6, 0, 0);
    ha.start();
    hb.start();
    rs.expect("status true");
    // Polls every 10 ms until the third element is connected, failing after five seconds.
    for (long end = System.currentTimeMillis() + 5000; !multi.nodeAt(2).isConnected(); Thread.sleep(10))
      assertTrue(System.currentTimeMillis() < end);
    sw.transmitValue(b, "1");
    rs.expect("event 6 1.0");
    dim.transmitValue(b, "40");
    rm.expect("event 10 40.0");
    // The event index names which element fired, here the third address, 1/1/3.
    assertEquals(2, multi.getEventIndex());
    // the switch element was registered without read request: asking again with one reads the value
    Rec rr = new Rec();
    assertSame(multi.nodeAt(0), a.getNodePool().remNode(rr, "1/1/1", 1, INodeAccess.MODE_RDREQUEST, 0));
    // The read request returns 1.0, the value b switched earlier.
    rr.expect("event 5 1.0");
  }
}
