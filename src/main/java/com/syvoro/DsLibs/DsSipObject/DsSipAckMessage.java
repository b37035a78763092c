package com.syvoro.DsLibs.DsSipObject;

/**
 * An ACK request.
 */
public class DsSipAckMessage extends DsSipRequest
{
  /** An empty ACK, with no Request-URI yet. */
  public DsSipAckMessage()
  {
    super(ACK);
  }

  /**
   * The ACK of a final response, without the INVITE: as the four-argument form, the
   * Request-URI being the response's Contact (else its To URI) until the dialog sets its own.
   */
  public DsSipAckMessage(DsSipResponse response, byte[] body, DsByteString type)
  {
    this(null, response, body, type);
  }

  /**
   * The ACK of a final response to an INVITE (RFC 3261 17.1.1.3 and 13.2.2.4): the From,
   * To, Call-ID and CSeq number of the response, with CSeq method ACK. For a non-2xx response
   * also the top Via of the response and the Request-URI and Route headers of the INVITE;
   * a 2xx ACK gets its Via from the transaction layer.
   *
   * @param invite the INVITE, or null
   */
  public DsSipAckMessage(DsSipInviteMessage invite, DsSipResponse response, byte[] body,
                         DsByteString type)
  {
    this();
    boolean is2xx = response.getResponseClass() == 2;
    DsURI uri = null;
    if (invite != null)
    {
      uri = invite.getURI();
    }
    else
    {
      try
      {
        DsSipNameAddrHeader h = response.getContactHeaderValidate();
        if (h == null)
          h = (DsSipNameAddrHeader) response.getHeaderValidate(TO);
        if (h != null)
          uri = h.getURI();
      }
      catch (Exception e)
      {
      }
    }
    setURI(uri == null ? null : (DsURI) uri.clone());
    if (!is2xx)
    {
      copyTopHeader(response, VIA);
      if (invite != null)
        copyHeaders(invite, ROUTE, false);
    }
    addHeader(new DsSipGenericHeader(BS_MAX_FORWARDS, new DsByteString("70")));
    copyHeaders(response, FROM, false);
    copyHeaders(response, TO, false);
    copyHeaders(response, CALL_ID, false);
    addHeader(new DsSipCSeqHeader(response.getCSeqNumber(), BS_ACK));
    if (body != null)
      setBody(body, type);
  }
}
