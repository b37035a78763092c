package com.syvoro.DsLibs.DsUtil;

/**
 * A piece of work handed to a thread pool or a DsWorkQueue.
 */
public interface DsUnitOfWork extends Runnable {
    /**
     * Does the work, on the thread that took it from its queue.
     */
    public void process();

    /**
     * Called instead of process() when the work is discarded.
     */
    public void abort();
}
