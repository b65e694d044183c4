package jeib.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs dispatched jobs on pooled threads, each job on its own thread while it runs (jobs may
 * wait for a long time).
 */
public class ThreadPool {
    private static ThreadPool FInstance = null;

    private final ExecutorService FExecutor;

    private ThreadPool() {
        FExecutor = Executors.newCachedThreadPool(job -> {
            Thread thread = new Thread(job, "jeib.ThreadPool");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** @return the pool, created anew after {@link #stopInstance()} */
    public static synchronized ThreadPool getInstance() {
        if (FInstance == null) {
            FInstance = new ThreadPool();
        }
        return FInstance;
    }

    /**
     * Stop the pool: running jobs finish, no new job is taken. The next getInstance() gives a new
     * pool.
     */
    public static synchronized void stopInstance() {
        if (FInstance != null) {
            FInstance.FExecutor.shutdown();
            FInstance = null;
        }
    }

    /** Run the job at normal priority. */
    public void dispatch(Runnable job) {
        dispatch(job, Thread.NORM_PRIORITY);
    }

    /**
     * Run the job.
     *
     * @param priority the thread priority, 1 (lowest) to 10 (highest)
     */
    public void dispatch(Runnable job, int priority) {
        final int prio = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        FExecutor.execute(() -> {
            Thread.currentThread().setPriority(prio);
            job.run();
        });
    }
}
