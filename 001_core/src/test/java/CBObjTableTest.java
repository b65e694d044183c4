/*
 * Runs the object table against a GatewayStub on a free loopback port. setUp builds an EibObjTable
 * from the TABLE text on FClient, shows it in a Frame, then starts a second client, FWatcher,
 * whose listener records the last value seen on each address in FSeen. Each test works a row by
 * dispatching AWT events straight to its widgets, then polls FSeen and the widgets with waitFor.
 * FTable, FSeen and both clients are static and shared by every test, and joinClient points
 * CBObjTable's static GL_Client at FClient before each one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodeListener;
import jeib.core.daemon.DaemonLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.GatewayStub;

/**
 * The table on the gateway stand-in, joined as CBObjTable.commoninit joins it, but without its
 * licence request (the stand-in refuses it, upon which CBObjTable destroys its client). Needs a
 * display (Xvfb). A second client watches the addresses the rows write to.
 */
class CBObjTableTest
{
  /**
   * One row per line: name, address list, EIS type and attributes. "Broken" has no type and is the
   * line the loader drops. Dimmer lists three addresses separated by ';'.
   */
  static final String TABLE =
      "[\"Light\",\"1/0/1\",\"EIS1\",\"colorON='#00ff00'\"]\n" +
      "[\"Broken\",\"1/0/9\"]\n" +
      "[\"Temperature\",\"1/3/1\",\"EIS5\"]\n" +
      "[\"Dimmer\",\"1/1/1;1/1/2;1/1/3\",\"EIS2\",\"group=1\"]\n";

  static GatewayStub FStub;
  static ClientDaemon FClient, FWatcher;
  static EibObjTable FTable;
  static Frame FFrame;
  /**
   * Written by the watcher's listener and polled by the test thread, so it is a concurrent map; it
   * is never cleared, so each test waits for a value it sent itself.
   */
  static final Map<String, String> FSeen = new ConcurrentHashMap<>();

  @BeforeAll
  static void setUp() throws Exception
  {
    // Port 0 lets the system pick a free port; getPort returns the one actually bound.
    FStub = new GatewayStub("127.0.0.1", 0).start();
    FClient = load(FStub.getPort());
    FTable = new EibObjTable(FClient, new BufferedReader(new StringReader(TABLE)), false);
    FFrame = new Frame();
    FFrame.add(FTable);
    FFrame.pack();
    FFrame.setVisible(true);
    FClient.start();
    FWatcher = load(FStub.getPort());
    INodeListener seen = new INodeListener()
    {
      public void processEvent(INodeAccess node) { FSeen.put(node.getName(), node.getValue().toString()); }
      public void processStatus(INodeAccess node) {}
    };
    ArrayList<INodeAccess> watched = new ArrayList<>();
    // Pairs of address and EIS type number. For the dimmer, 1/1/1 is watched as type 1 and 1/1/2
    // as type 2; 1/1/3 is not watched.
    String[][] nodes = {{"1/0/1", "1"}, {"1/3/1", "5"}, {"1/1/1", "1"}, {"1/1/2", "2"}};
    for (String[] n : nodes) watched.add(FWatcher.getNodePool().remNode(seen, n[0], Integer.parseInt(n[1]), 0, 0));
    FWatcher.start();
    // Tests may send only once FClient is online and every watched node is connected; otherwise
    // FWatcher could miss the first value.
    waitFor(() -> FClient.isOnline() && watched.stream().allMatch(INodeAccess::isConnected));
  }

  @AfterAll
  static void tearDown() throws Exception
  {
    FFrame.dispose();
    FClient.destroy();
    FWatcher.destroy();
    FStub.close();
  }

  /** The rows send through CBObjTable's client, as after a successful ConnectCBISClient. */
  @BeforeEach
  void joinClient() throws Exception
  {
    Field client = CBObjTable.class.getDeclaredField("GL_Client");
    client.setAccessible(true);
    // The null receiver is allowed because GL_Client is static. It is set again before every test,
    // not once, because noGatewayShowsCanNotConnect runs CBObjTable.main.
    client.set(null, FClient);
  }

  @Test
  void malformedLineIsSkippedAndTheRestLoad()
  {
    // The four lines give three rows, in file order, because "Broken" is skipped.
    assertEquals(3, FTable.GL_ObjCount);
    assertTrue(FTable.getComponent(0) instanceof EIS1_panel);
    assertTrue(FTable.getComponent(1) instanceof EIS5_panel);
    assertTrue(FTable.getComponent(2) instanceof EIS2_panel);
  }

  @Test
  void onWritesOneAndLightsTheLampInItsColour() throws Exception
  {
    EIS1_panel row = (EIS1_panel)FTable.getComponent(0);
    Button on = (Button)row.GL_SetPanel.getComponent(0);
    // dispatchEvent delivers the action synchronously to the button's listeners, with no real
    // click.
    on.dispatchEvent(new ActionEvent(on, ActionEvent.ACTION_PERFORMED, on.getLabel()));
    waitFor(() -> "1".equals(FSeen.get("1/0/1")));
    showLight lamp = (showLight)row.GL_ValuePanel.getComponent(0);
    waitFor(() -> lamp.m_bValid && lamp.m_bOn);
    // The colorON='#00ff00' attribute of the Light line gives this colour.
    assertEquals(new Color(0x00ff00), lamp.m_colorOn);
  }

