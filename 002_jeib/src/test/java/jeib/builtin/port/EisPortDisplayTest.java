package jeib.builtin.port;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import jeib.NetHarness;
import jeib.core.JEibProperties;

/**
 * netlists/display.net: displays on 1/7/0;1/7/1;1/7/2 (text from tasks/display.txt) and
 * 1/8/0;1/8/1;1/8/2 (tasks/display.def). A display asks for its text with a 0 on the first
 * address and gets 16 EIS15 packets of 10 characters on the second.
 */
class EisPortDisplayTest
{
  private static String text(NetHarness net, String start, String packets) throws Exception
  {
    net.write(start, 1, "0");
    assertEquals("1", net.next(start, 1));
    StringBuilder text = new StringBuilder();
    for (int i = 1; i <= 16; i++)
    {
      String packet = net.next(packets, 15);
      assertEquals(i, packet.charAt(0));
      text.append(packet, 1, 11);
    }
    assertEquals("0", net.next(start, 1));
    return text.toString();
  }

  @Test
  void textFileAndDefinitionGoOutInPackets() throws Exception
  {
    try (NetHarness net = new NetHarness())
    {
      JEibProperties.setProperty("jeib.home", NetHarness.HOME.getPath());
      net.start("netlists/display.net");
      String blank = " ".repeat(40);
      assertEquals(("Hello" + blank).substring(0, 40) + ("World" + blank).substring(0, 40) + blank + blank,
          text(net, "1/7/0", "1/7/1"));
      assertEquals(("Hello" + blank).substring(0, 40) + blank + blank + ("from def" + blank).substring(0, 40),
          text(net, "1/8/0", "1/8/1"));
    }
  }
}
