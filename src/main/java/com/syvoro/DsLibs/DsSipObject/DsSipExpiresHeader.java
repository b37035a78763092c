/*
 * Holds an Expires value as a count of seconds, read through the shared integer-header parser and
 * written back as the bare number; the no-argument constructor leaves it at zero until parse sets
 * it.
 */
package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipMsgParser;
import com.syvoro.DsLibs.DsSipParser.DsSipParserException;
import com.syvoro.DsLibs.DsSipParser.DsSipParserListenerException;

/**
 * The Expires header: a number of seconds.
 */
public class DsSipExpiresHeader extends DsSipHeader
{
  private static final DsByteString sToken = new DsByteString("Expires");

  private long m_seconds;

  /** An Expires of 0 seconds. */
  public DsSipExpiresHeader()
  {
  }

  /** @param seconds the delta-seconds */
  public DsSipExpiresHeader(long seconds)
  {
    m_seconds = seconds;
  }

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return EXPIRES; }

  /** @return the delta-seconds */
  public long getDeltaSeconds() { return m_seconds; }

  protected void parse(String v) throws DsSipParserException, DsSipParserListenerException
  {
    IntHdrListener listener = new IntHdrListener();
    byte[] b = DsByteString.getBytes(v);
    // The whole byte array is parsed, and the number reaches the listener, which the next line
    // reads; any parser exception propagates before m_seconds changes.
    DsSipMsgParser.parseIntHeader(EXPIRES, b, 0, b.length, listener);
    m_seconds = listener.getValue();
  }

  protected void writeValue(StringBuilder sb)
  {
    // Only the number is written, with no parameters.
    sb.append(m_seconds);
  }
}
