package com.syvoro.DsLibs.DsSipObject;

/**
 * A CANCEL request.
 */
public class DsSipCancelMessage extends DsSipRequest
{
  /** An empty CANCEL, with no Request-URI yet. */
  public DsSipCancelMessage()
  {
    super(CANCEL);
  }

  /**
   * The CANCEL of an INVITE (RFC 3261 9.1): the INVITE's Request-URI, top Via, Route headers,
   * From, To, Call-ID and CSeq number, with CSeq method CANCEL.
   */
  public DsSipCancelMessage(DsSipInviteMessage invite)
  {
    this();
    setURI((DsURI) invite.getURI().clone());
    copyTopHeader(invite, VIA);
    copyHeaders(invite, ROUTE, false);
    addHeader(new DsSipGenericHeader(BS_MAX_FORWARDS, new DsByteString("70")));
    copyHeaders(invite, FROM, false);
    copyHeaders(invite, TO, false);
    copyHeaders(invite, CALL_ID, false);
    addHeader(new DsSipCSeqHeader(invite.getCSeqNumber(), BS_CANCEL));
  }
}
