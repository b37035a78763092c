package com.syvoro.DsLibs.DsSipParser;

/**
 * Hears the elements and parameters the parser finds in a header.
 */
public interface DsSipElementListener
{
  /**
   * An element begins.
   *
   * @return the listener of its own elements, or null to ignore them
   */
  DsSipElementListener elementBegin(int type, int intType) throws DsSipParserListenerException;

  /**
   * An element was found in count bytes of buffer from offset. intType 47 is the integer of
   * an integer-valued header.
   */
  void elementFound(int type, int intType, byte[] buffer, int offset, int count, boolean sdp)
    throws DsSipParserListenerException;

  /**
   * A parameter of an element was found: its name and value in buffer.
   */
  void parameterFound(int elementType, byte[] buffer, int name_offset, int name_count,
                      int value_offset, int value_count)
    throws DsSipParserListenerException;
}
