package com.syvoro.DsLibs.DsUtil;

/**
 * Something to run when a DsTimer fires.
 */
public interface DsEvent {
    /**
     * @param argument the argument given when the event was scheduled
     */
    public void run(Object argument);
}
