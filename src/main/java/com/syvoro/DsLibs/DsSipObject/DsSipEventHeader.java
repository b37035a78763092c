package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

/**
 * The Event header (RFC 6665 8.2.1): an event package and its id parameter.
 */
public class DsSipEventHeader extends DsSipParametricHeader
{
  private static final DsByteString sToken = new DsByteString("Event");

  private DsByteString m_package;

  /** An Event header with no package yet. */
  public DsSipEventHeader()
  {
  }

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return EVENT; }

  /** @param pkg the event package (with any template) */
  public void setPackage(DsByteString pkg) { m_package = pkg; }

  /** @return the event package with any template, such as presence.winfo */
  public DsByteString getFullPackageName() { return m_package; }

  /** @return the id parameter, or null */
  public DsByteString getID() { return paramBS("id"); }

  protected void parse(String v) throws DsSipParserException
  {
    int semi = v.indexOf(';');
    String pkg = (semi < 0 ? v : v.substring(0, semi)).trim();
    if (pkg.length() == 0 || !pkg.matches("[A-Za-z0-9.!%*_+`'~-]+"))
      throw new DsSipParserException("malformed Event: " + v);
    m_package = new DsByteString(pkg);
    if (semi >= 0)
      m_params.parse(v.substring(semi + 1), ';');
  }

  protected void writeValue(StringBuilder sb)
  {
    sb.append(m_package);
    m_params.write(sb, ';', ';');
  }
}
