/*
 * Holds a time as milliseconds in its own FHolder, set by the constructor together with the
 * JEibInteger copy and used alone by all methods here. Unlike the sibling types, int input counts
 * as seconds. String input is tried in order as a packed "0x" hour-minute form or hex number,
 * trailing-"b" binary, the configured time pattern, and last a decimal number. Failures are
 * swallowed and leave the value unchanged. toString formats the milliseconds with the same
 * pattern, by default showing only hours and minutes.
 */
package jeib.core.types;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jeib.util.CalendarEx;

public class JEibTime extends JEibInteger {

  private static final DateFormat FORMAT;
  static {
    // The pattern is read once at class load from the system property and shared by all instances.
    FORMAT = new SimpleDateFormat(System.getProperty(
        "jeib.core.types.TimeFormat", "HH:mm"));
  }
  private long FHolder;

  public JEibTime() {
    this(System.currentTimeMillis());
  }

  public JEibTime(long value) {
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

  // int values are taken as seconds
  public void assign(int value) {
    // The sign bit is cleared before scaling, so -1 becomes 2147483647 seconds, i.e. 2147483647000
    // ms; 90 stores 90000.
    FHolder = (value & 0x7fffffffl) * 1000;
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
        // 6 or 8 characters select the packed form: two decimal digits from positions 2 and 4
        // give hour and minute, and from position 6 seconds only when 8 long.
        if ((value.length() == 6) || (value.length() == 8)) {
          // The digits are read as decimal despite the prefix, e.g. "0x0930" sets 9:30:00, and the
          // date fields keep whatever the calendar instance holds.
          CalendarEx calendar = (CalendarEx) CalendarEx.getInstance();
          synchronized (calendar) {
            calendar.set(CalendarEx.HOUR_OF_DAY,
                Integer.parseInt(value.substring(2, 4)));
            calendar.set(CalendarEx.MINUTE,
                Integer.parseInt(value.substring(4, 6)));
            if (value.length() == 8) {
              calendar.set(CalendarEx.SECOND,
                  Integer.parseInt(value.substring(6, 8)));
            } else {
              calendar.set(CalendarEx.SECOND, 0);
            }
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
          // A pattern without date fields parses to that time on the epoch day in the default time
          // zone.
          assign(FORMAT.parse(value).getTime());
        } catch (Exception ex) {
          // Decimal text is taken as milliseconds with fractions cut; text that also fails here is
          // ignored by the outer catch.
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
    // Returns 1 when this is larger, -1 when smaller; other argument types throw
    // ClassCastException.
    return (holder < FHolder ? 1 : (holder > FHolder ? -1 : 0));
  }

  public String toString() {
    // With the default "HH:mm" pattern, seconds and the date part do not appear in the text.
    return FORMAT.format(new Date(FHolder));
  }
}
