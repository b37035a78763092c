package com.syvoro.DsLibs.DsUtil;

import java.util.Timer;

import com.syvoro.DsLibs.DsUtil.timer.TimerTask;

/**
 * Runs DsEvents after a delay, on one daemon timer thread.
 */
public final class DsTimer {
    private static final int QUEUE_SIZE = 1000;
    private static final int QUEUE_THREADS = 2;
    private static final Timer m_timer = new Timer("DS_TIMER", true);
    private static final DsWorkQueue m_queue = new DsWorkQueue("TIMER_EVENTS", QUEUE_SIZE,
        QUEUE_THREADS);

    static {
        m_queue.setDiscardPolicy(DsWorkQueue.BLOCK);
        DsConfigManager.registerQueue(m_queue);
    }

    private DsTimer() {
    }

    /**
     * Runs ev.run(arg) after delayMs milliseconds, on a thread of the timer's work queue.
     *
     * @return the task, to cancel it
     */
    public static TimerTask schedule(long delayMs, DsEvent ev, Object arg) {
        TimerTask task = new TimerTask(ev, arg, m_queue);
        m_timer.schedule(task, Math.max(0L, delayMs));
        return task;
    }

    /**
     * Runs ev.run(arg) after delayMs milliseconds, on the timer thread itself; the event must
     * be quick.
     *
     * @return the task, to cancel it
     */
    public static TimerTask scheduleNoQ(long delayMs, DsEvent ev, Object arg) {
        TimerTask task = new TimerTask(ev, arg, null);
        m_timer.schedule(task, Math.max(0L, delayMs));
        return task;
    }
}
