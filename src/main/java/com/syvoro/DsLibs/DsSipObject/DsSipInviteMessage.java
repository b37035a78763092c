package com.syvoro.DsLibs.DsSipObject;

/**
 * A INVITE request.
 */
public class DsSipInviteMessage extends DsSipRequest
{
  /** An empty INVITE, with no Request-URI yet. */
  public DsSipInviteMessage()
  {
    super(INVITE);
  }
}
