package jeib.builtin.db;

import java.util.Vector;

import jeib.thread.AbstractLifeCycle;
import jeib.thread.ThreadPool;
import jeib.util.LogUtil;

public abstract class DBTalker<E> extends AbstractLifeCycle implements Runnable {
    private Vector<E> FIFO = null;
    private volatile Thread FExecutor;

    /** Create an instance with an empty action queue */
    public DBTalker() {
        super();
        FIFO = new Vector<E>(); // default is FIFO
        FExecutor = null;
    }

    /**
     * Perform the database work; called by run() in a pool thread.
     */
    public abstract void doTalk();

    /**
     * Add an action to the vector that is used as a FIFO. The talker is
     * started if it is not running, and a notifyAll wakes a thread waiting
     * in [waitOnAction].
     *
     * @param item the action to queue
     */
    public void addAction(E item) {
        if (!isRunning()) {
            Thread executor = FExecutor;
            if (executor != null) {
                // wait for the termination of the previous session
                try {
                    executor.join(1000L);
                } catch (InterruptedException e) {
                    // ignore and continue
                }
            }
            // restart the talker; a failing start is ignored
            try {
                start();
            } catch (Exception pex) {
                // cancel operation if start fails
            }
        }
        synchronized (FIFO) {
            FIFO.add(item);
            FIFO.notifyAll();
        }
    }

    /** Dispatch this talker to the thread pool to execute [run] */
    @Override
    public void doStart() {
        // an executor still ending the previous session goes on with this one
        if (FExecutor == null) {
            ThreadPool.getInstance().dispatch(this);
        }
    }

    /** Clear the queue and wake the executor, which ends the session, before stopping */
    @Override
    public void doStop() {
        if (FExecutor != null) {
            // terminate current session
            synchronized (FIFO) {
                FIFO.clear();
                FIFO.notifyAll();
            }
        } else if (!FIFO.isEmpty()) {
            FIFO.clear();
        }
    }

    /**
     * Get the first action out from the vector that is used as a FIFO
     *
     * @return the first action or null if the queue is empty
     */
    public E getAction() {
        E item = null;
        synchronized (FIFO) {
            if (!FIFO.isEmpty()) {
                item = FIFO.remove(0);
            }
        }
        return item;
    }

    /**
     * Query if the action queue is not empty.
     *
     * @return true if the action queue is not empty.
     */
    public boolean hasAction() {
        return !FIFO.isEmpty();
    }

    /**
     * Wait on the action queue until it is notified (e.g. by [addAction]) or
     * the timeout elapses; no wait if an action is queued or the talker stops
     *
     * @param ms the time span in milliseconds to wait (0 waits without limit)
     */
    public void waitOnAction(long ms) {
        synchronized (FIFO) {
            try {
                if (FIFO.isEmpty() && isRunning()) {
                    FIFO.wait(ms);
                }
            } catch (InterruptedException ie) {
                /* may be waked up by informal clients */
            }
        }
    }

    /** execution is embedded into the jeib ThreadPool mechanism */
    public void run() {
        FExecutor = Thread.currentThread();
        // handle unexpected exceptions gracefully
        try {
            doTalk();
        } catch (Exception ex) {
            LogUtil.error("[DBTalker.run]: " + ex);
            // try to stop without propagating exceptions
            try {
                stop();
            } catch (Exception pex) {
                // ignore and continue
            }
            FExecutor = null;
            return;
        } catch (Throwable fatal) {
            try {
                stop();
            } catch (Exception ex) {
                // ignore and continue
            }
            FExecutor = null;
            throw fatal;
        }
        // stop all further processing
        try {
            stop();
        } catch (Exception ex) {
            // ignore and continue
        }
        FExecutor = null;
    }

}
