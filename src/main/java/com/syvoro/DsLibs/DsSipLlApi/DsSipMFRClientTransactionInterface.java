package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsSipObject.DsSipResponse;

/**
 * A client transaction interface that hears of the extra final responses of a forked request.
 */
public interface DsSipMFRClientTransactionInterface
  extends DsSipClientTransactionInterface
{
  /**
   * A 2xx with another To tag than the first final response arrived.
   *
   * @param originalTransaction the transaction that sent the request
   * @param secondaryTransaction a transaction standing for this fork; its ack() ACKs this response
   * @param response the extra final response
   */
  void multipleFinalResponse(DsSipClientTransaction originalTransaction,
      DsSipClientTransaction secondaryTransaction, DsSipResponse response);
}
