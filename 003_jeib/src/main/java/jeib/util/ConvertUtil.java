package jeib.util;

import jeib.core.types.IValue;

/**
 * Conversions of node values (IValue, Number, Boolean or String) to plain Java values.
 */
public class ConvertUtil
{
  private ConvertUtil() {}

  public static String valToString(Object value)
  {
    return value == null ? "" : value.toString();
  }

  /**
   * @return the value as float, NaN when it is not numeric
   */
  public static float valTofloat(Object value)
  {
    try
    {
      if (value instanceof IValue) return ((IValue)value).floatValue();
      if (value instanceof Number) return ((Number)value).floatValue();
      if (value instanceof Boolean) return ((Boolean)value).booleanValue() ? 1.0f : 0.0f;
      if (value != null) return Float.parseFloat(value.toString().trim());
    }
    catch (RuntimeException e) { /* not numeric */ }
    return Float.NaN;
  }

  /**
   * @return the value as long ("0x.." strings as hex), 0 when it is not numeric
   */
  public static long valTolong(Object value)
  {
    try
    {
      if (value instanceof IValue) return ((IValue)value).longValue();
      if (value instanceof Number) return ((Number)value).longValue();
      if (value instanceof Boolean) return ((Boolean)value).booleanValue() ? 1L : 0L;
      if (value != null)
      {
        String text = value.toString().trim();
        try
        {
          return Long.decode(text).longValue();
        }
        catch (NumberFormatException e)
        {
          return (long)Float.parseFloat(text);
        }
      }
    }
    catch (RuntimeException e) { /* not numeric */ }
    return 0L;
  }
}
