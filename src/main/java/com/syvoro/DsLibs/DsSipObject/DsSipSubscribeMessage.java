package com.syvoro.DsLibs.DsSipObject;

/**
 * A SUBSCRIBE request.
 */
public class DsSipSubscribeMessage extends DsSipRequest
{
  /** An empty SUBSCRIBE, with no Request-URI yet. */
  public DsSipSubscribeMessage()
  {
    super(SUBSCRIBE);
  }
}
