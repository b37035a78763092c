package com.syvoro.DsLibs.DsSipObject;

/**
 * A header whose value is one string, kept as it is.
 */
public abstract class DsSipStringHeader extends DsSipHeader
{
  /** The value. */
  protected DsByteString m_value = DsByteString.BS_EMPTY_STRING;

  /** A header with an empty value. */
  public DsSipStringHeader()
  {
  }

  /** @param data the value */
  public DsSipStringHeader(byte[] data)
  {
    this(new DsByteString(data));
  }

  /** The value is taken from size bytes of data starting at offset. */
  public DsSipStringHeader(byte[] data, int offset, int size)
  {
    this(new DsByteString(data, offset, size));
  }

  /** @param data the value */
  public DsSipStringHeader(DsByteString data)
  {
    m_value = data;
  }

  /** @return the name of the header */
  public abstract DsByteString getToken();

  /** @return the compact name of the header */
  public abstract DsByteString getCompactToken();

  /** @return the name of the header with its ": " */
  public abstract DsByteString getTokenC();

  /** @return the ID of the header */
  public abstract int getHeaderID();

  protected void writeValue(StringBuilder sb)
  {
    sb.append(m_value);
  }

  protected void parse(String value)
  {
    m_value = new DsByteString(value);
  }
}
