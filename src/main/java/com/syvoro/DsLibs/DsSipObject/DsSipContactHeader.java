package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

/**
 * The Contact header (RFC 3261 20.10): one contact address.
 */
public class DsSipContactHeader extends DsSipNameAddrHeader
{
  private static final DsByteString sToken = new DsByteString("Contact");

  /** A header with no URI yet. */
  public DsSipContactHeader()
  {
  }

  /** @param uri the URI of the header */
  public DsSipContactHeader(DsURI uri)
  {
    super(uri);
  }

  /**
   * @param value the text of the header value
   * @throws DsSipParserException if it is malformed
   */
  public DsSipContactHeader(DsByteString value) throws DsSipParserException
  {
    parse(value.toString());
  }

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return CONTACT; }
}
