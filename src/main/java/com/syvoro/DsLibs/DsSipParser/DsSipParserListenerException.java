package com.syvoro.DsLibs.DsSipParser;

import com.syvoro.DsLibs.DsUtil.DsException;

/**
 * Thrown when a parser listener fails.
 */
public class DsSipParserListenerException extends DsException
{
  /** @param msg what failed */
  public DsSipParserListenerException(String msg)
  {
    super(msg);
  }
}
