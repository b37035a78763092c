package com.syvoro.DsLibs.DsSipObject;

/**
 * A header whose value ends in ;name=value parameters.
 */
public abstract class DsSipParametricHeader extends DsSipHeader
{
  /** The parameters. */
  DsParameters m_params = new DsParameters();

  /**
   * @return the value of the parameter, the empty string for one without a value, null for
   * one that is absent
   */
  public DsByteString getParameter(DsByteString name)
  {
    String v = m_params.get(name.toString());
    return v == null ? null : new DsByteString(v);
  }

  /**
   * Sets a parameter, replacing one of the same name; a null value gives a parameter without
   * a value.
   */
  public void setParameter(DsByteString name, DsByteString value)
  {
    m_params.set(name.toString(), value == null ? null : value.toString());
  }

  /** Removes the parameter of this name, if any. */
  public void removeParameter(DsByteString name)
  {
    m_params.remove(name.toString());
  }

  String param(String name)
  {
    return m_params.get(name);
  }

  DsByteString paramBS(String name)
  {
    String v = m_params.get(name);
    return v == null ? null : new DsByteString(v);
  }

  void setParam(String name, Object value)
  {
    if (value == null)
      m_params.remove(name);
    else
      m_params.set(name, value.toString());
  }

  public Object clone()
  {
    DsSipParametricHeader c = (DsSipParametricHeader) super.clone();
    c.m_params = m_params.clone();
    return c;
  }
}
