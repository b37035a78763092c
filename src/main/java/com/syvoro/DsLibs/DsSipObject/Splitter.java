package com.syvoro.DsLibs.DsSipObject;

import java.util.ArrayList;

/**
 * Cuts header values apart at a separator (',' between the values of a list header, ';'
 * between parameters), but not inside quoted strings or angle brackets. One Splitter serves
 * one thread; getInstance() gives the calling thread's.
 */
public class Splitter
{
  private static final SplitterInitializer sInit = new SplitterInitializer();

  private final ArrayList<String> m_parts = new ArrayList<String>();

  Splitter()
  {
  }

  /**
   * @return the calling thread's Splitter
   */
  public static Splitter getInstance()
  {
    return (Splitter) sInit.get();
  }

  /**
   * @param value the text to cut
   * @param sep the separator
   * @return the parts between separators, trimmed; empty parts are left out
   */
  public String[] split(String value, char sep)
  {
    m_parts.clear();
    boolean quoted = false;
    boolean angle = false;
    int start = 0;
    int len = value.length();
    for (int i = 0; i <= len; i++)
    {
      char c = i < len ? value.charAt(i) : sep;
      if (quoted)
      {
        if (c == '\\')
          i++;
        else if (c == '"')
          quoted = false;
        if (i < len)
          continue;
      }
      if (c == '"')
        quoted = true;
      else if (c == '<')
        angle = true;
      else if (c == '>')
        angle = false;
      else if (c == sep && (!angle || i == len))
      {
        String part = value.substring(start, Math.min(i, len)).trim();
        if (part.length() > 0)
          m_parts.add(part);
        start = i + 1;
      }
    }
    return m_parts.toArray(new String[m_parts.size()]);
  }
}
