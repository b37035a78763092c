package com.syvoro.DsLibs.DsUtil.timer;

import com.syvoro.DsLibs.DsUtil.DsEvent;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;
import com.syvoro.DsLibs.DsUtil.DsWorkQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A scheduled DsEvent, as DsTimer returns it. When it fires it runs the event on the timer
 * thread, or hands it to a work queue.
 */
public class TimerTask extends java.util.TimerTask implements DsUnitOfWork {
    private static final Logger m_cat = DsLog4j.threadCat;

    private DsEvent m_event;
    private Object m_argument;
    private DsWorkQueue m_queue;
    private volatile boolean m_cancelled;

    /**
     * @param event the event to run
     * @param argument what the event's run() is given
     * @param queue the queue to run it through, or null to run it on the timer thread
     */
    public TimerTask(DsEvent event, Object argument, DsWorkQueue queue) {
        m_event = event;
        m_argument = argument;
        m_queue = queue;
    }

    /**
     * Stops the event from running, if it has not run yet.
     *
     * @return true if the task had not yet fired
     */
    public boolean cancel() {
        m_cancelled = true;
        return super.cancel();
    }

    /**
     * Fires the task (on the timer thread).
     */
    public void run() {
        if (m_queue == null) {
            process();
        } else {
            m_queue.nqueue(this);
        }
    }

    /**
     * Runs the event unless the task was cancelled.
     */
    public void process() {
        if (m_cancelled) {
            return;
        }
        try {
            m_event.run(m_argument);
        } catch (Throwable e) {
            if (m_cat.isEnabledFor(Level.ERROR)) {
                m_cat.log(Level.ERROR, "Exception in a timer event", e);
            }
        }
    }

    /**
     * A discarded task does not run.
     */
    public void abort() {
    }
}
