/*
 * Checks single behaviours of the client value types. Values come from EIBValue.getInstance for an
 * EIS constant, from a node container, or from JEibTime and JEibDate; each test assigns or copies
 * one input and reads it back.
 */
package jeib.core.api.client;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;

import jeib.core.types.JEibDate;
import jeib.core.types.JEibTime;
import org.junit.jupiter.api.Test;

/** 001_core's copies of the client values and types, which the viewer and the runtime load first. */
class EIBValueTest
{
  @Test
  void dateIsMidnightOfItsDay()
  {
    EIBValue date = EIBValue.getInstance(CBISConst.EIS4);
    date.assign("2026-12-17");
    // The expected value is local midnight in the system zone, so the test holds in any time zone.
    assertEquals(LocalDate.of(2026, 12, 17).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), date.longValue());
  }

  @Test
  void priorityTakesTwoBitsOfAPackedTelegram()
  {
    EIBValue priority = EIBValue.getInstance(CBISConst.EIS8);
    assertTrue(priority.copyFrom(new byte[] {0x40}, 7));
    assertEquals(1, priority.longValue());
  }

  @Test
  void falseTextReadsFalse()
  {
    EIBValue text = EIBValue.getInstance(CBISConst.EIS15);
    text.assign(false);
    assertFalse(text.booleanValue());
  }

  @Test
  void containerWithoutStatusMemberTakesValidityFromAnyMember()
  {
    CNodesContainer box = CNodesContainer.createContainer("box", CBISConst.EIS1);
    CObjectNode member = new CObjectNode("2/0/1", CBISConst.EIS1);
    box.addNode(member, true);
    // A write indication with a value makes the member valid. Updating it with null makes it
    // invalid, and the box follows because it has no status member.
    member.updateNode("1b", 0, INodeAccess.ACTION_WRITE_INDICATION);
    assertTrue(box.isDataValid());
    member.updateNode(null, 0, 0);
    assertFalse(box.isDataValid());
  }

  @Test
  void packedTextSetsTwoDigitFields()
  {
    JEibTime time = new JEibTime();
    // The hex text is read as two-digit fields: 0x1230 gives 12 and 30, and 0x261217 gives 26, 12
    // and 17, shown as 2026-12-17.
    time.assign("0x1230");
    assertEquals("12:30", time.toString());
    JEibDate date = new JEibDate();
    date.assign("0x261217");
    assertEquals("2026-12-17", date.toString());
  }
}
