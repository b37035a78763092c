package com.syvoro.DsLibs.DsSipParser;

import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipVersionValidationException;
import com.syvoro.DsLibs.DsSipObject.DsURI;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.util.ArrayList;

/**
 * Makes messages from their bytes. The start line is checked at once; headers are kept as
 * name and value, and parsed into their typed classes when DsSipMessage.getHeaderValidate
 * asks for them.
 */
public final class DsSipMsgParser
{
  private static final Logger m_cat = DsLog4j.parserCat;

  /** The element type of the integer of an integer-valued header. */
  public static final int INTEGER_ELEMENT = 47;

  private DsSipMsgParser()
  {
  }

  /**
   * @return the request (of its method's class) or response the count bytes of buf from
   * offset hold; the body is the Content-Length bytes after the headers, or all of them
   * when there is no Content-Length
   * @throws DsSipVersionValidationException if its version is not SIP/2.0
   * @throws DsSipParserException if the start line or the framing is malformed
   */
  public static DsSipMessage parse(byte[] buf, int offset, int count)
    throws DsSipParserException, DsSipVersionValidationException
  {
    int end = offset + count;
    int p = offset;
    while (p < end && (buf[p] == '\r' || buf[p] == '\n'))
      p++;
    int headEnd = end, bodyStart = end;
    for (int i = p; i < end; i++)
    {
      if (buf[i] == '\n' && i + 1 < end
          && (buf[i + 1] == '\n' || (buf[i + 1] == '\r' && i + 2 < end && buf[i + 2] == '\n')))
      {
        headEnd = i;
        bodyStart = i + (buf[i + 1] == '\n' ? 2 : 3);
        break;
      }
    }
    String[] raw = DsByteString.newString(buf, p, headEnd - p).split("\r?\n");
    ArrayList<String> lines = new ArrayList<String>();
    for (String line : raw)
    {
      if (lines.size() > 0 && line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t'))
        lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " " + line.trim());
      else
        lines.add(line);
    }
    if (lines.size() == 0 || lines.get(0).length() == 0)
      throw new DsSipParserException("no start line");

    DsSipMessage msg = startLine(lines.get(0));
    int contentLength = -1;
    for (int i = 1; i < lines.size(); i++)
    {
      String line = lines.get(i);
      int colon = line.indexOf(':');
      if (colon <= 0)
        throw new DsSipParserException("not a header line: " + line);
      String name = line.substring(0, colon).trim();
      String value = line.substring(colon + 1).trim();
      if (DsSipHeader.getHeaderID(name) == DsSipConstants.CONTENT_LENGTH)
      {
        try
        {
          contentLength = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
          throw new DsSipParserException("bad Content-Length: " + value);
        }
      }
      else
      {
        msg.addHeaders(new DsByteString(name), new DsByteString(value));
      }
    }
    int avail = end - bodyStart;
    if (contentLength > avail)
      throw new DsSipParserException("Content-Length " + contentLength + " but " + avail
                                     + " bytes of body");
    int len = contentLength < 0 ? avail : contentLength;
    if (len > 0)
    {
      byte[] body = new byte[len];
      System.arraycopy(buf, bodyStart, body, 0, len);
      msg.setBody(body);
    }
    if (m_cat.isEnabledFor(Level.DEBUG))
      m_cat.debug("parsed:\n" + msg);
    return msg;
  }

  private static DsSipMessage startLine(String line)
    throws DsSipParserException, DsSipVersionValidationException
  {
    String[] parts = line.trim().split(" +", 3);
    if (parts.length < 2)
      throw new DsSipParserException("malformed start line: " + line);
    if (parts[0].regionMatches(true, 0, "SIP/", 0, 4))
    {
      checkVersion(parts[0]);
      int code;
      try
      {
        code = Integer.parseInt(parts[1]);
      }
      catch (NumberFormatException e)
      {
        throw new DsSipParserException("malformed status line: " + line);
      }
      if (code < 100 || code > 699)
        throw new DsSipParserException("bad status code: " + line);
      return new DsSipResponse(code, new DsByteString(parts.length > 2 ? parts[2] : ""));
    }
    if (parts.length != 3 || !parts[2].regionMatches(true, 0, "SIP/", 0, 4))
      throw new DsSipParserException("malformed request line: " + line);
    checkVersion(parts[2]);
    return DsSipRequest.createRequest(new DsByteString(parts[0]),
                                      DsURI.constructFrom(new DsByteString(parts[1])));
  }

  private static void checkVersion(String version) throws DsSipVersionValidationException
  {
    if (!version.equalsIgnoreCase("SIP/2.0"))
      throw new DsSipVersionValidationException("SIP version not supported: " + version);
  }

  /**
   * @return the non-negative decimal integer in count bytes of buf from offset, the largest
   * int if it is larger
   * @throws NumberFormatException if they are not all digits
   */
  public static int parseInt(byte[] buf, int offset, int count)
  {
    if (count <= 0)
      throw new NumberFormatException("no digits");
    long value = 0;
    for (int i = offset; i < offset + count; i++)
    {
      int d = buf[i] - '0';
      if (d < 0 || d > 9)
        throw new NumberFormatException("not a digit: " + (char) buf[i]);
      value = Math.min(value * 10 + d, Integer.MAX_VALUE);
    }
    return (int) value;
  }

  /**
   * Parses the value of an integer-valued header (count bytes of buf from offset), telling
   * the listener: headerBegin, the integer as element INTEGER_ELEMENT, headerFound.
   *
   * @throws DsSipParserException if the value is not an integer
   */
  public static void parseIntHeader(int headerID, byte[] buf, int offset, int count,
                                    DsSipHeaderListener listener)
    throws DsSipParserException, DsSipParserListenerException
  {
    DsSipElementListener elements = listener.headerBegin(headerID);
    int s = offset, e = offset + count;
    while (s < e && buf[s] <= ' ')
      s++;
    while (e > s && buf[e - 1] <= ' ')
      e--;
    try
    {
      parseInt(buf, s, e - s);
    }
    catch (NumberFormatException ex)
    {
      listener.headerFound(headerID, buf, offset, count, false);
      throw new DsSipParserException("not an integer: "
                                     + DsByteString.newString(buf, offset, count));
    }
    if (elements != null)
      elements.elementFound(headerID, INTEGER_ELEMENT, buf, s, e - s, false);
    listener.headerFound(headerID, buf, offset, count, true);
  }
}
