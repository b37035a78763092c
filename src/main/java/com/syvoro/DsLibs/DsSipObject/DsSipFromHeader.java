package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

/**
 * The From header (RFC 3261 20.20), with its tag.
 */
public class DsSipFromHeader extends DsSipNameAddrHeader
{
  private static final DsByteString sToken = new DsByteString("From");

  /** A header with no URI yet. */
  public DsSipFromHeader()
  {
  }

  /** @param uri the URI of the header */
  public DsSipFromHeader(DsURI uri)
  {
    super(uri);
  }

  /**
   * @param value the text of the header value
   * @throws DsSipParserException if it is malformed
   */
  public DsSipFromHeader(DsByteString value) throws DsSipParserException
  {
    parse(value.toString());
  }

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return FROM; }
}
