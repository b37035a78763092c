package com.syvoro.DsLibs.DsUtil;

/**
 * Listener for canonical input stream events.
 *
 */

public interface DsInputStreamEventListener {

  /**
   * This event is fired when there is data available on the socket.  The actual
   * data can be retrieved using the DsMessageReader of the DsInputStreamEvent.
   *
   * @param event The event that occurred.
   */
  public void onDsInputStreamEvent(DsInputStreamEvent event);

  /**
   * This event is fired when the socket has been closed or the socket has
   * been determined to be closed.
   *
   * @param event The closed event.
   */
  public void onDsInputStreamClosedEvent(DsInputStreamClosedEvent event);

  /**
   * This event is fired when an exceptional condition occurred.  The
   * exception that occurred can be retrieved via the event.
   *
   * @param event The error event.
   */
  public void onDsInputStreamErrorEvent(DsInputStreamErrorEvent event);
}
