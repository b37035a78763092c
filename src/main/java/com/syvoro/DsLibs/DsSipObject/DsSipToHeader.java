package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

/**
 * The To header (RFC 3261 20.39), with its tag.
 */
public class DsSipToHeader extends DsSipNameAddrHeader
{
  private static final DsByteString sToken = new DsByteString("To");

  /** A header with no URI yet. */
  public DsSipToHeader()
  {
  }

  /** @param uri the URI of the header */
  public DsSipToHeader(DsURI uri)
  {
    super(uri);
  }

  /**
   * @param value the text of the header value
   * @throws DsSipParserException if it is malformed
   */
  public DsSipToHeader(DsByteString value) throws DsSipParserException
  {
    parse(value.toString());
  }

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return TO; }
}
