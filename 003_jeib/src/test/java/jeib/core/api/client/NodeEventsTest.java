/*
 * Checks how listener events flow from CObjectNode members to their listeners and through
 * CMultiNodes and CNodesContainer groups. Each test feeds bus data to nodes with updateNode and
 * compares the "name=value" and "status:name" strings a Recorder collects. A null data update
 * raises a status event and, in the last test, turns validity off.
 */
package jeib.core.api.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NodeEventsTest
{
  /** Records the names of the nodes whose events reach it. */
  static class Recorder implements INodeListener
  {
    final List<String> events = new ArrayList<>();
    public void processStatus(INodeAccess node) { events.add("status:" + node.getName()); }
    public void processEvent(INodeAccess node) { events.add(node.getName() + "=" + node.getValue()); }
  }

  @Test
  void everyListenerInTheChainGetsTheEventUntilRemoved()
  {
    CObjectNode node = new CObjectNode("1/0/1", CBISConst.EIS1);
    Recorder a = new Recorder(), b = new Recorder();
    node.addNodeListener(a);
    node.addNodeListener(b);
    // a is added twice, yet the first assertion expects it to get one event per update.
    node.addNodeListener(a);
    node.updateNode("1b", 0, INodeAccess.ACTION_WRITE_INDICATION);
    node.removeNodeListener(a);
    node.updateNode("0b", 0, INodeAccess.ACTION_WRITE_INDICATION);
    // Null data with action 0 raises a status event rather than a value event.
    node.updateNode(null, 0, 0);
    assertEquals(List.of("1/0/1=1"), a.events);
    assertEquals(List.of("1/0/1=1", "1/0/1=0", "status:1/0/1"), b.events);
    node.unlock();
    // After unlock, a further write is expected to leave b at three entries.
    node.updateNode("1b", 0, INodeAccess.ACTION_WRITE_INDICATION);
    assertEquals(3, b.events.size());
  }

  @Test
  void dimmerGroupPassesOnlyTheStatusAddress() throws Exception
  {
    CMultiNodes group = new CMultiNodes("dimmer", CBISConst.EIS2, 3);
    CObjectNode[] parts = {new CObjectNode("1/1/1", CBISConst.EIS1), new CObjectNode("1/1/2", CBISConst.EIS1),
                           new CObjectNode("1/1/3", CBISConst.EIS6)};
    for (int i = 0; i < parts.length; i++) group.setElementAt(parts[i], i, true);
    Recorder rec = new Recorder();
    group.addNodeListener(rec);
    parts[0].updateNode("1b", 0, INodeAccess.ACTION_WRITE_INDICATION);
    assertTrue(rec.events.isEmpty());
    // Lets the clock move on between the two member updates.
    Thread.sleep(2);
    // 0x80 is 128 of 255 on the scale member, about 50.2 percent, shown as 50; only this member at
    // index 2 reaches the listener, while part 0's write did not.
    parts[2].updateNode("0x80", 0, INodeAccess.ACTION_WRITE_INDICATION);
    assertEquals(List.of("dimmer=50"), rec.events);
    assertEquals(2, group.getEventIndex());
  }

  @Test
  void containerPassesItsStatusMemberAndOnlyNewerEvents() throws Exception
  {
    CNodesContainer box = CNodesContainer.createContainer("box", CBISConst.EIS1);
    CObjectNode first = new CObjectNode("2/0/1", CBISConst.EIS1), second = new CObjectNode("2/0/2", CBISConst.EIS1);
    box.addNode(first, true);
    box.addNode(second, true);
    Recorder rec = new Recorder();
    box.addNodeListener(rec);
    // The fourth argument stamps the update; second's update stamped 1000 comes after first's at
    // 2000 and is expected not to reach the listener.
    first.updateNode("1b", 0, INodeAccess.ACTION_WRITE_INDICATION, 2000);
    second.updateNode("0b", 0, INodeAccess.ACTION_WRITE_INDICATION, 1000);
    assertEquals(List.of("box=1"), rec.events);
    // Once member 1 is the status member, only its update at 4000 is passed on, and the event
    // index reads 1.
    box.setStatusIndex(1);
    first.updateNode("0b", 0, INodeAccess.ACTION_WRITE_INDICATION, 3000);
    second.updateNode("1b", 0, INodeAccess.ACTION_WRITE_INDICATION, 4000);
    assertEquals(List.of("box=1", "box=1"), rec.events);
    assertEquals(1, box.getEventIndex());
  }

  @Test
  void containerWithoutStatusMemberTakesValidityFromAnyMember()
  {
    CNodesContainer box = CNodesContainer.createContainer("box", CBISConst.EIS1);
    CObjectNode member = new CObjectNode("2/0/1", CBISConst.EIS1);
    box.addNode(member, true);
    member.updateNode("1b", 0, INodeAccess.ACTION_WRITE_INDICATION);
    assertTrue(box.isDataValid());
    member.updateNode(null, 0, 0);
    assertFalse(box.isDataValid());
  }
}
