package com.syvoro.DsLibs.DsSipParser;

import com.syvoro.DsLibs.DsUtil.DsException;

/**
 * Thrown when a message or header is malformed.
 */
public class DsSipParserException extends DsException
{
  /** @param msg what failed */
  public DsSipParserException(String msg)
  {
    super(msg);
  }
}
