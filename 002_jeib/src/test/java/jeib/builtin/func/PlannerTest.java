package jeib.builtin.func;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeib.NetHarness;
import jeib.core.JEibProperties;
import jeib.core.api.client.ClientDaemon;
import jeib.thread.TimerTask;

/**
 * The Planner with tasks/planner.xen behind its licence check: it is initialised with a daemon that
 * never connects, so its -3833 request stays unanswered (the stand-in refuses it). Tables are built
 * for chosen days, as its daily task does at each day start.
 */
class PlannerTest
{
  private static final ClientDaemon pending = new ClientDaemon();
  private static NetHarness net;

  @BeforeAll
  static void start() throws Exception
  {
    net = new NetHarness();
    JEibProperties.setProperty("jeib.home", NetHarness.HOME.getPath());
    assertTrue(net.runtime.start());
    for (long end = System.currentTimeMillis() + 5000; !net.runtime.isOnline(); Thread.sleep(10))
      assertTrue(System.currentTimeMillis() < end);
  }

  @AfterAll
  static void stop() throws Exception
  {
    net.close();
  }

  static Planner load()
  {
    Planner p = new Planner("planner");
    Properties props = new Properties();
    props.setProperty("xmlrc", "planner.xen");
    p.setProperties(props);
    p.initialize(pending);
    assertTrue(p.FDailyUpdateTask.cancel()); // its first run (after 1 s) builds today's table; the tests choose the day
    return p;
  }

  static long dayStart(int year, int month, int day)
  {
    return LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  static List<String> table(Planner p)
  {
    List<String> rows = new ArrayList<>();
    DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
    for (Object o : p.FTimeTable)
    {
      Planner.ScheduledEntry e = (Planner.ScheduledEntry)o;
      LocalDateTime at = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(e.EActionTime), ZoneId.systemDefault());
      rows.add(hhmm.format(at) + " " + e.EAction.LName + "=" + e.EAction.LValue);
    }
    return rows;
  }

  @Test
  void repeatCodesAndExceptionsMakeTheTableOfADay()
  {
    Planner p = load();
    try
    {
      long now = System.currentTimeMillis();
      long tomorrow = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
      assertEquals(tomorrow, p.FDailyUpdateTask.getNextTime(now)); // asked after each daily run

      p.buildTimeTable(dayStart(2030, 6, 3)); // a Monday
      assertEquals(Arrays.asList(
          "00:30 dev1:1/5/30=1",
          "01:00 1/5/9=1",      // every 360 minutes from 01:00
          "04:00 1/5/40=1",
          "06:10 1/5/2=1",      // workdays (weekend 1/5/3 not)
          "06:15 1/5/1=1",      // 06:00 moved by its exception; 1/5/20 suspended by its own
          "06:40 1/5/4=1",      // same weekday as 2030-05-27 (second Monday of May 1/5/5 not)
          "07:00 1/5/9=1",
          "07:10 1/5/6=1",      // day 3 of the month
          "07:20 1/5/8=1",      // June 3rd, from 2029
          "07:30 1/5/11=1",     // every 7 days from 2030-05-06
          "08:00 1/5/12=1",     // Monday in the set: on, then off 1800 s later
          "08:30 1/5/12=0",
          "13:00 1/5/9=1",
          "19:00 1/5/9=1"), table(p));
    }
    finally
    {
      p.disconnect();
    }
  }

  @Test
  void aRebuildReplacesThePendingAction()
  {
    Planner p = load();
    try
    {
      p.buildTimeTable(dayStart(2030, 6, 3));
      TimerTask pending = p.FScheduleTask;
      p.buildTimeTable(dayStart(2030, 6, 3)); // as the daily rebuild and a re-read of the file do
      assertFalse(pending.cancel(), "the old table's action was left pending");
    }
    finally
    {
      p.disconnect();
    }
  }

  @Test
  void aDeviceComingBackGetsItsPostponedActions() throws Exception
  {
    Planner p = load();
    try
    {
      p.buildTimeTable(dayStart(2030, 6, 3));
      TimerTask first = p.FScheduleTask; // 00:30 dev1:1/5/30, postprocess="1"
      assertTrue(first.cancel());
      first.run(); // its node is not connected (device away): kept
      assertEquals(1, p.FPostProcessList.size());
      Planner.ActionEntry other = new Planner.ActionEntry(31, "dev2:1/5/31", "1", (byte)1, 1, null);
      other.LNode = pending.getNodePool().remNode(null, other.LName, 1, 1, 0);
      p.FPostProcessList.add(new Planner.ScheduledEntry(0, true, other)); // one of a second device
      net.node("dev1:1/5/30", 1);
      net.node("dev2:1/5/31", 1);
      p.onStateChanged("dev1", 1);
      p.onStateChanged("dev2", 1); // right after, before the first replay has begun
      assertEquals("1", net.next("dev1:1/5/30", 1));
      assertEquals("1", net.next("dev2:1/5/31", 1));
    }
    finally
    {
      p.disconnect();
    }
  }

  @Test
  void anActionWhoseNodeWasNotResolvedLetsTheNextOnesRun()
  {
    Planner p = load();
    try
    {
      p.buildTimeTable(dayStart(2030, 6, 3));
      Planner.PlannerAction first = p.FScheduleTask;
      assertTrue(first.cancel());
      first.LEntry.EAction.LNode = null; // as for a plan without a name
      first.run();
      assertNotNull(p.FScheduleTask, "the actions after it were dropped");
    }
    finally
    {
      p.disconnect();
    }
  }

  @Test
  void exceptionsStayWhenAnotherPlannerClearsMeanwhile()
  {
    Planner p = new Planner("planner");
    Properties props = new Properties();
    props.setProperty("xmlrc", "planner.xen");
    p.setProperties(props);
    new Planner("other").disconnect(); // between loading and initialising p
    p.initialize(pending);
    try
    {
      assertTrue(p.FDailyUpdateTask.cancel());
      p.buildTimeTable(dayStart(2030, 6, 3));
      assertTrue(table(p).contains("06:15 1/5/1=1"), table(p).toString());
    }
    finally
    {
      p.disconnect();
    }
  }

  @Test
  void aDaylightSavingDayKeepsTheWallClockTime()
  {
    TimeZone saved = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    Planner p = load();
    try
    {
      p.buildTimeTable(dayStart(2030, 3, 31)); // a 23 hour day; only 1/5/40 has begun
      assertEquals(Arrays.asList("04:00 1/5/40=1"), table(p));
    }
    finally
    {
      p.disconnect();
      TimeZone.setDefault(saved);
    }
  }
}
