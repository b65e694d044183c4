package jeib.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Timer rules beyond TimerTest: rescheduling while asked for a next time, a failing run. */
class TimerRulesTest
{
  @Test
  void aTaskSchedulingItselfWhileAskedKeepsThatScheduleNotItsAnswer() throws Exception
  {
    // as Schedule and AbsenceHandler do on a clock jump, but here after a fixed rate run
    AtomicInteger runs = new AtomicInteger();
    CountDownLatch second = new CountDownLatch(2);
    TimerTask task = new TimerTask()
    {
      public void run()
      {
        runs.incrementAndGet();
        second.countDown();
      }

      protected long getNextTime(long newTime)
      {
        Timer.getInstance().schedule(this, 60); // one-shot from now on
        return newTime; // 10 ms later: ignored
      }
    };
    CountDownLatch marker = new CountDownLatch(1);
    int[] runsAtMarker = new int[1];
    Timer.getInstance().schedule(new TimerTask()
    {
      public void run()
      {
        runsAtMarker[0] = runs.get();
        marker.countDown();
      }
    }, 35); // scheduled first: the self-schedule (60 ms after the first run) comes after it
    Timer.getInstance().scheduleAtFixedRate(task, 0, 10);
    assertTrue(marker.await(2, TimeUnit.SECONDS));
    assertEquals(1, runsAtMarker[0]);
    assertTrue(second.await(2, TimeUnit.SECONDS));
    TimerTest.awaitMarker(50);
    assertEquals(2, runs.get()); // the one-shot run is not followed by another
  }

  @Test
  void aFailingRunDoesNotStopTheTimer() throws Exception
  {
    Timer.getInstance().schedule(new TimerTask()
    {
      public void run()
      {
        throw new IllegalStateException("task fails");
      }
    }, 0);
    TimerTest.awaitMarker(10);
  }
}
