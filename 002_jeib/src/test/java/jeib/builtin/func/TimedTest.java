/*
 * Tests the Delay, Puls, Timer and TaskExec components against one bus harness that start() brings
 * up once and stop() closes, with each bus test on its own addresses so their outputs don't mix.
 * Other tests build Timer and Puls objects directly and take a pending TimerTask off the timer
 * thread with cancel() before calling run(), so a period ends at a chosen moment instead of after
 * a wait.
 */
package jeib.builtin.func;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeib.NetHarness;
import jeib.core.JEibProperties;
import jeib.core.JEibUpdateChannel;
import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;
import jeib.thread.TimerTask;

/**
 * Delay, Puls, Timer (200 ms) and TaskExec of netlists/timed.net on the bus; one net for all, each
 * test on its own addresses.
 */
class TimedTest
{
  private static NetHarness net;

  @BeforeAll
  static void start() throws Exception
  {
    net = new NetHarness();
    // jeib.home is set before the netlist starts, so the task files it names, such as
    // tasks/taskexec.xen edited below, are found under the harness home.
    JEibProperties.setProperty("jeib.home", NetHarness.HOME.getPath());
    net.start("netlists/timed.net");
  }

  @AfterAll
  static void stop() throws Exception
  {
    net.close();
  }

  @Test
  void delayHoldsTheOutputForItsPeriod() throws Exception
  {
    net.write("1/0/1", 1, "1");
    assertEquals("1", net.next("1/1/1", 1));
    net.write("1/0/1", 1, "0");
    // After the input falls, the output must stay quiet for 120 ms; the 0 only arrives once the
    // delay has run.
    assertNull(net.next("1/1/1", 1, 120));
    assertEquals("0", net.next("1/1/1", 1));
  }

  @Test
  void aSecondFallingInputStartsTheDelayAgain() throws Exception
  {
    net.write("1/0/1", 1, "1");
    assertEquals("1", net.next("1/1/1", 1));
    net.write("1/0/1", 1, "0");
    Thread.sleep(100);
    // The time is taken at the second falling write: if the first delay had kept counting, the 0
    // would come about 100 ms after this, so requiring at least 190 ms shows the wait restarted.
    long again = System.currentTimeMillis();
    net.write("1/0/1", 1, "0");
    assertEquals("0", net.next("1/1/1", 1));
    assertTrue(System.currentTimeMillis() - again >= 190, "the first delay ended the output");
  }

  @Test
  void pulsEndsAfterItsPeriodOrOnReset() throws Exception
  {
    net.write("1/0/3", 1, "1");
    assertEquals("1", net.next("1/1/2", 1)); // the first pulse rises too
    assertEquals("1", net.next("1/1/4", 1));
    assertEquals("0", net.next("1/1/2", 1)); // 200 ms
    net.write("1/0/4", 1, "1");
    assertEquals("0", net.next("1/1/4", 1)); // long before its 60 s
  }

  @Test
  void timerRetriggersAndResetsToItsStopValue() throws Exception
  {
    net.write("1/0/5", 1, "1");
    assertEquals("1", net.next("1/1/3", 1));
    assertEquals("7", net.next("1/1/5", 14));
    net.write("1/0/5", 1, "1"); // retrigger: the running value again; timer2 runs on silently
    assertEquals("1", net.next("1/1/3", 1));
    assertEquals("0", net.next("1/1/3", 1));
    // 1/0/6 stops the timer: its second output goes to 3 and then stays silent.
    net.write("1/0/6", 1, "1");
    assertEquals("3", net.next("1/1/5", 14));
    assertNull(net.next("1/1/5", 14, 100));
  }

  @Test
  void pulsWithKeepStateLastsWhileItsInputHoldsThePulseState()
  {
    // The 60 s period keeps this timer running for the whole test, so its value acts as an input
    // held high.
    Timer in = new Timer("in"); // its running value stands for the input held at 1
    in.setPeriod(60000);
    in.trigger();
    Puls puls = new Puls("puls");
    puls.connectTo("IN", in);
    puls.FKeepState = true;
    puls.setPeriod(60000);
    puls.processInternal(in, in.getValue());
    TimerTask period = puls.FTask;
    // cancel() must return true, proving the period was still pending; run() then ends it on this
    // thread.
    assertTrue(period.cancel());
    period.run(); // the period ends, the input still 1
    assertTrue(((IValue)puls.getValue()).booleanValue());
    puls.reset();
    in.reset();
  }

