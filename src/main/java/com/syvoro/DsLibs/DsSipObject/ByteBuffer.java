package com.syvoro.DsLibs.DsSipObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A growing buffer of bytes that strings and single bytes are written into.
 */
public class ByteBuffer extends ByteArrayOutputStream
{
  private ByteBuffer(int size)
  {
    super(size);
  }

  /**
   * @param size the initial capacity; the buffer grows past it
   * @return a new, empty buffer
   */
  public static ByteBuffer newInstance(int size)
  {
    return new ByteBuffer(size);
  }

  /**
   * Appends the bytes of str; a null str appends nothing.
   */
  public void write(DsByteString str)
  {
    if (str != null)
    {
      byte[] b = str.toByteArray();
      write(b, 0, b.length);
    }
  }

  /** @return the bytes written so far */
  public DsByteString getByteString()
  {
    return new DsByteString(buf, 0, count);
  }

  public String toString()
  {
    return new String(buf, 0, count, StandardCharsets.UTF_8);
  }
}
