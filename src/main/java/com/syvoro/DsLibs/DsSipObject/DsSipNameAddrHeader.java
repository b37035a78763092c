package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

/**
 * A header holding a name-addr (an optional display name and a URI in angle brackets) or an
 * addr-spec, then parameters: To, From, Contact, Route, Record-Route.
 */
public abstract class DsSipNameAddrHeader extends DsSipParametricHeader
{
  private String m_display;
  private DsURI m_uri;

  /** A header with no URI yet. */
  protected DsSipNameAddrHeader()
  {
  }

  /** @param uri the URI of the header */
  protected DsSipNameAddrHeader(DsURI uri)
  {
    m_uri = uri;
  }

  /** @return the URI */
  public DsURI getURI()
  {
    return m_uri;
  }

  /** @return the tag parameter, or null */
  public DsByteString getTag()
  {
    return paramBS("tag");
  }

  /** @param tag the tag parameter; null removes it */
  public void setTag(DsByteString tag)
  {
    setParam("tag", tag);
  }

  /** Removes the tag parameter. */
  public void removeTag()
  {
    setParam("tag", null);
  }

  protected void parse(String v) throws DsSipParserException
  {
    boolean quoted = false;
    int lt = -1;
    for (int i = 0; i < v.length() && lt < 0; i++)
    {
      char c = v.charAt(i);
      if (c == '"')
        quoted = !quoted;
      else if (c == '\\' && quoted)
        i++;
      else if (c == '<' && !quoted)
        lt = i;
    }
    String rest;
    if (lt >= 0)
    {
      int gt = v.indexOf('>', lt);
      if (gt < 0)
        throw new DsSipParserException("no closing '>': " + v);
      String display = v.substring(0, lt).trim();
      m_display = display.length() > 0 ? display : null;
      m_uri = DsURI.constructFrom(v.substring(lt + 1, gt));
      rest = v.substring(gt + 1).trim();
    }
    else
    {
      int semi = v.indexOf(';');
      m_uri = DsURI.constructFrom(semi < 0 ? v : v.substring(0, semi));
      rest = semi < 0 ? "" : v.substring(semi);
    }
    if (rest.length() > 0 && rest.charAt(0) != ';')
      throw new DsSipParserException("unexpected text after the address: " + v);
    m_params.parse(rest, ';');
  }

  protected void writeValue(StringBuilder sb)
  {
    if (m_display != null)
      sb.append(m_display).append(' ');
    sb.append('<').append(m_uri).append('>');
    m_params.write(sb, ';', ';');
  }

  public Object clone()
  {
    DsSipNameAddrHeader c = (DsSipNameAddrHeader) super.clone();
    if (m_uri != null)
      c.m_uri = (DsURI) m_uri.clone();
    return c;
  }
}
