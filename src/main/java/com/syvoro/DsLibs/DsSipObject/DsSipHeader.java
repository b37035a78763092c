package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsSipParser.DsSipParserException;
import com.syvoro.DsLibs.DsSipParser.DsSipParserListenerException;

import java.util.HashMap;

/**
 * The base of every header: its ID, its name and its value as written on the wire.
 */
public abstract class DsSipHeader implements DsSipConstants, Cloneable
{
  private static final HashMap<String, Integer> sIds = new HashMap<String, Integer>();

  static
  {
    // ID, full name, compact form ("" for none)
    String[][] table = {
      {"1", "Via", "v"}, {"2", "Route", ""}, {"3", "Call-ID", "i"}, {"4", "To", "t"},
      {"5", "From", "f"}, {"6", "CSeq", ""}, {"7", "Max-Forwards", ""},
      {"8", "Record-Route", ""}, {"9", "Contact", "m"}, {"10", "Expires", ""},
      {"11", "Content-Length", "l"}, {"12", "Content-Type", "c"}, {"13", "Allow", ""},
      {"14", "Min-Expires", ""}, {"18", "Event", "o"}, {"19", "Allow-Events", "u"},
      {"22", "X-Application-Context", ""}, {"34", "Accept", ""}, {"56", "Unsupported", ""},
      {"63", "Subscription-State", ""}};
    for (String[] row : table)
    {
      Integer id = Integer.valueOf(row[0]);
      sIds.put(row[1].toLowerCase(), id);
      if (row[2].length() > 0)
        sIds.put(row[2], id);
    }
  }

  /**
   * @return the ID of the header called name (full or compact form, any case), or
   * UNKNOWN_HEADER
   */
  public static int getHeaderID(String name)
  {
    Integer id = sIds.get(name.toLowerCase());
    return id == null ? UNKNOWN_HEADER : id.intValue();
  }

  /**
   * @return an empty header of the class that parses headers of this ID, or null when that
   * header has no class of its own
   */
  static DsSipHeader newTypedHeader(int id)
  {
    switch (id)
    {
      case VIA: return new DsSipViaHeader();
      case ROUTE: return new DsSipRouteHeader();
      case CALL_ID: return new DsSipCallIdHeader();
      case TO: return new DsSipToHeader();
      case FROM: return new DsSipFromHeader();
      case CSEQ: return new DsSipCSeqHeader();
      case RECORD_ROUTE: return new DsSipRecordRouteHeader();
      case CONTACT: return new DsSipContactHeader();
      case EXPIRES: return new DsSipExpiresHeader();
      case EVENT: return new DsSipEventHeader();
      case X_APPLICATION_CONTEXT: return new DsSipXApplicationContextHeader();
      case UNSUPPORTED: return new DsSipUnsupportedHeader();
      case SUBSCRIPTION_STATE: return new DsSipSubscriptionStateHeader();
      default: return null;
    }
  }

  /**
   * @return true for the headers whose comma-separated values are separate headers
   */
  static boolean isList(int id)
  {
    return id == VIA || id == ROUTE || id == RECORD_ROUTE || id == CONTACT;
  }

  /**
   * @return true for the headers a message holds at most one of
   */
  static boolean isSingular(int id)
  {
    return (id >= CALL_ID && id <= MAX_FORWARDS) || id == EXPIRES || id == CONTENT_LENGTH
      || id == CONTENT_TYPE || id == MIN_EXPIRES || id == EVENT || id == SUBSCRIPTION_STATE;
  }

  /**
   * @return the ID of this header (DsSipConstants), or UNKNOWN_HEADER
   */
  public abstract int getHeaderID();

  /**
   * @return the name of this header as written on the wire
   */
  public abstract DsByteString getToken();

  /**
   * @return the name of this header with its ": ", as written before the value
   */
  public DsByteString getTokenC()
  {
    return new DsByteString(getToken() + ": ");
  }

  /**
   * Appends the value of this header, as written on the wire, to sb.
   */
  protected abstract void writeValue(StringBuilder sb);

  /**
   * Sets this header from the text of its value.
   *
   * @throws DsSipParserException if the value is malformed
   */
  protected abstract void parse(String value)
    throws DsSipParserException, DsSipParserListenerException;

  /**
   * @return the value of this header as written on the wire
   */
  public DsByteString getValue()
  {
    StringBuilder sb = new StringBuilder();
    writeValue(sb);
    return new DsByteString(sb.toString());
  }

  /**
   * @return the header line without its CRLF: name, ": ", value
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(getTokenC().toString());
    writeValue(sb);
    return sb.toString();
  }

  /**
   * @return a copy of this header that can be changed without changing this one
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
