package jeib.builtin.func;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeib.NetHarness;
import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibModule;
import jeib.core.JEibProperties;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.INodeAccess;
import jeib.thread.TimerTask;

/**
 * Schedule and AbsenceHandler of netlists/schedule.net behind their licence check: the design is
 * initialised with a daemon that never connects, so their -3838 requests stay unanswered (the
 * stand-in refuses them). Switches reach the bus through the runtime's daemon; each test runs the
 * component's pending timer task at once.
 */
class ScheduleTest
{
  private static final long DAY = 86400000L, HOUR = 3600000L, MINUTE = 60000L;
  private static final ClientDaemon pending = new ClientDaemon();
  private static NetHarness net;
  private static JEibModule top;

  @BeforeAll
  static void start() throws Exception
  {
    net = new NetHarness();
    JEibProperties.setProperty("jeib.home", NetHarness.HOME.getPath());
    assertTrue(net.runtime.start());
    for (long end = System.currentTimeMillis() + 5000; !net.runtime.isOnline(); Thread.sleep(10))
      assertTrue(System.currentTimeMillis() < end);
    JEibDesign design = JEibDesign.getInstance();
    design.loadModule("", null, new File(NetHarness.HOME, "netlists/schedule.net").getPath());
    top = (JEibModule)design.getTopModule();
    top.initialize(pending);
  }

  @AfterAll
  static void stop() throws Exception
  {
    for (Enumeration<JEibComponent> e = top.getComponents(); e.hasMoreElements(); )
      e.nextElement().disconnect();
    net.close();
  }

  /** Milliseconds from now to the next hour:minute on a day flagged in dow (Monday first). */
  static long untilNext(String dow, int hour, int minute)
  {
    ZonedDateTime now = ZonedDateTime.now();
    for (int d = 0; ; d++)
    {
      ZonedDateTime t = now.toLocalDate().plusDays(d).atTime(hour, minute).atZone(now.getZone());
      if (dow.charAt(t.getDayOfWeek().getValue() - 1) == '1' && t.isAfter(now))
        return Duration.between(now, t).toMillis();
    }
  }

  /** The component's pending switch, taken off the timer and run now. */
  static void runNow(TimerTask task)
  {
    assertTrue(task.cancel());
    task.run();
  }

  @Test
  void xmlrcEntriesSwitchAtTheirNextTimeInTheWeek() throws Exception
  {
    Schedule s = (Schedule)top.getComponent("weekly");
    // schedule.xen: 1/3/1 on at 06:30 daily, off at 22:00 Monday to Friday; 1/3/2 on at 12:00 on Sundays
    long[] waits = {untilNext("1111111", 6, 30), untilNext("1111100", 22, 0), untilNext("0000001", 12, 0)};
    String[][] switches = {{"1/3/1", "1"}, {"1/3/1", "0"}, {"1/3/2", "1"}};
    int first = 0;
    for (int i = 1; i < waits.length; i++)
      if (waits[i] < waits[first]) first = i;
    s.FCrntPos = Integer.MIN_VALUE; // search from now, as initialize did
    assertEquals(waits[first], s.getDelta(), 1500);
    net.node(switches[first][0], 1);
    runNow(s.FTimerTask);
    assertEquals(switches[first][1], net.next(switches[first][0], 1));

    // the wall clock jumped: the schedule searches again from now with a task of its own
    Schedule.TimeAction task = (Schedule.TimeAction)s.FTimerTask;
    assertEquals(-1, task.getNextTime(System.currentTimeMillis()));
    assertNotSame(task, s.FTimerTask);
    task.cancel();
  }

  @Test
  void configPortsAndSchedulesSwitchOnTheirWeekdays() throws Exception
  {
    Schedule s = (Schedule)top.getComponent("hall");
    // schedule.def: 1/3/3 on at 07:00 Monday to Friday, off at 07:30 on Saturday and Sunday
    List<Long> expected = new ArrayList<>(), offsets = new ArrayList<>();
    for (int d = 0; d < 7; d++)
      expected.add(d * DAY + (d < 5 ? 7 * HOUR : 7 * HOUR + 30 * MINUTE));
    for (Object item : s.FTimeTable)
      offsets.add(((TimeTableItem)item).getWeekOffset());
    assertEquals(expected, offsets);
    boolean on = untilNext("1111100", 7, 0) < untilNext("0000011", 7, 30);
    net.node("1/3/3", 1);
    runNow(s.FTimerTask);
    assertEquals(on ? "1" : "0", net.next("1/3/3", 1));
  }

