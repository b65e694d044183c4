package jeib.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jeib.NetHarness;
import jeib.builtin.db.IDataHandler;

/**
 * Netlist features on the bus: a port condition, a nested module, ports from an INI [PORTS]
 * section and an XML task file that is read again when it changes.
 */
public class NetlistTest
{
  private static final File TASKS = new File(NetHarness.HOME, "tasks");
  private NetHarness net;

  @BeforeEach
  void start() throws Exception
  {
    net = new NetHarness();
    // as jeibnet's loadProperties does: nested netlists and task files are found below jeib.home
    JEibProperties.setProperty("jeib.home", NetHarness.HOME.getPath());
    TASKS.mkdirs();
  }

  @AfterEach
  void stop() throws Exception
  {
    net.close();
  }

  @Test
  void portConditionMatchesOnceUntilValueLeavesBounds() throws Exception
  {
    JEibPort temp = (JEibPort)net.start("netlists/cond.net").findNode("temp");
    String[] values = {"21", "22", "17", "21"};
    boolean[] matches = {true, false, false, true};
    for (int i = 0; i < values.length; i++)
    {
      net.write("3/0/1", 5, values[i]);
      assertEquals(values[i] + ".00", net.next("3/1/1", 5));
      assertEquals(matches[i], temp.getMatchingTerm(temp.getValue()) != null, values[i]);
    }
  }

  @Test
  void portAliasBeyondLatin1() throws Exception
  {
    assertNotNull(net.start("netlists/cond.net").findNode("Кухня"));
  }

  @Test
  void nestedModuleWiredThroughModulePort() throws Exception
  {
    net.start("netlists/module.net");
    net.write("4/0/1", 1, "0");
    assertEquals("1", net.next("4/1/1", 1));
    net.write("4/0/1", 1, "1");
    assertEquals("0", net.next("4/1/1", 1));
  }

  @Test
  void portsFromIniSection() throws Exception
  {
    Files.writeString(new File(TASKS, "ports.def").toPath(),
        "[PORTS]\n6/0/1=temp|eis=5|dir=IN\n6/0/2=door|eis=1|dir=IN\n");
    net.start("netlists/ini.net");
    net.write("6/0/2", 1, "1");
    assertEquals("door=1", Probe.VALUES.poll(3, TimeUnit.SECONDS));
    net.write("6/0/1", 5, "21.5");
    assertEquals("temp=21.50", Probe.VALUES.poll(3, TimeUnit.SECONDS));
  }

  @Test
  void taskFileReadAgainWhenChanged() throws Exception
  {
    File file = new File(TASKS, "reload.xen");
    // sent 1 s after the load plus time (in seconds)
    Files.writeString(file.toPath(), "<tasks><action name=\"7/1/1\" value=\"1\" eis=\"1\" time=\"1\"/></tasks>");
    net.start("netlists/task.net");
    assertEquals("1", net.next("7/1/1", 1));
    Files.writeString(file.toPath(), "<tasks><action name=\"7/1/1\" value=\"0\" eis=\"1\" time=\"0\"/></tasks>");
    // a file changed less than 5 s ago may still be written to: it is left for a later pass
    file.setLastModified(System.currentTimeMillis() - 10000);
    JEibUpdateChannel.executeUpdates();
    assertEquals("0", net.next("7/1/1", 1));
  }

  /** A data handler of the JEibDbConnector that keeps what its inputs deliver. */
  public static class Probe implements IDataHandler
  {
    static final BlockingQueue<String> VALUES = new LinkedBlockingQueue<>();

    public String getSectionName() { return null; }
    public void initHandler(JEibComponent parent, String section, Properties props) { VALUES.clear(); }
    public void initComponents(Object daemon) {}
    public void notifyDeviceState(String device, int state) {}

    public void processValue(JEibEventSource sender, Object value, int flags)
    {
      VALUES.add(((JEibPort)sender).getAlias() + "=" + value);
    }
  }
}
