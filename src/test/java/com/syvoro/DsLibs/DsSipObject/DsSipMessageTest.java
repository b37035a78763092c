/*
 * Parses SIP text with DsSipMsgParser into typed message objects, then checks header access
 * through getHeaderValidate, messages derived from others, and writing back to text. INVITE is a
 * shared fixture with two Via values on one line, the compact t and i headers and a four-byte
 * body. Tests derive responses, a CANCEL and ACKs from it, and reparse an ACK's text to check what
 * was written. errorPaths covers failures both at header validation and at parsing.
 */
package com.syvoro.DsLibs.DsSipObject;

import static org.junit.Assert.*;

import com.syvoro.DsLibs.DsSipParser.DsSipMsgParser;
import com.syvoro.DsLibs.DsSipParser.DsSipParserException;

import org.junit.Test;

/**
 * Messages made from their text, read through typed headers, built from each other and
 * written back.
 */
public class DsSipMessageTest
{
  /**
   * Content-Length 4 matches "v=0\n", and the CSeq number 4 is what every derived message must
   * carry.
   */
  static final String INVITE = "INVITE sip:bob@127.0.0.1:5070 SIP/2.0\r\n"
    + "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bKabc, SIP/2.0/UDP 10.0.0.1;branch=z9hG4bKdef\r\n"
    + "Route: <sip:proxy.example.com;lr>\r\n"
    + "Max-Forwards: 70\r\n"
    + "From: \"Alice\" <sip:alice@127.0.0.1>;tag=a1\r\n"
    + "t: <sip:bob@127.0.0.1>\r\n"
    + "i: call-1@127.0.0.1\r\n"
    + "CSeq: 4 INVITE\r\n"
    + "Contact: <sip:alice@127.0.0.1:5060>\r\n"
    + "Content-Type: application/sdp\r\n"
    + "Content-Length: 4\r\n\r\nv=0\n";

  static DsSipMessage parse(String text) throws Exception
  {
    // The parser takes an array with offset and length, so the text is turned into bytes first.
    byte[] b = DsByteString.getBytes(text);
    return DsSipMsgParser.parse(b, 0, b.length);
  }

  @Test
  public void stringHeadersParsedAndWrittenBack() throws Exception
  {
    DsSipMessage msg = parse("OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\n"
      + "Unsupported: 100rel, timer\r\nX-Application-Context: ctx=42;x\r\n"
      + "P-Other: kept as is\r\nCSeq: 1 OPTIONS\r\n\r\n");
    // Headers are fetched by numeric id; the assertions check which typed class each comes back
    // as.
    DsSipHeader uns = msg.getHeaderValidate(56);
    DsSipHeader ctx = msg.getHeaderValidate(22);
    assertTrue(uns instanceof DsSipUnsupportedHeader);
    assertTrue(ctx instanceof DsSipXApplicationContextHeader);
    assertEquals("100rel, timer", uns.getValue().toString());
    String text = msg.toString();
    assertTrue(text.contains("\r\nUnsupported: 100rel, timer\r\n"));
    assertTrue(text.contains("\r\nX-Application-Context: ctx=42;x\r\n"));
    assertTrue(text.contains("\r\nP-Other: kept as is\r\n"));
    // No Content-Length was in the input, yet the written text must end with "Content-Length: 0"
    // and the blank line.
    assertTrue(text.endsWith("\r\nContent-Length: 0\r\n\r\n"));
  }

  @Test
  public void subscribeTypedHeaders() throws Exception
  {
    DsSipMessage msg = parse("SUBSCRIBE sip:bob@127.0.0.1 SIP/2.0\r\n"
      + "From: <sip:alice@127.0.0.1>;tag=a1\r\nTo: <sip:bob@127.0.0.1>\r\n"
      + "Call-ID: s1\r\nCSeq: 1 SUBSCRIBE\r\no: presence;id=7\r\nExpires: 600\r\n"
      + "Subscription-State: terminated;reason=probation;retry-after=30\r\n\r\n");
    assertTrue(msg instanceof DsSipSubscribeMessage);
    assertEquals(9, msg.getMethodID());
    // The compact o header is read as an event header with package presence and id 7.
    DsSipEventHeader ev = (DsSipEventHeader) msg.getHeaderValidate(18);
    assertEquals("presence", ev.getFullPackageName().toString());
    assertEquals("7", ev.getID().toString());
    assertEquals(600, ((DsSipExpiresHeader) msg.getHeaderValidate(10)).getDeltaSeconds());
    DsSipSubscriptionStateHeader ss = (DsSipSubscriptionStateHeader) msg.getHeaderValidate(63);
    // State and reason compare against constants, retry-after=30 is read as a number, and the
    // absent expires parameter gives null.
    assertEquals(DsSipConstants.BS_TERMINATED, ss.getState());
    assertEquals(DsSipConstants.BS_PROBATION, ss.getReason());
    assertEquals(30, ss.getRetryAfter().parseLong());
    assertNull(ss.getExpires());
  }

