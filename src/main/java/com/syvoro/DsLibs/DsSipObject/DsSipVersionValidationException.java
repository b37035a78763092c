package com.syvoro.DsLibs.DsSipObject;

/**
 * 	Thrown when a message fails version validation.
 */
public class DsSipVersionValidationException extends DsSipMessageValidationException
{
  /**
   * Constructs a <code>DsSipVersionValidationException</code>.
   */
  public DsSipVersionValidationException( String msg )
  {
    super( msg );
  }
	
  /**
   * Constructs a <code>DsSipVersionValidationException</code> caused by a previously
   * thrown exception.
   */
  public DsSipVersionValidationException( Exception e )
  {
  	// Only the cause is passed up, so no message text of its own is supplied.
  	super( e );
  }

  /**
   * Constructs a <code>DsSipVersionValidationException</code> caused by a previously
   * thrown exception.
   */
  public DsSipVersionValidationException( String msg, Exception e )
  {
  	super( msg, e );
  }
}
