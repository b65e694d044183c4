/*
 * Tests each logic gate wired in netlists/gates.net by writing the bus inputs and reading that
 * gate's output address. Each test gets a fresh harness, so no input written in one test carries
 * over into another.
 */
package jeib.builtin.gate;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jeib.NetHarness;

/** Each gate of netlists/gates.net between the bus inputs a (1/0/1), b (1/0/2) and its output. */
class GatesTest
{
  private NetHarness net;

  @BeforeEach
  void start() throws Exception
  {
    net = new NetHarness();
    net.start("netlists/gates.net");
  }

  @AfterEach
  void stop() throws Exception
  {
    net.close();
  }

  @Test
  void and() throws Exception
  {
    net.write("1/0/1", 1, "1");
    net.write("1/0/2", 1, "1");
    assertEquals("1", net.next("1/1/1", 1));
    net.write("1/0/2", 1, "0");
    assertEquals("0", net.next("1/1/1", 1));
  }

  @Test
  void or() throws Exception
  {
    net.write("1/0/1", 1, "1");
    assertEquals("1", net.next("1/1/2", 1));
    net.write("1/0/1", 1, "0");
    assertEquals("0", net.next("1/1/2", 1));
  }

  @Test
  void nand() throws Exception
  {
    // Writing only a gives 1; the output falls to 0 once both inputs are 1.
    net.write("1/0/1", 1, "1");
    assertEquals("1", net.next("1/1/3", 1));
    net.write("1/0/2", 1, "1");
    assertEquals("0", net.next("1/1/3", 1));
  }

  @Test
  void nor() throws Exception
  {
    // With a at 0 the NOR output is 1; setting b to 1 drives it to 0.
    net.write("1/0/1", 1, "0");
    assertEquals("1", net.next("1/1/4", 1));
    net.write("1/0/2", 1, "1");
    assertEquals("0", net.next("1/1/4", 1));
  }

  @Test
  void not() throws Exception
  {
    net.write("1/0/1", 1, "0");
    assertEquals("1", net.next("1/1/5", 1));
    net.write("1/0/1", 1, "1");
    assertEquals("0", net.next("1/1/5", 1));
  }

  @Test
  void onePassesHighAndZeroLow() throws Exception
  {
    net.write("1/0/1", 1, "1");
    assertEquals("1", net.next("1/1/6", 1));
    net.write("1/0/1", 1, "0");
    assertEquals("0", net.next("1/1/7", 1));
    // After the 0, the address fed by the one gate must stay silent for 300 ms, so only the high
    // value went out on it.
    assertNull(net.next("1/1/6", 1, 300));
  }
}
