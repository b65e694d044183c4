package jeib.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import jeib.util.LogUtil;

/**
 * Runs {@link TimerTask}s on one background thread.
 * <p>
 * Run times are kept on the monotonic clock, so a delay is not changed by a change of the wall
 * clock. When the wall clock jumps, every queued task is asked for a new time through
 * getNextTime (clock forward) or getPreviousTime (clock back). Tasks may cancel and schedule
 * tasks, themselves included, from inside run(); scheduling a task again replaces its previous
 * schedule.
 */
public class Timer {
    /** Longest wait of the timer thread, so a wall clock jump is noticed within about this time. */
    private static final long MAX_WAIT = 1000L;
    /** A change of the wall clock against the monotonic clock by more than this is a jump. */
    private static final long JUMP = 1000L;

    private static Timer FInstance = null;

    private final PriorityQueue<TimerTask> FQueue = new PriorityQueue<TimerTask>(16, (a, b) -> {
        int c = Long.compare(a.FTime, b.FTime);
        return c != 0 ? c : Long.compare(a.FSeq, b.FSeq);
    });
    private long FSeq = 0;
    private long FOffset;               // wall clock minus monotonic clock (ms)
    private TimerTask FCurrent = null;  // the task running now
    private long FCurrentSeq = 0;

    private Timer() {
        FOffset = System.currentTimeMillis() - monotonic();
        Thread thread = new Thread(this::loop, "jeib.Timer");
        thread.setDaemon(true);
        thread.start();
    }

    /** @return the timer, started on first use */
    public static synchronized Timer getInstance() {
        if (FInstance == null) {
            FInstance = new Timer();
        }
        return FInstance;
    }

    private static long monotonic() {
        return System.nanoTime() / 1000000L;
    }

    /**
     * Run the task once after delay milliseconds.
     */
    public void schedule(TimerTask task, long delay) {
        enqueue(task, monotonic() + delay, 0L);
    }

    /**
     * Run the task after delay milliseconds and then every period milliseconds, counted from the
     * planned run times.
     */
    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        enqueue(task, monotonic() + delay, period);
    }

    private synchronized void enqueue(TimerTask task, long time, long period) {
        if (task.FQueued) {
            FQueue.remove(task);
        }
        task.FTimer = this;
        task.FTime = time;
        task.FPeriod = period;
        task.FSeq = ++FSeq;
        task.FQueued = true;
        FQueue.add(task);
        notifyAll();
    }

    /** @see TimerTask#cancel() */
    synchronized boolean cancel(TimerTask task) {
        boolean queued = task.FQueued;
        if (queued) {
            FQueue.remove(task);
            task.FQueued = false;
        }
        // a repeating task cancelled while it runs is not repeated
        boolean repeat = task == FCurrent && task.FSeq == FCurrentSeq && isRepeating(task);
        task.FSeq = ++FSeq;
        return queued || repeat;
    }

    private static boolean isRepeating(TimerTask task) {
        return task.FPeriod > 0 || task instanceof DailyTask;
    }

    private void loop() {
        while (true) {
            TimerTask task = null;
            long time = 0, seq = 0, jump = 0;
            synchronized (this) {
                long now = monotonic();
                long offset = System.currentTimeMillis() - now;
                if (Math.abs(offset - FOffset) > JUMP) {
                    jump = offset - FOffset;
                }
                FOffset = offset;
                if (jump == 0) {
                    TimerTask head = FQueue.peek();
                    if (head == null || head.FTime > now) {
                        long wait = head == null ? MAX_WAIT : Math.min(MAX_WAIT, head.FTime - now);
                        try {
                            wait(wait);
                        } catch (InterruptedException e) {
                            // check again
                        }
                        continue;
                    }
                    task = FQueue.poll();
                    task.FQueued = false;
                    time = task.FTime + task.FPeriod;
                    seq = task.FSeq;
                    FCurrent = task;
                    FCurrentSeq = seq;
                }
            }
            if (jump != 0) {
                clockJumped(jump < 0);
                continue;
            }
            try {
                task.run();
            } catch (Throwable t) {
                LogUtil.error("[Timer.run]: " + t);
            }
            synchronized (this) {
                FCurrent = null;
            }
            if (isRepeating(task)) {
                ask(task, seq, time, false);
            }
        }
    }

    /** Ask every queued task for its run time after the wall clock jumped. */
    private void clockJumped(boolean back) {
        List<TimerTask> tasks;
        long[] seqs, times;
        synchronized (this) {
            tasks = new ArrayList<TimerTask>(FQueue);
            seqs = new long[tasks.size()];
            times = new long[tasks.size()];
            for (int i = 0; i < seqs.length; i++) {
                seqs[i] = tasks.get(i).FSeq;
                times[i] = tasks.get(i).FTime;
            }
        }
        for (int i = 0; i < seqs.length; i++) {
            ask(tasks.get(i), seqs[i], times[i], back);
        }
    }

    /**
     * Ask the task for a new run time, proposing time (monotonic), and queue it then; -1 drops
     * it. The answer is ignored if the task was cancelled or scheduled meanwhile (e.g. by itself
     * while answering).
     */
    private void ask(TimerTask task, long seq, long time, boolean back) {
        long offset;
        synchronized (this) {
            if (task.FSeq != seq) {
                return;
            }
            offset = FOffset;
        }
        long next;
        try {
            next = back ? task.getPreviousTime(time + offset) : task.getNextTime(time + offset);
        } catch (Throwable t) {
            LogUtil.error("[Timer.getNextTime]: " + t);
            next = -1;
        }
        synchronized (this) {
            if (task.FSeq != seq) {
                return;
            }
            if (task.FQueued) {
                FQueue.remove(task);
                task.FQueued = false;
            }
            task.FSeq = ++FSeq;
            if (next >= 0) {
                task.FTime = next - offset;
                task.FQueued = true;
                FQueue.add(task);
                notifyAll();
            }
        }
    }
}
