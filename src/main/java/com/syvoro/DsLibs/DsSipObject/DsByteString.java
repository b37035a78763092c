package com.syvoro.DsLibs.DsSipObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable string of bytes, the text type of the message model. Text is turned into bytes
 * and back as UTF-8.
 */
public class DsByteString
{
  /** The empty string. */
  public static final DsByteString BS_EMPTY_STRING = new DsByteString(new byte[0]);

  private final byte[] m_data;

  /**
   * @param str the text of the new string
   */
  public DsByteString(String str)
  {
    m_data = getBytes(str);
  }

  /**
   * @param data the bytes of the new string; they are copied
   */
  public DsByteString(byte[] data)
  {
    this(data, 0, data.length);
  }

  /**
   * @param data the buffer holding the bytes
   * @param offset where they start
   * @param count how many there are
   */
  public DsByteString(byte[] data, int offset, int count)
  {
    m_data = Arrays.copyOfRange(data, offset, offset + count);
  }

  /**
   * @return the UTF-8 bytes of str
   */
  public static byte[] getBytes(String str)
  {
    return str.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * @return count bytes of buf from offset as a String
   */
  public static String newString(byte[] buf, int offset, int count)
  {
    return new String(buf, offset, count, StandardCharsets.UTF_8);
  }

  /** @return the number of bytes */
  public int length()
  {
    return m_data.length;
  }

  /** @return a copy of the bytes */
  public byte[] toByteArray()
  {
    return m_data.clone();
  }

  /**
   * @return the decimal number this string holds
   * @throws NumberFormatException if it holds none
   */
  public long parseLong()
  {
    return Long.parseLong(toString().trim());
  }

  /**
   * @return true if the other string has the same bytes, ignoring ASCII case
   */
  public boolean equalsIgnoreCase(DsByteString other)
  {
    return other != null && toString().equalsIgnoreCase(other.toString());
  }

  public boolean equals(Object other)
  {
    return other instanceof DsByteString && Arrays.equals(m_data, ((DsByteString) other).m_data);
  }

  public int hashCode()
  {
    return Arrays.hashCode(m_data);
  }

  public String toString()
  {
    return newString(m_data, 0, m_data.length);
  }
}