  @Test
  void timerRestartedByAListenerOfItsStopValueKeepsRunning() throws Exception
  {
    Timer in = new Timer("in"), timer = new Timer("timer");
    timer.connectTo("IN", in);
    timer.FRetrigger = true;
    timer.setPeriod(50);
    CountDownLatch restarted = new CountDownLatch(1);
    // The latch lets the listener restart the timer only on the first stop value, with a 60 s
    // period so the restart can't expire during the test.
    timer.addEventListener(evt -> {
      if (!((IValue)evt.getValue()).booleanValue() && restarted.getCount() > 0)
      {
        timer.setPeriod(60000);
        timer.processInternal(in, new JEibBoolean(true));
        restarted.countDown();
      }
    });
    timer.processInternal(in, new JEibBoolean(true));
    assertTrue(restarted.await(5, TimeUnit.SECONDS));
    // The pause gives the timer thread time to finish its own expiry work after the listener; the
    // restarted timer must still be running afterwards.
    Thread.sleep(100);
    assertTrue(timer.isRunning(), "the task started by the listener was forgotten");
    timer.reset();
  }

  @Test
  void timerExpiryOvertakenByAStopAndAStartLeavesItRunning()
  {
    Timer in = new Timer("in"), timer = new Timer("timer");
    timer.connectTo("IN", in);
    timer.setPeriod(60000);
    timer.processInternal(in, new JEibBoolean(true));
    // The task of the first start is kept and run after a stop and a new start, as if its expiry
    // had overlapped them; the newer start must win.
    TimerTask expiring = timer.FTask; // taken up by the timer thread as IN=0 and IN=1 come in
    timer.processInternal(in, new JEibBoolean(false));
    timer.processInternal(in, new JEibBoolean(true));
    expiring.run();
    assertTrue(timer.isRunning() && ((IValue)timer.getValue()).booleanValue());
    timer.reset();
  }

  @Test
  void timerDurationUnits()
  {
    Timer timer = new Timer();
    String[] durations = {"500", "10s", "2m", "1h"};
    long[] millis = {500, 10000, 120000, 3600000};
    // A bare number is milliseconds; s, m and h scale it, for example 2m gives 2 × 60000 = 120000.
    for (int i = 0; i < durations.length; i++)
    {
      Properties props = new Properties();
      props.setProperty("duration", durations[i]);
      timer.setProperties(props);
      assertEquals(millis[i], timer.FPeriod);
    }
  }

  @Test
  void taskExecSendsAfterLoadAndAgainWhenTheFileChanges() throws Exception
  {
    assertEquals("1", net.next("1/2/1", 1));
    File xen = new File(NetHarness.HOME, "tasks/taskexec.xen"), later = new File(NetHarness.HOME, "tasks/later.xen");
    byte[] text = Files.readAllBytes(xen.toPath());
    try
    {
      String changed = new String(text, "UTF-8").replace("value=\"1\"", "value=\"0\"");
      Files.write(xen.toPath(), changed.getBytes("UTF-8"));
      Files.write(later.toPath(), changed.replace("1/2/1", "1/2/2").getBytes("UTF-8")); // missing at load
      // Dating both files 10 s back lets executeUpdates() accept them as fully written and load
      // them straight away.
      xen.setLastModified(System.currentTimeMillis() - 10000); // written long enough ago to load
      later.setLastModified(System.currentTimeMillis() - 10000);
      net.node("1/2/2", 1);
      JEibUpdateChannel.executeUpdates();
      assertEquals("0", net.next("1/2/1", 1));
      assertEquals("0", net.next("1/2/2", 1));
    }
    finally
    {
      // Putting back the original bytes and deleting later.xen leaves the task files as they were
      // for the next run.
      Files.write(xen.toPath(), text);
      later.delete();
    }
  }
}
