package jeib.thread;

import jeib.util.CalendarEx;

/**
 * A timer task that repeats at the start of every local day. Scheduled once, the timer runs it
 * again at each following day start (23 or 25 hours apart on daylight saving changes).
 */
public abstract class DailyTask extends TimerTask {

    protected DailyTask() {
        super();
    }

    /** @return the start of the local day after newTime (or after now, if that is earlier) */
    @Override
    protected long getPreviousTime(long newTime) {
        return nextDayStart(newTime);
    }

    /** @return the start of the local day after newTime (or after now, if that is earlier) */
    @Override
    protected long getNextTime(long newTime) {
        return nextDayStart(newTime);
    }

    private static long nextDayStart(long time) {
        // After a clock jump newTime keeps the old time left, which may lie past the next day
        // start; the run is never put later than the next day start from now.
        time = Math.min(time, System.currentTimeMillis());
        // 36 hours after a day start always fall into the next day, whatever its length.
        return CalendarEx.beginOfDay(CalendarEx.beginOfDay(time) + 36L * 3600000L);
    }
}
