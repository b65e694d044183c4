package jeib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The day rules the Planner's repeat codes use, in a zone with daylight saving. */
class CalendarExTest
{
  private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

  static long at(String localDateTime)
  {
    return LocalDateTime.parse(localDateTime).atZone(BERLIN).toInstant().toEpochMilli();
  }

  @Test
  void plannerDayRules()
  {
    TimeZone saved = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone(BERLIN));
    try
    {
      long monday = at("2030-06-03T12:00"), saturday = at("2030-06-01T08:00"), sunday = at("2030-06-02T23:59");
      assertTrue(CalendarEx.isWorkday(monday));
      assertTrue(CalendarEx.isWeekend(saturday) && CalendarEx.isWeekend(sunday) && !CalendarEx.isWorkday(sunday));

      assertTrue(CalendarEx.isSameWeekday(monday, at("2030-05-27T00:00")));
      assertFalse(CalendarEx.isSameWeekday(monday, sunday));
      // same weekday in the same week of the month: the first Monday
      assertTrue(CalendarEx.isSameDayInMonth(monday, at("2030-05-06T00:00")));
      assertFalse(CalendarEx.isSameDayInMonth(monday, at("2030-05-13T00:00")));
      assertEquals(3, CalendarEx.getDayOfMonth(monday));
      // the same number of the day in the year: 154 in 2029, 155 in the leap year 2028
      assertTrue(CalendarEx.isSameDayInYear(monday, at("2029-06-03T00:00")));
      assertFalse(CalendarEx.isSameDayInYear(monday, at("2028-06-03T00:00")));
      assertArrayEquals(new int[] {3, 6, 2030}, CalendarEx.decodeDate(monday));

      // whole days across the 23 hour and the 25 hour day
      assertEquals(2, CalendarEx.daysBetween(at("2030-03-30T12:00"), at("2030-04-01T00:30")));
      assertEquals(-1, CalendarEx.daysBetween(at("2030-10-27T23:30"), at("2030-10-26T23:00")));
      assertEquals(23 * 3600000L - 1, CalendarEx.endOfDay(at("2030-03-31T12:00")) - CalendarEx.beginOfDay(at("2030-03-31T12:00")));
      assertEquals(at("2030-03-31T00:00"), CalendarEx.beginOfDay(at("2030-03-31T05:00")));

      // bit 0 Monday ... bit 6 Sunday
      assertTrue(CalendarEx.isWeekDayInSet(monday, 0x01));
      assertFalse(CalendarEx.isWeekDayInSet(monday, 0x7e));
      assertTrue(CalendarEx.isWeekDayInSet(sunday, 0x40));
      assertFalse(CalendarEx.isWeekDayInSet(saturday, 0x40));
    }
    finally
    {
      TimeZone.setDefault(saved);
    }
  }
}
