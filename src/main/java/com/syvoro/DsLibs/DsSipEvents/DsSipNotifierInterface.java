package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;

/**
 * Notifier-side callbacks of a subscription. The subscription manager takes one instance per
 * accepted subscription from the application's DsSipNotifierInterfaceFactory.
 */
public interface DsSipNotifierInterface
{
    /**
     * Called, on the dialog callback queue, for a SUBSCRIBE received within the subscription's
     * dialog. The notifier has already restarted its clock (or, for Expires 0, sent the final
     * NOTIFY); the application answers the SUBSCRIBE on <CODE>subscribeTxn</CODE>.
     *
     * @param notifier the subscription refreshed or ended
     * @param subscribeTxn the server transaction holding the SUBSCRIBE
     * @param expires the subscription's new duration in seconds, 0 when it ended
     */
    public void subscribed(DsSipNotifier notifier, DsSipServerTransaction subscribeTxn, long expires);
}
