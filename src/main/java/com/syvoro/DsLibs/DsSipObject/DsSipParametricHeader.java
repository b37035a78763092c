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
  DsByteString paramBS(String name)
  {
    String v = m_params.get(name);
    return v == null ? null : new DsByteString(v);
  }

  /** Sets a parameter, replacing one of the same name; a null value removes it. */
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
