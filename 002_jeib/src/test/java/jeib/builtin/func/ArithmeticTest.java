/*
 * Each test writes values to 2/0/x as a bus device and reads what arith.net writes back on 2/1/x.
 * EIS 5 results come as text with two decimals, and EIS 1 results as "1" or "0". A next call with
 * a 300 ms limit returning null shows that the component sent nothing.
 */
package jeib.builtin.func;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jeib.NetHarness;

/** Add, Div, Compare, RICompare, Threshold and MeanValue of netlists/arith.net on the bus. */
class ArithmeticTest
{
  private NetHarness net;

  /**
   * A fresh harness and netlist for each test, so state such as MeanValue's history or RICompare's
   * latch starts empty.
   */
  @BeforeEach
  void start() throws Exception
  {
    net = new NetHarness();
    net.start("netlists/arith.net");
  }

  @AfterEach
  void stop() throws Exception
  {
    net.close();
  }

  @Test
  void addClampsToMinAndMax() throws Exception
  {
    net.write("2/0/1", 5, "3");
    assertEquals("3.00", net.next("2/1/1", 5));
    net.write("2/0/2", 5, "9");
    // The inputs now sum to 3 + 9 = 12, which comes out as 10.00; after -20 the sum -11 comes out
    // as 0.00.
    assertEquals("10.00", net.next("2/1/1", 5));
    net.write("2/0/1", 5, "-20");
    assertEquals("0.00", net.next("2/1/1", 5));
  }

  @Test
  void divDividesZByN() throws Exception
  {
    net.write("2/0/4", 5, "4");
    // With Z still 0 the quotient is 0 / 4 = 0; then 10 / 4 gives 2.50.
    assertEquals("0.00", net.next("2/1/2", 5));
    net.write("2/0/3", 5, "10");
    assertEquals("2.50", net.next("2/1/2", 5));
  }

  @Test
  void compareEqualWithinResolution() throws Exception
  {
    net.write("2/0/5", 5, "20.2");
    assertEquals("1", net.next("2/1/3", 1));
    net.write("2/0/5", 5, "21");
    assertEquals("0", net.next("2/1/3", 1));
  }

  @Test
  void riCompareSetByInClearedByCmpOrRst() throws Exception
  {
    net.write("2/0/6", 1, "1");
    assertEquals("1", net.next("2/1/4", 1));
    net.write("2/0/6", 1, "0");
    net.write("2/0/7", 5, "5");
    // After In drops back to 0 the output stays latched, and Cmp 5 does not clear it; Cmp 0 and
    // then Rst each clear it.
    assertNull(net.next("2/1/4", 1, 300));
    net.write("2/0/7", 5, "0");
    assertEquals("0", net.next("2/1/4", 1));
    net.write("2/0/6", 1, "1");
    assertEquals("1", net.next("2/1/4", 1));
    net.write("2/0/8", 1, "1");
    assertEquals("0", net.next("2/1/4", 1));
  }

  @Test
  void thresholdWithHysteresisAndOwnLevels() throws Exception
  {
    net.write("2/0/9", 5, "21");
    assertEquals("0", net.next("2/1/5", 1));
    net.write("2/0/9", 5, "19");
    // 19 after 21 lies within the hysteresis, so no change is sent; 18 crosses the lower level.
    assertNull(net.next("2/1/5", 1, 300));
    net.write("2/0/9", 5, "18");
    assertEquals("1", net.next("2/1/5", 1));
  }

  @Test
  void meanValueOverLastSize() throws Exception
  {
    net.write("2/0/10", 5, "10");
    assertEquals("10.00", net.next("2/1/6", 5));
    net.write("2/0/10", 5, "20");
    // The results are means of the last two values: (10 + 20) / 2 = 15 and (20 + 30) / 2 = 25, so
    // the first value has dropped out by the third write.
    assertEquals("15.00", net.next("2/1/6", 5));
    net.write("2/0/10", 5, "30");
    assertEquals("25.00", net.next("2/1/6", 5));
  }
}
