package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;
import com.syvoro.DsLibs.DsSipParser.DsSipParserListenerException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A SIP message: its headers in order, read and changed through the header IDs of
 * DsSipConstants, and its body. Headers read off the wire stay DsSipGenericHeaders until
 * getHeaderValidate parses them into their typed class.
 */
public abstract class DsSipMessage implements DsSipConstants, Cloneable
{
  private static final Logger m_cat = DsLog4j.parserCat;
  private static volatile boolean sNewKeyPolicy = true;

  private ArrayList<DsSipHeader> m_headers = new ArrayList<DsSipHeader>();
  private byte[] m_body;

  /**
   * Selects the key the transaction layer matches messages by: the RFC 3261 branch (true, the
   * default) or the older Call-ID, CSeq and From tag key (false).
   */
  public static void setNewKeyPolicy(boolean policy)
  {
    sNewKeyPolicy = policy;
  }

  /** @return the key policy setNewKeyPolicy set */
  public static boolean getNewKeyPolicy()
  {
    return sNewKeyPolicy;
  }

  /** @return true for a response */
  public abstract boolean isResponse();

  /**
   * @return the method's ID (DsSipConstants); for a response, that of its CSeq method
   */
  public abstract int getMethodID();

  /** Appends the start line, with its CRLF, to sb. */
  abstract void writeStartLine(StringBuilder sb);

  /**
   * @return the first header of this ID, as it is (typed or not), or null
   */
  public DsSipHeader getHeader(int id)
  {
    for (DsSipHeader h : m_headers)
      if (h.getHeaderID() == id)
        return h;
    return null;
  }

  /**
   * @return the first header of this ID, parsed into its typed class, or null if there is none
   * @throws DsSipParserException if the header is malformed
   */
  public DsSipHeader getHeaderValidate(int id)
    throws DsSipParserException, DsSipParserListenerException
  {
    for (int i = 0; i < m_headers.size(); i++)
      if (m_headers.get(i).getHeaderID() == id)
        return validate(i);
    return null;
  }

  /**
   * @return every header of this ID, in order, each parsed into its typed class
   * @throws DsSipParserException if one is malformed
   */
  public List<DsSipHeader> getHeadersValidate(int id)
    throws DsSipParserException, DsSipParserListenerException
  {
    ArrayList<DsSipHeader> list = new ArrayList<DsSipHeader>();
    for (int i = 0; i < m_headers.size(); i++)
      if (m_headers.get(i).getHeaderID() == id)
        list.add(validate(i));
    return list;
  }

  private DsSipHeader validate(int i) throws DsSipParserException, DsSipParserListenerException
  {
    DsSipHeader h = m_headers.get(i);
    if (!(h instanceof DsSipGenericHeader))
      return h;
    DsSipHeader typed = DsSipHeader.newTypedHeader(h.getHeaderID());
    if (typed == null)
      return h;
    try
    {
      typed.parse(h.getValue().toString());
    }
    catch (DsSipParserException e)
    {
      if (m_cat.isEnabledFor(Level.DEBUG))
        m_cat.debug("malformed header: " + h);
      throw e;
    }
    m_headers.set(i, typed);
    return typed;
  }

  /** @return the top Via, parsed, or null */
  public DsSipViaHeader getViaHeaderValidate()
    throws DsSipParserException, DsSipParserListenerException
  {
    return (DsSipViaHeader) getHeaderValidate(VIA);
  }

  /** @return the first Contact, parsed, or null */
  public DsSipContactHeader getContactHeaderValidate()
    throws DsSipParserException, DsSipParserListenerException
  {
    return (DsSipContactHeader) getHeaderValidate(CONTACT);
  }

  /**
   * Adds a header after those of its ID, or, for a header a message holds one of (Call-ID,
   * To, From, CSeq, Expires, Event...), in place of the one there. A null header is ignored.
   */
  public void addHeader(DsSipHeader header)
  {
    addHeader(header, false, false);
  }

  /**
   * Adds a header, in place of the one of its ID for a header a message holds one of.
   *
   * @param atTop true: before the headers of its ID (a new top Via); false: after them
   * @param clone true: a copy of the header is added
   */
  public void addHeader(DsSipHeader header, boolean atTop, boolean clone)
  {
    if (header == null)
      return;
    if (clone)
      header = (DsSipHeader) header.clone();
    int id = header.getHeaderID();
    if (id == CONTENT_LENGTH)
      return;
    int first = -1, last = -1;
    for (int i = 0; i < m_headers.size(); i++)
    {
      if (m_headers.get(i).getHeaderID() == id
          && (id != UNKNOWN_HEADER || m_headers.get(i).getToken().equalsIgnoreCase(header.getToken())))
      {
        if (first < 0)
          first = i;
        last = i;
      }
    }
    if (first >= 0 && id != UNKNOWN_HEADER && DsSipHeader.isSingular(id))
      m_headers.set(first, header);
    else if (first < 0)
      m_headers.add(atTop && id == VIA ? 0 : m_headers.size(), header);
    else
      m_headers.add(atTop ? first : last + 1, header);
  }