  @Test
  void inlineEntriesReachTheOutputsWiredAfterThem() throws Exception
  {
    Schedule s = (Schedule)top.getComponent("inline");
    assertEquals(1, s.FTimeTable.length);
    assertEquals(2 * DAY + 8 * HOUR + 15 * MINUTE, ((TimeTableItem)s.FTimeTable[0]).getWeekOffset()); // Wednesday
    net.node("1/3/4", 1);
    runNow(s.FTimerTask);
    assertEquals("1", net.next("1/3/4", 1));
  }

  /** An entry at 00:00 on Mondays as a file gives it (a new one each time: the port takes it). */
  static Properties midnight()
  {
    Properties entry = new Properties();
    for (String[] kv : new String[][] {{"name", "1/3/5"}, {"eis", "1"}, {"time", "00:00"}, {"value", "1"}, {"dow", "1000000"}})
      entry.setProperty(kv[0], kv[1]);
    return entry;
  }

  @Test
  void midnightEntriesAreKeptAndTimesWithoutMinutesDropped()
  {
    Schedule s = new Schedule("midnight");
    s.addPrivateNode(midnight(), "schedule");
    assertEquals(1, s.FItems.size());
    Properties inline = new Properties();
    inline.setProperty("SCHEDULES", "2");
    inline.setProperty("1", "1/3/5|time=00:00|value=1|dow=1000000");
    inline.setProperty("2", "1/3/5|time=0000|value=1|dow=1000000");
    s.setProperties(inline);
    assertEquals(1, s.FItems.size());
    assertEquals(0L, ((TimeTableItem)s.FItems.get(0)).getWeekOffset());
    AbsenceHandler h = new AbsenceHandler("midnight");
    h.addPrivateNode(midnight(), "schedule");
    assertEquals(1, h.FItems.size());
  }

  @Test
  void absenceStoppedWithoutEntriesPlaysOnTheNextStart()
  {
    AbsenceHandler h = new AbsenceHandler("empty");
    Properties props = new Properties();
    props.setProperty("xmlrc", "missing.xen");
    h.setProperties(props);
    h.startPlay(); // nothing to play
    h.stopPlay();
    props.setProperty("xmlrc", "absence.xen");
    h.setProperties(props);
    h.startPlay();
    assertNotNull(h.FTimeTable, "the second play was ignored");
    h.disconnect();
  }

  @Test
  void absencePlaysItsEntriesShiftedWithinTheirRangeUntilStopped() throws Exception
  {
    AbsenceHandler h = (AbsenceHandler)top.getComponent("absence");
    INodeAccess control = pending.getNodePool().findNode("__Absence.Control");
    control.transmitValue(pending, "1"); // play, as written to the control node
    h.processEvent(control);
    // absence.xen: 1/4/1 on at 19:00 and off at 23:00 daily, each up to 15 minutes later
    assertEquals(14, h.FTimeTable.length);
    long last = 0, shifts = 0;
    for (Object item : h.FTimeTable)
    {
      long offset = ((AbsenceTableItem)item).getActionOffset(), inDay = offset % DAY;
      long shift = inDay - (inDay < 23 * HOUR ? 19 : 23) * HOUR;
      assertTrue(offset >= last && shift >= 0 && shift <= 15 * MINUTE, "offset " + offset);
      last = offset;
      shifts += shift;
    }
    assertTrue(shifts > 0);
    String due = ((AbsenceTableItem)h.FTimeTable[h.FCrntPos]).getValue().toString();
    net.node("1/4/1", 1);
    runNow(h.FTimerTask);
    assertEquals(due, net.next("1/4/1", 1));

    h.updateItem(new File(NetHarness.HOME, "tasks/absence.xen").getAbsolutePath(), 1); // changed while playing
    assertNotNull(h.FTimerTask);
    control.transmitValue(pending, "0"); // stop
    h.processEvent(control);
    assertNull(h.FTimeTable);
    assertNull(h.FTimerTask);

    h.connectAccepted((short)-3838, false); // the stand-in's answer
    control.transmitValue(pending, "1");
    h.processEvent(control);
    assertNull(h.FTimeTable);
  }
}
