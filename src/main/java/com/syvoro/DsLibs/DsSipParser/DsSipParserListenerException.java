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

  /** @param e the cause */
  public DsSipParserListenerException(Exception e)
  {
    super(e);
  }

  /** @param msg what failed @param e the cause */
  public DsSipParserListenerException(String msg, Exception e)
  {
    super(msg, e);
  }
}
