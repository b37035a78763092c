package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

/**
 * The CSeq header: a sequence number and a method.
 */
public class DsSipCSeqHeader extends DsSipHeader
{
  private static final DsByteString sToken = new DsByteString("CSeq");

  private long m_number;
  private DsByteString m_method;

  /** An empty CSeq. */
  public DsSipCSeqHeader()
  {
  }

  /**
   * @param number the sequence number
   * @param method the method
   */
  public DsSipCSeqHeader(long number, DsByteString method)
  {
    m_number = number;
    m_method = method;
  }

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return CSEQ; }

  /** @return the sequence number */
  public long getNumber() { return m_number; }

  /** @param number the sequence number */
  public void setNumber(long number) { m_number = number; }

  /** @return the method */
  public DsByteString getMethod() { return m_method; }

  protected void parse(String v) throws DsSipParserException
  {
    String[] parts = v.trim().split("[ \t]+");
    try
    {
      if (parts.length == 2)
      {
        m_number = Long.parseLong(parts[0]);
        m_method = new DsByteString(parts[1]);
        if (m_number >= 0)
          return;
      }
    }
    catch (NumberFormatException e)
    {
    }
    throw new DsSipParserException("malformed CSeq: " + v);
  }

  protected void writeValue(StringBuilder sb)
  {
    sb.append(m_number).append(' ').append(m_method);
  }
}