  @Test
  public void responseLeavesRequestToAlone() throws Exception
  {
    DsSipInviteMessage invite = (DsSipInviteMessage) parse(INVITE);
    // Setting a tag on the 200's To header must leave the INVITE's To untagged, so the response
    // holds a To of its own.
    DsSipResponse resp = new DsSipResponse(200, invite, null, null, true, true);
    ((DsSipToHeader) resp.getHeaderValidate(4)).setTag(new DsByteString("b2"));
    assertNull(invite.getToTag());
    assertEquals("b2", resp.getToTag().toString());
    assertEquals(1, resp.getMethodID());
    assertEquals(2, resp.getHeadersValidate(1).size());
    // CSeq number 4 and the Call-ID from the compact i header carry over into the response.
    assertEquals(4, resp.getCSeqNumber());
    assertEquals("call-1@127.0.0.1", resp.getCallId().toString());
  }

  @Test
  public void cancelAndAckFromInvite() throws Exception
  {
    DsSipInviteMessage invite = (DsSipInviteMessage) parse(INVITE);
    assertEquals("v=0\n", new String(invite.getBody(), "UTF-8"));
    // The CANCEL keeps the INVITE's Request-URI and top branch z9hG4bKabc, with CSeq number 4 and
    // method CANCEL.
    DsSipCancelMessage cancel = new DsSipCancelMessage(invite);
    assertEquals(invite.getURI(), cancel.getURI());
    assertEquals(1, cancel.getHeadersValidate(1).size());
    assertEquals("z9hG4bKabc", cancel.getViaHeaderValidate().getBranch().toString());
    assertEquals(DsSipConstants.BS_CANCEL, cancel.getCSeqMethod());
    assertEquals(4, cancel.getCSeqNumber());
    assertEquals(1, cancel.getHeadersValidate(2).size());

    DsSipResponse busy = new DsSipResponse(486, invite, null, null, true, false);
    ((DsSipToHeader) busy.getHeaderValidate(4)).setTag(new DsByteString("b2"));
    // An ACK for the 486 is built from the INVITE and that response, written out and reparsed; it
    // must target the INVITE's URI with the response's To tag b2 and CSeq "4 ACK".
    DsSipAckMessage ack = new DsSipAckMessage(invite, busy, null, null);
    DsSipAckMessage parsed = (DsSipAckMessage) parse(ack.toString());
    assertEquals("sip:bob@127.0.0.1:5070", parsed.getURI().toString());
    assertEquals(1, parsed.getHeadersValidate(1).size());
    assertEquals("b2", parsed.getToTag().toString());
    assertEquals(DsSipConstants.BS_ACK, parsed.getCSeqMethod());
    assertEquals(4, parsed.getCSeqNumber());

    DsSipResponse ok = new DsSipResponse(200, invite, null, null, true, true);
    ok.addHeader(new DsSipContactHeader(DsURI.constructFrom(new DsByteString("sip:bob@10.0.0.2"))));
    DsSipAckMessage ack2xx = new DsSipAckMessage(ok, null, null);
    assertEquals("sip:bob@10.0.0.2", ack2xx.getURI().toString());
    assertEquals(0, ack2xx.getHeadersValidate(1).size());
  }

  @Test
  public void errorPaths() throws Exception
  {
    // "Expires: soon" does not stop the message from parsing; the failure comes only when the
    // header is validated.
    DsSipMessage msg = parse("NOTIFY sip:bob@127.0.0.1 SIP/2.0\r\nExpires: soon\r\n\r\n");
    try
    {
      msg.getHeaderValidate(10);
      fail("Expires validated");
    }
    catch (DsSipParserException e)
    {
    }
    try
    {
      // Any version other than SIP/2.0 is refused with a version exception.
      parse("INVITE sip:bob@127.0.0.1 SIP/3.0\r\n\r\n");
      fail("accepted SIP/3.0");
    }
    catch (DsSipVersionValidationException e)
    {
    }
    try
    {
      // The compact L header declares 10 bytes, but only 5 follow.
      parse("INVITE sip:bob@127.0.0.1 SIP/2.0\r\nL: 10\r\n\r\nshort");
      fail("accepted a short body");
    }
    catch (DsSipParserException e)
    {
    }
  }
}
