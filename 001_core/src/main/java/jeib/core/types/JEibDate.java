/*
 * Holds a date as milliseconds in its own FHolder: the constructor sets both this field and the
 * JEibInteger one, but every reader, setter, compareTo and toString here use only this copy.
 * String input is tried in order as a packed "0x" date or hex number, a trailing-"b" binary
 * number, the configured date pattern, and last a plain decimal number. Any failure, including
 * null input, is swallowed and leaves the value as it was. toString formats FHolder with the same
 * pattern used for parsing.
 */
package jeib.core.types;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jeib.util.CalendarEx;

public class JEibDate extends JEibInteger {

  /**
   * The pattern is read once, at class load, from the system property, and this one formatter is
   * shared by all instances.
   */
  private static final DateFormat FORMAT = new SimpleDateFormat(
      System.getProperty("jeib.core.types.DateFormat", "yyyy-MM-dd"));

  private long FHolder;

  public JEibDate() {
    this(System.currentTimeMillis());
  }

  public JEibDate(long value) {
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
    // Masking reads the int as unsigned, so -1 becomes 4294967295 rather than -1.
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
        // Exactly 8 characters select the packed form: two decimal digits from positions 2, 4 and
        // 6 give year offset from 2000, month (1 to 12) and day.
        if (value.length() == 8) {
          CalendarEx calendar = (CalendarEx) CalendarEx.getInstance();
          synchronized (calendar) {
            // The packed digits are read as decimal despite the "0x" prefix, the month is lowered
            // by one to the zero-based calendar month, and the fields not set here keep whatever
            // the calendar instance already holds.
            calendar.set(CalendarEx.YEAR,
                2000 + Integer.parseInt(value.substring(2, 4)));
            calendar.set(CalendarEx.MONTH,
                Integer.parseInt(value.substring(4, 6)) - 1);
            calendar.set(CalendarEx.DATE,
                Integer.parseInt(value.substring(6, 8)));
            assign(calendar.getTimeMillis());
          }
        } else {
          // Any other length is hex milliseconds, e.g. "0x3e8" gives 1000.
          assign(Long.parseLong(value.substring(2), 16));
        }
      } else if (value.endsWith("b")) {
        // Binary digits before the "b", e.g. "101b" gives 5.
        assign(Long.parseLong(value.substring(0, value.length() - 1), 2));
      } else {
        try {
          assign(FORMAT.parse(value).getTime());
        } catch (Exception ex) {
          // Text that does not match the pattern falls back to a decimal number with fractions
          // cut; if that also fails, the outer catch leaves the value unchanged.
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
    // Returns 1 when this value is larger, -1 when smaller; an argument that is neither IValue nor
    // Number throws ClassCastException.
    return (holder < FHolder ? 1 : (holder > FHolder ? -1 : 0));
  }

  public String toString() {
    return FORMAT.format(new Date(FHolder));
  }
}
