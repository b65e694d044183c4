package jeib.builtin.port;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import jeib.NetHarness;

/** netlists/generic.net: the 2-byte node 1/6/0 split into its low byte (gen.V1) and high byte (gen.hi). */
class EisPortGenericTest
{
  @Test
  void maskAndMapSplitTheNode() throws Exception
  {
    try (NetHarness net = new NetHarness())
    {
      net.start("netlists/generic.net");
      net.write("1/6/0", 10, "258");
      assertEquals("2", net.next("1/6/1", 14));
      assertEquals("1", net.next("1/6/2", 14));
      // an unchanged part sends nothing
      net.write("1/6/0", 10, "259");
      assertEquals("3", net.next("1/6/1", 14));
      assertNull(net.next("1/6/2", 14, 200));
    }
  }
}
