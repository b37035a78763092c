package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipElementListener;
import com.syvoro.DsLibs.DsSipParser.DsSipHeaderListener;
import com.syvoro.DsLibs.DsSipParser.DsSipMsgParser;
import com.syvoro.DsLibs.DsSipParser.DsSipParserListenerException;

/**
 * An internal class used to listen events from the lexer.
 */
final class IntHdrListener implements DsSipHeaderListener, DsSipElementListener
{
	private int m_value;

	public IntHdrListener()
	{
		// -1 marks that no integer element has been seen, and getValue keeps returning -1 if
		// none ever is.
		m_value = -1;
	}

	public int getValue()
	{
		return m_value;
	}

  /** Returns an element listener for the header.
   * @param type the type of the header
   */
  public DsSipElementListener headerBegin( int type )
    throws DsSipParserListenerException
  {
  	// Returns itself, so the element events of every header reach this one listener.
  	return this;
  }

  /** Processes the listener event; this listener ignores it.
	 * @param headerID the integer representing the type of header
	 * @param buf the buffer containing the parsed out header, The caller
	 * should not hold on to the references as they are subject to change.
	 * @param offset the beginning index of the header
	 * @param count the length of the header
	 * @param isValid whether the header is valid
	 */
  public void headerFound( int headerID, byte[] buf, int offset, int count,
						   boolean isValid )
    throws DsSipParserListenerException
  {
  }

  /** Processes the listener event; this listener ignores it.
	 * @param buf the buffer containing the parsed out header, The caller
	 * should not hold on to the references as they are subject to change.
	 * @param name_begin the begining index of the unknown header name/token
	 * @param name_count the length of the header name
	 * @param value_begin the begining index of the unknown header value
	 * @param value_count the length of the header value (including the header
	 * parameters)
	 * @param isValid whether the header is valid
	 */
  public void unknownFound( byte[] buf, int name_begin, int name_count,
                            int value_begin, int value_count, boolean isValid )
    throws DsSipParserListenerException
  {
  }

  /**
   * Called when an element begins.
   *
   * @exception DsSipParserListenerException if an exception occurred
   * during the operation.
   */
  public DsSipElementListener elementBegin( int type, int intType )
    throws DsSipParserListenerException
  {
  	// No listener is returned, so nested element events are not followed.
  	return null;
  }


  /**
   * Called when an element ends. Stores the value of an integer element.
   *
   * @exception DsSipParserListenerException if an exception occurred
   * during the operation.
   */
  public void elementFound( int type, int intType,
                            byte[] buffer, int offset, int count,
                            boolean sdp)
    throws DsSipParserListenerException
  {
	  // Only the integer element is kept; if it occurs more than once, the last value found wins.
	  if ( intType == DsSipMsgParser.INTEGER_ELEMENT )
	  {
		  // The number is parsed at once, so no reference to the parser's buffer is held after
		  // this call returns.
		  m_value = DsSipMsgParser.parseInt( buffer, offset, count );
	  }
  }
  /**
   * Called when a parameter is found; this listener ignores it.
   *
   * @exception DsSipParserListenerException if an exception occurred
   * during the operation.
   */
  public void parameterFound( int elementType,
                              byte[] buffer, int name_offset, int name_count,
                              int value_offset, int value_count)
    throws DsSipParserListenerException
  {
  }
}
