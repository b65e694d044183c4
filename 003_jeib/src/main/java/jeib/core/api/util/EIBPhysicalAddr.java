package jeib.core.api.util;

import java.util.StringTokenizer;

/**
 * EIB physical (device) address in its form "area.line.device".
 */
public class EIBPhysicalAddr
{
  private EIBPhysicalAddr() {}

  /**
   * @return (area << 12) | (line << 8) | device
   * @throws NumberFormatException when the text is no physical address
   */
  public static int valueOf(String addr)
  {
    StringTokenizer parts = new StringTokenizer(addr.trim(), ".");
    if (parts.countTokens() != 3) throw new NumberFormatException("invalid physical address: " + addr);
    int area = Integer.parseInt(parts.nextToken().trim());
    int line = Integer.parseInt(parts.nextToken().trim());
    int device = Integer.parseInt(parts.nextToken().trim());
    return ((area & 0x0F) << 12) | ((line & 0x0F) << 8) | (device & 0xFF);
  }
}
