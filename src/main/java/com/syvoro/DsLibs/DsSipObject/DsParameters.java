package com.syvoro.DsLibs.DsSipObject;

import java.util.ArrayList;

/**
 * An ordered list of name=value parameters (header and URI parameters, URI headers).
 * A parameter without a value has the value "".
 */
final class DsParameters implements Cloneable
{
  private ArrayList<String[]> m_list = new ArrayList<String[]>();

  private int find(String name)
  {
    for (int i = 0; i < m_list.size(); i++)
      if (m_list.get(i)[0].equalsIgnoreCase(name))
        return i;
    return -1;
  }

  /** @return the value of the parameter, "" if it has none, null if it is absent */
  String get(String name)
  {
    int i = find(name);
    return i < 0 ? null : m_list.get(i)[1];
  }

  /** Sets the parameter, replacing one of the same name; a null value is "". */
  void set(String name, String value)
  {
    String[] p = {name, value == null ? "" : value};
    int i = find(name);
    if (i < 0)
      m_list.add(p);
    else
      m_list.set(i, p);
  }

  void remove(String name)
  {
    int i = find(name);
    if (i >= 0)
      m_list.remove(i);
  }

  int size()
  {
    return m_list.size();
  }

  String[] get(int i)
  {
    return m_list.get(i);
  }

  /** Adds the parameters in text, separated by sep. */
  void parse(String text, char sep)
  {
    for (String p : Splitter.getInstance().split(text, sep))
    {
      int eq = p.indexOf('=');
      if (eq < 0)
        set(p, "");
      else
        set(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
    }
  }

  /** Appends the parameters to sb, each after a sep (the first after first). */
  void write(StringBuilder sb, char first, char sep)
  {
    for (int i = 0; i < m_list.size(); i++)
    {
      String[] p = m_list.get(i);
      sb.append(i == 0 ? first : sep).append(p[0]);
      if (p[1].length() > 0)
        sb.append('=').append(p[1]);
    }
  }

  @SuppressWarnings("unchecked")
  public DsParameters clone()
  {
    DsParameters c = new DsParameters();
    c.m_list = (ArrayList<String[]>) m_list.clone();
    return c;
  }
}
