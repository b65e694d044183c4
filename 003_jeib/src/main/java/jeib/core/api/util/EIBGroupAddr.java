package jeib.core.api.util;

import java.util.StringTokenizer;

/**
 * EIB group address in its three-level form "main/middle/sub".
 */
public class EIBGroupAddr
{
  private EIBGroupAddr() {}

  /**
   * @return (main << 11) | (middle << 8) | sub
   * @throws NumberFormatException when the text is no group address
   */
  public static int valueOf(String addr)
  {
    StringTokenizer parts = new StringTokenizer(addr.trim(), "/");
    if (parts.countTokens() != 3) throw new NumberFormatException("invalid group address: " + addr);
    int main = Integer.parseInt(parts.nextToken().trim());
    int middle = Integer.parseInt(parts.nextToken().trim());
    int sub = Integer.parseInt(parts.nextToken().trim());
    return ((main & 0x1F) << 11) | ((middle & 0x07) << 8) | (sub & 0xFF);
  }
}
