package com.syvoro.DsLibs.DsUtil;

import java.util.LinkedList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A queue of units of work run, in the order queued, by up to maxThreads daemon worker threads,
 * started as work arrives. At most maxEvents units wait; the discard policy says what a full
 * queue does with one more.
 */
public class DsWorkQueue {
    /** A full queue makes nqueue() wait for room (the default). */
    public static final short BLOCK = 0;
    /** A full queue aborts its oldest waiting unit and queues the new one. */
    public static final short DISCARD_OLDEST = 2;

    private static final Logger m_cat = DsLog4j.threadCat;

    private String m_name;
    private int m_maxEvents;
    private int m_maxThreads;
    private short m_policy = BLOCK;
    private LinkedList<DsUnitOfWork> m_units = new LinkedList<DsUnitOfWork>();
    private int m_threads;
    private int m_idle;

    /**
     * @param name the queue's name, also the prefix of its threads' names
     * @param maxEvents the most units that may wait
     * @param maxThreads the most worker threads
     */
    public DsWorkQueue(String name, int maxEvents, int maxThreads) {
        m_name = name;
        m_maxEvents = maxEvents;
        m_maxThreads = maxThreads;
    }

    /**
     * @return the queue's name
     */
    public String getName() {
        return m_name;
    }

    /**
     * @param policy BLOCK or DISCARD_OLDEST
     */
    public void setDiscardPolicy(short policy) {
        m_policy = policy;
    }

    /**
     * Queues a unit; one of the worker threads calls its process(). A unit the full queue
     * discards gets abort() instead, on the calling thread.
     */
    public void nqueue(DsUnitOfWork unit) {
        DsUnitOfWork dropped = null;
        synchronized (this) {
            while (m_units.size() >= m_maxEvents && m_policy == BLOCK) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (m_units.size() >= m_maxEvents) {
                if (m_policy == DISCARD_OLDEST) {
                    dropped = m_units.removeFirst();
                    m_units.addLast(unit);
                } else {
                    dropped = unit;
                }
            } else {
                m_units.addLast(unit);
            }
            if (dropped != unit) {
                if (m_idle > 0) {
                    notifyAll();
                } else if (m_threads < m_maxThreads) {
                    Thread t = new Thread(new Worker(), m_name + "." + m_threads++);
                    t.setDaemon(true);
                    t.start();
                }
            }
        }
        if (dropped != null) {
            if (m_cat.isEnabledFor(Level.WARN)) {
                m_cat.warn(m_name + ": queue full, work discarded");
            }
            dropped.abort();
        }
    }

    /**
     * Takes units off the queue and runs them, for ever.
     */
    private class Worker implements Runnable {
        public void run() {
            while (true) {
                DsUnitOfWork unit;
                synchronized (DsWorkQueue.this) {
                    while (m_units.isEmpty()) {
                        m_idle++;
                        try {
                            DsWorkQueue.this.wait();
                        } catch (InterruptedException e) {
                            // keep serving the queue
                        } finally {
                            m_idle--;
                        }
                    }
                    unit = m_units.removeFirst();
                    DsWorkQueue.this.notifyAll();
                }
                try {
                    unit.process();
                } catch (Throwable e) {
                    if (m_cat.isEnabledFor(Level.ERROR)) {
                        m_cat.log(Level.ERROR,
                            m_name + ": exception in processing the Unit of Work", e);
                    }
                }
            }
        }
    }
}