  @Test
  void setSendsTheValueAndShowsItBack() throws Exception
  {
    EIS5_panel row = (EIS5_panel)FTable.getComponent(1);
    row.GL_Value.setText("-0.5");
    row.GL_Set.dispatchEvent(new ActionEvent(row.GL_Set, ActionEvent.ACTION_PERFORMED, "Set"));
    // The typed "-0.5" arrives with two decimals, "-0.50", both on the bus here and, after the
    // echo, in the text field.
    waitFor(() -> "-0.50".equals(FSeen.get("1/3/1")));
    waitFor(() -> "-0.50".equals(row.GL_Value.getText()));
  }

  @Test
  void dimmerSwitchesOnSpaceAndDimsWhileHeld() throws Exception
  {
    EIS2_panel row = (EIS2_panel)FTable.getComponent(2);
    Button up = (Button)row.GL_SetPanel.getComponent(0);
    // Calls the row's key handler directly with the space key on the up button, which switches
    // 1/1/1 to 1.
    row.keyPressed(new KeyEvent(up, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
    waitFor(() -> "1".equals(FSeen.get("1/1/1")));
    mouse(up, MouseEvent.MOUSE_PRESSED);
    waitFor(() -> "9".equals(FSeen.get("1/1/2")));      // up + default step code 1
    mouse(up, MouseEvent.MOUSE_RELEASED);
    waitFor(() -> "0".equals(FSeen.get("1/1/2")));      // stop
  }

  @Test
  void noGatewayShowsCanNotConnect(@TempDir Path dir) throws Exception
  {
    int port;
    // The socket is closed again at once, so nothing listens on this port and the connect is
    // refused.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { port = s.getLocalPort(); }
    Path file = Files.writeString(dir.resolve("cbDefault.js"), TABLE);
    CBObjTable.main(new String[] {"-i", "127.0.0.1", "-p", "" + port, "-f", file.toString()});
    ArrayList<String> labels = new ArrayList<>();
    // Only visible frames with the application caption are searched. Each is disposed so that no
    // window outlives the test.
    for (Frame f : Frame.getFrames())
      if (f.isVisible() && IpasDefaults.CSTR_CAPTION.equals(f.getTitle()))
      {
        labels(f, labels);
        f.dispose();
      }
    // The collected labels serve as the failure message.
    assertTrue(labels.contains("Can not connect CBISClient: 127.0.0.1:" + port), labels.toString());
  }

  @Test
  void escapedSemicolonIsRestoredInASingleId()
  {
    Properties prop = IpasDefaults.parseObjectAttributes("group=0 set=1 stat=1 rdrequest=0 peek=0");
    // In Java source "\\;" is a backslash followed by a semicolon. The escaped semicolon keeps
    // "4/0/1;4/0/2" as one address instead of splitting it. The suffix (.2 here, .1 for the blind)
    // comes from the panel type.
    EIS2_panel dimmer = new EIS2_panel("Dimmer", "4/0/1\\;4/0/2", FClient, prop);
    assertEquals("4/0/1;4/0/2.2", dimmer.GL_EisObj.getName());
    EIS7_panel blind = new EIS7_panel("Blind", "4/0/3\\;4/0/4", FClient, prop);
    assertEquals("4/0/3;4/0/4.1", blind.GL_EisObj.getName());
  }

  @Test
  void attributesEndingWithoutAValueKeepTheOthers()
  {
    // A last key with an empty value, or with no '=' at all, must not lose the earlier set=0.
    assertEquals("0", IpasDefaults.parseObjectAttributes("set=0 stat=").getProperty("set"));
    assertEquals("0", IpasDefaults.parseObjectAttributes("set=0 stat").getProperty("set"));
  }

  static ClientDaemon load(int port)
  {
    return (ClientDaemon)DaemonLoader.loadDaemon("jeib.core.api.client.ClientDaemon",
                                                 new String[] {"port=" + port, "host=127.0.0.1"}).getDaemon();
  }

  static void mouse(Button b, int id)
  {
    // A single button-1 click count at (1,1). Only the PRESSED or RELEASED id differs between
    // calls.
    b.dispatchEvent(new MouseEvent(b, id, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
  }

  static void labels(Container c, ArrayList<String> out)
  {
    // Labels are collected depth-first; any other container is searched recursively.
    for (Component k : c.getComponents())
      if (k instanceof Label) out.add(((Label)k).getText());
      else if (k instanceof Container) labels((Container)k, out);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Checks the condition first, then sleeps 20 ms after each miss. Once 5 s have passed, the
    // next miss fails the test with "timed out".
    for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
      assertTrue(System.currentTimeMillis() < end, "timed out");
  }
}
