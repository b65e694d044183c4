package jeib.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Gregorian calendar in the local time zone with the day arithmetic the planner and the
 * date/time values use. The static helpers take times in milliseconds.
 */
public class CalendarEx extends GregorianCalendar
{
  private final static long DAY_MILLIS = 24L * 60L * 60L * 1000L;

  public CalendarEx()
  {
    super();
  }

  /**
   * A new calendar set to now.
   */
  public static Calendar getInstance()
  {
    return new CalendarEx();
  }

  public long getTimeMillis()
  {
    return getTimeInMillis();
  }

  public void setTimeMillis(long millis)
  {
    setTimeInMillis(millis);
  }

  private static Calendar at(long time)
  {
    Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(time);
    return cal;
  }

  /**
   * Local midnight that begins the day of time.
   */
  public static long beginOfDay(long time)
  {
    Calendar cal = at(time);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  /**
   * Last millisecond of the day of time.
   */
  public static long endOfDay(long time)
  {
    Calendar cal = at(beginOfDay(time));
    cal.add(Calendar.DATE, 1);
    return cal.getTimeInMillis() - 1;
  }

  public static boolean isWeekend(long time)
  {
    int dow = at(time).get(Calendar.DAY_OF_WEEK);
    return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
  }

  public static boolean isWorkday(long time)
  {
    return !isWeekend(time);
  }

  public static boolean isSameWeekday(long a, long b)
  {
    return at(a).get(Calendar.DAY_OF_WEEK) == at(b).get(Calendar.DAY_OF_WEEK);
  }

  /**
   * Same weekday in the same week of the month (e.g. both the second Tuesday).
   */
  public static boolean isSameDayInMonth(long a, long b)
  {
    Calendar ca = at(a), cb = at(b);
    return ca.get(Calendar.DAY_OF_WEEK) == cb.get(Calendar.DAY_OF_WEEK) &&
           ca.get(Calendar.DAY_OF_WEEK_IN_MONTH) == cb.get(Calendar.DAY_OF_WEEK_IN_MONTH);
  }

  public static int getDayOfMonth(long time)
  {
    return at(time).get(Calendar.DAY_OF_MONTH);
  }

  /**
   * Same number of the day in the year.
   */
  public static boolean isSameDayInYear(long a, long b)
  {
    return at(a).get(Calendar.DAY_OF_YEAR) == at(b).get(Calendar.DAY_OF_YEAR);
  }

  /**
   * @return {day of month, month 1-12, year}
   */
  public static int[] decodeDate(long time)
  {
    Calendar cal = at(time);
    return new int[] {cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)};
  }

  /**
   * Whole calendar days from the day of a to the day of b (negative when b lies before a).
   */
  public static long daysBetween(long a, long b)
  {
    // rounding absorbs the hour a DST switch adds or takes
    return Math.round((beginOfDay(b) - beginOfDay(a)) / (double)DAY_MILLIS);
  }

  /**
   * Check the weekday of time against a 7-bit set, bit 0 Monday to bit 6 Sunday.
   */
  public static boolean isWeekDayInSet(long time, long mask)
  {
    int bit = (at(time).get(Calendar.DAY_OF_WEEK) + 5) % 7;
    return (mask & (1L << bit)) != 0;
  }
}
