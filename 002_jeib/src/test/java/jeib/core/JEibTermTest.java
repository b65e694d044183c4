/*
 * Checks JEibTerm on its own, without a bus. It covers how the third argument sets a band around
 * the condition value, how each condition kind judges a value string, and how run=once locks a
 * term after a match until the value leaves the band. The bit kinds use the bounds argument as a
 * mask. The once checks depend on the order of the matchCondition calls on one term.
 */
package jeib.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rules of a port condition: bounds, condition kinds and run=once. */
class JEibTermTest
{
  @Test
  void boundsByPercentSignOrAbsoluteValue()
  {
    // A percent sign scales the value: 20 plus 10% of 20 gives an upper bound of 22, and the lower
    // bound stays at the value.
    JEibTerm plus = new JEibTerm("greater", "20", "+10%");
    assertEquals(20f, plus.getLowerBound());
    assertEquals(22f, plus.getUpperBound());
    // A signed offset moves one side only: 20 - 2 gives the band 18 to 20.
    JEibTerm minus = new JEibTerm("greater", "20", "-2");
    assertEquals(18f, minus.getLowerBound());
    assertEquals(20f, minus.getUpperBound());
    JEibTerm absolute = new JEibTerm("lower", "20", "25");
    assertEquals(20f, absolute.getLowerBound());
    assertEquals(25f, absolute.getUpperBound());
    // bounds that are no number leave the band empty at the value
    JEibTerm unreadable = new JEibTerm("greater", "20", "abc");
    assertEquals(20f, unreadable.getLowerBound());
    assertEquals(20f, unreadable.getUpperBound());
  }

  @Test
  void conditionKinds()
  {
    assertTrue(new JEibTerm("lower", "20", "").matchConditionValue("19"));
    assertFalse(new JEibTerm("lower", "20", "").matchConditionValue("20"));
    assertTrue(new JEibTerm("equal", "20", "").matchConditionValue("20"));
    assertFalse(new JEibTerm("equal", "20", "").matchConditionValue("20.5"));
    assertTrue(new JEibTerm("greater", "20", "").matchConditionValue("21"));
    assertFalse(new JEibTerm("greater", "20", "").matchConditionValue("20"));
    assertTrue(new JEibTerm("notequal", "20", "").matchConditionValue("21"));
    assertFalse(new JEibTerm("notequal", "20", "").matchConditionValue("20"));
    assertTrue(new JEibTerm("any", "", "").matchConditionValue("7"));
    // bit conditions: the bounds are the mask
    assertTrue(new JEibTerm("and", "0x04", "0x0c").matchConditionValue("5"));
    assertFalse(new JEibTerm("and", "0x04", "0x0c").matchConditionValue("8"));
    assertTrue(new JEibTerm("or", "0x0f", "0x0c").matchConditionValue("3"));
    assertFalse(new JEibTerm("or", "0x0f", "0x0c").matchConditionValue("1"));
    assertTrue(new JEibTerm("xor", "0x03", "0x01").matchConditionValue("2"));
    assertFalse(new JEibTerm("xor", "0x03", "0x01").matchConditionValue("3"));
  }

  @Test
  void runOnceWaitsUntilValueLeavesBounds()
  {
    // With the band 18 to 20, 21 fires and 22, still above, stays locked. 19 inside the band keeps
    // the lock, 17 below it releases the lock, so the next 21 fires again.
    JEibTerm term = new JEibTerm("greater", "20", "-2", "once");
    assertTrue(term.matchCondition(21f));
    assertFalse(term.matchCondition(22f));
    assertFalse(term.matchCondition(19f));
    assertFalse(term.matchCondition(17f));
    assertTrue(term.matchCondition(21f));
    // a value inside the band before the first match does not lock the term
    JEibTerm rising = new JEibTerm("greater", "70", "-5", "once");
    assertFalse(rising.matchCondition(66f));
    assertTrue(rising.matchCondition(73f));
    // With the band 200 to 250 for lower, 230 inside the band does not match and 190 fires.
    JEibTerm falling = new JEibTerm("lower", "200", "+50", "once");
    assertFalse(falling.matchCondition(230f));
    assertTrue(falling.matchCondition(190f));
    // An empty bounds argument makes the band the value itself, so an equal term that keeps seeing
    // 20 never leaves it and fires only once.
    JEibTerm equal = new JEibTerm("equal", "20", "", "once");
    assertTrue(equal.matchCondition(20f));
    assertFalse(equal.matchCondition(20f));
    assertFalse(equal.matchCondition(20f));
    // a bit term that does not match first still fires on its first match, once
    JEibTerm bits = new JEibTerm("and", "0x04", "0x0c", "once");
    assertFalse(bits.matchCondition(8L));
    assertTrue(bits.matchCondition(5L));
    assertFalse(bits.matchCondition(5L));
    JEibTerm always = new JEibTerm("greater", "20", "-2", "always");
    assertTrue(always.matchCondition(21f));
    assertTrue(always.matchCondition(22f));
  }
}
