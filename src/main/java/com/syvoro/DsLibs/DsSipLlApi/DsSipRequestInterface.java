package com.syvoro.DsLibs.DsSipLlApi;

/**
 * Receives the new requests of one method, as registered with
 * {@link DsSipTransactionManager#setRequestInterface}.
 */
public interface DsSipRequestInterface
{
  /**
   * A new request arrived; its server transaction is made but not started.
   * Runs on a server callback thread, never on the selector thread.
   *
   * @param serverTransaction the transaction holding the request
   */
  void request(DsSipServerTransaction serverTransaction);
}
