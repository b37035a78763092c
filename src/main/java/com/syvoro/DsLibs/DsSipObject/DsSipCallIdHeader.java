package com.syvoro.DsLibs.DsSipObject;

import java.security.SecureRandom;

/**
 * The Call-ID header.
 */
public final class DsSipCallIdHeader extends DsSipStringHeader
{
  private static final SecureRandom sRandom = new SecureRandom();

  /** A Call-ID with an empty value. */
  public DsSipCallIdHeader()
  {
  }

  /** @param callId the Call-ID */
  public DsSipCallIdHeader(DsByteString callId)
  {
    super(callId);
  }

  /**
   * @return the bytes of a new Call-ID, unique with overwhelming probability
   */
  public static byte[] reGenerate()
  {
    return DsByteString.getBytes(Long.toHexString(sRandom.nextLong()) + "-"
      + Long.toHexString(System.currentTimeMillis()) + "-"
      + Integer.toHexString(sRandom.nextInt()));
  }

  public DsByteString getToken() { return BS_CALL_ID; }

  public DsByteString getCompactToken() { return BS_CALL_ID_C; }

  public DsByteString getTokenC() { return BS_CALL_ID_TOKEN; }

  public int getHeaderID() { return CALL_ID; }
}
