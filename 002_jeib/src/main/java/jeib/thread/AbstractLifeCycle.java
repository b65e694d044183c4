package jeib.thread;

/**
 * Start/stop state of a component. start() and stop() call doStart() and doStop(); isRunning()
 * is true from the beginning of start() until stop(), so work begun by doStart() already sees it.
 */
public abstract class AbstractLifeCycle {
    private static final int STOPPED = 0;
    private static final int STARTING = 1;
    private static final int STARTED = 2;
    private static final int STOPPING = 3;

    private final Object FLock = new Object();
    private volatile int FState = STOPPED;

    protected AbstractLifeCycle() {
        super();
    }

    /** Called by start(). */
    protected void doStart() throws Exception {
    }

    /** Called by stop(). */
    protected void doStop() throws Exception {
    }

    /**
     * Start, unless running already. If doStart fails, the state is stopped again.
     */
    public void start() throws Exception {
        synchronized (FLock) {
            if (FState == STARTED || FState == STARTING) {
                return;
            }
            FState = STARTING;
            try {
                doStart();
                if (FState == STARTING) {
                    FState = STARTED;
                }
            } catch (Exception | Error e) {
                FState = STOPPED;
                throw e;
            }
        }
    }

    /**
     * Stop, unless stopped or stopping already.
     */
    public void stop() throws Exception {
        synchronized (FLock) {
            if (FState == STOPPED || FState == STOPPING) {
                return;
            }
            FState = STOPPING;
            try {
                doStop();
            } finally {
                FState = STOPPED;
            }
        }
    }

    /** @return true while starting or started */
    public boolean isRunning() {
        int state = FState;
        return state == STARTING || state == STARTED;
    }

    /** @return true while stopping */
    public boolean isStopping() {
        return FState == STOPPING;
    }
}
