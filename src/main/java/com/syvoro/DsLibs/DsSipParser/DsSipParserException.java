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

  /** @param e the cause */
  public DsSipParserException(Exception e)
  {
    super(e);
  }

  /** @param msg what failed @param e the cause */
  public DsSipParserException(String msg, Exception e)
  {
    super(msg, e);
  }
}
