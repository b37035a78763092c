package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

import java.security.SecureRandom;

/**
 * The Via header (RFC 3261 20.42): protocol and transport, sent-by host and port, and its
 * parameters, such as the branch.
 */
public class DsSipViaHeader extends DsSipParametricHeader
{
  private static final DsByteString sToken = new DsByteString("Via");
  private static final SecureRandom sRandom = new SecureRandom();

  /** The magic cookie RFC 3261 branches start with. */
  private static final DsByteString BS_BRANCH_COOKIE = new DsByteString("z9hG4bK");

  private String m_transport = "UDP";
  private String m_host;
  private int m_port = -1;

  /** An empty Via. */
  public DsSipViaHeader()
  {
  }

  /**
   * @param host the sent-by host
   * @param port the sent-by port, -1 for none
   * @param transport the transport, UDP when null
   */
  public DsSipViaHeader(DsByteString host, int port, DsByteString transport)
  {
    m_host = host.toString();
    m_port = port;
    if (transport != null)
      m_transport = transport.toString();
  }

  /**
   * @return a new RFC 3261 branch: the magic cookie and a random part
   */
  public static DsByteString generateBranch()
  {
    return new DsByteString(BS_BRANCH_COOKIE + Long.toHexString(sRandom.nextLong())
      + Integer.toHexString(sRandom.nextInt() & 0xffff));
  }

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return VIA; }

  /** @return the sent-by host */
  public DsByteString getHost() { return m_host == null ? null : new DsByteString(m_host); }

  /** @return the sent-by port, -1 when none is given */
  public int getPort() { return m_port; }

  /** @return the branch parameter, or null */
  public DsByteString getBranch() { return paramBS("branch"); }

  /** @param branch the branch parameter; null removes it */
  public void setBranch(DsByteString branch) { setParam("branch", branch); }

  protected void parse(String v) throws DsSipParserException
  {
    int semi = v.indexOf(';');
    String main = (semi < 0 ? v : v.substring(0, semi)).trim();
    int i = 0;
    while (i < main.length() && main.charAt(i) > ' ')
      i++;
    String proto = main.substring(0, i).replace(" ", "");
    String sentBy = main.substring(i).replace(" ", "").replace("\t", "");
    int slash = proto.lastIndexOf('/');
    if (!proto.toUpperCase().startsWith("SIP/") || slash <= 4 || sentBy.length() == 0)
      throw new DsSipParserException("malformed Via: " + v);
    m_transport = proto.substring(slash + 1);
    int colon = sentBy.startsWith("[") ? sentBy.indexOf(':', sentBy.indexOf(']'))
      : sentBy.indexOf(':');
    if (colon >= 0)
    {
      m_port = DsSipURL.parsePort(sentBy.substring(colon + 1));
      sentBy = sentBy.substring(0, colon);
    }
    m_host = sentBy;
    if (semi >= 0)
      m_params.parse(v.substring(semi + 1), ';');
  }

  protected void writeValue(StringBuilder sb)
  {
    sb.append("SIP/2.0/").append(m_transport).append(' ').append(m_host);
    if (m_port >= 0)
      sb.append(':').append(m_port);
    m_params.write(sb, ';', ';');
  }
}
