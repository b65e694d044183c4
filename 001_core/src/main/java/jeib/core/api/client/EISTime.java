/*
 * Holds a time of day as three raw bytes: hours in the low 5 bits of FRaw[0], minutes and seconds
 * in the low 6 bits of FRaw[1] and FRaw[2], mirrored in FHours, FMinutes and FSeconds. The setters
 * fill both bytes and fields, while internalAssign rebuilds the fields from the bytes. longValue
 * and floatValue turn the stored time into milliseconds, and booleanValue returns false whatever
 * is stored.
 */
package jeib.core.api.client;

import java.util.Date;
import java.util.StringTokenizer;

import jeib.core.types.IValue;
import jeib.util.CalendarEx;

public class EISTime extends EIBValue {

  private int FHours;
  private int FMinutes;
  private int FSeconds;

  public EISTime() {
    super(CBISConst.EIS3);
  }

  public boolean booleanValue() {
    return false;
  }

  // time of day applied to the current date
  public long longValue() {
    CalendarEx calendar = (CalendarEx) CalendarEx.getInstance();
    synchronized (calendar) {
      calendar.set(calendar.get(CalendarEx.YEAR),
          calendar.get(CalendarEx.MONTH), calendar.get(CalendarEx.DATE),
          FHours, FMinutes, FSeconds);
      return calendar.getTimeMillis();
    }
  }

  public float floatValue() {
    return longValue();
  }

  protected void internalAssign() {
    FHours = FRaw[0] & 0x1f;
    FMinutes = FRaw[1] & 0x3f;
    FSeconds = FRaw[2] & 0x3f;
  }

  public void assign(boolean value) {
    throw new IllegalArgumentException(CAST_ERROR);
  }

  // only the time of day part of the milliseconds is used
  public synchronized void assign(long value) {
    // Milliseconds are reduced modulo one day, then to seconds, e.g. 45296000 gives 45296 s, which
    // splits into 12 h, 34 min and 56 s.
    int rest = (int) ((value % 86400000l) / 1000l);
    FHours = rest / 3600;
    rest -= 3600 * FHours;
    FMinutes = rest / 60;
    FSeconds = rest % 60;
    FRaw[0] = (byte) (FHours & 0x1f);
    FRaw[1] = (byte) (FMinutes & 0x3f);
    FRaw[2] = (byte) (FSeconds & 0x3f);
  }

  public void assign(float value) {
    assign((long) value);
  }

  public synchronized void assign(String value) {
    if ((value == null) || (value.length() <= 0)) {
      return;
    }
    if (value.startsWith("0x")) {
      // Text with the "0x" prefix is read as hex milliseconds and goes through the time-of-day
      // split in assign(long).
      assign(Long.parseLong(value.substring(2), 16));
    } else {
      StringTokenizer tokenizer = new StringTokenizer(value, ":");
      // Everything is zeroed first so missing parts default to zero, e.g. "7:30" leaves seconds at
      // 0.
      FHours = FMinutes = FSeconds = FRaw[0] = FRaw[1] = FRaw[2] = 0;
      int i = 0;
      while (tokenizer.hasMoreTokens() && (i < 3)) {
        // Tokens after the third are ignored; each part is masked to 6 bits and hours then to 5,
        // so "40:00" stores hour 8; a non-numeric part throws after the zeroing has already
        // happened.
        FRaw[i++] = (byte) (Integer.parseInt(tokenizer.nextToken()) & 0x3f);
      }
      FRaw[0] &= 0x1f;
      FHours = FRaw[0];
      FMinutes = FRaw[1];
      FSeconds = FRaw[2];
    }
  }

  public void assign(IValue value) {
    assign(value.longValue());
  }

  public void assign(Date value) {
    assign(value.getTime());
  }

  public String toString() {
    // Minutes and seconds are padded to two digits but hours are not, e.g. "7:05:09".
    return FHours
        + ":"
        + (FMinutes < 10 ? "0" + FMinutes : String.valueOf(FMinutes)) + ":"
        + (FSeconds < 10 ? "0" + FSeconds : String.valueOf(FSeconds));
  }
}
