package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsSipObject.DsSipResponse;

/**
 * Events of a client transaction, delivered in order on a client callback thread.
 */
public interface DsSipClientTransactionInterface
{
  /**
   * A 1xx response arrived.
   */
  void provisionalResponse(DsSipClientTransaction clientTransaction, DsSipResponse response);

  /**
   * The final response arrived (again for a forked 2xx when multiple final responses are handled
   * and the interface is not a DsSipMFRClientTransactionInterface).
   */
  void finalResponse(DsSipClientTransaction clientTransaction, DsSipResponse response);

  /**
   * No final response within 64*T1 (timer B or F).
   */
  void timeOut(DsSipClientTransaction clientTransaction);

  /**
   * The request could not be sent (unresolvable host, I/O error).
   */
  void icmpError(DsSipClientTransaction clientTransaction);
}
