package com.syvoro.DsLibs.DsSipEvents;

/**
 * Given by the application to DsSipSubscriptionManager.getInstance(); hands out the
 * DsSipNotifierInterface of each new incoming subscription.
 */
public interface DsSipNotifierInterfaceFactory
{
    /**
     * @return the notifier interface for a new incoming subscription
     */
    public DsSipNotifierInterface getInstance();
}
