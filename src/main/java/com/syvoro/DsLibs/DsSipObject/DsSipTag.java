package com.syvoro.DsLibs.DsSipObject;

import java.security.SecureRandom;

/**
 * Makes the tags of the To and From headers.
 */
public final class DsSipTag
{
  private static final SecureRandom sRandom = new SecureRandom();

  private DsSipTag()
  {
  }

  /**
   * @return a new random tag (RFC 3261 19.3: at least 32 bits of randomness)
   */
  public static DsByteString generateTag()
  {
    return new DsByteString(Long.toHexString(sRandom.nextLong() & 0xffffffffffL));
  }
}
