package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

/**
 * The Route header: one entry of the route set.
 */
public class DsSipRouteHeader extends DsSipNameAddrHeader
{
  private static final DsByteString sToken = new DsByteString("Route");

  /** A header with no URI yet. */
  public DsSipRouteHeader()
  {
  }

  /**
   * @param value the text of the header value
   * @throws DsSipParserException if it is malformed
   */
  public DsSipRouteHeader(DsByteString value) throws DsSipParserException
  {
    parse(value.toString());
  }

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return ROUTE; }
}
