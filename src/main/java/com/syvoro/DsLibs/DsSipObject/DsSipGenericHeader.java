package com.syvoro.DsLibs.DsSipObject;

/**
 * A header kept as its name and value: one the model has no class for, or one not validated
 * yet (DsSipMessage.getHeaderValidate turns it into its typed class). It is written back as
 * it was read.
 */
public class DsSipGenericHeader extends DsSipHeader
{
  private DsByteString m_name;
  private DsByteString m_value;
  private int m_id;

  /**
   * @param name the header name, as it is to be written
   * @param value the header value
   */
  public DsSipGenericHeader(DsByteString name, DsByteString value)
  {
    m_name = name;
    m_value = value;
    m_id = getHeaderID(name.toString());
  }

  public int getHeaderID()
  {
    return m_id;
  }

  public DsByteString getToken()
  {
    return m_name;
  }

  public DsByteString getValue()
  {
    return m_value;
  }

  protected void writeValue(StringBuilder sb)
  {
    sb.append(m_value);
  }

  protected void parse(String value)
  {
    m_value = new DsByteString(value);
  }
}
