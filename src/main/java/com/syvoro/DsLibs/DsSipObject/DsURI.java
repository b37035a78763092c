package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

/**
 * A URI: its scheme and the rest of its text. sip: and sips: URIs are DsSipURLs.
 */
public class DsURI implements Cloneable
{
  /** The scheme, without its colon. */
  protected String m_scheme;
  private String m_rest;

  /** For subclasses, which set the scheme themselves. */
  protected DsURI()
  {
  }

  /**
   * @return the URI the text holds: a DsSipURL for a sip: or sips: URI, else a DsURI
   * @throws DsSipParserException if the text is no URI
   */
  public static DsURI constructFrom(DsByteString text) throws DsSipParserException
  {
    return constructFrom(text.toString());
  }

  static DsURI constructFrom(String text) throws DsSipParserException
  {
    text = text.trim();
    int colon = text.indexOf(':');
    if (colon <= 0 || !Character.isLetter(text.charAt(0)))
      throw new DsSipParserException("not a URI: " + text);
    String scheme = text.substring(0, colon);
    if (scheme.equalsIgnoreCase("sip") || scheme.equalsIgnoreCase("sips"))
      return new DsSipURL(scheme, text.substring(colon + 1));
    for (int i = 0; i < text.length(); i++)
      if (text.charAt(i) <= ' ')
        throw new DsSipParserException("not a URI: " + text);
    DsURI uri = new DsURI();
    uri.m_scheme = scheme;
    uri.m_rest = text.substring(colon + 1);
    return uri;
  }

  /** @return true for a sip: or sips: URI */
  public boolean isSipURL()
  {
    return false;
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public boolean equals(Object o)
  {
    return o instanceof DsURI && toString().equalsIgnoreCase(o.toString());
  }

  public int hashCode()
  {
    return toString().toLowerCase().hashCode();
  }

  public String toString()
  {
    return m_scheme + ":" + m_rest;
  }
}
