package com.syvoro.DsLibs.DsSipObject;

/**
 * A NOTIFY request.
 */
public class DsSipNotifyMessage extends DsSipRequest
{
  /** An empty NOTIFY, with no Request-URI yet. */
  public DsSipNotifyMessage()
  {
    super(NOTIFY);
  }
}
