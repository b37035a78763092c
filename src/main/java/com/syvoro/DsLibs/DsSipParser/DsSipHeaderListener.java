package com.syvoro.DsLibs.DsSipParser;

/**
 * Hears the headers the parser finds.
 */
public interface DsSipHeaderListener
{
  /**
   * A header of this type begins.
   *
   * @return the listener of its elements, or null to ignore them
   */
  DsSipElementListener headerBegin(int type) throws DsSipParserListenerException;

  /**
   * A header of this ID was found in count bytes of buf from offset; the buffer is the
   * parser's and may change after the call.
   */
  void headerFound(int headerID, byte[] buf, int offset, int count, boolean isValid)
    throws DsSipParserListenerException;

  /**
   * A header with no ID was found: its name and its value in buf.
   */
  void unknownFound(byte[] buf, int name_begin, int name_count, int value_begin,
                    int value_count, boolean isValid)
    throws DsSipParserListenerException;
}
