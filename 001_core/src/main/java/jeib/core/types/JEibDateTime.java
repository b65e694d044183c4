/*
 * Holds a date and time as milliseconds in its own FHolder, which the constructor sets together
 * with the JEibInteger one, while all methods here use only this copy. String input is tried in
 * order as "0x" hex, trailing-"b" binary, the configured date-time pattern, and then a plain
 * decimal number, with any failure swallowed so the value stays unchanged. toString formats the
 * milliseconds back with the same pattern.
 */
package jeib.core.types;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JEibDateTime extends JEibInteger {

  /**
   * The pattern comes once from the system property and defaults to second precision, so toString
   * drops milliseconds.
   */
  private static final DateFormat FORMAT = new SimpleDateFormat(System
      .getProperty("jeib.core.types.DateTimeFormat", "yyyy-MM-dd HH:mm:ss"));

  private long FHolder;

  public JEibDateTime() {
    this(System.currentTimeMillis());
  }

  public JEibDateTime(long value) {
    super(value);
    // this class keeps its own holder, separate from the superclass one
    FHolder = value;
  }

  public boolean booleanValue() {
    return FHolder != 0;
  }

  public byte byteValue() {
    return (byte) FHolder;
  }

  public short shortValue() {
    return (short) FHolder;
  }

  public int intValue() {
    return (int) FHolder;
  }

  public long longValue() {
    return FHolder;
  }

  public float floatValue() {
    return FHolder;
  }

  public double doubleValue() {
    return FHolder;
  }

  public void assign(boolean value) {
    FHolder = value ? 1 : 0;
  }

  public void assign(byte value) {
    FHolder = value & 0xffl;
  }

  public void assign(short value) {
    FHolder = value & 0xffffl;
  }

  public void assign(int value) {
    // The int is read as unsigned, so -1 stores 4294967295.
    FHolder = value & 0xffffffffl;
  }

  public void assign(long value) {
    FHolder = value;
  }

  public void assign(float value) {
    FHolder = (long) value;
  }

  public void assign(double value) {
    FHolder = (long) value;
  }

  public void assign(IValue value) {
    FHolder = value.longValue();
  }

  public void assign(String value) {
    try {
      if (value.startsWith("0x")) {
        // Hex milliseconds, e.g. "0x3e8" gives 1000; there is no packed form here, unlike
        // JEibDate.
        assign(Long.parseLong(value.substring(2), 16));
      } else if (value.endsWith("b")) {
        assign(Long.parseLong(value.substring(0, value.length() - 1), 2));
      } else {
        try {
          assign(FORMAT.parse(value).getTime());
        } catch (Exception ex) {
          // If the pattern fails, decimal text is taken as milliseconds with fractions cut; null
          // or unparseable text reaches the outer catch and is ignored.
          assign((long) Double.parseDouble(value));
        }
      }
    } catch (Exception ex) {}
  }

  public int compareTo(Object value) {
    long holder = 0;
    if (value instanceof IValue) {
      holder = ((IValue) value).longValue();
    } else if (value instanceof Number) {
      holder = ((Number) value).longValue();
    } else {
      throw new ClassCastException();
    }
    // Result sign follows this value minus the other; other types throw ClassCastException.
    return (holder < FHolder ? 1 : (holder > FHolder ? -1 : 0));
  }

  public String toString() {
    return FORMAT.format(new Date(FHolder));
  }
}