  /**
   * Adds headers by name and value text, kept as they are until validated; the
   * comma-separated values of a list header (Via, Route, Record-Route, Contact) become
   * separate headers. Content-Length is ignored: it is always written from the body.
   */
  public void addHeaders(DsByteString name, DsByteString value)
  {
    int id = DsSipHeader.getHeaderID(name.toString());
    if (DsSipHeader.isList(id))
    {
      for (String v : Splitter.getInstance().split(value.toString(), ','))
        addHeader(new DsSipGenericHeader(name, new DsByteString(v)));
    }
    else
    {
      addHeader(new DsSipGenericHeader(name, value));
    }
  }

  /** Removes every header of this ID. */
  public void removeHeaders(int id)
  {
    for (int i = m_headers.size() - 1; i >= 0; i--)
      if (m_headers.get(i).getHeaderID() == id)
        m_headers.remove(i);
  }

  /** @return the Call-ID, or null */
  public DsByteString getCallId()
  {
    DsSipHeader h = getHeader(CALL_ID);
    return h == null ? null : h.getValue();
  }

  /** @param callId the new Call-ID */
  public void setCallId(DsByteString callId)
  {
    addHeader(new DsSipCallIdHeader(callId));
  }

  /** @return the To tag, or null when there is none or the To header is malformed */
  public DsByteString getToTag()
  {
    return getTag(TO);
  }

  /** @return the From tag, or null when there is none or the From header is malformed */
  public DsByteString getFromTag()
  {
    return getTag(FROM);
  }

  private DsByteString getTag(int id)
  {
    try
    {
      DsSipNameAddrHeader h = (DsSipNameAddrHeader) getHeaderValidate(id);
      return h == null ? null : h.getTag();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private DsSipCSeqHeader getCSeq()
  {
    try
    {
      return (DsSipCSeqHeader) getHeaderValidate(CSEQ);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** @return the CSeq number, or -1 when there is no well-formed CSeq */
  public long getCSeqNumber()
  {
    DsSipCSeqHeader cseq = getCSeq();
    return cseq == null ? -1 : cseq.getNumber();
  }

  /** @param number the CSeq number; a request without a CSeq gets one with its method */
  public void setCSeqNumber(long number)
  {
    DsSipCSeqHeader cseq = getCSeq();
    if (cseq != null)
      cseq.setNumber(number);
    else if (!isResponse())
      addHeader(new DsSipCSeqHeader(number, ((DsSipRequest) this).getMethod()));
  }

  /** @return the CSeq method, or null when there is no well-formed CSeq */
  public DsByteString getCSeqMethod()
  {
    DsSipCSeqHeader cseq = getCSeq();
    return cseq == null ? null : cseq.getMethod();
  }

  /** @return the body, or null */
  public byte[] getBody()
  {
    return m_body;
  }

  /**
   * @param body the new body, null for none; the Content-Type is left as it is
   */
  public void setBody(byte[] body)
  {
    m_body = body;
  }

  /**
   * @param body the new body, null for none
   * @param type its Content-Type; null removes the Content-Type
   */
  public void setBody(byte[] body, DsByteString type)
  {
    m_body = body;
    if (type == null)
      removeHeaders(CONTENT_TYPE);
    else
      addHeader(new DsSipGenericHeader(BS_CONTENT_TYPE, type));
  }

  /**
   * @return the message as written on the wire, its Content-Length that of its body
   */
  public byte[] toByteArray()
  {
    StringBuilder sb = new StringBuilder(512);
    writeStartLine(sb);
    for (DsSipHeader h : m_headers)
      sb.append(h).append("\r\n");
    sb.append("Content-Length: ").append(m_body == null ? 0 : m_body.length).append("\r\n\r\n");
    byte[] head = DsByteString.getBytes(sb.toString());
    if (m_body == null)
      return head;
    ByteArrayOutputStream out = new ByteArrayOutputStream(head.length + m_body.length);
    out.write(head, 0, head.length);
    out.write(m_body, 0, m_body.length);
    return out.toByteArray();
  }

  public String toString()
  {
    byte[] b = toByteArray();
    return DsByteString.newString(b, 0, b.length);
  }

  /**
   * @return a copy of the message whose headers and body can be changed without changing
   * this one
   */
  @SuppressWarnings("unchecked")
  public Object clone()
  {
    try
    {
      DsSipMessage c = (DsSipMessage) super.clone();
      c.m_headers = new ArrayList<DsSipHeader>(m_headers.size());
      for (DsSipHeader h : m_headers)
        c.m_headers.add((DsSipHeader) h.clone());
      if (m_body != null)
        c.m_body = m_body.clone();
      return c;
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Copies the headers of this ID from msg; with share, the same objects, parsed if they can be. */
  void copyHeaders(DsSipMessage msg, int id, boolean share)
  {
    for (int i = 0; i < msg.m_headers.size(); i++)
    {
      if (msg.m_headers.get(i).getHeaderID() != id)
        continue;
      DsSipHeader h = msg.m_headers.get(i);
      if (share)
      {
        try
        {
          h = msg.validate(i);
        }
        catch (Exception e)
        {
        }
      }
      m_headers.add(share ? h : (DsSipHeader) h.clone());
    }
  }

  /** Copies the top header of this ID from msg, if there is one. */
  void copyTopHeader(DsSipMessage msg, int id)
  {
    DsSipHeader h = msg.getHeader(id);
    if (h != null)
      m_headers.add((DsSipHeader) h.clone());
  }
}
