package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsSipObject.DsSipAckMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipCancelMessage;

/**
 * Events of a server transaction, delivered in order on a server callback thread.
 */
public interface DsSipServerTransactionInterface
{
  /**
   * The ACK to the final response of an INVITE arrived (to a non-2xx on the INVITE's branch, to a
   * 2xx matched by Call-ID and CSeq).
   */
  void ack(DsSipServerTransaction serverTransaction, DsSipAckMessage ackMessage);

  /**
   * A CANCEL for this pending INVITE arrived; it has been answered 200 and the INVITE 487.
   */
  void cancel(DsSipServerTransaction serverTransaction, DsSipCancelMessage cancelMessage);

  /**
   * The final response to an INVITE was not ACKed within 64*T1 (timer H).
   */
  void timeOut(DsSipServerTransaction serverTransaction);

  /**
   * A response could not be sent.
   */
  void icmpError(DsSipServerTransaction serverTransaction);
}
