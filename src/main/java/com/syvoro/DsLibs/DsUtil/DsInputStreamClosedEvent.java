package com.syvoro.DsLibs.DsUtil;

import com.syvoro.DsLibs.DsSipLlApi.DsMessageReader;

/**
 * Event indicating that the stream has been closed.
 */
public class DsInputStreamClosedEvent extends DsInputStreamEvent {
  /**
   * Default constructor.
   *
   * @param source The DsMessageReader that closed.
   */
  public DsInputStreamClosedEvent(DsMessageReader source) {
    // Passes 0 as the event code where the error event passes 1.
    super(source, 0);
  }
}
