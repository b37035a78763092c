package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

/**
 * The Subscription-State header (RFC 6665 8.2.3): the state, and the reason, expires and
 * retry-after parameters.
 */
public class DsSipSubscriptionStateHeader extends DsSipParametricHeader
{
  private static final DsByteString sToken = new DsByteString("Subscription-State");

  private DsByteString m_state;

  /** A header with no state yet. */
  public DsSipSubscriptionStateHeader()
  {
  }

  /** @param state the state, such as BS_ACTIVE */
  public DsSipSubscriptionStateHeader(DsByteString state)
  {
    m_state = state;
  }

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return SUBSCRIPTION_STATE; }

  /** @return the state, such as active or terminated */
  public DsByteString getState() { return m_state; }

  /** @return the reason parameter, or null */
  public DsByteString getReason() { return paramBS("reason"); }

  /** @param reason the reason parameter; null removes it */
  public void setReason(DsByteString reason) { setParam("reason", reason); }

  /** @return the expires parameter's text, or null */
  public DsByteString getExpires() { return paramBS("expires"); }

  /** @param seconds the expires parameter; a negative value removes it */
  public void setExpires(long seconds) { setParam("expires", seconds < 0 ? null : seconds); }

  /** @return the retry-after parameter's text, or null */
  public DsByteString getRetryAfter() { return paramBS("retry-after"); }

  protected void parse(String v) throws DsSipParserException
  {
    int semi = v.indexOf(';');
    String state = (semi < 0 ? v : v.substring(0, semi)).trim();
    if (state.length() == 0 || !state.matches("[A-Za-z0-9.!%*_+`'~-]+"))
      throw new DsSipParserException("malformed Subscription-State: " + v);
    m_state = new DsByteString(state);
    if (semi >= 0)
      m_params.parse(v.substring(semi + 1), ';');
  }

  protected void writeValue(StringBuilder sb)
  {
    sb.append(m_state);
    m_params.write(sb, ';', ';');
  }
}
