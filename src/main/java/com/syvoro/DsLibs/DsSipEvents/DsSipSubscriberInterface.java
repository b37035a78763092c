package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;

/**
 *  Pluggable package-specific interface for subscribers.  Permits
 *  implementation of callbacks for NOTIFY, provisional, final, and
 *  abnormal events.
 */

public interface DsSipSubscriberInterface {


    /**
     *  Implement this interface to handle incoming notifies.
     */
    public void notified(DsSipSubscriber subscriber,
            DsSipServerTransaction serverTransaction,
            DsByteString subsState,
            long expires);

    /**
     *  Implement this interface to handle a subscription lapse
     *  (it has terminated).
     */
    public void terminated(DsSipSubscriber subscriber,
            DsSipServerTransaction serverTransaction, DsByteString reason,
            long subscriptionRetry);

    /**
     *  Implement this interface to receive notice of a provisional
     *  response from the SUBSCRIBE.
     */
    public void provisionalResponse(DsSipSubscriber subscriber,
            DsSipResponse response);


    /**
     *  Implement this interface to receive notice of a final
     *  response from the SUBSCRIBE.
     */
    public void finalResponse(DsSipSubscriber subscriber,
            DsSipResponse response);

    /**
     *  SUBSCRIBE transaction timed out.
     */
    public void timeOut(DsSipSubscriber subscriber);

    /**
     *  Transport error signalled while sending SUBSCRIBE.
     */
    public void transportError(DsSipSubscriber subscriber);

}
