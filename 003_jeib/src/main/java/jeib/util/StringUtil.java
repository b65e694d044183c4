package jeib.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * String helpers shared by the client library and the runtime.
 */
public class StringUtil
{
  public final static String EOL = System.getProperty("line.separator", "\n");

  private final static SimpleDateFormat FStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private StringUtil() {}

  /**
   * Current local time as "yyyy-MM-dd HH:mm:ss.SSS".
   */
  public static String timeStamp()
  {
    synchronized (FStampFormat)
    {
      return FStampFormat.format(new Date());
    }
  }

  /**
   * Write the bytes of a hex string ("0x0c1a" or "0c1a") into dst from offset on.
   * @throws NumberFormatException on a character that is no hex digit
   */
  public static void Hex2Bin(String hex, byte[] dst, int off)
  {
    int start = hex.startsWith("0x") || hex.startsWith("0X") ? 2 : 0;
    // Pairs of digits make one byte each; a lone last digit and bytes past the end of dst are
    // left out.
    for (int i = start; i + 1 < hex.length() && off < dst.length; i += 2)
    {
      int hi = Character.digit(hex.charAt(i), 16);
      int lo = Character.digit(hex.charAt(i + 1), 16);
      if (hi < 0 || lo < 0) throw new NumberFormatException("invalid hex digit in " + hex);
      dst[off++] = (byte)((hi << 4) | lo);
    }
  }

  /**
   * Text whose characters are given as pairs of hex digits.
   */
  public static String Hex2BinString(String hex)
  {
    byte[] data = new byte[hex.length() / 2];
    Hex2Bin(hex, data, 0);
    StringBuffer result = new StringBuffer(data.length);
    for (int i = 0; i < data.length; i++) result.append((char)(data[i] & 0xFF));
    return result.toString();
  }

  /**
   * Split at each separator; empty tokens are kept, null gives an empty list.
   */
  public static List split(String src, char sep)
  {
    List result = new ArrayList();
    if (src == null) return result;
    int pos = 0, next;
    while ((next = src.indexOf(sep, pos)) >= 0)
    {
      result.add(src.substring(pos, next));
      pos = next + 1;
    }
    result.add(src.substring(pos));
    return result;
  }

  /**
   * Replace every literal occurrence of find by repl.
   */
  public static String replaceAll(String src, String find, String repl)
  {
    if (src == null || find == null || find.length() == 0) return src;
    return src.replace(find, repl == null ? "" : repl);
  }

  /**
   * Remove one pair of surrounding double or single quotes.
   */
  public static String Dequote(String src)
  {
    if (src != null && src.length() > 1)
    {
      char first = src.charAt(0);
      if ((first == '"' || first == '\'') && src.charAt(src.length() - 1) == first)
        return src.substring(1, src.length() - 1);
    }
    return src;
  }
}
