package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipDialog.DsSipDialogState;

/** All new subscription requests are passed to the listener.  When it is
 * ready, it calls the accept method on the incoming subscription request.
 * The accept method will take a final 2xx response to a formatted SUBSCRIBE
 * message as a parameter.
 */

public interface DsSipNewSubscriptionInterface
{
  /**
   * Called for a SUBSCRIBE outside any dialog. The listener answers through accept or reject on
   * the request.
   */
  public void subscription(DsSipIncomingSubscriptionRequest request) ;

  /**
   * subscription is called when a new incoming SUBSCRIBE is received
   * for the given subscription <CODE>dialog</CODE>.
   */

  public void subscription(DsSipIncomingSubscriptionRequest request, 
                           DsSipSubscribeDialog dialog) ;

  /**
   * This will be called if a SUBSCRIBE is received within
   * an existing dialog.
   */

  public void subscription(DsSipIncomingSubscriptionRequest request, 
                           DsSipDialogState state) ;
}
