package com.syvoro.DsLibs.DsSipObject;

/**
 * A SIP request: method, Request-URI, headers and body. The parser and createRequest make the
 * subclass of the method (DsSipInviteMessage, DsSipAckMessage, DsSipCancelMessage,
 * DsSipSubscribeMessage, DsSipNotifyMessage), other methods are DsSipRequests.
 */
public class DsSipRequest extends DsSipMessage
{
  private static final DsByteString[] sMethods = {null, BS_INVITE, BS_ACK, BS_CANCEL, BS_BYE,
    BS_OPTIONS, BS_REGISTER, BS_PRACK, BS_INFO, BS_SUBSCRIBE, BS_NOTIFY, BS_MESSAGE, BS_REFER,
    BS_UPDATE, BS_PUBLISH};

  private DsByteString m_method;
  private int m_methodID;
  private DsURI m_uri;
  private boolean m_finalised;

  /**
   * @param method the method
   * @param uri the Request-URI
   */
  public DsSipRequest(DsByteString method, DsURI uri)
  {
    m_method = method;
    m_methodID = getMethodID(method);
    m_uri = uri;
  }

  /** For the subclasses: a request of a known method, with no Request-URI yet. */
  protected DsSipRequest(int methodID)
  {
    this(sMethods[methodID], null);
  }

  /**
   * @return an empty request of the class of its method, with no headers
   */
  public static DsSipRequest createRequest(DsByteString method, DsURI uri)
  {
    DsSipRequest req;
    switch (getMethodID(method))
    {
      case INVITE: req = new DsSipInviteMessage(); break;
      case ACK: req = new DsSipAckMessage(); break;
      case CANCEL: req = new DsSipCancelMessage(); break;
      case SUBSCRIBE: req = new DsSipSubscribeMessage(); break;
      case NOTIFY: req = new DsSipNotifyMessage(); break;
      default: return new DsSipRequest(method, uri);
    }
    req.m_uri = uri;
    return req;
  }

  /**
   * @return the ID of the method (DsSipConstants), UNKNOWN for a method not known
   */
  public static int getMethodID(DsByteString method)
  {
    for (int i = 1; i < sMethods.length; i++)
      if (sMethods[i].equals(method))
        return i;
    return UNKNOWN;
  }

  public boolean isResponse()
  {
    return false;
  }

  public int getMethodID()
  {
    return m_methodID;
  }

  /** @return the method */
  public DsByteString getMethod()
  {
    return m_method;
  }

  /** @return the Request-URI */
  public DsURI getURI()
  {
    return m_uri;
  }

  /** @param uri the new Request-URI */
  public void setURI(DsURI uri)
  {
    m_uri = uri;
  }

  /** @param finalised whether the request is marked as sent and not to be changed */
  public void setFinalised(boolean finalised)
  {
    m_finalised = finalised;
  }

  /**
   * Readies a sent request to go out again in a new transaction: no longer finalised, and,
   * unless keepVia, without its Via headers (the transaction layer adds its own with a new
   * branch).
   */
  public void reinitialize(boolean keepVia)
  {
    m_finalised = false;
    if (!keepVia)
      removeHeaders(VIA);
  }

  public Object clone()
  {
    DsSipRequest c = (DsSipRequest) super.clone();
    if (m_uri != null)
      c.m_uri = (DsURI) m_uri.clone();
    return c;
  }

  void writeStartLine(StringBuilder sb)
  {
    sb.append(m_method).append(' ').append(m_uri).append(" SIP/2.0\r\n");
  }
}
