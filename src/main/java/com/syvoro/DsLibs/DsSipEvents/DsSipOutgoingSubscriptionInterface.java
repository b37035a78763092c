package com.syvoro.DsLibs.DsSipEvents;

/**
 * Callbacks of a DsSipOutgoingSubscriptionRequest, made on the dialog callback queue.
 */
public interface DsSipOutgoingSubscriptionInterface
{
    /**
     * A provisional response to the SUBSCRIBE arrived.
     */
    public void proceeding(DsSipOutgoingSubscriptionRequest osr);

    /**
     * A 2xx to the SUBSCRIBE arrived; the subscription lives in <CODE>dialog</CODE>.
     *
     * @param osr the request
     * @param dialog the subscribe dialog (made by the 2xx or by a NOTIFY that came first)
     * @param subscriber the subscriber of the request's subscription
     */
    public void accepted(DsSipOutgoingSubscriptionRequest osr, DsSipSubscribeDialog dialog,
                         DsSipSubscriber subscriber);

    /**
     * A final response of class 3 to 6 arrived; osr.getFinalResponse() gives it.
     */
    public void rejected(DsSipOutgoingSubscriptionRequest osr);

    /**
     * The SUBSCRIBE transaction timed out.
     */
    public void timeOut(DsSipOutgoingSubscriptionRequest osr);

    /**
     * The SUBSCRIBE could not be sent.
     */
    public void transportError(DsSipOutgoingSubscriptionRequest osr);
}
