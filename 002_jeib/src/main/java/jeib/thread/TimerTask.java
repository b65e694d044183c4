package jeib.thread;

/**
 * A task run once or repeatedly by the {@link Timer}.
 * <p>
 * The timer asks {@link #getNextTime(long)} or {@link #getPreviousTime(long)} for a new run time
 * after a repeating task has run and when the wall clock jumps; an ordinary one-shot run is not
 * followed by a question. A task may answer -1: it is not run again (it may have scheduled itself
 * or another task instead).
 */
public abstract class TimerTask implements Runnable {
    // Scheduling state, kept by the timer under its own lock.
    volatile Timer FTimer = null;
    long FTime;      // run time on the timer's monotonic clock (ms)
    long FPeriod;    // fixed rate period (ms), 0 for a one-shot task
    long FSeq;       // changes whenever the task is scheduled or cancelled
    boolean FQueued; // true while the task waits in the timer queue

    protected TimerTask() {
        super();
    }

    /** The action of this task, run on the timer thread. */
    public abstract void run();

    /**
     * Cancel this task: a pending run does not take place and a repeating task is not repeated.
     *
     * @return true if this prevented a run
     */
    public boolean cancel() {
        Timer timer = FTimer;
        return timer != null && timer.cancel(this);
    }

    /**
     * Ask for the run time when the wall clock went back.
     *
     * @param newTime the new task execution time in milliseconds since 1970-01-01, keeping the
     *            time left before the run as it was
     * @return the time to run at, or -1 if the task is not to run again
     */
    protected long getPreviousTime(long newTime) {
        return newTime;
    }

    /**
     * Ask for the next run time after a repeating run (newTime is then the previous run time plus
     * the period) or when the wall clock went forward (newTime keeps the time left before the run).
     *
     * @param newTime the new task execution time in milliseconds since 1970-01-01
     * @return the time to run at, or -1 if the task is not to run again
     */
    protected long getNextTime(long newTime) {
        return newTime;
    }
}
