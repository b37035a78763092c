package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

import java.io.ByteArrayOutputStream;

/**
 * A sip: or sips: URI (RFC 3261 19.1): user, host, port, ;parameters and ?headers.
 */
public class DsSipURL extends DsURI implements DsSipConstants
{
  private String m_user;
  private String m_host;
  private int m_port = -1;
  private DsParameters m_params = new DsParameters();
  private DsParameters m_headers = new DsParameters();

  /**
   * @param host the host
   * @param port the port, -1 for none
   */
  public DsSipURL(DsByteString host, int port)
  {
    m_scheme = "sip";
    m_host = host.toString();
    m_port = port;
  }

  DsSipURL(String scheme, String s) throws DsSipParserException
  {
    m_scheme = scheme;
    int q = s.indexOf('?');
    if (q >= 0)
    {
      m_headers.parse(s.substring(q + 1), '&');
      s = s.substring(0, q);
    }
    int at = s.lastIndexOf('@');
    if (at >= 0)
    {
      m_user = s.substring(0, at);
      s = s.substring(at + 1);
    }
    int semi = s.indexOf(';');
    if (semi >= 0)
    {
      m_params.parse(s.substring(semi + 1), ';');
      s = s.substring(0, semi);
    }
    int colon = s.startsWith("[") ? s.indexOf(':', s.indexOf(']')) : s.indexOf(':');
    if (colon >= 0)
    {
      m_port = parsePort(s.substring(colon + 1));
      s = s.substring(0, colon);
    }
    if (s.length() == 0 || s.indexOf(' ') >= 0 || (m_user != null && m_user.length() == 0))
      throw new DsSipParserException("malformed SIP URI: " + toString());
    m_host = s;
  }

  static int parsePort(String s) throws DsSipParserException
  {
    try
    {
      int port = Integer.parseInt(s.trim());
      if (port >= 0 && port <= 65535)
        return port;
    }
    catch (NumberFormatException e)
    {
    }
    throw new DsSipParserException("bad port: " + s);
  }

  public boolean isSipURL()
  {
    return true;
  }

  /** @return true for a sips: URI */
  public boolean isSecure()
  {
    return m_scheme.equalsIgnoreCase("sips");
  }

  /** @param user the user part, null for none */
  public void setUser(DsByteString user)
  {
    m_user = user == null ? null : user.toString();
  }

  /** @return the host */
  public DsByteString getHost()
  {
    return new DsByteString(m_host);
  }

  /** @return the port, or -1 when the URI gives none */
  public int getPort()
  {
    return m_port;
  }

  /**
   * Adds the URI's escaped ?name=value headers to the request (RFC 3261 19.1.5) and removes
   * them from this URI, which can then be the request's Request-URI. The "body" header
   * becomes the request's body.
   *
   * @param copyRoute whether a Route header is copied
   * @param ignoreReservedHeaders whether the headers a URI may not set (Via, Call-ID, CSeq,
   * From, To, Record-Route, Content-Length, Max-Forwards) are left out; otherwise they
   * replace the request's
   */
  public void copyHeadersToRequest(DsSipRequest request, boolean copyRoute,
                                   boolean ignoreReservedHeaders)
  {
    for (int i = 0; i < m_headers.size(); i++)
    {
      String name = unescape(m_headers.get(i)[0]);
      String value = unescape(m_headers.get(i)[1]);
      int id = DsSipHeader.getHeaderID(name);
      if (name.equalsIgnoreCase("body"))
      {
        DsSipHeader type = request.getHeader(CONTENT_TYPE);
        request.setBody(DsByteString.getBytes(value), type == null ? null : type.getValue());
        continue;
      }
      if (id == ROUTE && !copyRoute)
        continue;
      boolean reserved = id == VIA || id == CALL_ID || id == CSEQ || id == FROM || id == TO
        || id == RECORD_ROUTE || id == CONTENT_LENGTH || id == MAX_FORWARDS;
      if (reserved && ignoreReservedHeaders)
        continue;
      if (reserved)
        request.removeHeaders(id);
      request.addHeaders(new DsByteString(name), new DsByteString(value));
    }
    m_headers = new DsParameters();
  }

  private static String unescape(String s)
  {
    if (s.indexOf('%') < 0)
      return s;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '%' && i + 2 < s.length())
      {
        try
        {
          out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
          i += 2;
          continue;
        }
        catch (NumberFormatException e)
        {
        }
      }
      byte[] b = DsByteString.getBytes(String.valueOf(c));
      out.write(b, 0, b.length);
    }
    return DsByteString.newString(out.toByteArray(), 0, out.size());
  }

  public Object clone()
  {
    DsSipURL c = (DsSipURL) super.clone();
    c.m_params = m_params.clone();
    c.m_headers = m_headers.clone();
    return c;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder(m_scheme).append(':');
    if (m_user != null)
      sb.append(m_user).append('@');
    sb.append(m_host);
    if (m_port >= 0)
      sb.append(':').append(m_port);
    m_params.write(sb, ';', ';');
    m_headers.write(sb, '?', '&');
    return sb.toString();
  }
}
