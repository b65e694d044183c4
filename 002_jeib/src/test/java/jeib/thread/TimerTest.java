/*
 * Tests the shared Timer singleton through small TimerTask subclasses: one-shot runs, cancel,
 * rescheduling a queued task, fixed-rate repetition steered by getNextTime, and the next local day
 * start of a DailyTask. All tests share one timer, so awaitMarker waits for a marker task
 * scheduled after the times under test. The assertions therefore read counts only after those
 * times have passed.
 */
package jeib.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TimerTest {

    /** Counts its runs and the questions for a next time. */
    static class Counting extends TimerTask {
        final AtomicInteger runs = new AtomicInteger();
        final AtomicInteger asked = new AtomicInteger();

        public void run() {
            runs.incrementAndGet();
        }

        /**
         * Returning the proposed time unchanged keeps a fixed-rate task repeating; asked shows
         * whether the timer consulted the task at all.
         */
        protected long getNextTime(long newTime) {
            asked.incrementAndGet();
            return newTime;
        }
    }

    /** Wait until a task scheduled after delay ms has run. */
    static void awaitMarker(long delay) throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        Timer.getInstance().schedule(new TimerTask() {
            public void run() {
                ran.countDown();
            }
        }, delay);
        // The two second bound makes a stalled timer fail the test instead of hanging it.
        assertTrue(ran.await(2, TimeUnit.SECONDS));
    }

    @Test
    void oneShotRunsOnceAndCancelOrRescheduleReplacesTheRun() throws Exception {
        Timer timer = Timer.getInstance();
        Counting once = new Counting();
        Counting cancelled = new Counting();
        Counting moved = new Counting();
        Counting selfCancel = new Counting() {
            public void run() {
                super.run();
                // cancel() called inside the run returns true, stored as 100; a false would store
                // -100 and fail the check below.
                asked.set(cancel() ? 100 : -100);
            }
        };
        timer.schedule(once, 10);
        timer.schedule(cancelled, 30);
        // Scheduling the same task again replaces its 10 ms run with the 40 ms one, so it runs
        // once.
        timer.schedule(moved, 10);
        timer.schedule(moved, 40);
        timer.scheduleAtFixedRate(selfCancel, 0, 10);
        // It is cancelled before its 30 ms time, so cancel() returns true, while a second cancel
        // later returns false.
        assertTrue(cancelled.cancel());
        awaitMarker(80); // the timer has passed all times before
        assertEquals(1, once.runs.get());
        assertEquals(0, once.asked.get()); // a one-shot run is not followed by getNextTime
        assertEquals(0, cancelled.runs.get());
        assertFalse(cancelled.cancel());
        assertEquals(1, moved.runs.get());
        assertEquals(1, selfCancel.runs.get()); // cancelled from its own run: not repeated
        assertEquals(100, selfCancel.asked.get());
    }

    @Test
    void fixedRateRepeatsUntilGetNextTimeDeclines() throws Exception {
        List<Long> proposed = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        TimerTask task = new TimerTask() {
            public void run() {
                done.countDown();
            }

            protected long getNextTime(long newTime) {
                proposed.add(newTime);
                // After the third run the count is zero and -1 ends the repetition, so exactly
                // three times are proposed.
                return done.getCount() == 0 ? -1 : newTime;
            }
        };
        Timer.getInstance().scheduleAtFixedRate(task, 0, 20);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        awaitMarker(50);
        assertEquals(3, proposed.size()); // -1 ended the repetition
        assertEquals(20, proposed.get(1) - proposed.get(0), 1); // wall clock against monotonic clock: 1 ms jitter
    }

    @Test
    void taskSchedulingItselfFromRunRunsAgain() throws Exception {
        CountDownLatch done = new CountDownLatch(3);
        TimerTask task = new TimerTask() {
            public void run() {
                done.countDown();
                if (done.getCount() > 0) {
                    // A one-shot task may schedule itself again from its own run; three runs count
                    // the latch down.
                    Timer.getInstance().schedule(this, 10);
                }
            }
        };
        Timer.getInstance().schedule(task, 10);
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }

    @Test
    void dailyTaskIsAskedAfterItsRunAndAnswersTheNextLocalDayStart() throws Exception {
        long[] next = new long[1];
        CountDownLatch asked = new CountDownLatch(1);
        DailyTask daily = new DailyTask() {
            public void run() {
            }

            protected long getNextTime(long newTime) {
                // super.getNextTime supplies the next local day start; returning -1 keeps the
                // daily task from running again.
                next[0] = super.getNextTime(newTime);
                asked.countDown();
                return -1;
            }
        };
        Timer.getInstance().schedule(daily, 10);
        assertTrue(asked.await(2, TimeUnit.SECONDS));
        ZoneId zone = ZoneId.systemDefault();
        // The expected value is the start of tomorrow in the default zone, in epoch milliseconds.
        long midnight = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        assertEquals(midnight, next[0]);
        DailyTask plain = new DailyTask() {
            public void run() {
            }
        };
        // after a forward clock jump the proposed time lies later; the run stays at the next day start
        assertEquals(midnight, plain.getNextTime(System.currentTimeMillis() + 3 * 86400000L));

        TimeZone saved = TimeZone.getDefault();
        try {
            ZoneId berlin = ZoneId.of("Europe/Berlin");
            // The default zone is changed for the whole JVM, so it is restored in finally.
            TimeZone.setDefault(TimeZone.getTimeZone(berlin));
            long dstDay = LocalDate.of(2024, 3, 31).atStartOfDay(berlin).toInstant().toEpochMilli();
            long after = LocalDate.of(2024, 4, 1).atStartOfDay(berlin).toInstant().toEpochMilli();
            assertEquals(after, plain.getPreviousTime(dstDay)); // a 23 hour day
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
