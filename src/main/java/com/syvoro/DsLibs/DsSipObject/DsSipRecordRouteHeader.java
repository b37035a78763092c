package com.syvoro.DsLibs.DsSipObject;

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

  public DsByteString getToken() { return sToken; }

  public int getHeaderID() { return RECORD_ROUTE; }
}
