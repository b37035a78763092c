package com.syvoro.DsLibs.DsSipObject;

/**
 * A SIP response: status code, reason phrase, headers and body.
 */
public class DsSipResponse extends DsSipMessage
{
  private int m_code;
  private DsByteString m_reason;

  /**
   * An empty response.
   *
   * @param code the status code
   * @param reason the reason phrase; null for the usual one of the code
   */
  public DsSipResponse(int code, DsByteString reason)
  {
    m_code = code;
    m_reason = reason != null ? reason : new DsByteString(getReasonPhrase(code));
  }

  /**
   * A response to a request, with the request's Via headers, From, To, Call-ID and CSeq
   * (RFC 3261 8.2.6) but not its Record-Route: copies of them when copyHeaders is true, the
   * request's own header objects when it is false.
   */
  public DsSipResponse(int code, DsSipRequest request, byte[] body, DsByteString type,
                       boolean copyHeaders)
  {
    this(code, request, body, type, copyHeaders, false);
  }

  /**
   * A response to a request, with the request's Via headers, From, To, Call-ID and CSeq
   * (RFC 3261 8.2.6).
   *
   * @param body the body, or null
   * @param type its Content-Type, or null
   * @param copyHeaders true: the response gets its own copies of the request's headers, so a
   * To tag set on it leaves the request alone; false: it shares the request's header objects
   * @param copyRecordRoute whether the Record-Route headers are copied too (for a response
   * that creates a dialog)
   */
  public DsSipResponse(int code, DsSipRequest request, byte[] body, DsByteString type,
                       boolean copyHeaders, boolean copyRecordRoute)
  {
    this(code, null);
    boolean share = !copyHeaders;
    copyHeaders(request, VIA, share);
    if (copyRecordRoute)
      copyHeaders(request, RECORD_ROUTE, share);
    copyHeaders(request, FROM, share);
    copyHeaders(request, TO, share);
    copyHeaders(request, CALL_ID, share);
    copyHeaders(request, CSEQ, share);
    if (body != null || type != null)
      setBody(body, type);
  }

  /**
   * @return the usual reason phrase of a status code
   */
  private static String getReasonPhrase(int code)
  {
    switch (code)
    {
      case 100: return "Trying";
      case 180: return "Ringing";
      case 181: return "Call Is Being Forwarded";
      case 182: return "Queued";
      case 183: return "Session Progress";
      case 200: return "OK";
      case 202: return "Accepted";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 407: return "Proxy Authentication Required";
      case 408: return "Request Timeout";
      case 423: return "Interval Too Brief";
      case 481: return "Call/Transaction Does Not Exist";
      case 486: return "Busy Here";
      case 487: return "Request Terminated";
      case 489: return "Bad Event";
      case 491: return "Request Pending";
      case 500: return "Server Internal Error";
      case 501: return "Not Implemented";
      case 503: return "Service Unavailable";
      case 603: return "Decline";
      default: return code < 200 ? "Session Progress" : code < 300 ? "OK" : "Error";
    }
  }

  public boolean isResponse()
  {
    return true;
  }

  /** @return the ID of the CSeq method */
  public int getMethodID()
  {
    DsByteString method = getCSeqMethod();
    return method == null ? UNKNOWN : DsSipRequest.getMethodID(method);
  }

  /** @return the status code */
  public int getStatusCode()
  {
    return m_code;
  }

  /** @return the class of the status code: 1 for 1xx ... 6 for 6xx */
  public int getResponseClass()
  {
    return m_code / 100;
  }

  void writeStartLine(StringBuilder sb)
  {
    sb.append("SIP/2.0 ").append(m_code).append(' ').append(m_reason).append("\r\n");
  }
}
