package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsUtil.DsException;

/**
 * Thrown when a message fails validation as a whole.
 */
public class DsSipMessageValidationException extends DsException
{
  /** @param msg what failed */
  public DsSipMessageValidationException(String msg)
  {
    super(msg);
  }

  /** @param e the cause */
  public DsSipMessageValidationException(Exception e)
  {
    super(e);
  }

  /** @param msg what failed @param e the cause */
  public DsSipMessageValidationException(String msg, Exception e)
  {
    super(msg, e);
  }
}
