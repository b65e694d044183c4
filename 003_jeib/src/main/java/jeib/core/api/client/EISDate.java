/*
 * Calendar date kept both as day, month and year fields and as three raw bytes. Byte 0 holds the
 * day (5 bits), byte 1 the month (4 bits) and byte 2 the year minus 2000 (7 bits). Assigning
 * milliseconds, a Date or "Y-M-D" text updates the fields and the bytes together. internalAssign
 * decodes raw bytes into the fields, and longValue turns the fields back into milliseconds at
 * midnight through a CalendarEx.
 */
package jeib.core.api.client;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import jeib.core.types.IValue;
import jeib.util.CalendarEx;

public class EISDate
  extends EIBValue
{
  private static byte[] XMask = { 31, 15, Byte.MAX_VALUE };
  private int FDay;
  private int FMonth;
  private int FYear;
  
  public EISDate()
  {
    super(CBISConst.EIS4);
  }
  
  public boolean booleanValue()
  {
    throw new IllegalArgumentException(CAST_ERROR);
  }
  
  public synchronized long longValue()
  {
    CalendarEx cal = (CalendarEx)CalendarEx.getInstance();
    synchronized (cal)
    {
      // Months are stored 1 to 12 but Calendar counts them from 0, which is why 1 is subtracted
      // here and added back in assign(long).
      cal.set(FYear, FMonth - 1, FDay, 0, 0, 0);
      cal.set(Calendar.MILLISECOND, 0);
      return cal.getTimeMillis();
    }
  }
  
  public float floatValue()
  {
    return (float)longValue();
  }
  
  protected void internalAssign()
  {
    FDay = (FRaw[0] & XMask[0]);
    FMonth = (FRaw[1] & XMask[1]);
    // A year byte n gives the year 2000+n, so only 2000 to 2127 can be decoded.
    FYear = ((FRaw[2] & XMask[2]) + 2000);
  }
  
  public void assign(boolean data)
  {
    throw new IllegalArgumentException(CAST_ERROR);
  }
  
  public synchronized void assign(long data)
  {
    CalendarEx cal = (CalendarEx)CalendarEx.getInstance();
    synchronized (cal) {
      cal.setTimeMillis(data);
      FYear = cal.get(Calendar.YEAR);
      FMonth = cal.get(Calendar.MONTH) + 1;
      FDay = cal.get(Calendar.DAY_OF_MONTH);
    }
    // Years outside 2000 to 2127 wrap through the 7-bit mask while FYear keeps the full value, so
    // the year before 2000 encodes as 127.
    FRaw[2] = ((byte)(FYear - 2000 & XMask[2]));
    FRaw[1] = ((byte)(FMonth & XMask[1]));
    FRaw[0] = ((byte)(FDay & XMask[0]));
  }
  
  public void assign(float data)
  {
    assign((long)data);
  }
  
  public void assign(IValue data)
  {
    assign(data.longValue());
  }
  
  public synchronized void assign(String data)
  {
    // Empty or null text, or text that does not split into exactly three dash-separated parts,
    // returns with nothing changed.
    if ((data == null) || (data.length() <= 0)) { return;
    }
    StringTokenizer st = new StringTokenizer(data, "-");
    if (st.countTokens() != 3) return;
    // A non-numeric part throws NumberFormatException. Fields parsed before it keep their new
    // values, while FRaw is not updated.
    FYear = Integer.parseInt(st.nextToken());
    FMonth = Integer.parseInt(st.nextToken());
    FDay = Integer.parseInt(st.nextToken());
    
    FRaw[2] = ((byte)(FYear - 2000 & XMask[2]));
    FRaw[1] = ((byte)(FMonth & XMask[1]));
    FRaw[0] = ((byte)(FDay & XMask[0]));
  }
  
  public void assign(Date date)
  {
    assign(date.getTime());
  }
  
  public String toString()
  {
    // Month and day are padded to two digits, so month 3 and day 7 give "-03-07", a form the text
    // assign accepts.
    return "" + FYear + "-" + (FMonth < 10 ? "0" + FMonth : "" + FMonth) + "-" + (FDay < 10 ? "0" + FDay : "" + FDay);
  }
}
