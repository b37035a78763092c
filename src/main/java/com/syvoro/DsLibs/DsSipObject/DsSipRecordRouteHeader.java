package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

/**
 * The Record-Route header: one entry of the recorded route.
 */
public class DsSipRecordRouteHeader extends DsSipNameAddrHeader
{
  private static final DsByteString sToken = new DsByteString("Record-Route");

  /** A header with no URI yet. */
  public DsSipRecordRouteHeader()
  {
  }

  /** @param uri the URI of the header */
  public DsSipRecordRouteHeader(DsURI uri)
  {
    super(uri);
  }

  /**
   * @param value the text of the header value
   * @throws DsSipParserException if it is malformed
   */
  public DsSipRecordRouteHeader(DsByteString value) throws DsSipParserException
  {
    parse(value.toString());
  }

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return RECORD_ROUTE; }
}
