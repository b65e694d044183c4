/*
 * Feeds XmlNodesReader a small document and records, in order, each addPrivateNode and handleToken
 * call of an INodeContainer. The result shows that every element is added and only accepted ones
 * are then handled.
 */
package jeib.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class XmlNodesReaderTest
{
  @Test
  void everyNodeIsAddedAndAcceptedOnesAreHandledWithTheirText() throws Exception
  {
    List<String> calls = new ArrayList<>();
    // accepts "except" the way Planner does, and nested tokens as JEibDbConnector does (depth > 1)
    INodeContainer container = new INodeContainer()
    {
      public boolean acceptToken(String tag, int depth) { return "except".equals(tag) || depth > 1; }
      // TreeMap sorts the attributes by key, so the recorded strings do not depend on Properties
      // order.
      public void handleToken(String tag, Properties attrs) { calls.add("handle " + tag + " " + new TreeMap<>(attrs)); }
      public void addPrivateNode(Properties attrs, String tag) { calls.add("add " + tag + " " + new TreeMap<>(attrs)); }
    };
    // The text of the first except, wrapped in newlines and spaces, is expected back trimmed as
    // cdata=86400.
    String xml = "<plans><plan event=\"1\" name=\"a\"/>"
        + "<except event=\"1\">\n 86400 \n</except><except event=\"2\"/>"
        + "<group><action name=\"x\">on</action></group></plans>";
    XmlNodesReader.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), container);
    assertEquals(List.of(
        "add plan {event=1, name=a}",
        "add except {event=1}", "handle except {cdata=86400, event=1}",
        "add except {event=2}", "handle except {event=2}",
        "add group {}", "add action {name=x}", "handle action {cdata=on, name=x}"), calls);
  }
}
