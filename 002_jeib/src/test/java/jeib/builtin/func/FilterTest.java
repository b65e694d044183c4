package jeib.builtin.func;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import jeib.NetHarness;

/** netlists/filter.net: an inline script (with a PARAM as script variable) and tasks/filter/sum.js. */
class FilterTest
{
  @Test
  void scriptResultsGoOutAsText() throws Exception
  {
    try (NetHarness net = new NetHarness())
    {
      net.start("netlists/filter.net");
      net.write("1/0/1", 10, "7");
      assertEquals("1/0/1=7", net.next("1/1/1", 15).trim());
      // sum.js answers null while b is 0: nothing is sent
      assertNull(net.next("1/1/2", 10, 200));
      net.write("1/0/2", 10, "5");
      assertEquals("12", net.next("1/1/2", 10));
    }
  }
}
